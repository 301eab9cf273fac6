/*
 * Tests the applet launcher end to end against a stub device that serves pages, jars and an HTTPS
 * certificate. The device, the company defaults and the jar folder are static and shared by every
 * test, so any test that changes the defaults restores them in a finally block. After each test,
 * cleanUp deletes the known-signer and known-host files and disposes every window, so the next
 * test starts with no trust and no leftover dialogs. The launcher runs on the event thread, while
 * the tests poll for windows by title and press buttons through the event queue.
 */
package hmi.appletLauncher;

import static org.junit.jupiter.api.Assertions.*;

import hmi.appletLauncher.belden.ProvizeAppletLauncher;
import hmi.appletLauncher.exceptions.UnauthorizedAppletException;
import hmi.appletLauncher.utils.KnownProperties;
import hmi.appletLauncher.utils.Utils;
import hmi.brandlabeling.base.AbstractCompanyDefaults;
import hmi.brandlabeling.belden.BeldenDefaults;
import hmi.brandlabeling.common.ImageResolver;
import hmi.brandlabeling.hirschmann.HirschmannDefaults;
import hmi.browserLauncher.ssl.TLSContext;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.Arrays;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.AppletDevice;
import stubs.DeviceHttpServer;

class AppletLauncherTest
{
    /**
     * Used as a title prefix for both the launcher's frames and its dialogs.
     */
    private static final String TITLE = "Provize® Classic WebView";
    /**
     * Relative paths, so both files live in the working directory and outlast jarDir.
     */
    private static final File SIGNATURES = new File("known_applet_signatures");
    private static final File HOSTS = new File("ssl_known_hosts");
    private static AppletDevice device;
    /**
     * Static, so one folder holds the jars downloaded by every test;
     * keepsTheClassPathJarsInTheJarFolder relies on this.
     */
    @TempDir
    static Path jarDir;

    @BeforeAll
    static void start() throws Exception
    {
        device = new AppletDevice();
        AbstractCompanyDefaults.setCompanyDefault(beldenDefaults());
    }

    @AfterAll
    static void stop()
    {
        device.close();
        new File("java-security-override.properties").delete();
    }

