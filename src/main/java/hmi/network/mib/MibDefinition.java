package hmi.network.mib;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One MIB module: its IMPORTS, textual conventions and nodes. Once added to a Mib (MibUtils),
 * names that are not defined here are looked up through the IMPORTS and then in all modules.
 */
public class MibDefinition {

    private final String name;
    private Mib mib;
    /**
     * Maps a symbol to its module. A symbol imported twice keeps the last module.
     */
    private final Map<String, String> imports = new HashMap<>();
    private final Map<String, TextualConvention> textualConventions = new HashMap<>();
    /**
     * Definition order is kept. linkNodes walks this order, so it sets the order of each node's
     * children.
     */
    private final Map<String, MibAttribute> mibAttributes = new LinkedHashMap<>();

    MibDefinition(String name) {
        this.name = name;
    }

    /**
     * @return the module name, which is the namespace of its nodes.
     */
    public String getName() {
        return name;
    }

    void setMib(Mib mib) {
        this.mib = mib;
    }

    void addImport(String symbol, String module) {
        imports.put(symbol, module);
    }

    Collection<String> getImportedModules() {
        // A fresh list with one entry per symbol, so one module can appear many times.
        return new ArrayList<>(imports.values());
    }

    void add(TextualConvention tc) {
        textualConventions.put(tc.getName(), tc);
    }

    void add(MibAttribute attribute) {
        // A later node with the same name replaces the earlier one and keeps its place.
        mibAttributes.put(attribute.getName(), attribute);
    }

    Collection<MibAttribute> getMibAttributes() {
        return mibAttributes.values();
    }

    /**
     * @return the node of this name defined in this module, or null.
     */
    public MibAttribute getMibAttribute(String simpleName) {
        return mibAttributes.get(simpleName);
    }

    /**
     * @return the module the symbol is imported from, or null.
     */
    public String getNamespace(String symbol) {
        return imports.get(symbol);
    }

    /**
     * @return the object type of this name: defined here, imported, or else of any loaded module;
     *         null if there is none.
     */
    public ObjectType resolveObjectType(String simpleName) {
        MibAttribute a = resolve(simpleName, mibAttributes, false);
        return a instanceof ObjectType ? (ObjectType) a : null;
    }

    TextualConvention resolveTextualConvention(String simpleName) {
        return resolve(simpleName, textualConventions, true);
    }

    MibAttribute resolveMibAttribute(String simpleName) {
        return resolve(simpleName, mibAttributes, false);
    }

    private <T> T resolve(String simpleName, Map<String, T> own, boolean textualConvention) {
        T found = own.get(simpleName);
        // Until setMib is called, only names defined here are found.
        if (found != null || mib == null) {
            return found;
        }
        List<MibDefinition> order = new ArrayList<>();
        // The import is tried first. A symbol without an import, or imported from a module that is
        // not loaded, skips this step.
        MibDefinition imported = mib.getMibDefinition(imports.get(simpleName));
        if (imported != null) {
            order.add(imported);
        }
        // After that, all modules are searched in load order. This module and the imported one are
        // searched again, which costs time but finds nothing new.
        order.addAll(mib.getMibDefinitionList());
        for (MibDefinition def : order) {
            // The flag picks the map because T alone cannot, and the cast matches that map's value
            // type.
            Object o = textualConvention ? def.textualConventions.get(simpleName) : def.mibAttributes.get(simpleName);
            if (o != null) {
                @SuppressWarnings("unchecked")
                T t = (T) o;
                return t;
            }
        }
        return null;
    }
}
