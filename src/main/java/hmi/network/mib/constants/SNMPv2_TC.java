/*
 * Holds the ObjectName constants of three SNMPv2-TC conventions and enums that map the RowStatus
 * and TruthValue labels to their numbers. Only RowStatus implements MibEnumeration, so only it can
 * serve where both a label and a number are needed.
 */
package hmi.network.mib.constants;

import hmi.network.mib.MibEnumeration;
import hmi.network.mib.ObjectName;

/**
 * Names and values of the module SNMPv2-TC (RFC 2579).
 */
public final class SNMPv2_TC {

    public static final ObjectName ROW_STATUS = new ObjectName("RowStatus", "SNMPv2-TC");
    public static final ObjectName STORAGE_TYPE = new ObjectName("StorageType", "SNMPv2-TC");
    public static final ObjectName TRUTH_VALUE = new ObjectName("TruthValue", "SNMPv2-TC");

    private SNMPv2_TC() {
    }

    /**
     * getName gives the label as the MIB writes it, e.g. "createAndGo", not the Java constant name
     * CREATE_AND_GO; getValue gives its number, here 4.
     */
    public enum RowStatus implements MibEnumeration {
        ACTIVE(1, "active"),
        NOT_IN_SERVICE(2, "notInService"),
        NOT_READY(3, "notReady"),
        CREATE_AND_GO(4, "createAndGo"),
        CREATE_AND_WAIT(5, "createAndWait"),
        DESTROY(6, "destroy");

        private final Integer value;
        private final String name;

        RowStatus(int value, String name) {
            this.value = value;
            this.name = name;
        }

        @Override
        public Integer getValue() {
            return value;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    public enum TruthValue {
        TRUE(1),
        FALSE(2);

        private final int value;

        TruthValue(int value) {
            this.value = value;
        }

        public int intValue() {
            return value;
        }
    }
}
