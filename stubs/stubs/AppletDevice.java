// Stand-in for a device's web interface that serves an applet: an HTTP and an HTTPS server on 127.0.0.1 (free
// ports) with the same files: /index.html (an applet tag with parameters, a script that writes one more parameter,
// the device's title and login name), /unsigned.html, /mgmt.html, /withlib.html, the jars applet.jar and
// IndHiVisionSource.jar (DemoApplet, signed at start by a self-signed key "CN=Demo Device, O=Northwind"), unsigned.jar,
// withlib.jar (no classes, its manifest's Class-Path names lib/extra.jar, a copy of unsigned.jar), deviceInfo.xml
// and /lib/config.js. The same key, made with keytool at start, is the HTTPS certificate (for IP 127.0.0.1).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipFile;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import jdk.security.jarsigner.JarSigner;

public class AppletDevice implements AutoCloseable
{
    private static final char[] PASS = "changeit".toCharArray();
    private final Map<String, byte[]> files = new HashMap<>();
    private final HttpServer http;
    private final HttpsServer https;
    private final X509Certificate certificate;

    public AppletDevice() throws Exception
    {
        File dir = Files.createTempDirectory("applet-device").toFile();
        File ks = new File(dir, "device.p12");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-alias", "device", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname",
                "CN=Demo Device, O=Northwind, C=US", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore",
                ks.getPath(), "-storepass", "changeit").inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            keyStore.load(in, PASS);
        }
        certificate = (X509Certificate) keyStore.getCertificate("device");

        File unsigned = new File(dir, "unsigned.jar");
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(unsigned), manifest())) {
            jar.putNextEntry(new JarEntry("stubs/DemoApplet.class"));
            try (InputStream in = AppletDevice.class.getResourceAsStream("DemoApplet.class")) {
                in.transferTo(jar);
            }
        }
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        JarSigner signer = new JarSigner.Builder((PrivateKey) keyStore.getKey("device", PASS),
                CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(keyStore.getCertificateChain("device"))))
                .build();
        try (ZipFile in = new ZipFile(unsigned)) {
            signer.sign(in, signed);
        }
        files.put("/unsigned.jar", Files.readAllBytes(unsigned.toPath()));
        files.put("/applet.jar", signed.toByteArray());
        files.put("/IndHiVisionSource.jar", signed.toByteArray());
        files.put("/index.html", page("applet.jar"));
        files.put("/unsigned.html", page("unsigned.jar"));
        files.put("/mgmt.html", page("IndHiVisionSource.jar"));
        Manifest withLib = manifest();
        withLib.getMainAttributes().putValue("Class-Path", "lib/extra.jar");
        ByteArrayOutputStream libJar = new ByteArrayOutputStream();
        new JarOutputStream(libJar, withLib).close();
        files.put("/withlib.jar", libJar.toByteArray());
        files.put("/withlib.html", page("withlib.jar"));
        files.put("/lib/extra.jar", files.get("/unsigned.jar"));
        files.put("/deviceInfo.xml", ("<?xml version=\"1.0\"?>\n<deviceInfo><company>Northwind</company>"
                + "<family id=\"RSP\">Rail Switch Power</family><name>44 65 6D 6F 2D 52 53 50</name></deviceInfo>\n")
                .getBytes(StandardCharsets.UTF_8));
        files.put("/lib/config.js", "var configVersion = 1;\nvar configSwitchName = \"BN12\";\n".getBytes(StandardCharsets.UTF_8));

        InetSocketAddress local = new InetSocketAddress("127.0.0.1", 0);
        http = HttpServer.create(local, 0);
        http.createContext("/", this::serve);
        http.start();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASS);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(local, 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::serve);
        https.start();
    }

    private static Manifest manifest()
    {
        Manifest m = new Manifest();
        m.getMainAttributes().putValue("Manifest-Version", "1.0");
        return m;
    }

    private static byte[] page(String archive)
    {
        return ("<html><head><title>OWL Demo (Login)</title></head><body>\n"
                + "<div class=login_device_text>Gecko 4TX</div>\n"
                + "<script>\n<!--\ndocument.writeln('<param name=\"s1\" value=\"fromScript\">');\n// -->\n</script>\n"
                + "<applet code=\"stubs.DemoApplet.class\" codebase=\".\" archive=\"" + archive + "\" width=\"400\" height=\"100\">\n"
                + "<param name=\"p1\" value=\"v1\"></applet>\n</body></html>\n").getBytes(StandardCharsets.UTF_8);
    }

    private void serve(HttpExchange ex) throws IOException
    {
        String path = ex.getRequestURI().getPath();
        byte[] body = files.get("/".equals(path) ? "/index.html" : path);
        try (HttpExchange e = ex) {
            if (body == null) {
                e.sendResponseHeaders(404, -1);
                return;
            }
            e.sendResponseHeaders(200, body.length);
            try (OutputStream out = e.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public int getHttpPort()
    {
        return http.getAddress().getPort();
    }

    public int getHttpsPort()
    {
        return https.getAddress().getPort();
    }

    /**
     * @return the SHA-256 fingerprint of the key that signs the jar and serves HTTPS, as the
     *         launcher writes it (upper-case hex, ':' between bytes)
     */
    public String getFingerprint() throws Exception
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())) {
            sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", b));
        }
        return sb.toString();
    }

    @Override
    public void close()
    {
        http.stop(0);
        https.stop(0);
    }

    public static void main(String[] args) throws Exception
    {
        AppletDevice device = new AppletDevice();
        System.out.println("Applet device stand-in: http://127.0.0.1:" + device.getHttpPort() + "/index.html and https://127.0.0.1:"
                + device.getHttpsPort() + "/index.html (signer and certificate SHA-256 " + device.getFingerprint() + ")");
        Thread.currentThread().join();
    }
}
