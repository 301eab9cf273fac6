package hmi.network.mib.constants;

import hmi.network.mib.ObjectName;

/**
 * Names of the module RMON-MIB (RFC 2819).
 */
public final class RMON_MIB {

    /**
     * Carries its namespace, so it is not equal to a bare "EntryStatus" name.
     */
    public static final ObjectName ENTRY_STATUS = new ObjectName("EntryStatus", "RMON-MIB");

    private RMON_MIB() {
    }
}
