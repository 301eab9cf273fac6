/*
 * Represents one HTTP/1.1 request or response, either parsed from an input stream or built in
 * code, and turns it back into bytes. Parsing reads the header up to the blank line, treats it as
 * a response if it starts with "HTTP/" and otherwise as a request, fills the lowercase header map,
 * then reads the body as chunked, by content-length or up to end of stream, and gunzips it when
 * content-encoding is gzip. getCompleteMsg rewrites the length headers in that same map, gzips the
 * body again if needed and puts header and body together. A non-null method marks a request and a
 * present status code marks a response.
 */
package hmi.network.http;

import com.google.gwt.core.shared.GwtIncompatible;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * HTTP request or response message.
 */
public class HttpMessage {
    /**
     * buildHeader writes this version in every start line, whatever version a parsed message
     * carried.
     */
    private static final String HTTP_VERSION_1_1 = "HTTP/1.1";

    public static final String PARAM_TRANSFERENCODING = "transfer-encoding";

    public static final String PARAM_CONTENTLENGTH = "content-length";

    public static final String PARAM_AUTHORIZATION = "authorization";

    public static final String PARAM_CONTENT_ENCODING = "content-encoding";

    public static final String PARAM_CONTENT_LANGUAGE = "content-language";

    public static final String PARAM_CONTENT_TYPE = "content-type";

    public static final String PARAM_ACCEPT_ENCODING = "accept-encoding";

    public static final String PARAM_ACCEPT_LANGUAGE = "accept-language";

    public static final String PARAM_ACCEPT = "accept";

    public static final String PARAM_USER_AGENT = "user-agent";

    public static final String PARAM_CACHE_CONTROL = "cache-control";

    public static final String PARAM_CONNECTION = "connection";

    public static final String PARAM_HOST = "host";

    /**
     * Ends the start line and each header line; the header ends with two of these in a row, and
     * the body follows directly.
     */
    static final String PARAM_SEP = "\r\n";

    private static final String PARAM_SP = " ";

    /**
     * The body is kept uncompressed; it stays null for a response built without bytes, and
     * getCompleteMsg sends null as an empty body.
     */
    private byte[] content;

    /**
     * Present only for responses; buildHeader picks the status-line form from this.
     */
    private final Optional<StatusCode> statusCode;

    /**
     * Null for responses, and isRequestMsg tests only this.
     */
    private final Method method;

    private final String requestURI;

    /**
     * Header fields keyed by lowercase name; being a TreeMap, buildHeader writes them in
     * alphabetical key order.
     */
    private SortedMap<String, String> requestMap;

    /**
     * Set only when parsing a response, and holds the part after "HTTP/", for example "1.1".
     */
    private String httpVersion;

    /**
     * Taken from the status code's default, from a parsed status line, or from
     * buildResponseMessage with a custom phrase.
     */
    private String reasonPhrase;

    public HttpMessage(final StatusCode statusCode, final byte[] bytes) {
        this(statusCode);
        setContent(bytes);
    }

    public enum StatusCode {
        ST_SUCCESS_OK(200, "Ok"),
        ST_REDIRECT_SEE_OTHER(303),
        ST_TEMPORARY_REDIRECT(307),
        CT_BAD_REQUEST(400, "Bad Request"),
        CT_UNAUTHORIZED(401, "Authorization Required"),
        CT_NOT_FOUND(404, "Not Found"),
        CT_METHOD_NOT_ALLOWED(405, "Method not allowed"),
        CT_REQUEST_ENTITY_TOO_LARGE(413, "Request Entity Too Large"),
        CT_UNSUPPORTED_MEDIA_TYPE(415, "Unsupported Media Type"),
        CT_TOO_MANY_REQUESTS(429, "Too Many Requests"),
        ST_SERV_ERR_INTERNAL_SERVER_ERROR(500),
        ST_SERV_ERR_SERVICE_UNAVAILABLE(503);

        private final int id;

        private final String reasonPhrase;

