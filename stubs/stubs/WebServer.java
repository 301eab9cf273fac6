// Stand-in for any web server a jdbc:http / jdbc:https connection reads (JDK com.sun.net.httpserver): on 127.0.0.1
// with a free port, plain HTTP or HTTPS with DeviceHttpServer's self-signed certificate, HTTP Basic authentication for
// one account when one is given. Every GET or POST, whatever its path, is answered 200 with a JSON object telling
// what came in: {"method":..., "uri":..., "body":...}.
package stubs;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.json.Json;

public class WebServer implements AutoCloseable
{
    private final HttpServer server;

    /**
     * @param user null for no authentication
     */
    public WebServer(boolean https, String user, String password) throws IOException
    {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
        if (https) {
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(DeviceHttpServer.tlsContext()));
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
