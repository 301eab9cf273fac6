/*
 * Drives HttpClientChannel against a local DeviceHttpServer over one plain socket, through both
 * the blocking sendAndReceive and the callback-based sendRequest. The tests check how non-200
 * answers become exceptions, that requests reuse a single connection, what each path reports after
 * close, and that a MopsClientAuthenticator used as session handler logs in again once the device
 * has dropped the session.
 */
package hmi.network.http.tunnel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hmi.network.base.utils.AuthenticationScheme;
import hmi.network.http.HttpMessage;
import hmi.network.mib.table.Request;
import hmi.network.mib.table.RequestCallback;
import hmi.network.mib.table.RequestException;
import hmi.network.mib.table.Response;
import hmi.network.mib.table.TransferException;
import hmi.network.sql_lite.MopsClientAuthenticator;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import stubs.DeviceHttpServer;

class HttpClientChannelTest
{
    /**
     * The socket must be set before any send. The 5000 ms read timeout keeps a test from hanging
     * if the server never answers.
     */
    private static HttpClientChannel connect(DeviceHttpServer server) throws Exception
    {
        HttpClientChannel channel = new HttpClientChannel();
        channel.setSocket(new Socket("127.0.0.1", server.getPort()));
        channel.setReadTimeout(5000);
        return channel;
    }

    /** Sends with sendRequest and returns the answer's body, or the failure. */
    private static Object send(HttpClientChannel channel, HttpTunnelMessage msg)
    {
        // Collects whichever callback fires. The size check right after sendRequest asserts that
        // exactly one callback has run by the time sendRequest returns.
        List<Object> outcome = new ArrayList<>();
        channel.sendRequest(msg, new RequestCallback()
        {
            @Override
            public void onResponseReceived(Request request, Response response)
            {
                try {
                    // If reading the text throws, that exception is recorded as the outcome
                    // instead of a body.
                    outcome.add(new String(response.getText()));
                } catch (Exception ex) {
                    outcome.add(ex);
                }
            }

            @Override
            public void onError(Request request, Exception exception)
            {
                outcome.add(exception);
            }
        });
        assertEquals(1, outcome.size());
        return outcome.get(0);
    }

    private static HttpTunnelMessage snmpLogin()
    {
        // The credentials match those the server is created with, so this login succeeds.
        return new HttpTunnelMessage(DeviceHttpServer.SNMP_LOGIN_URI, "username=admin&password=secret".getBytes());
    }

    @Test
    void keepsOneConnectionAndTurnsNon200IntoItsException() throws Exception
    {
        try (DeviceHttpServer server = new DeviceHttpServer("admin", "secret")) {
            HttpClientChannel channel = connect(server);
            assertTrue(new String(channel.sendAndReceive(snmpLogin()).getData()).contains("<access>true</access>"));
            // A 404 does not come back as a response. It is thrown as a TransferException of type
            // HTTP_ERROR that carries the status code.
            TransferException notFound = assertThrows(TransferException.class, () -> channel.sendAndReceive(new HttpTunnelMessage(HttpMessage.Method.GET, "/none")));
            assertEquals(TransferException.Type.HTTP_ERROR, notFound.type);
            assertEquals(404, notFound.httpStatusCode);
            assertTrue(((String) send(channel, snmpLogin())).contains("<username>admin</username>"));
            // On the callback path the same 404 reaches onError as a RequestException with the
            // status code.
            assertEquals(404, ((RequestException) send(channel, new HttpTunnelMessage(HttpMessage.Method.GET, "/none"))).getHttpStatusCode());
            // All four requests above went over the one socket, so the channel is expected to keep
            // the connection open between requests.
            assertEquals(1, server.getConnectionCount());

            channel.close();
            // After close the blocking path reports NOT_CONNECTED. The callback path gets an
            // IllegalStateException through onError instead.
            assertEquals(TransferException.Type.NOT_CONNECTED, assertThrows(TransferException.class, () -> channel.sendAndReceive(snmpLogin())).type);
            assertTrue(send(channel, snmpLogin()) instanceof IllegalStateException);
        }
    }

    @Test
    void logsInAgainWhenTheSessionHasExpired() throws Exception
    {
        try (DeviceHttpServer server = new DeviceHttpServer("admin", "secret")) {
            HttpClientChannel channel = connect(server);
            MopsClientAuthenticator mops = new MopsClientAuthenticator(channel, new AuthenticationScheme("admin", "secret".getBytes()), "test");
            List<Map<String, String>> logins = new ArrayList<>();
            // Records each login's map, so the test can count logins and compare their session
            // keys.
            mops.setAuthenticationListener(logins::add);
            channel.setSessionHandler(mops);
            // Automatic relogin applies to requests sent to /mops_data.
            channel.setAutoRelogin(true, "/mops_data");
            // The first login, recorded as logins[0].
            channel.login();
            mops.close(); // the device forgets the session, the channel still sends its key
            TransferException ex = assertThrows(TransferException.class, () -> channel.sendAndReceive(new HttpTunnelMessage("/mops_data", "<rpc/>".getBytes())));
            assertEquals(400, ex.httpStatusCode); // past the session check: the stand-in refuses this rpc
            // Two logins: the explicit one, plus the automatic relogin after the stale key was
            // refused.
            assertEquals(2, logins.size());
            // The relogin must have obtained a new session key rather than reusing the old one.
            assertNotEquals(logins.get(0).get("session-key"), logins.get(1).get("session-key"));
        }
    }
}