        /**
         * Unknown codes such as 201 throw IllegalArgumentException, so parsing a response with
         * such a status fails.
         */
        private static StatusCode fromIntValue(final int statusCode) {
            if (statusCode == ST_SUCCESS_OK.id) {
                return ST_SUCCESS_OK;
            } else if (statusCode == ST_TEMPORARY_REDIRECT.id) {
                return ST_TEMPORARY_REDIRECT;
            } else if (statusCode == ST_REDIRECT_SEE_OTHER.id) {
                return ST_REDIRECT_SEE_OTHER;
            } else if (statusCode == CT_BAD_REQUEST.id) {
                return CT_BAD_REQUEST;
            } else if (statusCode == CT_REQUEST_ENTITY_TOO_LARGE.id) {
                return CT_REQUEST_ENTITY_TOO_LARGE;
            } else if (statusCode == CT_UNAUTHORIZED.id) {
                return CT_UNAUTHORIZED;
            } else if (statusCode == CT_METHOD_NOT_ALLOWED.id) {
                return CT_METHOD_NOT_ALLOWED;
            } else if (statusCode == ST_SERV_ERR_INTERNAL_SERVER_ERROR.id) {
                return ST_SERV_ERR_INTERNAL_SERVER_ERROR;
            } else if (statusCode == ST_SERV_ERR_SERVICE_UNAVAILABLE.id) {
                return ST_SERV_ERR_SERVICE_UNAVAILABLE;
            } else if (statusCode == CT_NOT_FOUND.id) {
                return CT_NOT_FOUND;
            } else if (statusCode == CT_TOO_MANY_REQUESTS.id) {
                return CT_TOO_MANY_REQUESTS;
            } else if (statusCode == CT_UNSUPPORTED_MEDIA_TYPE.id) {
                return CT_UNSUPPORTED_MEDIA_TYPE;
            }
            throw new IllegalArgumentException("StatusCode unknown: " + statusCode);
        }

        /**
         * Leaves the phrase null, so toString gives "500 null" and buildHeader writes an empty
         * phrase.
         */
        StatusCode(final int id) {
            this.id = id;
            this.reasonPhrase = null;
        }

        StatusCode(final int id, final String reasonPhrase) {
            this.id = id;
            this.reasonPhrase = reasonPhrase;
        }

        public int intValue() {
            return this.id;
        }

        public String reasonPhrase() {
            return this.reasonPhrase;
        }

        /**
         * For example "404 Not Found".
         */
        @Override
        public String toString() {
            return this.id + " " + this.reasonPhrase;
        }
    }

    public enum Method {
        OPTIONS, GET, HEAD, POST, PUT, DELETE, TRACE, CONNECT
    }

    /**
     * Blocks on the stream until the header's blank line, then reads a body if the message kind
     * and method call for one.
     */
    public HttpMessage(final InputStream is) throws IOException {
        this.requestMap = new TreeMap<>();

        StringBuilder header = getHeaderData(is);

        if (header.toString().startsWith("HTTP/")) { // Response message
            method = null;
            requestURI = null;
            // For "HTTP/1.1 404 Not Found\r\n..." the status line is "1.1 404 Not Found"; the
            // limit of 3 gives "1.1", "404" and "Not Found", keeping spaces in the phrase.
            final String statusLine = header.substring(header.indexOf("HTTP") + "HTTP/".length(), header.indexOf(PARAM_SEP));
            final String[] statusLineParts = statusLine.split(PARAM_SP, 3);
            this.httpVersion = statusLineParts[0];
            this.statusCode = Optional.of(StatusCode.fromIntValue(Integer.parseInt(statusLineParts[1])));
            this.reasonPhrase = statusLineParts.length > 2 ? statusLineParts[2] : "";
        } else { // Request message
            // Splits the whole header, for example "get /a HTTP/1.1\r\n..." gives "get" and "/a",
            // with the rest in the third part; upper-casing accepts "get" as GET.
            final String[] s = header.toString().split(PARAM_SP, 3);
            final String methodName = s[0].trim().toUpperCase();
            try {
                this.method = Method.valueOf(methodName);
            } catch (IllegalArgumentException e) {
                // A bad method name becomes an IOException that quotes the whole header received.
                throw new IOException("Cannot parse data as a valid HTTP messsage, received data in single quotes: \'" + header + "\'");
            }
            this.requestURI = s[1].trim();
            this.statusCode = Optional.empty();
        }

        // Everything after the start line, down to and including the blank line's CRLF, goes to
        // readHeaderParameter.
        final int sep = header.indexOf(PARAM_SEP);
        readHeaderParameter(header.toString().substring(sep + PARAM_SEP.length()));
        // GET and OPTIONS requests never read a body and keep a null content; every other request
        // and every response goes to readHTTPContent.
        if (isRequestMsg()) {
            if (!(getMethod().equals(Method.GET) || getMethod().equals(Method.OPTIONS))) {
                readHTTPContent(is);
            }
        } else {
            readHTTPContent(is);
        }
    }

