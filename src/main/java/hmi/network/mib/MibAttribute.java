package hmi.network.mib;

import hmi.network.base.asn1.Oid;

import java.util.ArrayList;
import java.util.List;

/**
 * A node that can stand for a SQL table: a conceptual row (entry) with its columns, or an object
 * identifier with its scalars. Leaf objects are the children that carry a syntax.
 */
public abstract class MibAttribute extends Attribute {

    private static final String NOT_ACCESSIBLE = "not-accessible";

    private final String parentName;
    /**
     * Filled only by Mib.linkNodes, so the list is empty until that runs.
     */
    private final List<MibAttribute> children = new ArrayList<>();
    private Oid oid;

    MibAttribute(MibDefinition mibDefinition, String name, String parentName) {
        super(mibDefinition, name);
        this.parentName = parentName;
    }

    /**
     * @return the OBJECT IDENTIFIER of the node, or null when the module does not give it.
     */
    public Oid getOid() {
        return oid;
    }

    void setOid(Oid oid) {
        this.oid = oid;
    }

    String getParentName() {
        return parentName;
    }

    void addChild(MibAttribute child) {
        children.add(child);
    }

    void clearChildren() {
        children.clear();
    }

    private List<ObjectType> getLeaves() {
        List<ObjectType> leaves = new ArrayList<>();
        for (MibAttribute child : children) {
            // Children without a syntax are not leaves, for example tables, entries and object
            // identifiers. Leaves keep the order in which linkNodes added them.
            if (child instanceof ObjectType && ((ObjectType) child).getSyntax() != null) {
                leaves.add((ObjectType) child);
            }
        }
        return leaves;
    }

    public String[] getAllLeafObjects() {
        List<String> names = new ArrayList<>();
        for (ObjectType leaf : getLeaves()) {
            names.add(leaf.getName());
        }
        return names.toArray(new String[0]);
    }

    public ObjectName[] getAllLeafObjectNames() {
        List<ObjectName> names = new ArrayList<>();
        for (ObjectType leaf : getLeaves()) {
            // Each name carries the leaf's own module, which can differ from this node's module
            // when the child is defined elsewhere.
            names.add(new ObjectName(leaf.getName(), leaf.getNamespace()));
        }
        return names.toArray(new ObjectName[0]);
    }

    public List<String> getAllLeafObjectsSorted() {
        List<String> names = new ArrayList<>();
        for (String name : getAllLeafObjects()) {
            names.add(name);
        }
        // Natural String order is case-sensitive, so "Zed" sorts before "abc".
        names.sort(null);
        return names;
    }

    /**
     * @return the leaves whose MAX-ACCESS is not "not-accessible".
     */
    public String[] getAccessibleLeafObjects() {
        List<String> names = new ArrayList<>();
        for (ObjectType leaf : getLeaves()) {
            // A leaf with no access value counts as accessible.
            if (!NOT_ACCESSIBLE.equals(leaf.getAccess())) {
                names.add(leaf.getName());
            }
        }
        return names.toArray(new String[0]);
    }

    /**
     * @return the leaf of this name, or null.
     */
    public ObjectType getChild(String name) {
        for (ObjectType leaf : getLeaves()) {
            // Only leaves are searched. A child of this name that has no syntax gives null.
            if (leaf.getName().equals(name)) {
                return leaf;
            }
        }
        return null;
    }

    /**
     * @return true for a conceptual row (an object with INDEX or AUGMENTS).
     */
    public boolean isEntry() {
        return false;
    }

    public ObjectName getFullyQualifiedName2() {
        return new ObjectName(getName(), getNamespace());
    }
}
