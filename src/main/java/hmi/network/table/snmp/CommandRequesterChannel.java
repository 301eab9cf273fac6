package hmi.network.table.snmp;

import hmi.network.snmp.MultiChannelHandler;

import java.net.InetSocketAddress;

import org.snmp4j.Snmp;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.UdpAddress;

/**
 * SNMP over UDP to one agent, through the socket of a MultiChannelHandler.
 */
public class CommandRequesterChannel extends SnmpChannel
{
    private final InetSocketAddress address;
    private final MultiChannelHandler handler;
    private final UdpAddress targetAddress;

    /**
     * @param timeout milliseconds to wait for each answer
     * @param retries how often a request is sent again when no answer comes
     */
    public CommandRequesterChannel(InetSocketAddress address, int timeout, int retries, MultiChannelHandler handler)
    {
        super(timeout, retries);
        this.address = address;
        this.handler = handler;
        // The UDP target is built once from the address given here.
        this.targetAddress = new UdpAddress(address.getAddress(), address.getPort());
    }

    public InetSocketAddress getAddress()
    {
        return address;
    }

    @Override
    protected Snmp getSnmp()
    {
        // This is the shared handler's session, so every channel of that handler sends through the
        // same Snmp.
        return handler.getSnmp();
    }

    @Override
    protected Address getTargetAddress()
    {
        return targetAddress;
    }

    /**
     * The handler's socket stays open for the other channels.
     */
    @Override
    protected void closeTransport()
    {
    }
}
