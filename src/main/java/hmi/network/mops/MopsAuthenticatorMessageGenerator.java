package hmi.network.mops;

import hmi.network.http.HttpMessage;

import java.nio.charset.StandardCharsets;

/**
 * Builds the HTTP messages of the MOPS login, logout and password change, on both sides, with the bodies of one
 * MopsAuthenticator.
 */
public class MopsAuthenticatorMessageGenerator
{
    /**
     * Both sides use these paths: the client sends to them and the device dispatches on them.
     */
    public static final String LOGIN_URI = "/mops_login";
    public static final String LOGOUT_URI = "/mops_logout";
    public static final String PASSWORD_CHANGE_URI = "/mops_changePassword";

    private final MopsAuthenticator authenticator;

    public MopsAuthenticatorMessageGenerator(MopsAuthenticator authenticator)
    {
        this.authenticator = authenticator;
    }

    /**
     * The content type comes from the same authenticator that wrote the body, so the header always
     * matches the format. The body is always sent as UTF-8 bytes.
     */
    private HttpMessage withBody(HttpMessage msg, String body)
    {
        msg.setRequestProperty(HttpMessage.PARAM_CONTENT_TYPE, authenticator.getContentType());
        msg.setContent(body.getBytes(StandardCharsets.UTF_8));
        return msg;
    }

    public HttpMessage buildLoginMsg(String username, String password, String appName)
    {
        return withBody(HttpMessage.buildRequestMessage(HttpMessage.Method.POST, LOGIN_URI), authenticator.buildLogin(username, password, appName));
    }

    /**
     * The session to end is named by the authorization header the caller adds.
     */
    public HttpMessage buildLogoutMsg()
    {
        // A GET without body, so it has no content type.
        return HttpMessage.buildRequestMessage(HttpMessage.Method.GET, LOGOUT_URI);
    }

    public HttpMessage buildPasswordChangeMsg(String username, String oldPassword, String newPassword)
    {
        return withBody(HttpMessage.buildRequestMessage(HttpMessage.Method.POST, PASSWORD_CHANGE_URI),
                authenticator.buildPasswordChange(username, oldPassword, newPassword));
    }

    /**
     * The VACM group name is sent as the role field of the answer.
     */
    public HttpMessage buildLoginOkMsg(String sessionKey, String vacmGroupName, String authType)
    {
        return withBody(HttpMessage.buildResponseMessage(HttpMessage.StatusCode.ST_SUCCESS_OK), authenticator.buildLoginOk(sessionKey, vacmGroupName, authType));
    }

    public HttpMessage buildPasswordChangeOkMsg()
    {
        return withBody(HttpMessage.buildResponseMessage(HttpMessage.StatusCode.ST_SUCCESS_OK), authenticator.buildPasswordChangeResponse(true));
    }

    /**
     * A 200 answer too: the body tells the client that the password has not been changed.
     */
    public HttpMessage buildPasswordChangeFailedMsg()
    {
        return withBody(HttpMessage.buildResponseMessage(HttpMessage.StatusCode.ST_SUCCESS_OK), authenticator.buildPasswordChangeResponse(false));
    }

    /**
     * @param scheme the authentication scheme the client is to use: Mops or Basic
     * @return a 401 answer without body
     */
    public static HttpMessage buildAuthRequiredMsg(String scheme)
    {
        // HTTP header names are case-insensitive, so the lowercase name is enough.
        HttpMessage msg = HttpMessage.buildResponseMessage(HttpMessage.StatusCode.CT_UNAUTHORIZED);
        msg.setRequestProperty("www-authenticate", scheme);
        return msg;
    }
}
