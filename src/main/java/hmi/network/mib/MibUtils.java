package hmi.network.mib;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Loads MIB modules into a Mib.
 */
public class MibUtils {

    /**
     * Gives a MIB module by name, in the XML form MibDefLoader reads.
     */
    public interface DataResource {

        /**
         * @param mibName the module name, e.g. "IF-MIB".
         * @return the XML, or null when the module is unknown.
         */
        InputStream open(String mibName) throws IOException;
    }

    /**
     * The modules shipped with this package: SNMPv2-TC and SNMPv2-MIB.
     */
    public static final DataResource STANDARD_MIBS = new DataResource() {
        @Override
        public InputStream open(String mibName) {
            // Looked up next to this class in its package; a module without such a file gives
            // null, which load reports as not found.
            return MibUtils.class.getResourceAsStream(mibName + ".xml");
        }
    };

    private MibUtils() {
    }

    /**
     * Loads the named modules and the modules they import, unless loaded already. Null names
     * are skipped; without a resource nothing is loaded.
     *
     * @throws MibException if the resource does not know a module or cannot be read.
     */
    public static void load(Mib mib, DataResource resource, String... mibNames) throws MibException {
        // A null resource makes the whole call a no-op, even for names not yet loaded.
        if (resource == null) {
            return;
        }
        for (String mibName : mibNames) {
            // Skipping loaded modules also ends import cycles, because a module is added before
            // its imports are followed.
            if (mibName == null || mib.getMibDefinition(mibName) != null) {
                continue;
            }
            try (InputStream in = resource.open(mibName)) {
                if (in == null) {
                    throw new MibException("MIB not found: " + mibName);
                }
                // Each module is added and linked on its own, so it is in the Mib before any of
                // its imports is loaded.
                transfer(mib, MibDefLoader.parseXML(mib.getNameMapper(), new InputSource(in)), false);
            } catch (IOException | SAXException ex) {
                throw new MibException(ex);
            }
            // The XML may define other modules than the one asked for; the requested name must be
            // among them.
            MibDefinition def = mib.getMibDefinition(mibName);
            if (def == null) {
                throw new MibException("Resource for " + mibName + " does not define it");
            }
            // Imports are loaded depth first, after the importing module itself.
            for (String imported : def.getImportedModules()) {
                load(mib, resource, imported);
            }
        }
    }

    /**
     * Adds parsed modules to the Mib and links them with the modules there.
     *
     * @param replace whether a module replaces a loaded one of the same name.
     */
    public static void transfer(Mib mib, List<MibDefinition> mibDefinitions, boolean replace) {
        for (MibDefinition def : mibDefinitions) {
            mib.add(def, replace);
        }
        // Linking runs once per call, after all modules of the list are added.
        mib.linkNodes();
    }
}
