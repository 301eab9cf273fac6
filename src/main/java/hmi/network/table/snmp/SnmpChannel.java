/*
 * Subclasses supply only the SNMP session, the agent address and the closing of their own
 * transport; everything else is shared here. Both send paths complete a copy of the message's
 * target with that address and with the channel's timeout and retries. One path waits for the
 * answer; the other reports it to a RequestCallback. A volatile closed flag, set once by close,
 * makes later sends fail.
 */
package hmi.network.table.snmp;

import hmi.common.concurrent.Scheduler;
import hmi.network.base.callback.AsyncCallback;
import hmi.network.mib.table.ClientChannel;
import hmi.network.mib.table.MibMessage;
import hmi.network.mib.table.Request;
import hmi.network.mib.table.RequestCallback;
import hmi.network.mib.table.RequestTimeoutException;
import hmi.network.mib.table.Response;
import hmi.network.mib.table.TransferException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.smi.Address;

/**
 * A channel that carries SnmpMessages to one agent: the PDU goes out with the message's target, completed by the
 * agent address, timeout and retries of the channel. The answer is an SnmpMessage with the response PDU; no answer
 * after the retries is a RequestTimeoutException.
 */
public abstract class SnmpChannel extends ClientChannel
{
    /**
     * Here it logs only a failed deferred close, at FINE.
     */
    protected static final Logger LOGGER = Logger.getLogger("MibTable.channel.snmp");

    /**
     * Milliseconds per attempt. setReadTimeout changes it and each completeTarget reads it anew,
     * so only requests sent afterwards use the new value.
     */
    private int timeout;
    private final int retries;
    /**
     * Volatile so that a close on one thread is seen by sends on other threads.
     */
    private volatile boolean closed;

    protected SnmpChannel(int timeout, int retries)
    {
        this.timeout = timeout;
        this.retries = retries;
    }

    /**
     * @return the SNMP session the messages are sent with
     */
    protected abstract Snmp getSnmp();

    /**
     * @return the address of the agent
     */
    protected abstract Address getTargetAddress();

    @Override
    public void setReadTimeout(int millis)
    {
        this.timeout = millis;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Target<Address> completeTarget(MibMessage msg)
    {
        // Any other message type fails here; sendRequest turns that into onError, while
        // sendAndReceive lets it propagate.
        if (!(msg instanceof SnmpMessage)) {
            throw new IllegalArgumentException("No SNMP message: " + msg);
        }
        // The copy keeps the message's own target untouched, so a shared template such as a
        // provider's target never takes on the address, timeout or retries of one channel.
        Target target = ((SnmpMessage) msg).getTarget().duplicate();
        target.setAddress(getTargetAddress());
        target.setTimeout(timeout);
        target.setRetries(retries);
        return target;
    }

    @Override
    public MibMessage sendAndReceive(MibMessage msg) throws TransferException
    {
        // A closed channel is reported as a NOT_CONNECTED TransferException, before preRequest
        // runs.
        if (closed) {
            throw new TransferException(TransferException.Type.NOT_CONNECTED, null);
        }
        preRequest(msg);
        Target<Address> target = completeTarget(msg);
        ResponseEvent<Address> event;
        try {
            event = getSnmp().send(((SnmpMessage) msg).getPDU(), target);
        } catch (IOException ex) {
            throw new TransferException(TransferException.Type.RECEIVE, ex);
        }
        if (event.getError() != null) {
            throw new TransferException(TransferException.Type.RECEIVE, event.getError());
        }
        // snmp4j gives a null response when all retries timed out; this is reported as a RECEIVE
        // failure wrapping a RequestTimeoutException.
        if (event.getResponse() == null) {
            throw new TransferException(TransferException.Type.RECEIVE, new RequestTimeoutException(null));
        }
        return new SnmpMessage(event.getResponse(), target);
    }

    @Override
    public Request sendRequest(MibMessage msg, final RequestCallback callback)
    {
        final Request request = new Request(msg);
        if (closed) {
            callback.onError(request, new IllegalStateException("Channel is closed"));
            return request;
        }
        preRequest(msg);
        final Target<Address> target;
        try {
            target = completeTarget(msg);
            getSnmp().send(((SnmpMessage) msg).getPDU(), target, null, new ResponseListener()
            {
                // Each answer first cancels its request in the session so the session stops
                // tracking it. An error, a timeout (null response) and a real answer then map to
                // onError, to onError with a RequestTimeoutException, and to onResponseReceived.
                @Override
                public <A extends Address> void onResponse(ResponseEvent<A> event)
                {
                    ((Snmp) event.getSource()).cancel(event.getRequest(), this);
                    if (event.getError() != null) {
                        callback.onError(request, event.getError());
                    } else if (event.getResponse() == null) {
                        callback.onError(request, new RequestTimeoutException(null));
                    } else {
                        callback.onResponseReceived(request, new Response(new SnmpMessage(event.getResponse(), target)));
                    }
                }
            });
        } catch (IOException | RuntimeException ex) {
            // Send failures and a non-SNMP message reach the callback rather than the caller; the
            // Request is returned in every case.
            callback.onError(request, ex);
        }
        return request;
    }

    protected boolean isClosed()
    {
        return closed;
    }

    /**
     * Ends the use of the channel: after the session handler's logout, requests fail.
     */
    @Override
    public void close() throws Exception
    {
        // A second close returns at once. The flag is set before the logout so that requests
        // started meanwhile already fail. closeTransport runs in finally even when the logout
        // throws, and that exception still propagates.
        if (closed) {
            return;
        }
        closed = true;
        try {
            if (sessionHandler != null) {
                sessionHandler.close();
            }
        } finally {
            closeTransport();
        }
    }

    @Override
    public void close(final AsyncCallback callback)
    {
        // Runs the blocking close later on the Scheduler and reports its outcome to the callback.
        Scheduler.get().scheduleDeferred(() -> {
            try {
                close();
                callback.onSuccess(null);
            } catch (Exception ex) {
                LOGGER.log(Level.FINE, "Close failed", ex);
                callback.onFailure(ex);
            }
        });
    }

    /**
     * Frees what the channel holds alone.
     */
    protected abstract void closeTransport() throws Exception;
}
