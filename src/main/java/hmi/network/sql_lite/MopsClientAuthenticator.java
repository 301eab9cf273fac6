package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.common.concurrent.Scheduler;
import hmi.dom.base.XmlDocHelper;
import hmi.dom.base.XmlJavaDocHelper;
import hmi.network.base.callback.AsyncCallback;
import hmi.network.base.utils.AuthenticationScheme;
import hmi.network.http.HttpMessage;
import hmi.network.http.tunnel.HttpClientChannel;
import hmi.network.mib.table.ClientChannel;
import hmi.network.mib.table.LoginException;
import hmi.network.mib.table.MibMessage;
import hmi.network.mops.AuthenticatorFactory;
import hmi.network.mops.MopsAuthenticator;
import hmi.network.mops.MopsAuthenticatorMessageGenerator;
import hmi.network.mops.MopsAuthenticatorUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;

/**
 * Default implementation to access the authenticator functionality in mops. It supports the different login/pw-change/logout methods to authorize a
 * user with a given user_name/password. The specifications include the blocking variants, as well as the asynchronous one.
 */
public class MopsClientAuthenticator extends ClientChannel.SessionHandler
{
    /**
     * A reference to the underlying channel used to transport the given authorization messages
     */
    @GwtIncompatible
    private HttpClientChannel channel;
    /**
     * The user-agent header value used in our communication with mops
     */
    private final static String USER_AGENT_VALUE = "WebInterface";
    /**
     * A reference to the class used to create the document itself
     */
    protected XmlDocHelper docHelper;
    /**
     * The current session key retrieved after the login was completed successfully
     */
    protected String sessionKey;
    /**
     * The account details currently registered with this authorization module
     */
    protected AuthenticationScheme authenticationScheme;
    /**
     * The application name used in the session together with the user-agent header parameter
     */
    private final String appName;
    private final Map<String, String> properties;

    /**
     * Timeout of the receive call on the socket in the login method.
     */
    protected Integer loginTimeout;

    /**
     * Timeout of the receive call on the socket in the logout method.
     */
    protected Integer logoutTimeout;

    /**
     * The class that takes care of parsing the received responses.
     */
    protected MopsAuthenticator mopsAuthenticator;
    /**
     * The class that takes care of generating the required messages fully automatically.
     */
    protected MopsAuthenticatorMessageGenerator mopsMessageGenerator;


    /**
     * Simple standard constructor which initializes all member variables accordingly.
     *
     * @param channel            The authorization's communication channel, which may or not may establish a connection
     * @param authenticationScheme Account details relevant for the authorization module
     * @param appName            The application name used in the session together with the user-agent header parameter
     * @param properties         Other properties.
     * @param authFormat         null for XML, anything else for JSON
     */
    @GwtIncompatible
    public MopsClientAuthenticator(hmi.network.http.tunnel.HttpClientChannel channel, AuthenticationScheme authenticationScheme, String appName,
                           final Map<String, String> properties, final Object authFormat)
    {
        this.authenticationScheme = authenticationScheme;
        this.channel = channel;
        this.appName = appName;
        this.properties = properties;
        // A null authFormat selects the XML parser and any other value selects JSON; the message
        // generator reuses the same authenticator, so requests and parsing share one format.
        this.mopsAuthenticator = AuthenticatorFactory.getAuthenticator(authFormat == null ?
                AuthenticatorFactory.Format.XML
                : AuthenticatorFactory.Format.JSON, new XmlJavaDocHelper());
        this.mopsMessageGenerator = new MopsAuthenticatorMessageGenerator(mopsAuthenticator);
    }

    /**
     * Simple standard constructor which initializes all member variables accordingly.
     *
     * @param channel            The authorization's communication channel, which may or not may establish a connection
     * @param authenticationScheme Account details relevant for the authorization module
     * @param appName            The application name used in the session together with the user-agent header parameter
     */
    @GwtIncompatible
    public MopsClientAuthenticator(HttpClientChannel channel, AuthenticationScheme authenticationScheme, String appName)
    {
        this.authenticationScheme = authenticationScheme;
        this.channel = channel;
        this.appName = appName;
        // This constructor always uses XML and has no extra properties, so getProperties returns
        // null.
        this.properties = null;
        this.mopsAuthenticator = AuthenticatorFactory.getAuthenticator(AuthenticatorFactory.Format.XML, new
                XmlJavaDocHelper());
        this.mopsMessageGenerator = new MopsAuthenticatorMessageGenerator(mopsAuthenticator);
    }

