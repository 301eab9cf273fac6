package hmi.network.mib;

/**
 * A named number of an enumerated syntax, e.g. RowStatus active(1).
 */
public interface MibEnumeration {

    /**
     * The label as the module writes it, e.g. "active"; getValue gives the number behind it.
     */
    String getName();

    Integer getValue();
}
