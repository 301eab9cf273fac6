/*
 * Builds HTTP messages, serializes them with getCompleteMsg and parses the bytes back through the
 * stream constructor, checking that method, URI, headers, status and body survive the round trip.
 * The two parse helpers wrap hand-written wire text or bytes in a ByteArrayInputStream, so
 * chunked, gzip and malformed inputs go straight into the parser. Malformed wire data is expected
 * to fail in the constructor with IOException. The last test covers Query decoding and protocol
 * name matching.
 */
package hmi.network.http;

import static org.junit.jupiter.api.Assertions.*;

import hmi.network.http.HttpMessage.StatusCode;
import hmi.network.http.tunnel.HttpTunnelMessage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;
import org.junit.jupiter.api.Test;

class HttpMessageTest {

    /**
     * ISO-8859-1 maps each char to exactly one byte, so hand-written header text reaches the
     * parser byte for byte.
     */
    private static HttpMessage parse(String raw) throws IOException {
        return parse(raw.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static HttpMessage parse(byte[] raw) throws IOException {
        return new HttpMessage(new ByteArrayInputStream(raw));
    }

    @Test
    void requestAndResponseRoundTrip() throws Exception {
        HttpMessage post = HttpMessage.buildPostMessage("/mops_login", "<login/>".getBytes());
        post.setRequestProperty("Content-Type", "application/xml");
        // The Host value is expected to put the IPv6 address in brackets, write out every zero
        // group and drop the "%1" zone index.
        assertEquals("[fe80:0:0:0:0:0:0:1]:8080", post.setRequestPropertyHost(
                new InetSocketAddress(InetAddress.getByName("fe80::1%1"), 8080)));
        HttpMessage req = parse(post.getCompleteMsg());
        assertTrue(req.isRequestMsg());
        assertEquals(HttpMessage.Method.POST, req.getMethod());
        assertEquals("/mops_login", req.getRequestURI());
        // The header was set as "Content-Type" but is read as "CONTENT-TYPE", so parameter lookup
        // is expected to ignore case.
        assertEquals("application/xml", req.getStringParameterValue("CONTENT-TYPE"));
        assertEquals("<login/>", new String(req.getContentData()));
        // Equality between the built message and the parsed one relies on headers and body both
        // surviving serialization unchanged.
        assertEquals(post, req);

        HttpMessage get = parse(HttpMessage.buildRequestMessage(HttpMessage.Method.GET, "/x").getCompleteMsg());
        assertEquals(HttpMessage.Method.GET, get.getMethod());
        HttpMessage spec = HttpMessage.buildRequestMessage(HttpMessage.Method.GET, "/json_spec");
        // Setting the header through a tunnel message that wraps spec is expected to leave spec's
        // own header map empty.
        new HttpTunnelMessage(spec).setRequestProperty(HttpMessage.PARAM_AUTHORIZATION, "Mops key");
        assertTrue(spec.getHeaderMap().isEmpty());

        HttpMessage ok = new HttpMessage(StatusCode.ST_SUCCESS_OK, "hello hello hello".getBytes());
        ok.setRequestProperty(HttpMessage.PARAM_CONTENT_ENCODING, "gzip");
        // With gzip content encoding set, serialization compresses the body, which is why the
        // plain text must not appear in the wire bytes.
        byte[] wire = ok.getCompleteMsg();
        assertFalse(new String(wire, StandardCharsets.ISO_8859_1).contains("hello"));
        // Parsing inflates the body again, so getContentData returns plain text. The next two
        // lines re-serialize the parsed response to show it compresses and inflates a second time
        // consistently.
        HttpMessage resp = parse(wire);
        assertEquals(StatusCode.ST_SUCCESS_OK, resp.getStatusCode());
        assertEquals("Ok", resp.getReasonPhrase());
        assertEquals("hello hello hello", new String(resp.getContentData()));
        assertEquals("hello hello hello", new String(parse(resp.getCompleteMsg()).getContentData()));
        // toString shows the uncompressed body, not the wire form.
        assertTrue(ok.toString().contains("hello hello hello"));

        HttpMessage custom = parse(HttpMessage.buildResponseMessage(StatusCode.CT_UNAUTHORIZED, "Login Please").getCompleteMsg());
        assertEquals("Login Please", custom.getReasonPhrase());
        assertEquals(0, custom.getContent().length);
        // Without a reason phrase, the parsed phrase is expected to be the empty string, not null.
        assertEquals("", parse(HttpMessage.buildResponseMessage(StatusCode.ST_REDIRECT_SEE_OTHER).getCompleteMsg()).getReasonPhrase());
    }

    @Test
    void parsesChunkedGzipAndStatusVariants() throws Exception {
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write("0123456789abcdef".getBytes());
        }
        byte[] body = gz.toByteArray();
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // The first chunk size is written as upper-case hex ("A" for 10), so the size parser must
        // accept either case.
        raw.write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nContent-Encoding: gzip\r\n\r\n"
                + Integer.toHexString(10).toUpperCase() + "\r\n").getBytes());
        // The gzip stream is split after byte 10, so the chunks have to be joined before the body
        // can be inflated.
        raw.write(body, 0, 10);
        raw.write(("\r\n" + Integer.toHexString(body.length - 10) + "\r\n").getBytes());
        raw.write(body, 10, body.length - 10);
        // A zero-size chunk followed by an empty line ends the chunked body.
        raw.write("\r\n0\r\n\r\n".getBytes());
        HttpMessage chunked = parse(raw.toByteArray());
        assertEquals("0123456789abcdef", new String(chunked.getContentData()));
        assertEquals("0123456789abcdef", new String(parse(chunked.getCompleteMsg()).getContentData()));

