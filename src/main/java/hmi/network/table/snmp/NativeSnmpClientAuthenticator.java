package hmi.network.table.snmp;

import hmi.common.concurrent.Scheduler;
import hmi.network.base.callback.AsyncCallback;
import hmi.network.mib.table.ClientChannel;

import java.util.Collections;
import java.util.Map;

/**
 * The session handler of SNMP over UDP: there is no login, each message carries its community or USM credentials.
 */
public class NativeSnmpClientAuthenticator extends ClientChannel.SessionHandler
{
    private final ClientChannel channel;

    public NativeSnmpClientAuthenticator(ClientChannel channel)
    {
        this.channel = channel;
    }

    @Override
    public Map<String, String> login()
    {
        // There is nothing to log in to, so no session headers are returned.
        return Collections.emptyMap();
    }

    @Override
    public void login(AsyncCallback<Map<String, String>> callback)
    {
        // The empty answer comes later from the scheduler, not during this call, in the same way a
        // real login answers.
        Scheduler.get().scheduleDeferred(() -> callback.onSuccess(Collections.<String, String>emptyMap()));
    }

    @Override
    public String toString()
    {
        return "SNMP session on " + channel;
    }
}