    /**
     * Constructor without channel and authenticator
     *
     * @param authenticationScheme Account details relevant for the authorization module
     * @param appName            The application name used in the session together with the user-agent header parameter
     */
    protected MopsClientAuthenticator(final AuthenticationScheme authenticationScheme, final String appName,
                                      final Map<String, String> properties)
    {
        // Leaves the channel, authenticator and message generator null; a subclass must supply
        // them before login, logout or password change is used.
        this.authenticationScheme = authenticationScheme;
        this.appName = appName;
        this.properties = properties;
    }

    protected Map<String, String> getProperties()
    {
        return properties;
    }

    /**
     * Processing a given message prior to sending it onto the provided channel, such as enrolling it with a proper session-key from before.
     *
     * @param mibMsg The mib-layer message to preprocess
     */
    @Override
    public void preRequest(MibMessage mibMsg)
    {
        preRequest(mibMsg, getSessionKey());
    }

    /**
     * The key is sent as "authorization: Mops <key>"; before any login it is null and is sent as
     * the text "null".
     */
    protected final void preRequest(MibMessage mibMsg, final String sessionKey)
    {
        LOGGER.fine("Authentication message with session-key: " + sessionKey);
        addAuthorizationHeader((HttpMessage) mibMsg, sessionKey);
    }

    private void addAuthorizationHeader(HttpMessage sendMsg, String sessionKey)
    {
        // Casting assumes every message on this channel is an HttpMessage; anything else raises
        // ClassCastException.
        sendMsg.setRequestProperty("authorization", "Mops " + sessionKey);
    }

    /**
     * Tries to request a login. The method utilizes the given methods to build the receive and send messages for the given authorization attempt.
     *
     * @return It returns a sorted map with the authType, role and session-key out of the parsed login response.
     *
     * @throws LoginException In case something went wrong with the login for whatever reason
     */
    @Override
    @GwtIncompatible
    public Map<String, String> login() throws LoginException
    {
        initJavaDocHelper();
        //a session key is already given, so no login is needed
        return authenticationScheme.getSessionKey() != null ? buildSessionMap() : doLogin();
    }

    @Override
    @GwtIncompatible
    public void login(final AsyncCallback<Map<String, String>> callback)
    {
        // With a preset key the callback runs at once on this thread, while the network path
        // delivers success or failure through a deferred task.
        if (authenticationScheme.getSessionKey() != null)
        {
            callback.onSuccess(buildSessionMap());
        } else
        {
            initJavaDocHelper();
            try
            {

                // The login itself still blocks on the channel; only the callback delivery is
                // deferred.
                final SortedMap<String, String> result = doLogin();
                Scheduler.get().scheduleDeferred(() -> callback.onSuccess(result));

            } catch (final LoginException loginEx)
            {
                sendOnFailureDeferred(callback, loginEx);
            }
        }
    }

    /**
     * Returns a map holding only "session-key", without authType or role, and notifies the
     * listener just as a network login does.
     */
    private Map<String, String> buildSessionMap()
    {
        final Map<String, String> m = new TreeMap<>();
        sessionKey = authenticationScheme.getSessionKey();
        m.put("session-key", authenticationScheme.getSessionKey());
        if (authenticationListener != null)
        {
            authenticationListener.afterLogin(m);
        }
        return m;
    }

    @GwtIncompatible
    private void initJavaDocHelper()
    {
        // Created lazily and only once, so repeated logins reuse the same helper.
        if (docHelper == null)
        {
            docHelper = new XmlJavaDocHelper();
        }
    }

    @Override
    public final void setLoginTimeout(final int loginTimeout)
    {
        this.loginTimeout = loginTimeout;
    }