        // Two requests share one stream. The first has no content-length, so its parse must stop
        // at the empty line, leaving "HEAD /b" for the second constructor.
        InputStream kept = new ByteArrayInputStream("DELETE /a HTTP/1.1\r\nhost: x\r\n\r\nHEAD /b HTTP/1.1\r\n\r\n".getBytes());
        assertEquals(0, new HttpMessage(kept).getContent().length);
        assertEquals("/b", new HttpMessage(kept).getRequestURI());

        assertEquals(StatusCode.CT_UNSUPPORTED_MEDIA_TYPE, parse("HTTP/1.1 415 Unsupported\r\ncontent-length: 0\r\n\r\n").getStatusCode());
        // An HTTP/1.0 status line with no reason phrase and no content-length: the body is read to
        // the end of the stream, giving "not here".
        HttpMessage old = parse("HTTP/1.0 404\r\n\r\nnot here");
        assertFalse(old.isRequestMsg());
        assertEquals(StatusCode.CT_NOT_FOUND, old.getStatusCode());
        assertEquals("not here", new String(old.getContent()));

        // A header line without a colon is refused.
        assertThrows(IOException.class, () -> parse("HTTP/1.1 200 OK\r\nno colon here\r\n\r\n"));
        // An unknown method name is refused.
        assertThrows(IOException.class, () -> parse("FETCH / HTTP/1.1\r\n\r\n"));
        // content-length announces 5 bytes but only 2 follow, so reading the body must fail rather
        // than return a short body.
        assertThrows(IOException.class, () -> parse("POST / HTTP/1.1\r\ncontent-length: 5\r\n\r\nab"));
        // An unsupported transfer encoding is refused.
        assertThrows(IOException.class, () -> parse("HTTP/1.1 200 OK\r\ntransfer-encoding: gzip\r\n\r\n"));
        // A chunk of size 3 followed by "X" instead of CRLF is refused.
        assertThrows(IOException.class, () -> parse("HTTP/1.1 200 OK\r\ntransfer-encoding: chunked\r\n\r\n3\r\nabcX"));
    }

    @Test
    void queryAndProtocolHelpers() {
        // "%20" becomes a space, "%C3%A4" is read as UTF-8 into one character, and "flag" without
        // "=" maps to the empty string.
        Query q = Query.parse("a=b%20c&flag&x=%C3%A4");
        assertEquals("b c", q.getStringValue("a"));
        assertEquals("", q.getStringValue("flag"));
        assertEquals("ä", q.getStringValue("x"));
        // A null query string gives an empty Query rather than an exception.
        assertTrue(Query.parse(null).stringPropertyNames().isEmpty());
        // Each constant matches its own name, and HTTP does not match "https".
        assertTrue(HttpConstants.Protocol.HTTPS.isProtocol("HTTPS") && !HttpConstants.Protocol.HTTP.isProtocol("https"));
    }
}
