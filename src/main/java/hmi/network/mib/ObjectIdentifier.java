package hmi.network.mib;

/**
 * An OBJECT IDENTIFIER node, e.g. a group of scalars such as SNMPv2-MIB::system.
 */
public class ObjectIdentifier extends MibAttribute {

    /**
     * Package-private, so nodes are only created inside this package.
     */
    ObjectIdentifier(MibDefinition mibDefinition, String name, String parentName) {
        super(mibDefinition, name, parentName);
    }
}
