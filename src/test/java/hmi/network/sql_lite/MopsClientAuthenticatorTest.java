/*
 * Exercises MopsClientAuthenticator against a DeviceHttpServer on loopback. connect opens a fresh
 * HttpClientChannel to the server's port. The authenticator is registered as that channel's
 * session handler, so the channel's own login and close calls log in and out. dataStatus then
 * probes /mops_data to tell an accepted session (400) from a refused one (401). Asynchronous
 * results come back through a SyncCallback, and failure turns a failed callback into its
 * LoginException type. One test instead points the channel at a bare ServerSocket that never
 * replies, so the call fails while receiving.
 */
package hmi.network.sql_lite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import hmi.network.base.callback.SyncCallback;
import hmi.network.base.utils.AuthenticationScheme;
import hmi.network.http.tunnel.HttpClientChannel;
import hmi.network.http.tunnel.HttpTunnelMessage;
import hmi.network.mib.table.LoginException;
import hmi.network.mib.table.TransferException;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.NullSource;
import org.junit.jupiter.params.provider.ValueSource;

import stubs.DeviceHttpServer;

class MopsClientAuthenticatorTest
{
    /**
     * Each call opens its own socket, so tests can compare what a second, unauthenticated
     * connection is allowed to do. The 5000 ms read timeout makes a hung server fail the test
     * instead of blocking it.
     */
    static HttpClientChannel connect(DeviceHttpServer server) throws Exception
    {
        HttpClientChannel channel = new HttpClientChannel();
        channel.setSocket(new Socket("127.0.0.1", server.getPort()));
        channel.setReadTimeout(5000);
        return channel;
    }

    /** The stand-in refuses the rpc of /mops_data that passes the session check with 400, else the check gives 401. */
    private static int dataStatus(HttpClientChannel channel, String authorization)
    {
        HttpTunnelMessage msg = new HttpTunnelMessage("/mops_data", "<rpc/>".getBytes());
        if (authorization != null) {
            msg.setRequestProperty("authorization", authorization);
        }
        // Both outcomes arrive as a TransferException carrying the HTTP status. If the exchange
        // returns normally, assertThrows fails the test.
        return assertThrows(TransferException.class, () -> channel.sendAndReceive(msg)).httpStatusCode;
    }

    private static LoginException.Type failure(SyncCallback<?> callback)
    {
        // run rethrows the callback's failure, so the test can compare the kind of failure rather
        // than its message.
        return assertThrows(LoginException.class, callback::run).getType();
    }

    /**
     * Runs twice, once with a null auth format and once with "json", so both formats must pass the
     * same login, logout and password-change sequence.
     */
    @ParameterizedTest
    @NullSource
    @ValueSource(strings = "json")
    void logsInLogsOutAndChangesPassword(String authFormat) throws Exception
    {
        try (DeviceHttpServer server = new DeviceHttpServer("admin", "secret")) {
            HttpClientChannel channel = connect(server);
            MopsClientAuthenticator mops = new MopsClientAuthenticator(channel, new AuthenticationScheme("admin", "secret".getBytes()), "test", new HashMap<>(), authFormat);
            // The authenticator becomes the channel's session handler here. The listener is
            // attached before login so that the single notification from login is captured.
            channel.setSessionHandler(mops);
            List<Map<String, String>> notified = new ArrayList<>();
            mops.setAuthenticationListener(notified::add);
            Map<String, String> session = channel.login();
            assertEquals("Administrator", session.get("role"));
            assertEquals("local", session.get("authType"));
            String key = session.get("session-key");
            // The key the server issues is always 43 characters long.
            assertEquals(43, key.length());
            // Exactly one notification, carrying the same map that login returned.
            assertEquals(List.of(session), notified);
            assertEquals(400, dataStatus(channel, null)); // the key passes the check
            SyncCallback<Object> notDue = new SyncCallback<>();
            // No change is due yet, so the server refuses the request and the callback fails with
            // HTTP_ERROR.
            mops.pwChange("new", notDue);
            assertEquals(LoginException.Type.HTTP_ERROR, failure(notDue));
            SyncCallback<Object> logout = new SyncCallback<>();
            // Closing with a callback logs the session out; run waits for it and rethrows any
            // failure.
            channel.close(logout);
            logout.run();

            HttpClientChannel other = connect(server);
            // After logout the old key is refused, as are a key one character short and a request
            // with no header at all.
            assertEquals(401, dataStatus(other, "Mops " + key));
            assertEquals(401, dataStatus(other, "Mops " + key.substring(1)));
            assertEquals(401, dataStatus(other, null));
            // A null map is accepted in place of the HashMap used above. The synchronous login
            // throws the LoginException directly.
            MopsClientAuthenticator wrong = new MopsClientAuthenticator(other, new AuthenticationScheme("admin", "wrong".getBytes()), "test", null, authFormat);
            assertEquals(LoginException.Type.AUTHORIZATION_FAILED, assertThrows(LoginException.class, wrong::login).getType());

            // Once a change is forced, login fails with PW_CHANGE_REQUESTED, yet pwChange on the
            // same authenticator still succeeds and run returns normally.
            server.setForcePasswordChange(true);
            MopsClientAuthenticator forced = new MopsClientAuthenticator(other, new AuthenticationScheme("admin", "secret".getBytes()), "test", null, authFormat);
            SyncCallback<Map<String, String>> login = new SyncCallback<>();
            forced.login(login);
            assertEquals(LoginException.Type.PW_CHANGE_REQUESTED, failure(login));
            SyncCallback<Object> changed = new SyncCallback<>();
            forced.pwChange("new", changed);
            changed.run();
        }
    }

    @Test
    void refusesAuthorizationWithoutKeyOrPassword() throws Exception
    {
        try (DeviceHttpServer server = new DeviceHttpServer("admin", "secret")) {
            // A bare "Mops" scheme with no key, and Basic credentials holding only a user name
            // with no colon or password, are both refused.
            assertEquals(401, dataStatus(connect(server), "Mops"));
            assertEquals(401, dataStatus(connect(server), "Basic " + Base64.getEncoder().encodeToString("admin".getBytes(StandardCharsets.UTF_8))));
        }
    }

    @Test
    void stoppedDeviceLeavesNoThread() throws Exception
    {
        // Threads that exist before the server starts are ignored. Any new non-daemon thread gets
        // 5 s to end after close before the test fails with its name.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        new DeviceHttpServer("admin", "secret").close();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && !thread.isDaemon()) {
                thread.join(5000);
                assertFalse(thread.isAlive(), thread.getName());
            }
        }
    }

    @Test
    void passwordChangeWithoutReplyFails() throws Exception
    {
        // The port is chosen by the system and the backlog is 1. Nothing ever accepts or writes,
        // so with the 200 ms read timeout pwChange fails with RECEIVE.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { // a device that never answers
            HttpClientChannel channel = new HttpClientChannel();
            channel.setSocket(new Socket("127.0.0.1", silent.getLocalPort()));
            channel.setReadTimeout(200);
            MopsClientAuthenticator mops = new MopsClientAuthenticator(channel, new AuthenticationScheme("admin", "secret".getBytes()), "test", null, null);
            SyncCallback<Object> changed = new SyncCallback<>();
            mops.pwChange("new", changed);
            assertEquals(LoginException.Type.RECEIVE, failure(changed));
        }
    }
}