    @AfterEach
    void cleanUp() throws Exception
    {
        SIGNATURES.delete();
        HOSTS.delete();
        // Windows are disposed on the event thread, and the test waits up to 10 s for that to
        // finish, so await in the next test cannot pick up a window left from this one.
        CompletableFuture<Void> disposed = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
            disposed.complete(null);
        });
        disposed.get(10, TimeUnit.SECONDS);
    }

    private static HirschmannDefaults beldenDefaults()
    {
        HirschmannDefaults defs = new HirschmannDefaults();
        // putAll lays the Belden entries over the Hirschmann ones, so a key present in both takes
        // the Belden value.
        defs.putAll(new BeldenDefaults());
        return defs;
    }

    private static String url(String page)
    {
        return "http://127.0.0.1:" + device.getHttpPort() + "/" + page;
    }

    private static void knowSigner() throws Exception
    {
        KnownProperties signatures = new KnownProperties(SIGNATURES.getPath());
        // Registers the stub device's fingerprint as a known signer, so the launcher skips the
        // signature dialog; asksToAcceptAnUnknownSigner leaves this out to get the dialog.
        signatures.addProperty(device.getFingerprint(), "Northwind");
        signatures.save();
    }

    /** Runs the launcher on the event thread, as ProvizeAppletLauncher.main does. */
    private static CompletableFuture<Void> launch(String url)
    {
        CompletableFuture<Void> done = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> {
            try {
                new ProvizeAppletLauncher(new String[] { "-url", url, "-jarDir", jarDir.toString(), "-timeout", "5000" }).run();
                done.complete(null);
            } catch (Throwable t) {
                // Whatever run throws ends the future exceptionally, which lets errorShown read it
                // as the cause of an ExecutionException.
                done.completeExceptionally(t);
            }
        });
        return done;
    }

    private static Window await(Class<? extends Window> type, String titlePrefix) throws InterruptedException
    {
        // 300 rounds of 100 ms wait about 30 s before failing; fail is typed generically, so it
        // serves as the Window return value.
        for (int i = 0; i < 300; i++) {
            for (Window w : Window.getWindows()) {
                String title = w instanceof Frame ? ((Frame) w).getTitle() : w instanceof JDialog ? ((JDialog) w).getTitle() : null;
                if (type.isInstance(w) && w.isShowing() && title != null && title.startsWith(titlePrefix)) {
                    return w;
                }
            }
            Thread.sleep(100);
        }
        return fail("no window " + titlePrefix);
    }

    private static <T extends Component> T find(Component c, Class<T> type, String text)
    {
        // The text filter only applies to buttons: with text set, any other component type never
        // matches. The search is depth-first and returns the first match.
        if (type.isInstance(c) && (text == null || text.equals(c instanceof JButton ? ((JButton) c).getText() : null))) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Closes the launcher's error dialog and returns its message and the launcher's exception. */
    private static Throwable errorShown(CompletableFuture<Void> done, String message) throws Exception
    {
        Window dialog = await(JDialog.class, TITLE);
        assertEquals(message, find(dialog, JOptionPane.class, null).getMessage());
        // Disposing is queued without waiting; the launcher's future is then expected to fail
        // within 30 s, and its cause is returned.
        SwingUtilities.invokeLater(dialog::dispose);
        return assertThrows(ExecutionException.class, () -> done.get(30, TimeUnit.SECONDS)).getCause();
    }

    private static void click(String dialogTitle, String button) throws Exception
    {
        JButton b = find(await(JDialog.class, dialogTitle), JButton.class, button);
        // Clicked through the event queue without waiting, so the caller goes on while the click
        // is still pending.
        SwingUtilities.invokeLater(b::doClick);
    }

    @Test
    void showsTheDeviceAppletWithItsParameters() throws Exception
    {
        knowSigner();
        // Runs main directly rather than launch, with a preemptive 60 s limit that runs it on a
        // separate thread.
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> ProvizeAppletLauncher.main(new String[] { "-url",
                url("index.html?q=1"), "-jarDir", jarDir.toString(), "-useAppContext" }));
        JFrame frame = (JFrame) await(JFrame.class, TITLE + " - OWL Demo (Login)");
        // The label shows values from the applet tag (p1), the page script (s1) and the URL query
        // (q), with exitItem unset.
        assertEquals("p1=v1 s1=fromScript q=1 exitItem=null started", find(frame, JLabel.class, null).getText());

        // a management-software jar (brand base name "IndHiVisionSource") gets the menu parameters
        AbstractCompanyDefaults.setCompanyDefault(new HirschmannDefaults());
        try {
            AppletManager manager = new AppletManager(new URL(url("mgmt.html")), false);
            manager.createApplet(jarDir.toFile(), 5000, null, null);
            assertTrue(AppletLauncher.isManagementSoftwareApplet(manager));
            assertEquals("true", manager.getAppletStub().getParameter("exitItem"));
            assertEquals("false", manager.getAppletStub().getParameter("webIfItem"));
        } finally {
            // Restored even if an assertion fails, because the defaults are global and shared by
            // the later tests.
            AbstractCompanyDefaults.setCompanyDefault(beldenDefaults());
        }
    }

    @Test
    void refusesAnUnsignedJar() throws Exception
    {
        knowSigner();
        Throwable t = errorShown(launch(url("unsigned.html")), "No signature found in applet");
        assertTrue(t instanceof UnauthorizedAppletException, t.toString());
    }

    @Test
    void refusesAnAppletOutsideThePackagePrefixes() throws Exception
    {
        knowSigner();
        HirschmannDefaults defs = beldenDefaults();
        // Allowing only the "hmi." prefix excludes the stub applet's package, so the launcher
        // refuses it.
        defs.put("DEVICE_BROWSER_GLOBAL_JAR_CLASS_PACKAGE_PREFIX", new String[] { "hmi." });
        AbstractCompanyDefaults.setCompanyDefault(defs);
        try {
            Throwable t = errorShown(launch(url("index.html")), "No valid prefix path found");
            assertTrue(t instanceof UnauthorizedAppletException, t.toString());
        } finally {
            AbstractCompanyDefaults.setCompanyDefault(beldenDefaults());
        }
    }

    @Test
    void keepsTheClassPathJarsInTheJarFolder() throws Exception
    {
        // the applet class comes from the unsigned lib/extra.jar of withlib.jar's Class-Path
        Throwable t = errorShown(launch(url("withlib.html")), "No signature found in applet");
        assertTrue(t instanceof UnauthorizedAppletException, t.toString());
        assertTrue(Arrays.stream(jarDir.toFile().list()).anyMatch(name -> name.startsWith("extra__")));
    }

    @Test
    void asksToAcceptAnUnknownSigner() throws Exception
    {
        CompletableFuture<Void> done = launch(url("index.html"));
        // the self-signed signer names a vendor of the brand, but no trusted authority vouches for it
        JButton acceptPermanently = find(await(JDialog.class, "Confirm the applet's signature"), JButton.class, "Accept permanently");
        // An empty invokeAndWait returns only after the events queued before it have run, so the
        // button's state is read once the dialog has been built.
        SwingUtilities.invokeAndWait(() -> { });
        assertFalse(acceptPermanently.isEnabled());
        click("Confirm the applet's signature", "Cancel");
        Throwable t = errorShown(done, "Accepting signature was canceled by user");
        assertTrue(t instanceof UnauthorizedAppletException, t.toString());
        // After Cancel, nothing has been written to the known-signer file.
        assertFalse(SIGNATURES.exists());
    }

    @Test
    void asksForAnUnknownDeviceCertificateOnly() throws Exception
    {
        knowSigner();
        String https = "https://127.0.0.1:" + device.getHttpsPort() + "/index.html";
        CompletableFuture<Void> done = launch(https);
        click("Confirm the device's certificate", "Accept permanently");
        done.get(30, TimeUnit.SECONDS);
        await(JFrame.class, TITLE + " - OWL Demo").dispose();
        // Accept permanently stores the device's fingerprint in the known-hosts file.
        assertTrue(new String(Files.readAllBytes(HOSTS.toPath())).contains(device.getFingerprint()));

        // known now: the launcher gets through without the dialog
        launch(https).get(30, TimeUnit.SECONDS);
        await(JFrame.class, TITLE + " - OWL Demo");
    }

    @Test
    void asksForTheDeviceCertificateAtTheMopsLogin() throws Exception
    {
        try (DeviceHttpServer server = new DeviceHttpServer("admin", "private12", true)) {
            URL device = new URL("https://127.0.0.1:" + server.getPort() + "/");
            CompletableFuture<String> session = new CompletableFuture<>();
            // The session is built on the event thread, which is where the certificate dialog
            // appears; cancelling it makes the result null.
            SwingUtilities.invokeLater(() -> session.complete(Utils.buildMopsSessionInfo(device, "admin", "private12")));
            click("Confirm the device's certificate", "Cancel");
            assertNull(session.get(30, TimeUnit.SECONDS));
        }
    }

    @Test
    void keepsSha1AndOldTlsVersionsDisabled() throws Exception
    {
        // Called so that TLS setup has run before the security and system properties are checked.
        TLSContext.getSSLContext();
        assertTrue(Security.getProperty("jdk.certpath.disabledAlgorithms").contains("SHA1"));
        assertTrue(Security.getProperty("jdk.jar.disabledAlgorithms").contains("SHA1"));
        // Compared as an exact string, so the order of the protocols matters.
        assertEquals("TLSv1.3,TLSv1.2", System.getProperty("jdk.tls.client.protocols"));
    }

    @Test
    void seesOnlyWhatItsOwnPageScriptWrote() throws Exception
    {
        String page = "<script>\n<!--\ndocument.writeln('<param name=\"%s\" value=\"x\">');\n// -->\n</script>\n"
                + "<applet code=\"A.class\" codebase=\".\" archive=\"a.jar\"></applet>\n";
        // The first inspector reads a page whose script writes s1; the second, for another page,
        // must see only its own s2, which shows that script output is not shared between
        // inspectors.
        new AppletInspector(new URL(url("index.html"))).interpretIndexPage(new StringReader(String.format(page, "s1")));
        AppletInspector other = new AppletInspector(new URL(url("other.html")));
        other.interpretIndexPage(new StringReader(String.format(page, "s2")));
        assertEquals("x", other.getAppletStub().getParameter("s2"));
        assertNull(other.getAppletStub().getParameter("s1"));
    }

    @Test
    void identifiesTheDevice() throws Exception
    {
        AppletInspector inspector = new AppletInspector(new URL(url("index.html")));
        // Fills in the name, family, company and brand flags checked below from the stub device's
        // info.
        inspector.readHiOS7DeviceInfoXml();
        assertEquals("Demo-RSP", inspector.getDeviceName());
        assertEquals("RSP", inspector.getProductFamilyId());
        assertEquals("Rail Switch Power", inspector.getProductFamilyName());
        assertEquals("Northwind", inspector.getCompany());
        assertTrue(inspector.isHiSCOM());
        assertEquals(ImageResolver.OemProduct.HISCOM_DIN_RAIL, inspector.getOemProduct(inspector.getDeviceName()));
        // "BN1234" maps to the 19-inch product, while the one-digit-shorter "BN123" is rejected
        // with IllegalArgumentException.
        assertEquals(ImageResolver.OemProduct.HISCOM_19_INCH, inspector.getOemProduct("BN1234"));
        assertThrows(IllegalArgumentException.class, () -> inspector.getOemProduct("BN123"));
        // Besides returning true, isGecko replaces the device name, as the next assertion shows.
        assertTrue(inspector.isGecko(new String[] { "gecko" }));
        assertEquals("Gecko 4TX", inspector.getDeviceName());
        assertTrue(inspector.isOwl(false));
        assertFalse(inspector.isOwl(true));
        // Replaces the device name again with the system name read from the stub device.
        inspector.readBatSystemName();
        assertEquals("OWL Demo (Login)", inspector.getDeviceName());
    }
}
