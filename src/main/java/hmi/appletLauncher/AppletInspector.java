/*
 * Fetches a login page over HTTP or HTTPS, follows one redirect and optional HTTP authentication,
 * and extracts the applet to start: its main class, archive, code base, parameters and page title.
 * The page goes through the Swing HTML parser, and the callbacks in AppletDocument write straight
 * into the outer instance's fields. Script text found there runs in a JavaScript engine with
 * minimal browser objects. Whatever the script writes through document.writeln is parsed again by
 * ObjectDocument, which hands embedded applet markup back to AppletDocument. interpretIndexPage
 * then builds the jar URL and trims the class name, so the getters hold results only after inspect
 * or interpretIndexPage has run. Separate probes re-read the page, a config script or an XML file
 * to fill the device and product fields, and static helpers read a jar manifest's Class-Path.
 */
package hmi.appletLauncher;

import hmi.appletLauncher.components.AuthenticatorDialog;
import hmi.appletLauncher.exceptions.AppletInspectorException;
import hmi.brandlabeling.common.ImageResolver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleBindings;
import javax.swing.JFrame;
import javax.swing.text.BadLocationException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class AppletInspector {

    /**
     * Value of the applet tag's code attribute; interpretIndexPage cuts it at ".class".
     */
    private String code;
    private String title;
    /**
     * Text of all script blocks on the page, joined with ";"; evaluated only when not empty.
     */
    private String script = "";
    /**
     * Parser errors collected by AppletDocument; parse logs them at FINE.
     */
    private final List<ErrorInfo> errorList = new ArrayList<>();
    private String archive;
    /**
     * Receives the code base, document base and name/value parameters found in the page or in
     * script output.
     */
    private final AppletStarterStub appletStub = new AppletStarterStub();
    private URL jarURL;
    /**
     * Host of the login URL, exposed to evaluated scripts as the global "domain"; null for the
     * no-argument constructor.
     */
    private final String domain;
    /**
     * Starts as the login URL and is replaced by the Location target when getFile sees a redirect,
     * so later probes resolve against the final page.
     */
    private URL baseURL = null;

    private static final Logger LOGGER = Logger.getLogger(AppletManager.class.getName());

    /**
     * @return the company
     */
    public String getCompany() {
        return company;
    }

    /**
     * @return the productFamilyName
     */
    public String getProductFamilyName() {
        return productFamilyName;
    }

    /**
     * @return the productFamilyId
     */
    public String getProductFamilyId() {
        return productFamilyId;
    }

    /**
     * @return the device name
     */
    public String getDeviceName() {
        return deviceName;
    }

    private static class ErrorInfo {

        private final String errorMsg;
        private final int errorPos;

        ErrorInfo(String errorMsg, int errorPos) {
            this.errorMsg = errorMsg;
            this.errorPos = errorPos;
        }
    }
    private String company;
    private String productFamilyId;
    private String productFamilyName;
    private String deviceName;

    /**
     * Used by init, which only parses a constant string and never touches the network, so domain
     * and baseURL can stay null.
     */
    AppletInspector() {
        domain = null;
    }

    /**
     *
     * @param loginFile url of the login page
     */
    public AppletInspector(URL loginFile) {
        domain = loginFile.getHost();
        baseURL = loginFile;
    }

    /**
     * The header map is filled by getFile as it reads the body. A ScriptException or
     * NullPointerException raised while fetching or interpreting is wrapped together with whatever
     * headers were gathered by then, so callers can log the server's response.
     */
    void inspect(int timeout) throws Exception {
        Map<String, List<String>> headerFields = new HashMap<>();
        try {
            interpretIndexPage(new StringReader(getFile(timeout, headerFields)));
        } catch (ScriptException | NullPointerException scriptException) {
            throw new AppletInspectorException(scriptException, headerFields);
        }
    }

    /**
     * @return the baseURL
     */
    public URL getBaseURL() {
        return baseURL;
    }

    /**
     * Some inits. in case of using this class as a end user program
     *
     * @throws Exception
     */
    public static void init() throws Exception {
        // Runs the HTML parser once on a page that holds only a comment, so the parser's set-up
        // work happens here rather than during the first real inspection.
        AppletInspector ai = new AppletInspector();
        ai.parse(new StringReader("<!-- -->"));
    }

    /**
     *
     * @param url
     * @return
     * @throws Exception
     */
    private HttpURLConnection connect(URL url, int timeout) throws Exception {
        HttpURLConnection aConnection;
        // setFollowRedirects is static, so this turns off automatic redirects for every
        // HttpURLConnection in the process. The 3xx status then reaches getFile, which handles it
        // itself.
        if (url.getProtocol().equals("https")) {
            HttpsURLConnection.setFollowRedirects(false);
        }
        try {
            aConnection = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            // Both open and connect failures are rethrown as ConnectException, with the original
            // IOException kept as the cause.
            throw (Exception) new ConnectException().initCause(e);
        }
        aConnection.setDoInput(true);
        aConnection.setDoOutput(false);
        aConnection.setUseCaches(false);
        aConnection.setDefaultUseCaches(false);
        // Only the connect timeout is set here; the value is in milliseconds and 0 means wait
        // without limit.
        aConnection.setConnectTimeout(timeout);
        try {
            aConnection.connect();
        } catch (IOException e) {
            throw (Exception) new ConnectException().initCause(e);
        }
        return aConnection;
    }

    /**
     * @return the content of the page at baseURL
     */
    private String getFile(int timeout, Map<String, List<String>> headerFieldMap) throws Exception {
        boolean needsAuthentication = false;
        boolean isRedirected = false;
        HttpURLConnection aConnection = connect(baseURL, timeout);
        // Asking for the response code sends the request and reads the status line; codes 301,
        // 302, 303 and 307 count as a redirect.
        int repcode = aConnection.getResponseCode();
        if (repcode == HttpURLConnection.HTTP_MOVED_TEMP
                || repcode == HttpURLConnection.HTTP_MOVED_PERM
                || repcode == HttpURLConnection.HTTP_SEE_OTHER
                || repcode == 307) {
            isRedirected = true;
        }
        Map<String, List<String>> map = aConnection.getHeaderFields();
        for (String key : map.keySet()) {
            // Every header is printed to standard output; the null key holds the HTTP status line
            // and is skipped below.
            System.out.println(key + " = " + map.get(key));
            if (key != null) {
                List<String> values = map.get(key);
                if (isRedirected && key.equalsIgnoreCase("Location")) {
                    //TODO more than one location?
                    try {
                        baseURL = new URL(values.get(0));
                    } catch (MalformedURLException mex) {
                        baseURL = new URL(baseURL, values.get(0));
                    }
                }
                if (key.equalsIgnoreCase("www-authenticate")) {
                    needsAuthentication = true;
                }
            }
        }
        //Close connection after redirect
        if (isRedirected && !needsAuthentication) {
            aConnection.disconnect();
            aConnection = connect(baseURL, timeout);
        }
        if (needsAuthentication) {
            // Installs a process-wide default Authenticator. Java's HTTP stack calls it when a
            // server answers 401 and needs credentials.
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    System.out.printf("url=%s, host=%s, ip=%s, port=%s%n", getRequestingURL(), getRequestingHost(), getRequestingSite(), getRequestingPort());
                    // A modal dialog blocks until the user confirms or cancels. Returning null on
                    // cancel gives no credentials, so the request fails with the server's 401.
                    AuthenticatorDialog aw = new AuthenticatorDialog(new JFrame(), true);
                    aw.setRequestingURL(getRequestingURL());
                    aw.pack();
                    aw.setVisible(true);
                    return aw.isCanceled() ? null : new PasswordAuthentication(aw.getUsernameTextField().getText(), aw.getPasswordTextField().getText().toCharArray());
                }
            });
            //Retry url again
            aConnection = connect(baseURL, timeout);
        }
        String data;
        try (InputStream is = aConnection.getInputStream()) {
            int contentLength = aConnection.getContentLength();
            data = readData(is, contentLength);
            // Headers of the final response are copied out so that inspect can attach them to a
            // wrapped exception.
            headerFieldMap.putAll(aConnection.getHeaderFields());   //for loging
        }
        return data;
    }

    /**
     *
     * @param is
     * @param contentLength
     * @return
     * @throws IOException
     */
    private String readData(InputStream is, int contentLength) throws IOException {
        // Builds the body as a string, either until end of stream when the length is unknown (-1),
        // or from exactly contentLength bytes.
        StringBuilder loginData = new StringBuilder();

        if (contentLength == -1) {
            int data;
            while ((data = is.read()) != -1) {
                // Each byte becomes one char with the same numeric value, so multi-byte UTF-8
                // characters turn into several separate chars.
                loginData.append((char) data);
            }
        } else {
            byte[] data = new byte[contentLength];
            int read = 0;
            do {
                // read may return fewer bytes than asked for, so the loop keeps reading until the
                // buffer is full. For example, with contentLength 10 and reads of 4 then 6, the
                // loop stops once read reaches 10.
                int count = is.read(data, read, contentLength - read);
                if (count < 0) {
                    // If the stream ends early, only the bytes received are kept. With 10 expected
                    // and 6 received, a 6-byte string is returned.
                    break;
                }
                read = read + count;
            } while (read < contentLength);
            // This branch decodes with the platform default charset, unlike the byte-per-char
            // branch above.
            loginData.append(new String(data, 0, read));
        }
        return loginData.toString();
    }

    /**
     *
     * @param reader
     * @throws IOException
     */
    private void interpreteEmbedDocument(Reader reader) throws IOException {
        try {
            // Parses the HTML that the script wrote. ObjectDocument's callbacks record parameters
            // and pass any applet markup on to AppletDocument.
            new HTMLEditorKit().read(reader, new ObjectDocument(), 0);
        } catch (BadLocationException ble) {
            throw new RuntimeException(ble);
        }
    }

    /**
     *
     * @param indexPage
     * @throws Exception
     */
    public final void parse(Reader indexPage) throws Exception {
        // The AppletDocument callbacks fill title, script, code, archive, code base and parameters
        // as a side effect of reading.
        try {
            HTMLEditorKit editorKit = new HTMLEditorKit();
            editorKit.read(indexPage, new AppletDocument(), 0);
        } catch (BadLocationException ble) {
            // BadLocationException is checked but not expected when reading into a new document at
            // offset 0, so it is rethrown unchecked.
            throw new RuntimeException(ble);
        }
        if (LOGGER.isLoggable(Level.FINE)) {
            for (ErrorInfo info : errorList) {
                LOGGER.log(Level.FINE, "{0} at {1}", new Object[]{info.errorMsg, info.errorPos});
            }
        }
    }

    /**
     *
     */
    public final void interpretIndexPage(Reader indexPage) throws Exception {
        // The order matters: parsing fills script, code and archive first, and evaluating the
        // script may set code, archive and the code base again from markup it writes.
        parse(indexPage);
        if (!script.isEmpty()) {
            evaluateScript();
        }

        // Gives the stub the final page URL, which is the redirect target if getFile followed one.
        appletStub.setDocumentBase(baseURL);
        try {
            jarURL = new URL(getAppletStub().getCodeBase() + "/" + getArchive());
        } catch (MalformedURLException mfe) {
            // A code base without a protocol, such as "app", makes the URL constructor throw. The
            // path is then joined with File and rebuilt on baseURL's protocol, host and port. The
            // replace turns Windows backslashes into URL slashes.
            File f = new File(getAppletStub().getCodeBase().toString(), getArchive());
            jarURL = new URL(baseURL.getProtocol(), baseURL.getHost(), baseURL.getPort(), f.getPath().replace("\\", "/"));
        }
        final String suffix = ".class";
        // Everything from the first ".class" on is dropped, e.g. "pkg.Main.class" becomes
        // "pkg.Main"; a name without the suffix is kept as is.
        int classIndex = code.indexOf(suffix);
        if (classIndex != -1) {
            code = code.substring(0, classIndex);     //Remove .class
        }

    }

    /**
     *
     * @param url
     * @return
     * @throws IOException
     */
    public static String getManifestClasspath(URL url) throws IOException {
        String cp = null;
        Manifest mf = null;
        // Opens the jar with signature verification on and reads the Class-Path main attribute.
        // The result is null when the manifest has no such attribute.
        try (JarInputStream jis = new JarInputStream(url.openStream(), true)) {
            mf = jis.getManifest();
            if (mf != null) {
                cp = mf.getMainAttributes().getValue("Class-Path");
            }
        }
        // JarInputStream finds the manifest only near the start of the archive. If it finds none,
        // the stream is opened again and the manifest is searched entry by entry.
        if (mf == null) {
            try (InputStream is = url.openStream()) {
                cp = getManifestClasspath(is);
            }
        }
        return cp;
    }

    /**
     * Reads the Class-Path value from a raw zip stream and throws RuntimeException when no
     * manifest entry is found.
     */
    private static String getManifestClasspath(InputStream in) throws IOException {
        final String CLASS_PATH = "Class-Path: ";
        final String META_INF_DIR = "META-INF/";

        ZipInputStream zipStream = new ZipInputStream(in);

        ZipEntry metaInfFolderEntry = zipStream.getNextEntry();
        //Find META-INF directory, or the manifest itself in a jar without a directory entry
        while (metaInfFolderEntry != null && !metaInfFolderEntry.getName().equalsIgnoreCase(META_INF_DIR) && !"META-INF/MANIFEST.MF".equalsIgnoreCase(metaInfFolderEntry.getName())) {
            metaInfFolderEntry = zipStream.getNextEntry();
        }

        // After a directory entry, the manifest is expected as the very next entry. A
        // non-directory match, or null, is used as it is.
        ZipEntry manifestEntry = metaInfFolderEntry == null || !metaInfFolderEntry.isDirectory() ? metaInfFolderEntry : zipStream.getNextEntry();
        if (manifestEntry == null || !"META-INF/MANIFEST.MF".equalsIgnoreCase(manifestEntry.getName())) {
            throw new RuntimeException("No META-INF/MANIFEST.MF found");
        }

        int c;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Once positioned on an entry, ZipInputStream.read returns only that entry's bytes, so
        // this collects exactly the manifest.
        while ((c = zipStream.read()) >= 0) {
            baos.write(c);
        }

        // Manifest lines are wrapped by a line break followed by one space. Removing both rejoins
        // values, e.g. "Class-Path: lib/a.j\r\n ar lib/b.jar" becomes "Class-Path: lib/a.jar
        // lib/b.jar".
        String manifestContent = new String(baos.toByteArray()).replaceAll("(\r\n|\r|\n) ", "");
        int indexOfClasspath = manifestContent.indexOf(CLASS_PATH);
        // Returns the text after "Class-Path: " up to the next CR or LF, or null if the header is
        // absent. The match is case-sensitive.
        return indexOfClasspath == -1 ? null : manifestContent.substring((indexOfClasspath + CLASS_PATH.length())).split("[\r\n]")[0];
    }

    /**
     * Reads the whole page at baseURL and stores the text between the first "<title>" and
     * "</title>" as deviceName; both tags must be lowercase.
     */
    public void readBatSystemName() throws IOException {
        URLConnection connection = baseURL.openConnection();
        connection.connect();
        try (InputStream is = connection.getInputStream()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int ch;
            while ((ch = is.read()) >= 0) {
                bos.write(ch);
            }
            String html = new String(bos.toByteArray());
            final int start = html.indexOf("<title>");
            final int end = html.indexOf("</title>");
            // The 7 skipped characters are the length of "<title>".
            deviceName = html.substring(start + 7, end);
        }
    }

    /**
     * SAX handler for deviceInfo.xml. As a non-static inner class it writes directly into the
     * outer instance's productFamilyId, productFamilyName, company and deviceName.
     */
    public class HiOS7DeviceInfoXmlHandler extends DefaultHandler {

        /**
         * Holds the text of the most recent characters callback, which endElement assigns to the
         * field matching the closing tag.
         */
        String text;

        public HiOS7DeviceInfoXmlHandler() {
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            switch (qName) {
                case "family":
                    // The family id comes from the start tag's attribute, while the family name is
                    // taken from its text at the end tag.
                    productFamilyId = atts.getValue("id");
                    break;
                default:
                    break;
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            switch (qName) {
                case "family":
                    productFamilyName = text;
                    break;
                case COMPANY_ELEMENT:
                    company = text;
                    break;
                case "name":
                    // the name is a space separated list of hex character codes
                    try {
                        // Each space-separated token is parsed as hex and appended as one char,
                        // e.g. "41 42" gives "AB".
                        String[] cc = text.split(" ");
                        deviceName = "";
                        for (String c : cc) {
                            int code = Integer.parseInt(c, 16);
                            deviceName = deviceName + String.valueOf((char) code);
                        }
                    } catch (Exception e) {
                        // deviceName was reset to "" first, so after a bad token it keeps only the
                        // characters decoded before it.
                        LOGGER.log(Level.WARNING, "Error parsing element <{0}>: {1}", new Object[]{qName, e.toString()});
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void characters(char ch[], int start, int length) throws SAXException {
            // Each call overwrites text. If a parser splits an element's text into several calls,
            // only the last piece is kept.
            text = new String(ch, start, length);
        }
    }

    /**
     * Element name matched in endElement; the switch needs a compile-time constant, which this
     * final static field is.
     */
    public static final String COMPANY_ELEMENT = "company";

    public void readHiOS7DeviceInfoXml() throws MalformedURLException, IOException, ParserConfigurationException, SAXException {
        // The handler field doubles as a done-flag. It is set before parsing starts, so later
        // calls return at once even if the first parse threw.
        if (hiOS7DeviceInfoXmlHandler == null) {
            URL url = new URL(baseURL, "deviceInfo.xml");
            URLConnection connection = url.openConnection();
            connection.connect();

            SAXParserFactory spf = SAXParserFactory.newInstance();
            // These features turn off external general entities, external parameter entities and
            // external DTD loading, so the parser reads only the fetched stream.
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            SAXParser saxParser = spf.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            hiOS7DeviceInfoXmlHandler = new HiOS7DeviceInfoXmlHandler();
            xmlReader.setContentHandler(hiOS7DeviceInfoXmlHandler);
            try (InputStream is = connection.getInputStream()) {
                xmlReader.parse(new InputSource(is));
            }
        }
    }

    /**
     * Reads the page and takes the trimmed text between "login_device_text>" and the next "</div>"
     * as deviceName. It returns true if the lowercased name contains any of the given names. The
     * given names are not lowercased, so they must be lowercase to match, and an empty array gives
     * false.
     */
    public boolean isGecko(String[] geckoOemNames) throws MalformedURLException, IOException, ParserConfigurationException, SAXException {
        URLConnection connection = baseURL.openConnection();
        connection.connect();
        try (InputStream is = connection.getInputStream()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int ch;
            while ((ch = is.read()) >= 0) {
                bos.write(ch);
            }

            String html = new String(bos.toByteArray());
            int start = html.indexOf("login_device_text>");
            if (start < 0) {
                return false;
            }
            int end = html.indexOf("</div>", start);
            if (end < 0) {
                return false;
            }
            // 18 is the length of "login_device_text>", so the name starts right after the marker.
            deviceName = html.substring(start + 18, end).trim();
            String deviceNameLower = deviceName.toLowerCase();
            for (String geckoOemName : geckoOemNames) {
                if (deviceNameLower.contains(geckoOemName)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Stores the trimmed page title as deviceName and checks it for "owl" and "m12", ignoring
     * case. With m12 true, both must be present; with false, "owl" must be present and "m12"
     * absent. A missing title gives false.
     */
    public boolean isOwl(boolean m12) throws MalformedURLException, IOException, ParserConfigurationException, SAXException {
        URLConnection connection = baseURL.openConnection();
        connection.connect();
        try (InputStream is = connection.getInputStream()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int ch;
            while ((ch = is.read()) >= 0) {
                bos.write(ch);
            }
            String html = new String(bos.toByteArray());
            int start = html.indexOf("<title>");
            if (start < 0) {
                return false;
            }
            int end = html.indexOf("</title>", start);
            if (end < 0) {
                return false;
            }
            deviceName = html.substring(start + 7, end).trim();
            boolean isM12Device = deviceName.toLowerCase().contains("m12");
            boolean isOwlDevice = deviceName.toLowerCase().contains("owl");
            if (m12) {
                return isOwlDevice && isM12Device;
            } else {
                return isOwlDevice && !isM12Device;
            }
        }
    }

    /**
     * The leading slash makes the path absolute, so "/lib/config.js" replaces baseURL's whole path
     * on the same host.
     */
    boolean isHiSCOM() throws IOException {
        URL url = new URL(baseURL, "/lib/config.js");
        URLConnection connection = url.openConnection();
        connection.connect();
        try (InputStream is = connection.getInputStream()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int ch;
            while ((ch = is.read()) >= 0) {
                bos.write(ch);
            }
            String json = new String(bos.toByteArray());
            BufferedReader reader = new BufferedReader(new StringReader(json));
            String line = reader.readLine();
            while (line != null) {
                // The first line beginning exactly with "var configSwitchName" decides the result,
                // e.g. 'var configSwitchName = "BN20";' stores "BN20" as deviceName and returns
                // true.
                if (line.startsWith("var configSwitchName")) {
                    // Takes the text between the first "=" and the first ";", drops double quotes
                    // and trims. A line without ";" makes substring throw.
                    deviceName = line.substring(line.indexOf("=") + 1, line.indexOf(";")).replace("\"", "").trim();
                    return true;
                }
                line = reader.readLine();
            }
            return false;
        }
    }

    /**
     * Parsed device info handler; non-null once readHiOS7DeviceInfoXml has started a parse.
     */
    private HiOS7DeviceInfoXmlHandler hiOS7DeviceInfoXmlHandler;

    /**
     * matches tests the whole string: "BN20" gives the DIN rail product, "BN2000" the 19-inch one,
     * and anything else, such as "BN123", throws IllegalArgumentException.
     */
    ImageResolver.OemProduct getOemProduct(String configSwitchName) {
        if (configSwitchName.matches("BN[0-9]{2}")) {
            return ImageResolver.OemProduct.HISCOM_DIN_RAIL;
        }
        if (configSwitchName.matches("BN[0-9]{4}")) {
            return ImageResolver.OemProduct.HISCOM_19_INCH;
        }
        throw new IllegalArgumentException("Invalid device type");
    }

    /**
     *
     * @return the archive (Name of an jar file)
     */
    public String getArchive() {
        return archive;
    }

    /**
     *
     * @return the title of the page
     */
    public String getTitle() {
        return title;
    }

    /**
     * Absolute url to jar file
     *
     * @return absolute url of jar file
     */
    public URL getJarURL() {
        return jarURL;
    }

    /**
     *
     * @return the main class name without .class
     */
    public String getCode() {
        return code;
    }

    /**
     *
     * @return the (variable) parameter from the html file
     */
    public AppletStarterStub getAppletStub() {
        return appletStub;
    }

    @Override
    public String toString() {
        return "Code: " + code;
    }

    private void evaluateScript() throws ScriptException, IOException {
        if (!script.isEmpty()) {
            // Replaces each non-overlapping pair of newlines with one, so "\n\n\n" becomes "\n\n".
            script = script.replace("\n\n", "\n");

            ScriptEngineManager manager = new ScriptEngineManager();

            // Looks up the engine by name; which engine, if any, answers depends on the running
            // Java installation.
            ScriptEngine engine = manager.getEngineByName("JavaScript");

            // minimal browser objects for the embedded script
            Map map = new HashMap();
            // Scripts see these objects as globals and can read, e.g., navigator.userAgent or
            // window.screen.availWidth as 800.
            map.put("navigator", new Navigator());
            map.put("window", new Window());
            map.put("document", new Document());
            map.put("domain", domain);
            Bindings b = new SimpleBindings(map);
            // Global scope makes the bindings visible to the script without a per-call context.
            engine.setBindings(b, ScriptContext.GLOBAL_SCOPE);
            // The buffer is static and shared, so it is cleared before each run to keep only this
            // script's output.
            Document.content.setLength(0);
            engine.eval(script);
            // Whatever the script wrote is parsed as HTML, which may set the applet fields again.
            interpreteEmbedDocument(new StringReader(Document.content.toString()));
        }
    }

    public static class Window {

        /**
         * Exposes screen.availWidth to scripts, fixed at 800.
         */
        public Screen screen = new Screen();

    }

    public static class Screen {

        public Integer availWidth = 800;
    }

    public static class Document {

        /**
         * Static, so every Document instance and every evaluation writes to the same buffer;
         * evaluateScript empties it before each run.
         */
        public static StringBuffer content = new StringBuffer();

        /**
         * Appends the text without adding a line break.
         */
        public void writeln(String s) {
            content.append(s);
        }

    }

    public static class Navigator {

        public String userAgent = " MSIE Win";
        public String appName = " Netscpe SUN ";

    }

    /**
     *
     */
    private class AppletDocument extends HTMLDocument {

        private AppletDocument() {
            super(new StyleSheet());
            // Setting IgnoreCharsetDirective stops HTMLEditorKit from throwing
            // ChangedCharSetException when the page declares its own charset in a meta tag.
            putProperty("IgnoreCharsetDirective", true);
            putProperty("content-type", "text/html");
            putProperty("content-encoding", "charset=UTF-8");
        }

        /**
         * This method prints the document properties.
         */
        void print() {

            // Writes each document property to standard output as "Key: ..., Value: ...".
            Dictionary dict = getDocumentProperties();
            Enumeration e = dict.keys();
            Object key;
            while (e.hasMoreElements()) {
                key = e.nextElement();
                System.out.println("Key: " + key + ", Value: " + dict.get(key));
            }
        }

        @Override
        public HTMLEditorKit.ParserCallback getReader(int pos) {
            // Each parse gets a new reader, so the inTitle and inScript flags start false for
            // every document.
            return new HTMLDocument.HTMLReader(pos) {

                boolean inTitle = false;
                boolean inScript = false;

                @Override
                public void handleError(String errorMsg, int pos) {
                    // Errors are kept rather than thrown, so malformed pages still parse; parse
                    // logs them afterwards.
                    errorList.add(new ErrorInfo(errorMsg, pos));
                }

                /**
                 * Collects name/value attributes (e.g. of param tags) as
                 * applet parameters.
                 *
                 * @param t
                 * @param s
                 * @param pos
                 */
                @Override
                public void handleSimpleTag(HTML.Tag t, MutableAttributeSet s, int pos) {
                    // The start-tag handler of the base reader is called for simple tags too. Any
                    // tag with both name and value attributes, not only param, adds a parameter; a
                    // repeated name is passed to the stub again.
                    super.handleStartTag(t, s, pos);
                    Object name = s.getAttribute(HTML.Attribute.NAME);
                    Object value = s.getAttribute(HTML.Attribute.VALUE);
                    if (name != null && value != null) {
                        getAppletStub().addParameter(name.toString(), value.toString());
                    }

                }

                /**
                 *
                 * @param tag
                 * @param pos
                 */
                @Override
                public void handleEndTag(HTML.Tag tag, int pos) {
                    super.handleEndTag(tag, pos);
                    // set tag end title
                    if (tag.equals(HTML.Tag.TITLE)) {
                        inTitle = false;
                    } else if (tag.equals(HTML.Tag.SCRIPT)) {
                        inScript = false;
                    }

                }

                /**
                 * Text inside
                 *
                 * @param chars
                 * @param pos
                 */
                @Override
                public void handleText(char[] chars, int pos) {
                    super.handleText(chars, pos);
                    String txt = new String(chars, 0, chars.length);
                    if (inTitle) {
                        // With several text chunks inside one title, only the last one is kept.
                        title = txt;
                    }
                }

                /**
                 * Collects script text, which the parser reports as comments.
                 *
                 * @param data
                 * @param pos
                 */
                @Override
                public void handleComment(char[] data, int pos) {
                    String txt = new String(data, 0, data.length);
                    // The Swing parser reports script bodies as comments. Only those inside a
                    // script element are kept, and a ";" separates one block from the next.
                    if (inScript) {
                        if (!script.isEmpty()) {
                            script = script + ";";
                        }
                        script = script + txt;
                    }
                }

                /**
                 *
                 * @param t
                 * @param s
                 * @param pos
                 */
                @Override
                public void handleStartTag(HTML.Tag t, MutableAttributeSet s, int pos) {
                    super.handleStartTag(t, s, pos);

                    if (t.equals(HTML.Tag.SCRIPT)) {
                        inScript = true;
                    } else if (t.equals(HTML.Tag.TITLE)) {
                        inTitle = true;
                    } else if (t.equals(HTML.Tag.APPLET)) {
                        // Only the applet tag's code, codebase and archive attributes are stored.
                        // Other known attributes are logged at INFO, and keys that are not
                        // HTML.Attribute are skipped.
                        Enumeration e = s.getAttributeNames();
                        Object key;
                        while (e.hasMoreElements()) {
                            key = e.nextElement();
                            if (key instanceof HTML.Attribute) {
                                HTML.Attribute attr = (HTML.Attribute) key;
                                if (attr.equals(HTML.Attribute.CODE)) {
                                    // A later applet tag overwrites code and archive from an
                                    // earlier one.
                                    code = s.getAttribute(attr).toString();
                                } else if (attr.equals(HTML.Attribute.CODEBASE)) {
                                    appletStub.setCodeBase(s.getAttribute(attr).toString());
                                } else if (attr.equals(HTML.Attribute.ARCHIVE)) {
                                    archive = s.getAttribute(attr).toString();
                                } else {
                                    LOGGER.log(Level.INFO, "not used: {0} = {1}", new Object[]{key, s.getAttribute(key)});
                                }
                            }
                        }
                    }
                }
            };
        }
    }

    /**
     * Parses the document written by the embedded script.
     */
    private class ObjectDocument extends HTMLDocument {

        private ObjectDocument() {
            super(new StyleSheet());
            // Same properties as AppletDocument, so charset meta tags in script output are
            // ignored.
            putProperty("IgnoreCharsetDirective", true);
            putProperty("content-type", "text/html");
            putProperty("content-encoding", "charset=UTF-8");
        }

        @Override
        public HTMLEditorKit.ParserCallback getReader(int pos) {
            return new HTMLDocument.HTMLReader(pos) {
                /**
                 * Collects name/value attributes (e.g. of param tags) as
                 * applet parameters.
                 *
                 * @param t
                 * @param s
                 * @param pos
                 */
                @Override
                public void handleSimpleTag(HTML.Tag t, MutableAttributeSet s, int pos) {
                    // As in AppletDocument, any tag with both name and value attributes becomes a
                    // stub parameter.
                    super.handleStartTag(t, s, pos);
                    Object name = s.getAttribute(HTML.Attribute.NAME);
                    Object value = s.getAttribute(HTML.Attribute.VALUE);
                    if (name != null && value != null) {
                        getAppletStub().addParameter(name.toString(), value.toString());
                    }

                }

                /**
                 * Text inside; an applet tag found here is parsed separately.
                 *
                 * @param chars
                 * @param pos
                 */
                @Override
                public void handleText(char[] chars, int pos) {
                    super.handleText(chars, pos);
                    String txt = new String(chars, 0, chars.length);
                    // The match is case-sensitive and requires the text to start with "<APPLET".
                    // Such text is parsed again with a new AppletDocument, whose reader sets code,
                    // archive and code base on the outer instance.
                    if (txt.startsWith("<APPLET")) {
                        try {
                            new HTMLEditorKit().read(new StringReader(txt), new AppletDocument(), 0);

                        } catch (IOException ioe) {
                            // IOException and BadLocationException are rethrown unchecked because
                            // handleText cannot throw checked exceptions.
                            throw new RuntimeException(ioe);
                        } catch (BadLocationException ble) {
                            throw new RuntimeException(ble);
                        }

                    }
                }

                @Override
                public void handleStartTag(HTML.Tag t, MutableAttributeSet s, int pos) {
                    // Only passes the tag to the base reader; no applet fields are read here.
                    super.handleStartTag(t, s, pos);

                }
            };
        }
    }
}
