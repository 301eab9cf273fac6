package hmi.network.table.snmp;

import hmi.network.mib.table.MibMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.snmp4j.PDU;
import org.snmp4j.Target;

/**
 * An SNMP PDU with the target (version and security) it is sent with, as carried by an SnmpChannel.
 */
public class SnmpMessage implements MibMessage
{
    private final PDU pdu;
    private final Target<?> target;

    public SnmpMessage(PDU pdu, Target<?> target)
    {
        this.pdu = pdu;
        this.target = target;
    }

    public PDU getPDU()
    {
        return pdu;
    }

    public Target<?> getTarget()
    {
        return target;
    }

    /**
     * @return the BER encoding of the PDU
     */
    @Override
    public byte[] getData() throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only the PDU is encoded. The target's version and security are not part of these bytes.
        pdu.encodeBER(out);
        return out.toByteArray();
    }

    @Override
    public String toString()
    {
        // String.valueOf gives "null" for a null PDU instead of throwing.
        return String.valueOf(pdu);
    }
}
