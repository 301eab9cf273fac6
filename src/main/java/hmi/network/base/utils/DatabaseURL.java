package hmi.network.base.utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A JDBC style URL: {@code jdbc:<protocol>[:<transport>]:[//[user[:password]@]host[:port][/path]][?key=value&...]},
 * for example {@code jdbc:mops:https://admin:private@10.0.0.1:8443?DISABLE_SECURITY=true} or {@code jdbc:ocf:}.
 * User name, password and query values are percent-decoded.
 */
public class DatabaseURL
{
    private final List<String> protocols = new ArrayList<>();
    private final Properties properties = new Properties();
    private String username;
    private String password;
    private String host;
    private Integer port;

    public DatabaseURL(String url)
    {
        String rest = url;
        int queryStart = rest.indexOf('?');
        if (queryStart >= 0) {
            parseQuery(rest.substring(queryStart + 1));
            rest = rest.substring(0, queryStart);
        }
        int authorityStart = rest.indexOf("//");
        String schemes = authorityStart >= 0 ? rest.substring(0, authorityStart) : rest;
        for (String scheme : schemes.split(":")) {
            if (!scheme.isEmpty()) {
                protocols.add(scheme);
            }
        }
        if (authorityStart >= 0) {
            String authority = rest.substring(authorityStart + 2);
            int pathStart = authority.indexOf('/');
            if (pathStart >= 0) {
                authority = authority.substring(0, pathStart);
            }
            parseAuthority(authority);
        }
    }

    private void parseAuthority(String authority)
    {
        int at = authority.lastIndexOf('@');
        if (at >= 0) {
            String userInfo = authority.substring(0, at);
            authority = authority.substring(at + 1);
            int colon = userInfo.indexOf(':');
            if (colon >= 0) {
                username = decode(userInfo.substring(0, colon));
                password = decode(userInfo.substring(colon + 1));
            } else {
                username = decode(userInfo);
            }
        }
        String portText = null;
        if (authority.startsWith("[")) {
            // IPv6 literal
            int end = authority.indexOf(']');
            host = authority.substring(1, end);
            if (authority.length() > end + 1 && authority.charAt(end + 1) == ':') {
                portText = authority.substring(end + 2);
            }
        } else {
            int colon = authority.indexOf(':');
            host = colon >= 0 ? authority.substring(0, colon) : authority;
            portText = colon >= 0 ? authority.substring(colon + 1) : null;
        }
        if (host.isEmpty()) {
            host = null;
        }
        if (portText != null && !portText.isEmpty()) {
            port = Integer.valueOf(portText);
        }
    }

    private void parseQuery(String query)
    {
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            if (eq >= 0) {
                properties.setProperty(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            } else {
                properties.setProperty(decode(pair), "");
            }
        }
    }

    private static String decode(String text)
    {
        if (text.indexOf('%') < 0) {
            return text;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '%' && i + 2 < text.length()) {
                bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                int codePoint = text.codePointAt(i);
                byte[] b = new String(Character.toChars(codePoint)).getBytes(StandardCharsets.UTF_8);
                bytes.write(b, 0, b.length);
                i += Character.charCount(codePoint) - 1;
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * @return the query keys and values
     */
    public Properties getProperties()
    {
        return properties;
    }

    /**
     * @return the schemes before the host part, e.g. "jdbc", "mops", "https"
     */
    public Iterable<String> getProtocolIterator()
    {
        return protocols;
    }

    public boolean isUsernameSet()
    {
        return username != null;
    }

    public boolean isPasswordSet()
    {
        return password != null;
    }

    public String getUsername()
    {
        return username;
    }

    public String getPassword()
    {
        return password;
    }

    public String getHost()
    {
        return host;
    }

    /**
     * @return the port, or null when the URL names none
     */
    public Integer getPort()
    {
        return port;
    }
}
