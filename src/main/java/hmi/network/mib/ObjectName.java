package hmi.network.mib;

import java.util.Objects;

/**
 * The name of a MIB object with its namespace, the MIB module that defines it. The fully qualified
 * form is "NS::name"; without a namespace it is the name alone.
 */
public class ObjectName implements Comparable<ObjectName> {

    private static final String NAMESPACE_SEPARATOR = "::";

    private final String name;
    private final String namespace;

    /**
     * @param fullyQualifiedName "NS::name" or "name".
     */
    public ObjectName(String fullyQualifiedName) {
        // Splits at the first "::" only: "A::b::c" gives namespace "A" and name "b::c"; "::x"
        // gives the empty namespace, not null.
        int i = fullyQualifiedName.indexOf(NAMESPACE_SEPARATOR);
        if (i < 0) {
            this.name = fullyQualifiedName;
            this.namespace = null;
        } else {
            this.name = fullyQualifiedName.substring(i + NAMESPACE_SEPARATOR.length());
            this.namespace = fullyQualifiedName.substring(0, i);
        }
    }

    /**
     * @param namespace the MIB module name, or null.
     */
    public ObjectName(String name, String namespace) {
        this.name = name;
        this.namespace = namespace;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    public boolean isNamespaceSet() {
        return namespace != null;
    }

    public String getFullyQualifiedName() {
        return namespace == null ? name : namespace + NAMESPACE_SEPARATOR + name;
    }

    /**
     * "A::x" and "B::x" match here, although equals tells them apart.
     */
    public boolean equalsIgnoreNamespace(ObjectName other) {
        return other != null && Objects.equals(name, other.name);
    }

    /**
     * Orders by namespace, a missing namespace first, then by name.
     */
    @Override
    public int compareTo(ObjectName other) {
        // A null namespace or name sorts before any string.
        int c = compare(namespace, other.namespace);
        return c != 0 ? c : compare(name, other.name);
    }

    private static int compare(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a.compareTo(b);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ObjectName)) {
            return false;
        }
        ObjectName other = (ObjectName) obj;
        // "x" and "A::x" are not equal; hashCode uses the same two fields and must stay in step
        // with this.
        return Objects.equals(name, other.name) && Objects.equals(namespace, other.namespace);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, namespace);
    }

    @Override
    public String toString() {
        return getFullyQualifiedName();
    }
}
