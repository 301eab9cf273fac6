package hmi.network.base.utils;

/**
 * The account used to log in to a device: user name and password, and a session key when one is known before login.
 */
public class AuthenticationScheme
{
    private String userName;
    private byte[] password;
    private String sessionKey;

    public AuthenticationScheme(String userName, byte[] password)
    {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public byte[] getPassword()
    {
        return password;
    }

    public void setPassword(byte[] password)
    {
        this.password = password;
    }

    public String getSessionKey()
    {
        return sessionKey;
    }
}
