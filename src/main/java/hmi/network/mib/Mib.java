package hmi.network.mib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The loaded MIB modules. Names are given as "NS::name" or, searched in all modules in load
 * order, as a bare name.
 */
public class Mib {

    private final List<MibDefinition> mibDefinitionList = new ArrayList<>();
    private NameMapper nameMapper = new NameMapper();

    public Mib() {
    }

    public NameMapper getNameMapper() {
        return nameMapper;
    }

    public void setNameMapper(NameMapper nameMapper) {
        this.nameMapper = nameMapper;
    }

    /**
     * @return the modules in load order.
     */
    public List<MibDefinition> getMibDefinitionList() {
        // A read-only view. It reflects later calls to add, and only add changes the list.
        return Collections.unmodifiableList(mibDefinitionList);
    }

    MibDefinition getMibDefinition(String mibName) {
        for (MibDefinition def : mibDefinitionList) {
            // Exact, case-sensitive match. Since add replaces or keeps modules of the same name,
            // at most one module matches.
            if (def.getName().equals(mibName)) {
                return def;
            }
        }
        return null;
    }

    /**
     * Adds a module; one of the same name is replaced if replace is set, else kept. Afterwards
     * every node is linked to its parent node again.
     */
    void add(MibDefinition def, boolean replace) {
        MibDefinition old = getMibDefinition(def.getName());
        if (old == null) {
            mibDefinitionList.add(def);
        } else if (replace) {
            // Replacing in place keeps the module's position, so the order of bare-name lookups
            // does not change.
            mibDefinitionList.set(mibDefinitionList.indexOf(old), def);
        } else {
            // A kept duplicate is not tied to this Mib, so its own resolve only finds names it
            // defines itself.
            return;
        }
        // Setting the Mib is what lets MibDefinition.resolve fall back to imports and to other
        // modules.
        def.setMib(this);
    }

    /**
     * Rebuilds every child list from scratch, so calling it again after more add calls does not
     * duplicate children. All lists are cleared before any are filled, because a parent in a later
     * module would otherwise lose children it had already been given.
     */
    void linkNodes() {
        for (MibDefinition def : mibDefinitionList) {
            for (MibAttribute a : def.getMibAttributes()) {
                a.clearChildren();
            }
        }
        for (MibDefinition def : mibDefinitionList) {
            for (MibAttribute a : def.getMibAttributes()) {
                // The parent name is resolved from the child's own module, so the parent can be
                // imported or come from another module. If the parent cannot be found, the node
                // stays without a parent.
                MibAttribute parent = a.getParentName() == null ? null : def.resolveMibAttribute(a.getParentName());
                if (parent != null) {
                    parent.addChild(a);
                }
            }
        }
    }

    public MibAttribute getMibAttribute(String name) {
        return getMibAttribute(new ObjectName(name));
    }

    /**
     * @return the node, or null; without a namespace the first module that defines the name wins.
     */
    public MibAttribute getMibAttribute(ObjectName name) {
        if (name.isNamespaceSet()) {
            MibDefinition def = getMibDefinition(name.getNamespace());
            return def == null ? null : def.getMibAttribute(name.getName());
        }
        // Without a namespace, the first module in load order wins. isAmbiguousName tells when
        // other modules also define the name.
        for (MibDefinition def : mibDefinitionList) {
            MibAttribute a = def.getMibAttribute(name.getName());
            if (a != null) {
                return a;
            }
        }
        return null;
    }

    public Attribute getAttribute(ObjectName name) {
        return getMibAttribute(name);
    }

    /**
     * @return true when more than one loaded module defines the name.
     */
    public boolean isAmbiguousName(String name) {
        // Counts defining modules, not imports. A name defined once and imported elsewhere is not
        // ambiguous.
        int count = 0;
        for (MibDefinition def : mibDefinitionList) {
            if (def.getMibAttribute(name) != null) {
                count++;
            }
        }
        return count > 1;
    }

    public ObjectType getObjectType(ObjectName name) {
        MibAttribute a = getMibAttribute(name);
        return a instanceof ObjectType ? (ObjectType) a : null;
    }

    /**
     * @param name "NS::name" or a bare name.
     */
    public ObjectType getObjectType(String name) {
        return getObjectType(new ObjectName(name));
    }

    /**
     * @param namespace the module name, or null.
     */
    public ObjectType getObjectType(String namespace, String name) {
        return getObjectType(new ObjectName(name, namespace));
    }

    public ObjectType resolveObjectType(ObjectName name) {
        return resolveObjectType(name.getNamespace(), name.getName());
    }

    /**
     * Looks the name up in the module, then through its IMPORTS, then in all modules.
     *
     * @return the object type, or null if no module defines it.
     * @throws MissingNamespaceException if the namespace is null or not loaded.
     */
    public ObjectType resolveObjectType(String namespace, String name) {
        MibDefinition def = namespace == null ? null : getMibDefinition(namespace);
        if (def == null) {
            // A null namespace throws rather than searching all modules, unlike getMibAttribute.
            throw new MissingNamespaceException("MIB not loaded: " + namespace + " (for " + name + ")");
        }
        return def.resolveObjectType(name);
    }
}