    /**
     * Starts with an empty body, so a request built this way always serializes with content-length
     * 0 until content is set.
     */
    protected HttpMessage(final Method method, final String requestURI) {
        this.requestMap = new TreeMap<>();
        this.method = method;
        this.statusCode = Optional.empty();
        this.requestURI = requestURI;
        this.content = new byte[0];
    }

    /**
     * Content stays null until setContent is called.
     */
    protected HttpMessage(final StatusCode statusCode) {
        this.requestMap = new TreeMap<>();
        this.statusCode = Optional.of(statusCode);
        this.method = null;
        this.requestURI = null;
        this.reasonPhrase = statusCode.reasonPhrase();
    }

    /**
     * Copies the headers into a new map, so header changes on the copy do not affect the original;
     * the content array is stored as the same reference. The reason phrase is reset to the status
     * code's default, so a custom phrase is not copied.
     */
    protected HttpMessage(final HttpMessage message) throws IOException {
        this.requestMap = new TreeMap<>();
        this.statusCode = Optional.ofNullable(message.getStatusCode());
        if (message.isRequestMsg()) {
            this.requestURI = message.getRequestURI();
            this.method = message.getMethod();
            this.requestMap.putAll(message.requestMap);
        } else {
            this.requestURI = message.requestURI;
            this.method = message.method;
            this.requestMap.putAll(message.requestMap);
        }
        if (this.statusCode.isPresent()) {
            this.reasonPhrase = getStatusCode().reasonPhrase();
        }

        setContent(message.getContentData());
    }

    /**
     * Compares status code, body bytes and headers only; method and request URI are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof HttpMessage) {
            HttpMessage compareObj = (HttpMessage) obj;
            if (compareObj.statusCode.equals(this.statusCode) && Arrays.equals(this.content, compareObj.content)) {
                return compareObj.requestMap.equals(this.requestMap);
            } else {
                return false;
            }
        }
        return false;
    }

    public static HttpMessage buildRequestMessage(final Method method, final String requestURI) {
        return new HttpMessage(method, requestURI);
    }

    /**
     * Builds a POST request whose body is the given array, stored without copying.
     */
    public static HttpMessage buildPostMessage(final String requestURI, final byte[] content) {
        final HttpMessage msg = HttpMessage.buildRequestMessage(Method.POST, requestURI);
        msg.setContent(content);
        return msg;
    }

    public static HttpMessage buildResponseMessage(final StatusCode statusCode) {
        return new HttpMessage(statusCode);
    }

    /**
     * Replaces the status code's default phrase, for example a 303 that has no default.
     */
    public static HttpMessage buildResponseMessage(final StatusCode statusCode, final String reasonPhrase) {
        final HttpMessage m = new HttpMessage(statusCode);
        m.reasonPhrase = reasonPhrase;
        return m;
    }

    /**
     * Returns the stored array itself, so changes to it change the message.
     */
    public byte[] getContent() {
        return this.content;
    }

    /**
     * Returns the live map; keys put into it directly are not lowercased, unlike
     * setRequestProperty.
     */
    public Map<String, String> getHeaderMap() {
        return this.requestMap;
    }

    public byte[] getContentData() throws IOException {
        return this.content;
    }

    /**
     * Matches only the exact value "gzip" after trimming; other codings leave the body untouched.
     */
    private boolean isGzipped() {
        final String contentEncoding = getStringParameterValue(PARAM_CONTENT_ENCODING);
        return contentEncoding != null && contentEncoding.equals("gzip");
    }

