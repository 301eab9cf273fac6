package hmi.appletLauncher;

import hmi.appletLauncher.wrappers.AppContextWrapper;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loads an applet from its local jar copies. Classes from signed jars keep their signer
 * certificates in their CodeSource. With an AppContext, the loader's thread group gets its own AWT
 * AppContext, and so its own event thread.
 */
public class AppletClassLoader extends URLClassLoader {
    private static final AtomicInteger COUNT = new AtomicInteger();
    private final ThreadGroup threadGroup;
    AppContextWrapper appContextWrapper;

    public AppletClassLoader(URL[] urls, ClassLoader parent, boolean useAppContext) {
        super(urls, parent);
        // Each loader's thread group gets a distinct name from the shared counter, e.g. "applet-1"
        // and then "applet-2", even when loaders are created on several threads.
        threadGroup = new ThreadGroup("applet-" + COUNT.incrementAndGet());
        if (useAppContext) {
            // Without the flag no AppContext is made and appContextWrapper stays null.
            appContextWrapper = AppContextWrapper.create(threadGroup);
        }
    }

    public ThreadGroup getThreadGroup() {
        return threadGroup;
    }
}
