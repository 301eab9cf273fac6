package hmi.appletLauncher;

import hmi.appletLauncher.utils.Utils;
import hmi.brandlabeling.base.AbstractCompanyDefaults;
import hmi.browserLauncher.ssl.DeviceX509TrustManager;
import hmi.browserLauncher.ssl.TLSContext;
import hmi.common.utils.ArgumentHelper;

import java.io.File;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Starts a device's web-interface applet in a desktop window, titled from the active brand
 * defaults.
 * <p>
 * Arguments: <code>-url</code> the device page (required), <code>-user</code>,
 * <code>-password</code>, <code>-jarDir</code> the folder for the jar copies (default: the temp
 * folder), <code>-timeout</code> the connect timeout in ms (default 10000),
 * <code>-useAppContext</code> to run the applet in its own AWT AppContext (needs the JVM option
 * --add-exports java.desktop/sun.awt=ALL-UNNAMED).
 */
public class AppletLauncher {

    protected static final Logger LOGGER = Logger.getLogger(AppletLauncher.class.getName());
    private static final int DEFAULT_TIMEOUT = 10000;

    private final String url;
    private final String user;
    private final String password;
    private final File jarDir;
    private final int timeout;
    private final boolean useAppContext;

    public AppletLauncher(String[] args) {
        url = ArgumentHelper.getStringArg(args, "-url");
        if (url == null) {
            throw new IllegalArgumentException("-url <device page> is required");
        }
        user = ArgumentHelper.getStringArg(args, "-user");
        password = ArgumentHelper.getStringArg(args, "-password");
        String dir = ArgumentHelper.getStringArg(args, "-jarDir");
        // Without -jarDir the jar copies go to the folder named by java.io.tmpdir.
        jarDir = new File(dir != null ? dir : System.getProperty("java.io.tmpdir"));
        String t = ArgumentHelper.getStringArg(args, "-timeout");
        // A -timeout that is not a number fails here with NumberFormatException, before any
        // connection is opened.
        timeout = t != null ? Integer.parseInt(t) : DEFAULT_TIMEOUT;
        // getBoolArg gives null for an absent flag, which equals turns into false.
        // "-useAppContext" alone, or followed by another tag, means true.
        useAppContext = Boolean.TRUE.equals(ArgumentHelper.getBoolArg(args, "-useAppContext"));
    }

    /**
     * Loads the applet and shows it in a frame. An https device's certificate is checked by
     * DeviceX509TrustManager. An error of the loading is shown in a dialog and then thrown.
     *
     * @throws Exception the error of the loading
     */
    public void run() throws Exception {
        URL deviceURL = new URL(url);
        // Only https pages set the socket factory. It becomes the default for every
        // HttpsURLConnection in this JVM, so it must be in place before the manager connects.
        if ("https".equalsIgnoreCase(deviceURL.getProtocol())) {
            SSLContext sslContext = TLSContext.getSSLContext();
            sslContext.init(null, new TrustManager[] { new DeviceX509TrustManager() }, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        }
        // Read once, because both the error dialog and the frame title use it.
        String title = AbstractCompanyDefaults.getString("DEVICE_BROWSER_GLOBAL_TITLE");
        AppletManager manager = new AppletManager(deviceURL, useAppContext);
        JApplet applet;
        try {
            applet = manager.createApplet(jarDir, timeout, user, password);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot start the applet of " + url, ex);
            // The dialog shows the cause to the user, and the rethrow still hands the exception to
            // the caller.
            JOptionPane.showMessageDialog(null, Utils.getExcMessage(ex), title, JOptionPane.ERROR_MESSAGE);
            throw ex;
        }
        String pageTitle = manager.getInspector().getTitle();
        // E.g. the brand title "X" with the page title " Home " gives "X - Home". A null or blank
        // page title gives just "X".
        JFrame frame = new JFrame(pageTitle == null || pageTitle.trim().isEmpty() ? title : title + " - " + pageTitle.trim());
        // Closing this window ends the JVM.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(applet);
        frame.setSize(1024, 768);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    /**
     * @param manager the manager of a loaded applet
     * @return whether the applet's archive is the management software's jar, named by the brand's
     *         DEVICE_BROWSER_MGMT_SW_JARFILE_BASENAME; an empty base name means never
     */
    public static boolean isManagementSoftwareApplet(AppletManager manager) {
        String baseName = AbstractCompanyDefaults.getString("DEVICE_BROWSER_MGMT_SW_JARFILE_BASENAME");
        String archive = manager.getInspector().getArchive();
        // Only the file name of the archive is compared, by prefix: the base name "mgmt" matches
        // "mgmt-1.2.jar" in any folder.
        return baseName != null && !baseName.isEmpty() && archive != null && new File(archive).getName().startsWith(baseName);
    }
}
