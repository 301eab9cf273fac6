// Stand-in for any web server a jdbc:http / jdbc:https connection reads (JDK com.sun.net.httpserver): on 127.0.0.1
// with a free port, plain HTTP or HTTPS with a self-signed certificate made at start, HTTP Basic authentication for
// one account when one is given. Every GET or POST, whatever its path, is answered 200 with a JSON object telling
// what came in: {"method":..., "uri":..., "body":...}.
package stubs;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.json.Json;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebServer implements AutoCloseable
{
    private final HttpServer server;

    /**
     * @param user null for no authentication
     */
    public WebServer(boolean https, String user, String password) throws IOException, GeneralSecurityException
    {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
        if (https) {
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
            server = httpsServer;
        } else {
            server = HttpServer.create(address, 0);
        }
        HttpContext context = server.createContext("/", this::answer);
        if (user != null) {
            context.setAuthenticator(new BasicAuthenticator("stub")
            {
                @Override
                public boolean checkCredentials(String u, String p)
                {
                    return user.equals(u) && password.equals(p);
                }
            });
        }
        server.start();
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    private void answer(HttpExchange exchange) throws IOException
    {
        try (InputStream in = exchange.getRequestBody(); OutputStream out = exchange.getResponseBody()) {
            String method = exchange.getRequestMethod();
            if (!method.equals("GET") && !method.equals("POST")) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            byte[] answer = Json.createObjectBuilder()
                    .add("method", method)
                    .add("uri", exchange.getRequestURI().toString())
                    .add("body", new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .build().toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, answer.length);
            out.write(answer);
        }
    }

    /**
     * A TLS server context with a key pair and self-signed certificate for 127.0.0.1, made now by the JDK's keytool.
     */
    static SSLContext selfSignedContext() throws IOException, GeneralSecurityException
    {
        File store = File.createTempFile("stub-", ".p12");
        store.delete();
        char[] secret = "stubstore".toCharArray();
        try {
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                    "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", new String(secret), "-alias", "stub",
                    "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2")
                    .redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keyStore.load(in, secret);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, secret);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            return context;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IOException(ex);
        } finally {
            store.delete();
        }
    }

    @Override
    public void close()
    {
        server.stop(0);
    }

    /**
     * Arguments: [http|https [user password]], default http without authentication.
     */
    public static void main(String[] args) throws Exception
    {
        boolean https = args.length > 0 && args[0].equals("https");
        String u = args.length > 2 ? args[1] : null;
        WebServer server = new WebServer(https, u, args.length > 2 ? args[2] : null);
        System.out.println("Web server stand-in (" + (https ? "https" : "http") + ") on 127.0.0.1:" + server.getPort()
                + (u == null ? "" : " (basic authentication: user " + u + ", password " + args[2] + ")"));
        Thread.currentThread().join();
    }
}
