package hmi.network.base.utils;

import java.util.BitSet;

/**
 * Bits of SNMP BITS and PortList values.
 */
public final class BitSetUtils
{
    private BitSetUtils()
    {
    }

    /**
     * @return the bits in SNMP order: bit 0 is the most significant bit of the first byte
     */
    public static BitSet toBitSet(byte[] data)
    {
        BitSet bits = new BitSet(data.length * 8);
        for (int i = 0; i < data.length * 8; i++) {
            if ((data[i / 8] & (0x80 >> (i % 8))) != 0) {
                bits.set(i);
            }
        }
        return bits;
    }
}
