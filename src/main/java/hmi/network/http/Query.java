package hmi.network.http;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The parameters of a URL query such as "a=b&c=d", URL-decoded (UTF-8).
 */
public class Query extends Properties {
    private static final long serialVersionUID = 1L;

    /**
     * A parameter without '=' gets the empty value; a null query gives no parameters.
     */
    public static Query parse(final String urlQuery) {
        final Query query = new Query();
        if (urlQuery != null && !urlQuery.isEmpty()) {
            for (final String pair : urlQuery.split("&")) {
                final int sep = pair.indexOf('=');
                final String name = sep < 0 ? pair : pair.substring(0, sep);
                final String value = sep < 0 ? "" : pair.substring(sep + 1);
                query.setProperty(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    public String getStringValue(final String name) {
        return getProperty(name);
    }
}
