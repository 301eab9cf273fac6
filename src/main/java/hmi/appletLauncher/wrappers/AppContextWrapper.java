package hmi.appletLauncher.wrappers;

/**
 * Holds the AWT AppContext (sun.awt.AppContext) made for an applet's thread group, which gives the
 * applet its own event queue and event thread. sun.awt is reached by reflection, so running with
 * an AppContext needs the JVM option --add-exports java.desktop/sun.awt=ALL-UNNAMED.
 */
public class AppContextWrapper {
    private final Object appContext;

    private AppContextWrapper(Object appContext) {
        this.appContext = appContext;
    }

    /**
     * Creates a new AppContext for the thread group, from a thread inside it.
     * 
     * @param threadGroup the applet's thread group
     * @return the wrapped AppContext
     */
    public static AppContextWrapper create(ThreadGroup threadGroup) {
        // The arrays carry the result and the failure out of the lambda, which can capture only
        // effectively final locals.
        final Object[] result = new Object[1];
        final Exception[] failure = new Exception[1];
        // The call runs on a thread inside threadGroup, because the new AppContext belongs to the
        // calling thread's group.
        Thread t = new Thread(threadGroup, () -> {
            try {
                result[0] = Class.forName("sun.awt.SunToolkit").getMethod("createNewAppContext").invoke(null);
            } catch (Exception ex) {
                failure[0] = ex;
            }
        }, threadGroup.getName() + "-appcontext");
        t.start();
        try {
            // After join, this thread sees the values the helper thread wrote into result and
            // failure.
            t.join();
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before failing, so callers further up still see the
            // interrupt.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(ex);
        }
        if (failure[0] != null) {
            throw new IllegalStateException(
                    "No AppContext for the applet (run with --add-exports java.desktop/sun.awt=ALL-UNNAMED)", failure[0]);
        }
        return new AppContextWrapper(result[0]);
    }

    public Object getAppContext() {
        return appContext;
    }
}