    /**
     * Compresses fully in memory; the byte-array streams do not fail in practice, so any
     * IOException is wrapped as unchecked.
     */
    private byte[] gzip(final byte[] data) {
        try (ByteArrayOutputStream gzipStream = new ByteArrayOutputStream();
             GZIPOutputStream gzipOut = new GZIPOutputStream(gzipStream)) {
            gzipOut.write(data, 0, data.length);
            gzipOut.finish();

            return gzipStream.toByteArray();
        } catch (IOException ex) {
            throw new RuntimeException("Program error");
        }
    }

    /**
     * Inflates in 1 KB reads until end of stream; input that is not gzip data throws IOException.
     */
    private byte[] gunzip(final byte[] data) throws IOException {
        try (ByteArrayInputStream gzipStream = new ByteArrayInputStream(data);
             GZIPInputStream gzipIn = new GZIPInputStream(gzipStream)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);

            byte gzipData[] = new byte[1024];
            while (true) {
                int dataRead = gzipIn.read(gzipData);
                if (dataRead == -1) {
                    break;
                }
                out.write(gzipData, 0, dataRead);
            }

            return out.toByteArray();
        }
    }

    /**
     * Lowercases the key so that lookups through getStringParameterValue and existsParameter find
     * it.
     */
    public void setRequestProperty(final String key, final String value) {
        this.requestMap.put(key.toLowerCase(), value);
    }

    /**
     * Returns and stores the Host value: an IPv6 address goes in square brackets, and the port is
     * added after a colon unless it is 0. For a scoped IPv6 address the text is rebuilt from its
     * raw bytes, so no "%scope" suffix is sent.
     */
    @GwtIncompatible
    public String setRequestPropertyHost(InetSocketAddress host) {
        // An IPv6 address in the Host parameter is written in square brackets.

        String paramHost = host.getHostString();
        if (host.getAddress() instanceof Inet6Address) {
            if (((Inet6Address) host.getAddress()).getScopeId() != 0) {
                // Use the plain address without the scope id
                try {
                    paramHost = InetAddress.getByAddress(host.getAddress().getAddress()).getHostAddress();
                } catch (UnknownHostException e) {
                    throw new RuntimeException(e);
                }
            }
            paramHost = "[" + paramHost + "]";
        }
        if (host.getPort() != 0) {
            paramHost += ":" + host.getPort();
        }
        this.setRequestProperty(PARAM_HOST, paramHost);

        return paramHost;
    }

    public StatusCode getStatusCode() {
        return this.statusCode.isPresent() ? this.statusCode.get() : null;
    }

    /**
     * Only null counts as empty; a zero-length array does not.
     */
    private boolean isContentEmpty() {
        return this.content == null;
    }

    /**
     * Changes the header map each time it is called: any transfer-encoding is dropped and
     * content-length is set to the length actually sent, for example 5 for a plain 5-byte body, or
     * the compressed size when gzipped.
     */
    public byte[] getCompleteMsg() {
        this.requestMap.remove("content-length");
        this.requestMap.remove(PARAM_TRANSFERENCODING); // the body is sent whole, with its content-length

        byte[] c = isContentEmpty() ? new byte[0] : this.content;

        if (isGzipped()) {
            c = gzip(c);
        }

        this.setRequestProperty(PARAM_CONTENTLENGTH, Integer.toString(c.length));

        final StringBuilder s = new StringBuilder(buildHeader());
        s.append(PARAM_SEP);

        // The header is encoded with the platform default charset, and its length in bytes sets
        // where the body starts.
        final byte[] completeMsg = new byte[s.toString().getBytes().length + c.length];
        System.arraycopy(s.toString().getBytes(), 0, completeMsg, 0, s.toString().getBytes().length);
        System.arraycopy(c, 0, completeMsg, s.toString().getBytes().length, c.length);
        return completeMsg;
    }

    public void setContent(final byte[] content) {
        this.content = content;
    }

    private void readHeaderParameter(String headerParameter) throws IOException {
        String headerParamters = headerParameter;
        while (!headerParamters.equals(PARAM_SEP)) {
            final int sep = headerParamters.indexOf(":");
            if (sep < 0 || sep > headerParamters.indexOf(PARAM_SEP)) {
                throw new ParseException();
            }
            int endIndex = headerParamters.indexOf(PARAM_SEP);
            if (endIndex == -1) // No CR LF
            {
                endIndex = headerParamters.length();
            }

            final String param = headerParamters.substring(0, sep);
            final String value = headerParamters.substring(sep + ":".length(), endIndex).trim();

            this.requestMap.put(param.toLowerCase(), value);
            headerParamters = headerParamters.substring(endIndex + PARAM_SEP.length());
        }
    }

    /**
     * Transfer-encoding takes precedence over content-length; any transfer-encoding other than
     * exactly "chunked" is rejected.
     */
    private void readHTTPContent(final InputStream in) throws IOException {
        if (existsParameter(PARAM_TRANSFERENCODING)) {
            final String transferEncoding = getStringParameterValue(PARAM_TRANSFERENCODING);
            if (transferEncoding.equals("chunked")) {
                int chunkLength;
                final PushbackInputStream pin = new PushbackInputStream(in);
                final ByteArrayOutputStream streamContent = new ByteArrayOutputStream();
                // For "5\r\nhello\r\n0\r\n\r\n" this reads "hello" and then a zero chunk, whose
                // empty data and final CRLF end the loop.
                do {
                    chunkLength = readChunkLength(pin);
                    streamContent.write(readChunkData(chunkLength, pin));
                } while (chunkLength != 0);
                this.content = streamContent.toByteArray();
            } else {
                throw new ParseException();
            }
        } else if (existsParameter(PARAM_CONTENTLENGTH)) {
            // A non-numeric or negative content-length is reported as an IOException.
            int contentLength;
            try {
                contentLength = getIntParameterValue(PARAM_CONTENTLENGTH);
            } catch (NumberFormatException e) {
                throw new IOException("Cannot get the value of the content length parameter");
            }
            if (contentLength < 0) {
                throw new IOException("Cannot get the value of the content length parameter");
            }
            this.content = readBytes(in, contentLength);
        } else if (isRequestMsg()) { // a request without content-length or chunks has no body
            this.content = new byte[0];
        } else { // Default: read until input stream closes
            // Only a response falls through to here, and it blocks until the peer closes the
            // stream.
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int read;
            while ((read = (in.read())) != -1) {
                baos.write(read);
            }
            this.content = baos.toByteArray();
        }
        if (isGzipped()) { // keep the body plain, as in built messages; getCompleteMsg gzips it again
            this.content = gunzip(this.content);
        }
    }

    /**
     * Each chunk's data must be followed by CRLF.
     */
    private static byte[] readChunkData(int chunkLength, PushbackInputStream pin)
            throws IOException {
        final byte[] content = readBytes(pin, chunkLength);
        readSeparator(pin);
        return content;
    }

    /**
     * Loops because read may return fewer bytes than asked for; end of stream before the full
     * length throws IOException. The starting buffer is capped at 1 KB, so a large declared length
     * is not allocated up front.
     */
    private static byte[] readBytes(final InputStream in, final int length) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 1024));
        final byte[] buffer = new byte[1024];
        int remaining = length;
        while (remaining > 0) {
            final int read = in.read(buffer, 0, Math.min(buffer.length, remaining));
            if (read == -1) {
                throw new IOException("Run out of data for content");
            }
            out.write(buffer, 0, read);
            remaining -= read;
        }
        return out.toByteArray();
    }

    /**
     * Reads hex digits up to the first other byte, pushes that byte back, then requires CRLF;
     * "1a\r\n" gives 26. No digits, or a chunk extension such as ";x", makes this fail.
     */
    private static int readChunkLength(final PushbackInputStream in) throws IOException {
        final ByteArrayOutputStream chunkLength = new ByteArrayOutputStream();
        byte b;
        // Collect digits 0-9, a-f and A-F of the hexadecimal chunk size
        while ((b = (byte) in.read()) >= 48 && b <= 57 || b >= 97 && b <= 102 || b >= 65 && b <= 70) {
            chunkLength.write(b);
        }
        in.unread(b);
        readSeparator(in);
        return Integer.parseInt(chunkLength.toString().toUpperCase(), 16);
    }

    /**
     * Reads exactly two bytes and accepts only CR followed by LF.
     */
    private static void readSeparator(InputStream in) throws IOException {
        final byte crChar = (byte) in.read();
        final byte lfChar = (byte) in.read();
        if (crChar == 0x0D && lfChar == 0x0A) {
            return;
        }
        throw new IOException("not reading cr lf");
    }

    private int getIntParameterValue(String parameterName) throws NumberFormatException {
        return Integer.parseInt(getStringParameterValue(parameterName));
    }

    /**
     * The name is lowercased for lookup; the result is trimmed, or null if the header is absent.
     */
    public String getStringParameterValue(String parameterName) {
        final String s = this.requestMap.get(parameterName.toLowerCase());
        return s == null ? null : s.trim();
    }

    public boolean existsParameter(String parameterName) {
        return this.requestMap.get(parameterName.toLowerCase()) != null;
    }

    /**
     * Throws for a response, since only requests have a method.
     */
    public final Method getMethod() {
        if (isRequestMsg()) {
            return this.method;
        }
        throw new RuntimeException();
    }

    public final String getReasonPhrase() {
        return this.reasonPhrase;
    }

    public boolean isRequestMsg() {
        return this.method != null;
    }

    /**
     * Throws for a response, since only requests have a URI.
     */
    public final String getRequestURI() {
        if (isRequestMsg()) {
            return this.requestURI;
        }
        throw new RuntimeException("No HTTP request message");
    }

    /**
     * Writes the start line, for example "HTTP/1.1 200 Ok" or "POST /x HTTP/1.1", then one "name:
     * value" line per header; the caller adds the blank line.
     */
    private StringBuilder buildHeader() {
        final StringBuilder header = new StringBuilder();

        if (statusCode.isPresent()) {
            header.append(HTTP_VERSION_1_1).append(PARAM_SP).append(getStatusCode().intValue()).append(PARAM_SP).append(this.reasonPhrase == null ? "" : this.reasonPhrase).append(PARAM_SEP);
        } else {
            header.append(this.method).append(PARAM_SP).append(this.requestURI == null ? "" : this.requestURI).append(PARAM_SP).append(HTTP_VERSION_1_1).append(PARAM_SEP);
        }

        for (final String key : this.requestMap.keySet()) {
            header.append(key).append(":").append(" ").append(this.requestMap.get(key)).append(PARAM_SEP);
        }
        return header;
    }

    /**
     * Reads one byte at a time so no body bytes are taken from the stream. pos counts how much of
     * CR LF CR LF has been matched and falls back to 0 on any other byte; end of stream first
     * throws IOException. The bytes are decoded with the platform default charset.
     */
    private StringBuilder getHeaderData(final InputStream in) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
        int pos = 0;
        while (true) {
            final int read = in.read();
            if (read == -1) {
                throw new IOException("End of stream reached");
            }

            baos.write(read);

            switch (pos) {
            case 0:
                pos = (read == 0x0D) ? 1 : 0; // 0x0D = CR
                break;
            case 1:
                pos = (read == 0x0A) ? 2 : 0; // 0x0A = LF
                break;
            case 2:
                pos = (read == 0x0D) ? 3 : 0;
                break;
            case 3:
                pos = (read == 0x0A) ? 4 : 0;
                break;
            }

            if (pos == 4) { // Terminate header
                break;
            }
        }
        return new StringBuilder(baos.toString());
    }

    /**
     * Used for display only: header text plus the body, with control bytes shown as ".".
     */
    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder(buildHeader());
        result.append("\nContent: ");
        final byte[] data;
        try {
            data = getContentData();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        if (data != null) {
            for (final byte b : data) {
                if (!isISOControl(0xFF & b)) {
                    result.append((char) b);
                } else {
                    result.append("."); // Non printable character
                }
            }
        }
        return result.toString();
    }

    /**
     * True for 0x00 to 0x1F (the top three bits are zero) and for 0x7F to 0x9F.
     */
    private boolean isISOControl(int b) {
        return (b <= 0x9F) && ((b >= 0x7F) || ((b >>> 5) == 0));
    }

}