    @Override
    public final void setLogoutTimeout(final Integer logoutTimeout)
    {
        this.logoutTimeout = logoutTimeout;
    }

    @GwtIncompatible
    private SortedMap<String, String> doLogin() throws LoginException
    {
        // build login msg
        final HttpMessage loginMsg = buildLoginMessage();
        loginMsg.setRequestPropertyHost((InetSocketAddress) channel.getRemoteSocketAddress());
        final byte[] completeMsg = loginMsg.getCompleteMsg();
        LOGGER.log(Level.FINEST, "Send login message");

        try
        {
            channel.write(completeMsg);
        } catch (final IOException ex)
        {
            throw new LoginException(LoginException.Type.SEND);
        }

        LOGGER.log(Level.FINE, "successfully send login message");
        // Saved before any override so the finally block can put the channel back to its previous
        // read timeout; failing to read it aborts the login before anything is changed.
        int timeoutMillis;
        try
        {
            timeoutMillis = channel.getSoTimeout();
        } catch (final SocketException ex)
        {
            throw new LoginException(LoginException.Type.SOCKET_CONFIGURE_ERROR);
        }
        try
        {
            if (loginTimeout != null)
            {
                try
                {
                    channel.setSoTimeout(loginTimeout);
                } catch (final SocketException ex)
                {
                    throw new LoginException(LoginException.Type.SOCKET_CONFIGURE_ERROR);
                }
            }

            final HttpMessage receivedMsg;
            try
            {
                receivedMsg = new HttpMessage(channel.getInputStream());
                // Null content means the reply body never arrived, for example on a read timeout;
                // the socket is closed here so a late reply cannot be read as the answer to a
                // later request.
                if (receivedMsg.getContent() == null)
                {
                    //receiving http content unsucessful, probably because timeout
                    closeFromLoginProcedure();
                    throw new LoginException(LoginException.Type.RECEIVE);
                }
            } catch (final IOException ex)
            {
                throw new LoginException(LoginException.Type.RECEIVE);
            }
            // Anything other than 200 or 401 is turned into an HTTP-status LoginException; the
            // caller's socket timeout is restored by the finally block on every path out of this
            // switch.
            switch (receivedMsg.getStatusCode())
            {
                case ST_SUCCESS_OK:
                    LOGGER.log(Level.FINER, "Received HTTP content for login:\n {0}", new String(receivedMsg.getContent()));
                    final MopsAuthenticatorUtils.LoginResponse response;
                    try
                    {
                        response = mopsAuthenticator.parseLoginOk(new String(receivedMsg.getContent()));
                    } catch (final Exception pe)
                    {
                        throw new LoginException(LoginException.Type.RESPONSE_PARSE_ERROR, pe);
                    }
                    // Stored before the listener is notified, so preRequest calls made from the
                    // listener already carry the new key.
                    sessionKey = response.getSessionKey();
                    LOGGER.log(Level.FINE, "New session-key: {0}", sessionKey);
                    // notify the listener about the new session
                    if (authenticationListener != null)
                    {
                        // The listener and the caller each get their own map built from the same
                        // response, so changes made by the listener do not reach the returned
                        // result.
                        authenticationListener.afterLogin(buildMap(response));
                    }
                    return buildMap(response);
                case CT_UNAUTHORIZED:
                    // An empty 401 body is a plain authorization failure; only a non-empty body is
                    // parsed to tell a requested password change apart from wrong credentials.
                    if (receivedMsg.getContent().length != 0)
                    {
                        final boolean pwChange;
                        try
                        {
                            pwChange = mopsAuthenticator.parsePasswordChangeRequest(new String(receivedMsg.getContent()));
                        } catch (final Exception pe)
                        {
                            throw new LoginException(LoginException.Type.RESPONSE_PARSE_ERROR);
                        }
                        if (pwChange)
                        {
                            throw new LoginException(LoginException.Type.PW_CHANGE_REQUESTED);
                        }
                    }
                    throw new LoginException(LoginException.Type.AUTHORIZATION_FAILED);
                default:
                    throw LoginException.buildHttpException(receivedMsg.getStatusCode());
            }
        } finally
        {
            // Runs on success and on every exception, so the channel's read timeout saved before
            // the login is always restored; a failure here replaces whatever exception or result
            // was in flight.
            try
            {
                channel.setSoTimeout(timeoutMillis);
            } catch (final SocketException ex)
            {
                throw new LoginException(LoginException.Type.SOCKET_CONFIGURE_ERROR);
            }
        }
    }

