package hmi.network.mops;

import hmi.dom.base.ParseException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds and reads the bodies of the MOPS login, password change and their answers. Each body is a document of one
 * type (login, loginResponse, passwordChangeRequest, passwordChange, passwordChangeResponse) with named text fields;
 * the subclasses write it as XML or as JSON (see AuthenticatorFactory).
 */
public abstract class MopsAuthenticator
{
    static final String LOGIN = "login";
    static final String LOGIN_RESPONSE = "loginResponse";
    static final String PASSWORD_CHANGE_REQUEST = "passwordChangeRequest";
    static final String PASSWORD_CHANGE = "passwordChange";
    static final String PASSWORD_CHANGE_RESPONSE = "passwordChangeResponse";

    private static final String RESULT_OK = "ok";
    private static final String RESULT_FAILED = "failed";

    /**
     * @return the HTTP content type of the bodies
     */
    public abstract String getContentType();

    /**
     * @param fields the fields in order; null values are left out
     */
    protected abstract String write(String type, Map<String, String> fields);

    /**
     * @return the fields, or null when the body is a document of another type
     * @throws ParseException when the body is no such document at all
     */
    protected abstract Map<String, String> read(String type, String body) throws ParseException;

    /**
     * Turns a body of another type into a ParseException, so the parse methods that need their
     * document never get null. parsePasswordChangeRequest calls read directly instead, because for
     * it another type only means "no".
     */
    private Map<String, String> readRequired(String type, String body) throws ParseException
    {
        Map<String, String> fields = read(type, body);
        if (fields == null) {
            throw new ParseException("No " + type + " document", null);
        }
        return fields;
    }

    /**
     * Only a null value counts as missing.
     */
    private static String require(Map<String, String> fields, String name) throws ParseException
    {
        String value = fields.get(name);
        if (value == null) {
            throw new ParseException("Field missing: " + name, null);
        }
        return value;
    }

    /**
     * Names and values alternate, so the count must be even; an odd count throws
     * ArrayIndexOutOfBoundsException. The LinkedHashMap keeps the fields in the order given, and a
     * repeated name keeps its first position with the last value. Null values stay in the map and
     * write leaves them out.
     */
    private static Map<String, String> fields(String... namesAndValues)
    {
        Map<String, String> fields = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            fields.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return fields;
    }

    public String buildLogin(String username, String password, String appName)
    {
        return write(LOGIN, fields("username", username, "password", password, "appName", appName));
    }

    public MopsAuthenticatorUtils.LoginRequest parseLogin(String body) throws ParseException
    {
        Map<String, String> f = readRequired(LOGIN, body);
        // Username and password are required; appName may be absent.
        return new MopsAuthenticatorUtils.LoginRequest(require(f, "username"), require(f, "password"), f.get("appName"));
    }

    public String buildLoginOk(String sessionKey, String role, String authType)
    {
        return write(LOGIN_RESPONSE, fields("sessionKey", sessionKey, "role", role, "authType", authType));
    }

    public MopsAuthenticatorUtils.LoginResponse parseLoginOk(String body) throws ParseException
    {
        Map<String, String> f = readRequired(LOGIN_RESPONSE, body);
        // Only the session key is required; role and authType may be null.
        return new MopsAuthenticatorUtils.LoginResponse(require(f, "sessionKey"), f.get("role"), f.get("authType"));
    }

    /**
     * @return the body of a refused login that asks for a password change first
     */
    public String buildPasswordChangeRequest()
    {
        return write(PASSWORD_CHANGE_REQUEST, fields());
    }

    /**
     * @return whether the body of a refused login asks for a password change
     */
    public boolean parsePasswordChangeRequest(String body) throws ParseException
    {
        // A valid document of any other type gives false; a body that is no such document at all
        // throws.
        return read(PASSWORD_CHANGE_REQUEST, body) != null;
    }

    public String buildPasswordChange(String username, String oldPassword, String newPassword)
    {
        return write(PASSWORD_CHANGE, fields("username", username, "oldPassword", oldPassword, "newPassword", newPassword));
    }

    public MopsAuthenticatorUtils.PasswordChangeRequest parsePasswordChange(String body) throws ParseException
    {
        Map<String, String> f = readRequired(PASSWORD_CHANGE, body);
        // Unlike the login, the username may be absent here; both passwords are required.
        return new MopsAuthenticatorUtils.PasswordChangeRequest(f.get("username"), require(f, "oldPassword"), require(f, "newPassword"));
    }

    public String buildPasswordChangeResponse(boolean changed)
    {
        return write(PASSWORD_CHANGE_RESPONSE, fields("result", changed ? RESULT_OK : RESULT_FAILED));
    }

    /**
     * @return whether the password has been changed
     */
    public boolean parsePasswordChangeResponse(String body) throws ParseException
    {
        String result = require(readRequired(PASSWORD_CHANGE_RESPONSE, body), "result");
        // Any value other than ok or failed is rejected, not read as a failure.
        if (!RESULT_OK.equals(result) && !RESULT_FAILED.equals(result)) {
            throw new ParseException("Unknown result: " + result, null);
        }
        return RESULT_OK.equals(result);
    }
}
