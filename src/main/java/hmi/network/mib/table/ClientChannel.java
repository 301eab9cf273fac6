package hmi.network.mib.table;

import hmi.common.concurrent.Scheduler;
import hmi.network.base.callback.AsyncCallback;

import java.util.Collections;
import java.util.Map;
import java.util.logging.Logger;

/**
 * A connection to a device that carries MibMessages. A SessionHandler does the login and logout and prepares each
 * message (e.g. with the session key) before it is sent.
 */
public abstract class ClientChannel
{
    /**
     * Logs in and out on a channel and prepares the messages sent on it.
     */
    public static abstract class SessionHandler
    {
        /**
         * One logger, shared by every handler subclass.
         */
        protected static final Logger LOGGER = Logger.getLogger("MibTable.sessionHandler");

        /**
         * Told about each successful login, with the same map login() returns.
         */
        public interface AuthenticationListener
        {
            void afterLogin(Map<String, String> response);
        }

        /**
         * A logout that failed.
         */
        public static class LogoutException extends Exception
        {
            private static final long serialVersionUID = 1L;

            public enum Type
            {
                SEND, RECEIVE
            }

            private final Type type;

            public LogoutException(Type type)
            {
                super(type.toString());
                this.type = type;
            }

            public LogoutException(Type type, Throwable cause)
            {
                super(type.toString(), cause);
                this.type = type;
            }

            public Type getType()
            {
                return type;
            }
        }

        /**
         * Null until setAuthenticationListener is called, so a subclass must check it before
         * calling afterLogin.
         */
        protected AuthenticationListener authenticationListener;

        public void setAuthenticationListener(AuthenticationListener authenticationListener)
        {
            this.authenticationListener = authenticationListener;
        }

        public abstract Map<String, String> login() throws LoginException;

        public abstract void login(AsyncCallback<Map<String, String>> callback);

        /**
         * Called with each message before it is sent; nothing to add by default.
         */
        public void preRequest(MibMessage msg)
        {
        }

        /**
         * The default handler ignores both timeouts.
         */
        public void setLoginTimeout(int loginTimeout)
        {
        }

        public void setLogoutTimeout(Integer logoutTimeout)
        {
        }

        /**
         * Logs out; there is nothing to log out from by default.
         */
        public void close() throws LogoutException
        {
        }

        public void close(AsyncCallback callback)
        {
            // Scheduled, not called here, so the callback runs after close returns, as it would
            // after a real logout.
            Scheduler.get().scheduleDeferred(() -> callback.onSuccess(null));
        }

        public void pwChange(String newPassword, AsyncCallback callback)
        {
            // By default a password change always fails through the callback and never throws.
            Scheduler.get().scheduleDeferred(() -> callback.onFailure(new UnsupportedOperationException("No password change on this session")));
        }
    }

    protected SessionHandler sessionHandler;

    /**
     * Integer, so null means never set; setSessionHandler passes on only the timeouts that were
     * set.
     */
    private Integer loginTimeout;

    private Integer logoutTimeout;

    protected boolean autoRelogin;

    protected String reloginURI;

    /**
     * The timeouts set on the channel before reach the handler as well.
     */
    public void setSessionHandler(SessionHandler sessionHandler)
    {
        // The handler is stored first and then gets the timeouts set before it came, so they are
        // not lost.
        this.sessionHandler = sessionHandler;
        if (loginTimeout != null) {
            sessionHandler.setLoginTimeout(loginTimeout);
        }
        if (logoutTimeout != null) {
            sessionHandler.setLogoutTimeout(logoutTimeout);
        }
    }

    /**
     * @return the session handler's login result; an empty map on a channel without login
     */
    public Map<String, String> login() throws LoginException
    {
        // A channel without a handler logs in without error and answers with an empty map.
        return sessionHandler == null ? Collections.<String, String>emptyMap() : sessionHandler.login();
    }

    public void login(AsyncCallback<Map<String, String>> callback)
    {
        if (sessionHandler == null) {
            // Deferred for the same reason as the handler's default close: the callback never runs
            // before login returns.
            Scheduler.get().scheduleDeferred(() -> callback.onSuccess(Collections.<String, String>emptyMap()));
        } else {
            sessionHandler.login(callback);
        }
    }

    public void setLoginTimeout(int loginTimeout)
    {
        // Kept even without a handler, so a handler set later still gets it.
        this.loginTimeout = loginTimeout;
        if (sessionHandler != null) {
            sessionHandler.setLoginTimeout(loginTimeout);
        }
    }

    public void setLogoutTimeout(int logoutTimeout)
    {
        // Kept for a later handler, like the login timeout.
        this.logoutTimeout = logoutTimeout;
        if (sessionHandler != null) {
            sessionHandler.setLogoutTimeout(logoutTimeout);
        }
    }

    /**
     * With autoRelogin, a request whose URI starts with uri and that the device refuses as unauthorized (the session
     * has expired) makes the channel log in again and send the request once more.
     */
    public void setAutoRelogin(boolean autoRelogin, String uri)
    {
        this.autoRelogin = autoRelogin;
        // A prefix of request URIs; only requests under it are sent again after a new login.
        this.reloginURI = uri;
    }

    /**
     * Calls the session handler's preRequest, if there is a handler.
     */
    protected void preRequest(MibMessage msg)
    {
        // Without a handler, messages are sent as they are.
        if (sessionHandler != null) {
            sessionHandler.preRequest(msg);
        }
    }

    /**
     * @param millis how long to wait for an answer; 0 waits without limit
     */
    public abstract void setReadTimeout(int millis);

    /**
     * Sends a message and waits for the answer.
     */
    public abstract MibMessage sendAndReceive(MibMessage msg) throws TransferException;

    /**
     * Sends a message; the callback gets the answer or the failure. A closed channel reports an
     * IllegalStateException.
     */
    public abstract Request sendRequest(MibMessage msg, RequestCallback callback);

    /**
     * Logs out and closes the connection.
     */
    public abstract void close() throws Exception;

    public abstract void close(AsyncCallback callback);
}
