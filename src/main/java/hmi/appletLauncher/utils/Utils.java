/*
 * Static helpers for certificate fingerprints and signer names, hex strings and hex dumps of byte
 * arrays, and opening a plain or TLS socket to a device URL. buildMopsSessionInfo opens such a
 * socket through createSocket, logs in over it, and packs the returned session data into a nested
 * Base64 string. createSocket tries TLS first for HTTPS addresses and falls back to a plain
 * connection when that fails.
 */
package hmi.appletLauncher.utils;

import hmi.brandlabeling.base.AbstractCompanyDefaults;
import hmi.browserLauncher.ssl.DeviceX509TrustManager;
import hmi.browserLauncher.ssl.TLSContext;
import hmi.network.base.utils.AuthenticationScheme;
import hmi.network.http.HttpConstants;
import hmi.network.http.tunnel.HttpClientChannel;
import hmi.network.mib.table.LoginException;
import hmi.network.sql_lite.MopsClientAuthenticator;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

public class Utils {

    /**
     * Extra gap printed after the eighth byte of each hex-dump row.
     */
    private static final String HEXBLOCK_SEP = "  ";

    /**
     * Gets the fingerprint for a cert
     *
     * @param authAlgorithm the algorithm
     * @param cert the X509-cert
     * @return the fingerprint
     * @throws CertificateEncodingException
     * @throws NoSuchAlgorithmException
     */
    public static String getFingerprint(String authAlgorithm, X509Certificate cert) throws CertificateEncodingException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(authAlgorithm);

        byte[] encoded = cert.getEncoded();

