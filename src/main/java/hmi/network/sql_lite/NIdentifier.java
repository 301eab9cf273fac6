package hmi.network.sql_lite;

/**
 * Identifier of the SQL text with an optional qualifier, e.g. SNMPv2_MIB.system.
 */
class NIdentifier {

    private final String namespace;
    private final String name;

    NIdentifier(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    String getNamespace() {
        return namespace;
    }

    String getName() {
        return name;
    }

    @Override
    public String toString() {
        // A null namespace prints the bare name, e.g. "system"; otherwise the qualified form
        // "SNMPv2_MIB.system".
        return namespace == null ? name : namespace + "." + name;
    }
}
