package hmi.network.base.types;

import hmi.network.base.asn1.OctetString;

import java.util.BitSet;

/**
 * A set of port numbers as the SNMP PortList textual convention encodes it: port 1 is the most
 * significant bit of the first octet.
 */
public class PortList
{
    private final BitSet ports = new BitSet();

    public PortList(int... portNumbers)
    {
        for (int port : portNumbers) {
            ports.set(port - 1);
        }
    }

    /**
     * @param length the number of octets
     */
    public OctetString toOctetString(int length)
    {
        byte[] data = new byte[length];
        for (int i = ports.nextSetBit(0); i >= 0 && i < length * 8; i = ports.nextSetBit(i + 1)) {
            data[i / 8] |= (byte) (0x80 >> (i % 8));
        }
        return new OctetString(data);
    }
}