        md.update(encoded);
        // Digest bytes 0x0A, 0xFF become "0A:FF".
        return toHexString(md.digest(), ":");
    }

    /**
     * Converts the byte array to a hex string
     *
     * @param data the byte array
     * @param sepString the separator string
     * @return the result string
     */
    public static String toHexString(byte[] data, String sepString) {
        // Each byte gives two uppercase digits, and the separator goes only between bytes, so an
        // empty array yields "".
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        StringBuilder result = new StringBuilder();
        for (int l = 0; l < data.length; l++) {
            byte b = data[l];
            // Masking before the shift removes the sign extension: byte -1 gives 0xF0 >> 4 = 15,
            // which is 'F'.
            result.append(hexDigits[(b & 0xf0) >> 4]);
            result.append(hexDigits[b & 0x0f]);
            if (l + 1 < data.length) {
                result.append(sepString);
            }
        }
        return result.toString();
    }

    /**
     * One row per 16 bytes, holding a hex offset, the hex columns and the printable characters: 20
     * bytes give rows starting "0000: " and "0010: ", and an empty array gives an empty builder.
     */
    public static StringBuilder toFormattedByteArray(byte[] byteArray) {
        StringBuilder sb = new StringBuilder();
        for (int pos = 0; pos < byteArray.length; pos += 16) {
            addBlockNo(sb, pos);
            addHexBlock(sb, pos, byteArray);
            addCharacters(sb, pos, byteArray);
            sb.append("\n");
        }
        return sb;
    }

    private static void addCharacters(StringBuilder sb, int pos, byte[] byteArray) throws NumberFormatException {
        for (int startPos = pos; startPos < byteArray.length && startPos < pos + 16; startPos++) {
            int value = byteArray[startPos];
            //bytes outside 27..127 are shown as dots.
            sb.append(value >= 27 && value <= 127 ? Character.valueOf((char) value) : ".");
        }
    }

    /**
     * Pads to at least four digits, so pos 16 gives "0010: "; longer offsets are kept in full.
     */
    private static void addBlockNo(StringBuilder sb, int pos) {
        String s = Integer.toHexString(pos);
        for (int i = s.length(); i < 4; i++) {
            s = "0" + s;
        }
        sb.append(s);
        sb.append(": ");
    }

    private static void addHexBlock(StringBuilder sb, int pos, byte[] byteArray) {
        // Runs up to the next multiple of 16; the k == pos test lets the first byte through, since
        // pos itself is a multiple of 16.
        for (int k = pos; k < byteArray.length && (k == pos || k % 16 != 0); k++) {
            String s = Integer.toHexString(toUnsigned(byteArray[k])).toUpperCase();
            if (s.length() == 1) {
                sb.append("0");
            }
            sb.append(s).append(" ");
            if (k % 16 == 7) {
                sb.append(HEXBLOCK_SEP);
            }
        }
        int remaingBytes = 0;
        // Only the last row can hold 16 or fewer remaining bytes, and its missing columns are
        // padded so the character column lines up: with 5 bytes, 11 blanks of three spaces are
        // added plus the gap that column 7 would have printed.
        if (byteArray.length - pos <= 16) {
            remaingBytes = byteArray.length - pos;
        }
        if (remaingBytes != 0) {
            int fillBytes = 16 - remaingBytes;
            for (int i = 0; i < fillBytes; i++) {
                sb.append("   ");
            }
            if (fillBytes > 8) {
                sb.append(HEXBLOCK_SEP);
            }
            // This extra padding is also added when the last row holds exactly 16 bytes, which
            // earlier full rows do not get.
            sb.append("   ");
        }
        sb.append("\t");
    }

    private static int toUnsigned(byte b) {
        // Byte -1 becomes 255.
        return b < 0 ? b + 256 : b;
    }

    private static Socket connectSocket(InetSocketAddress sockAddr) throws IOException {
        Socket s = new Socket();
        // Connect timeout is 5000 ms.
        s.connect(sockAddr, 5000);
        return s;
    }

    private static Socket connectSSLSocket(InetSocketAddress sockAddr) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, IOException {
        SSLContext sslContext = TLSContext.getSSLContext();
        // Certificates are checked by DeviceX509TrustManager instead of the default trust
        // managers.
        sslContext.init(null, new TrustManager[]{new DeviceX509TrustManager()}, null);
        SSLSocket s = (SSLSocket) sslContext.getSocketFactory().createSocket();
        SSLParameters params = s.getSSLParameters();
        // HTTPS endpoint identification makes the handshake check the host name against the server
        // certificate.
        params.setEndpointIdentificationAlgorithm("HTTPS");
        s.setSSLParameters(params);
        s.connect(sockAddr, 5000);
        return s;
    }

    private static Socket createSocket(URL address) throws IOException {
        Socket socket = null;
        int port = address.getPort();
        // For HTTPS the default port fills in a missing one; any TLS failure leaves socket null so
        // the plain path below runs.
        if (HttpConstants.Protocol.HTTPS.isProtocol(address.getProtocol())) {
            if (port <= 0) {
                port = HttpConstants.Protocol.HTTPS.getStandardPort();
            }
            try {
                socket = connectSSLSocket(new InetSocketAddress(address.getHost(), port));
            } catch (IOException | KeyManagementException | KeyStoreException | NoSuchAlgorithmException ex) {
                //ignore
            }
        }
        // After a failed TLS attempt, port already holds the HTTPS port, so the plain connection
        // goes to that port, not to the HTTP default.
        if (socket == null || HttpConstants.Protocol.HTTP.isProtocol(address.getProtocol())) {
            if (port <= 0) {
                port = HttpConstants.Protocol.HTTP.getStandardPort();
            }
            socket = connectSocket(new InetSocketAddress(address.getHost(), port));
        }
        return socket;
    }

    /**
     * Builds the arguments for MOPS
     *
     * @param address URl to device
     * @param user    username
     * @param password password
     * @return the encoded arguments
     */
    public static String buildMopsSessionInfo(URL address, String user, String password) {
        // The socket is closed by try-with-resources once the login data has been encoded.
        try (Socket socket = createSocket(address)) {
            HttpClientChannel channel = new HttpClientChannel();
            channel.setSocket(socket);
            MopsClientAuthenticator mopsClient = new MopsClientAuthenticator(channel, new AuthenticationScheme(user, password.getBytes()), AbstractCompanyDefaults.getString("DEVICE_BROWSER_GLOBAL_TITLE"));

            Map<String, String> map = mopsClient.login();
            // Each name and value is encoded separately and joined with ':', for example
            // base64("username") is "dXNlcm5hbWU=", and the comma-joined pairs are then encoded
            // once more as a whole.
            String sessionPart = base64("session-key") + ':' + base64(map.get("session-key"));
            String userPart = base64("username") + ':' + base64(user);
            String authPart = base64("auth-type") + ':' + base64(map.get("authType"));
            String vacmGroupPart = base64("vacmGroupName") + ':' + base64(map.get("role"));
            return base64(sessionPart + ',' + userPart + ',' + authPart + ',' + vacmGroupPart);
        } catch (IOException | LoginException ex) {
            // A connection or login failure yields null instead of an exception.
            return null;
        }
    }

    private static String base64(String s) {
        byte[] bytes = Base64.getEncoder().encode(s.getBytes(StandardCharsets.UTF_8));
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static String getSigner(X509Certificate cert){
        // Takes the first O= attribute of the subject, so "CN=x, O=Example Corp, C=DE" gives
        // "Example Corp"; without one the whole subject name is returned.
        Pattern pattern = Pattern.compile("O=([^,]+)");
        Matcher matcher = pattern.matcher(cert.getSubjectDN().getName());
        return matcher.find() ? matcher.group(1) : cert.getSubjectDN().getName();
    }

    /**
     * Converts the whrowable into a string
     *
     * @param ex the exception
     * @return the message
     */
    public static String getExcMessage(Throwable ex) {
        // Prefers the localized message, then the plain message, and falls back to fixed text for
        // a null throwable or when both are null.
        if (ex != null) {
            String msg = ex.getLocalizedMessage();
            if (msg != null) {
                return msg;
            } else {
                msg = ex.getMessage();
                if (msg != null) {
                    return msg;
                }
            }
        }
        return "No message available.";
    }
}