    private void sendOnFailureDeferred(final AsyncCallback<Map<String, String>> callback, final Exception e)
    {
        Scheduler.get().scheduleDeferred(() -> callback.onFailure(e));
    }

    /**
     * Tries to request a logout.
     *
     * @param callback A reference to the callback delivering the status of the method to the requesting entity
     */
    @Override
    @GwtIncompatible
    public void close(final AsyncCallback callback)
    {
        //Build logout message
        final HttpMessage logoutMsg = buildLogoutMessage(getSessionKey());
        logoutMsg.setRequestPropertyHost((InetSocketAddress) channel.getRemoteSocketAddress());
        final byte[] completeMsg = logoutMsg.getCompleteMsg();
        LOGGER.log(Level.FINEST, "Send logout message: {0}", new String(completeMsg));
        //Send logout message
        try
        {
            channel.write(completeMsg);
        } catch (final IOException ioe)
        {
            // A send failure is reported immediately on this thread, while the receive outcome is
            // reported through a deferred task.
            callback.onFailure(new LogoutException(LogoutException.Type.SEND, ioe));
            return;
        }
        LOGGER.log(Level.FINEST, "ok, successfully send logout message");
        if (logoutTimeout != null)
        {
            try
            {
                channel.setSoTimeout(logoutTimeout);
            } catch (final SocketException ex)
            {
                callback.onFailure(new LogoutException(LogoutException.Type.RECEIVE));
                return;
            }
        }

        //Receive logout reply
        final HttpMessage receivedMsg = channel.receive();
        LOGGER.log(Level.FINEST, "Received response for logout:\n {0}", receivedMsg);

        Scheduler.get().scheduleDeferred(() ->
        {
            if (receivedMsg == null)
            {
                callback.onFailure(new LogoutException(LogoutException.Type.RECEIVE));
            } else
            {
                callback.onSuccess(null);
            }
        });
    }

    /**
     * Tries to request a logout with little error handling
     *
     * @throws LogoutException If no reply to the logout message was received
     */
    @Override
    @GwtIncompatible
    public void close() throws LogoutException
    {
        //Build logout message
        final HttpMessage logoutMsg = buildLogoutMessage(getSessionKey());
        logoutMsg.setRequestPropertyHost((InetSocketAddress) channel.getRemoteSocketAddress());
        final byte[] completeMsg = logoutMsg.getCompleteMsg();
        LOGGER.log(Level.FINEST, "Send logout message: {0}", new String(completeMsg));
        //Send logout message
        try
        {
            channel.write(completeMsg);
        } catch (final IOException ioe)
        {
            // Send and timeout failures end the logout silently; only a missing reply raises an
            // exception.
            return;
        }
        LOGGER.log(Level.FINEST, "ok, successfully send logout message");
        if (logoutTimeout != null)
        {
            try
            {
                channel.setSoTimeout(logoutTimeout);
            } catch (final SocketException ex)
            {
                return;
            }
        }

        //Receive logout reply
        final HttpMessage receivedMsg = channel.receive();
        LOGGER.log(Level.FINEST, "Received response for logout:\n {0}", receivedMsg);
        if (receivedMsg == null)
        {
            throw new LogoutException(LogoutException.Type.RECEIVE);
        }
    }

