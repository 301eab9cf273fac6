package hmi.network.mib.table;

/**
 * A message a ClientChannel carries to or from a device.
 */
public interface MibMessage
{
    /**
     * @return the payload, unpacked when it was sent compressed
     */
    byte[] getData() throws java.io.IOException;
}
