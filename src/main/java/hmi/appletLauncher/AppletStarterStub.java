package hmi.appletLauncher;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The applet's view of its page: document base, code base and the parameters found on the page
 * (names are case-insensitive, as in a browser).
 */
public class AppletStarterStub implements AppletStub
{
    private static final Logger LOGGER = Logger.getLogger(AppletStarterStub.class.getName());
    /**
     * Names are case-insensitive, so "Port" and "PORT" are one parameter, and a later addParameter
     * replaces the earlier value.
     */
    private final Map<String, String> parameters = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final AppletContext appletContext = new LauncherAppletContext();
    private String codeBase;
    private URL documentBase;

    /**
     * @param codeBase the codebase attribute as written on the page, resolved against the
     *        document base when read
     */
    public void setCodeBase(String codeBase)
    {
        this.codeBase = codeBase;
    }

    public void setDocumentBase(URL documentBase)
    {
        this.documentBase = documentBase;
    }

    public void addParameter(String name, String value)
    {
        parameters.put(name, value);
    }

    @Override
    public boolean isActive()
    {
        // the launcher runs its applet for the life of the program
        return true;
    }

    @Override
    public URL getDocumentBase()
    {
        return documentBase;
    }

    /**
     * @return the code base resolved against the document base (the document's folder without a
     *         codebase attribute), without a trailing "/"
     */
    @Override
    public URL getCodeBase()
    {
        try
        {
            String base = new URL(documentBase, codeBase == null ? "." : codeBase).toString();
            // Every trailing "/" is removed, not only the last one.
            while (base.endsWith("/"))
            {
                base = base.substring(0, base.length() - 1);
            }
            return new URL(base);
        }
        catch (MalformedURLException ex)
        {
            // Reached, e.g., when no document base is set and the code base is relative.
            throw new IllegalStateException("No code base for " + documentBase + " and " + codeBase, ex);
        }
    }

    @Override
    public String getParameter(String name)
    {
        return parameters.get(name);
    }

    @Override
    public AppletContext getAppletContext()
    {
        return appletContext;
    }

    @Override
    public void appletResize(int width, int height)
    {
        // the applet fills the launcher's window
    }

    /**
     * The browser services an applet may ask for, as far as a desktop window has them.
     */
    private static class LauncherAppletContext implements AppletContext
    {
        /**
         * setStream with a key that is already present replaces that key's stream.
         */
        private final Map<String, InputStream> streams = new HashMap<>();

        @Override
        public AudioClip getAudioClip(URL url)
        {
            return Applet.newAudioClip(url);
        }

        @Override
        public Image getImage(URL url)
        {
            return Toolkit.getDefaultToolkit().getImage(url);
        }

        @Override
        public Applet getApplet(String name)
        {
            // The launcher shows only one applet, so a lookup of any other applet finds nothing.
            return null;
        }

        @Override
        public Enumeration<Applet> getApplets()
        {
            return Collections.emptyEnumeration();
        }

        @Override
        public void showDocument(URL url)
        {
            try
            {
                // Failures, e.g. when the desktop cannot browse, are only logged, and the applet
                // goes on.
                Desktop.getDesktop().browse(url.toURI());
            }
            catch (Exception ex)
            {
                LOGGER.log(Level.WARNING, "Cannot show {0}: {1}", new Object[] { url, ex });
            }
        }

        @Override
        public void showDocument(URL url, String target)
        {
            // A target frame has no meaning outside a browser, so every target opens in the
            // desktop browser.
            showDocument(url);
        }

        @Override
        public void showStatus(String status)
        {
            // The status line goes to the log.
            LOGGER.info(status);
        }

        @Override
        public void setStream(String key, InputStream stream)
        {
            streams.put(key, stream);
        }

        @Override
        public InputStream getStream(String key)
        {
            return streams.get(key);
        }

        @Override
        public Iterator<String> getStreamKeys()
        {
            return streams.keySet().iterator();
        }
    }
}
