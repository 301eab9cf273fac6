package hmi.network.mops;

/**
 * The contents of the MOPS login and password change documents.
 */
public class MopsAuthenticatorUtils
{
    /**
     * Only holds the nested classes and is never instantiated.
     */
    private MopsAuthenticatorUtils()
    {
    }

    /**
     * A login as the device receives it.
     */
    public static class LoginRequest
    {
        /**
         * When built by parseLogin, username and password are never null; appName may be.
         */
        private final String username;
        private final String password;
        private final String appName;

        public LoginRequest(String username, String password, String appName)
        {
            this.username = username;
            this.password = password;
            this.appName = appName;
        }

        public String getUsername()
        {
            return username;
        }

        public String getPassword()
        {
            return password;
        }

        public String getAppName()
        {
            return appName;
        }
    }

    /**
     * A successful login as the client receives it.
     */
    public static class LoginResponse
    {
        /**
         * When built by parseLoginOk, only the session key is sure to be non-null.
         */
        private final String sessionKey;
        private final String role;
        private final String authType;

        public LoginResponse(String sessionKey, String role, String authType)
        {
            this.sessionKey = sessionKey;
            this.role = role;
            this.authType = authType;
        }

        public String getSessionKey()
        {
            return sessionKey;
        }

        /**
         * @return the VACM group of the user
         */
        public String getRole()
        {
            return role;
        }

        public String getAuthType()
        {
            return authType;
        }
    }

    /**
     * A password change as the device receives it.
     */
    public static class PasswordChangeRequest
    {
        /**
         * When built by parsePasswordChange, the username may be null but both passwords are not.
         */
        private final String username;
        private final String oldPassword;
        private final String newPassword;

        public PasswordChangeRequest(String username, String oldPassword, String newPassword)
        {
            this.username = username;
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
        }

        /**
         * Only the username is printed. "incomplete" marks a missing password, which
         * parsePasswordChange never lets through.
         */
        @Override
        public String toString()
        {
            // no passwords in logs
            return "PasswordChangeRequest[" + username + (oldPassword == null || newPassword == null ? ", incomplete]" : "]");
        }
    }
}