    /**
     * Tries to request a password change for the account used by this authorization module.
     *
     * @param newPassword The new password that should be sent along with the current
     *                    password in the password change request
     * @param callback    A reference to the callback delivering the status of the method to the requesting entity
     */
    @Override
    @GwtIncompatible
    public void pwChange(final String newPassword, final AsyncCallback callback)
    {
        initJavaDocHelper();
        //Build pwChange message
        final HttpMessage pwChangeMsg = buildPasswordChangeMessage(newPassword);
        pwChangeMsg.setRequestPropertyHost((InetSocketAddress) channel.getRemoteSocketAddress());
        final byte[] completeMsg = pwChangeMsg.getCompleteMsg();
        LOGGER.log(Level.FINEST, "Send pwChange message");
        //Send message
        try
        {
            channel.write(completeMsg);
        } catch (final IOException ex)
        {
            callback.onFailure(ex);
            return;
        }
        LOGGER.log(Level.FINE, "successfully send pwChange message");
        // This call does not set a timeout, so it waits for the channel's current read timeout.
        final HttpMessage receivedMsg = channel.receive();
        LOGGER.log(Level.FINEST, "Received response for pwChange:\n {0}", receivedMsg);
        if (receivedMsg == null)
        {
            callback.onFailure(new LoginException(LoginException.Type.RECEIVE));
            return;
        }
        switch (receivedMsg.getStatusCode())
        {
            case ST_SUCCESS_OK:
                try
                {
                    // A 200 reply can still refuse the change; the parsed body decides between
                    // success and AUTHORIZATION_FAILED.
                    if (mopsAuthenticator.parsePasswordChangeResponse(new String(receivedMsg.getContent())))
                    {
                        callback.onSuccess(null);
                    } else
                    {
                        LOGGER.fine("GwtHttpClientChannel.sendRequest (onResponseReceived) pw change failed");
                        callback.onFailure(new LoginException(LoginException.Type.AUTHORIZATION_FAILED));
                    }
                } catch (final Exception ex)
                {
                    LOGGER.fine("GwtHttpClientChannel.sendRequest (onResponseReceived) invalid content");
                    callback.onFailure(new LoginException(LoginException.Type.RESPONSE_PARSE_ERROR));
                }
                break;
            default:
                callback.onFailure(LoginException.buildHttpException(receivedMsg.getStatusCode()));
                break;
        }
    }

    protected final HttpMessage buildLoginMessage()
    {
        // The password is sent as plain text inside the generated message; the same fixed
        // user-agent is added to every request built here.
        final HttpMessage msg = mopsMessageGenerator.buildLoginMsg(authenticationScheme.getUserName(),
                new String(authenticationScheme.getPassword()), appName);
        msg.setRequestProperty("user-agent", USER_AGENT_VALUE);
        return msg;
    }

    protected HttpMessage buildLogoutMessage(final String sessionKey)
    {
        final HttpMessage msg = mopsMessageGenerator.buildLogoutMsg();
        addAuthorizationHeader(msg, sessionKey);
        msg.setRequestProperty("user-agent", USER_AGENT_VALUE);
        return msg;
    }

    protected HttpMessage buildPasswordChangeMessage(String newPassword)
    {
        final HttpMessage msg = mopsMessageGenerator.buildPasswordChangeMsg(authenticationScheme.getUserName(),
                new String(authenticationScheme.getPassword()), newPassword);
        msg.setRequestProperty("user-agent", USER_AGENT_VALUE);
        return msg;
    }

    /**
     * Acts as the name says: in case the login could not successfully be processed in the login method, it is
     * called to close the underlying channel.
     */
    @GwtIncompatible
    private void closeFromLoginProcedure()
    {
        try
        {
            // A failure while closing is ignored so the caller still gets the RECEIVE error that
            // triggered the close.
            channel.closeSocket();
        } catch (final IOException e)
        {
            //nothing to do we close the socket
        }
    }

    protected final String getSessionKey()
    {
        return sessionKey;
    }

    /**
     * Sorted by key, so entries always come out in the order authType, role, session-key.
     */
    protected final SortedMap<String, String> buildMap(final MopsAuthenticatorUtils.LoginResponse response)
    {
        final SortedMap<String, String> map = new TreeMap<>();
        map.put("authType", response.getAuthType());
        map.put("role", response.getRole());
        map.put("session-key", response.getSessionKey());
        return map;
    }
}
