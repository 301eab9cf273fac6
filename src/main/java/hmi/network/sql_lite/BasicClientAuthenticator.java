/*
 * Stamps each outgoing request with a Basic authorization header built from the scheme's current
 * user name and password, so it has to be called before every send. Both login methods return a
 * map holding only the authentication type, after handing it to the authentication listener if one
 * is set; the asynchronous form passes the same map to its callback later.
 */
package hmi.network.sql_lite;

import hmi.common.concurrent.Scheduler;
import hmi.network.base.callback.AsyncCallback;
import hmi.network.base.utils.AuthenticationScheme;
import hmi.network.http.HttpMessage;
import hmi.network.mib.table.ClientChannel;
import hmi.network.mib.table.MibMessage;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

/**
 * HTTP Basic authentication (RFC 7617): every request carries "authorization: Basic
 * base64(user:password)". There is no login exchange, so login answers at once with the
 * authentication type.
 */
class BasicClientAuthenticator extends ClientChannel.SessionHandler {

    private final AuthenticationScheme authenticationScheme;

    BasicClientAuthenticator(AuthenticationScheme authenticationScheme) {
        this.authenticationScheme = authenticationScheme;
    }

    @Override
    public void preRequest(MibMessage msg) {
        // A missing password becomes the empty string, so user "admin" with no password sends the
        // credentials "admin:". The message must be an HttpMessage, or the cast below throws.
        final String password = authenticationScheme.getPassword() == null ? "" : new String(authenticationScheme.getPassword(), StandardCharsets.UTF_8);
        final String credentials = authenticationScheme.getUserName() + ":" + password;
        ((HttpMessage) msg).setRequestProperty("authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public Map<String, String> login() {
        final Map<String, String> result = new TreeMap<>();
        result.put("authType", "basic");
        // The listener is called synchronously, before either login returns.
        if (authenticationListener != null) {
            authenticationListener.afterLogin(result);
        }
        return result;
    }

    @Override
    public void login(final AsyncCallback<Map<String, String>> callback) {
        final Map<String, String> result = login();
        // The callback runs through the scheduler after this method returns, never inside it.
        Scheduler.get().scheduleDeferred(() -> callback.onSuccess(result));
    }
}
