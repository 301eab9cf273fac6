package hmi.network.sql_lite;

import hmi.network.http.HttpMessage;
import hmi.network.http.tunnel.HttpTunnelMessage;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;

/**
 * The answer to http(...) or httppost(...): one row whose only column (VARCHAR, label "content")
 * holds the body as text, decoded with the charset of its content-type (UTF-8 if none is named).
 */
class HTTPResultSet extends NavigableResultSetImpl {

    static final String COLUMN_LABEL = "content";

    HTTPResultSet(HttpTunnelMessage message) throws SQLException {
        // One VARCHAR column, addressed below by its JDBC index 1.
        super(Collections.singletonList(Attribute.createWithName(COLUMN_LABEL).setType(Types.VARCHAR)));
        try {
            byte[] data = message.getContentData();
            // A missing body gives an empty string, not SQL NULL. An unknown charset name throws
            // UnsupportedEncodingException, an IOException, which surfaces as SQLException.
            createAndAddEntry().setValue(1, data == null ? "" : new String(data, getCharset(message)));
        } catch (IOException ex) {
            throw new SQLException(ex);
        }
    }

    private static String getCharset(HttpMessage message) {
        String contentType = message.getStringParameterValue(HttpMessage.PARAM_CONTENT_TYPE);
        if (contentType != null) {
            // For example, "text/html; Charset=\"ISO-8859-1\"" gives ISO-8859-1: the key is
            // matched in any case and quotes are removed from the value.
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    return part.substring("charset=".length()).replace("\"", "");
                }
            }
        }
        return "UTF-8";
    }
}
