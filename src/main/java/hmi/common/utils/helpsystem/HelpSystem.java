package hmi.common.utils.helpsystem;

import hmi.common.utils.ArgumentHelper;
import hmi.common.utils.exceptionstuff.ExceptionUtilities;
import hmi.common.utils.releasablestuff.Releasable;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

import javax.help.DefaultHelpBroker;
import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

/**
 * Generic HelpSystem Class. Can be instantiated once with static method
 * createInstance(args: String[]):HelpSystem. Subsequent calls to that method
 * (with non-null arguments) do *not* create new help systems, and the singleton
 * remains unchanged. Otherwise it behaves in the same way as calling the class
 * using the main(String[] args: String[]) method.
 * <br />
 * Static methods (e.g. {@link #instance()}, {@link #isSingletonSet()}, etc)
 * indicate the use/expectation to have a singleton HelpSystem (but this is not
 * enforced in the constructor).
 *
 *
 */
public class HelpSystem implements Releasable
{
    /**
     * Width and height in pixels of the help window, which is also centred on the screen with
     * these values.
     */
    private static final int DEFAULT_WIDTH = 1000;

    private static final int DEFAULT_HEIGHT = 750;

    public static final String ARG_ICON_RESOURCE = "-icon";

    public static final String ARG_TITLE = "-title";

    public static final String ARG_HELP_TAG = "-help";

    public static final String ARG_LANG_TAG = "-lang";

    public static final String ARG_INDEXFILE = "-indexFile";

    public static final String ARG_PERMANENT_MODE = "-permanentMode";

    private static HelpSystem theHelpSystem;

    private static Frame frame;

    private Image frameImage;

    private String frameTitle;

    private DefaultHelpBroker helpBroker;

    private String lang;

    private String indexFile;

    protected boolean permanentMode;

    /**
     * Main method. Same behaviour as calling
     * {@link #createInstance(String[])} from within main. Will notify using
     * JOptionPane.showMessageDialog on errors.
     * 
     * @param args
     *            the arguments
     */
    public static void main(String[] args)
    {
        new HelpSystem(args);
    }

    /**
     * Alternative and preferred method of calling, which creates a singleton
     * instance and will not notify using JOptionPane dialogs. Note: subsequent
     * calls, even with arguments, will not create a new HelpSystem instance.
     * 
     * @param args
     *            same arguments as provided for main
     * @return the newly created HelpSystem instance
     * @exception HelpSetException
     *                The HelpSet file cannot be interpreted. One possible cause
     *                is that the HelpSet file couldn't be found (because of
     *                missing files or the wrong directory).
     * @exception IOException
     *                An I/O error while trying to read the startup properties
     *                file.
     */
    public static HelpSystem createInstance(String[] args) throws HelpSetException, IOException
    {
        // A singleton that already exists is returned as it is, and the args of later calls are
        // ignored.
        if (theHelpSystem == null)
            theHelpSystem = new HelpSystem(args, 0);
        return theHelpSystem;
    }

    /**
     * Returns the singleton instance of the HelpSystem, if it was set by
     * {@link #createInstance(String[])}, otherwise null.
     * 
     * @return the singleton HelpSystem instance
     */
    public static HelpSystem instance()
    {
        return theHelpSystem;
    }

    /**
     * Returns true if-and-only-if the singleton instance of
     * {@link #theHelpSystem} is not null.
     * 
     * @return true if there is a singleton HelpSystem
     */
    public static boolean isSingletonSet()
    {
        return theHelpSystem != null;
    }

    /**
     * 
     * Same as calling {@link #displayHelp(String)} on the singleton instance.
     * Does not check existency of the instance.
     * 
     * @param id the HelpSystem id
     */
    public static void displaySingletonHelp(String id)
    {
        // Throws NullPointerException if no singleton has been set.
        theHelpSystem.displayHelp(id);
    }

    /**
     * Removes the singleton instance and disposes the help frame.
     */
    public static void disposeSingleton()
    {
        theHelpSystem = null;
        // No frame is captured before a help system starts, or for a help window that is no frame.
        if (frame != null)
        {
            frame.dispose();
            frame = null;
        }
    }

    /**
     * Pops up the singleton Helpsystem
     */
    public static void popupSingleton()
    {
        if (frame != null)
        {
            // Hiding, iconifying, showing and restoring the frame in this order brings it to the
            // front more reliably than calling toFront alone.
            frame.setVisible(false);
            frame.setState(Frame.ICONIFIED);
            frame.setVisible(true);
            frame.setState(Frame.NORMAL);
            frame.toFront();
        }
    }

    /**
     * Clears both static fields, so a later createInstance builds a new help system.
     */
    @Override
    public void release()
    {
        theHelpSystem = null;
        try
        {
            // A null or already disposed frame is tolerated here.
            frame.dispose();
        }
        catch(Exception e)
        {

        }
        frame = null;
    }

    protected HelpSystem(String[] args)
    {
        try
        {
            init(args);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(null, "Could not start HelpSystem:\n"
                    + ExceptionUtilities.getStackTraceBranchString(ex), "Start failed", JOptionPane.ERROR_MESSAGE);
            // With permanentMode still false from a failed init this exits the JVM; otherwise it
            // only hides the frame.
            myExit(-1);
        }
    }

    /**
     * Constructor for a HelpSystem that will not catch exceptions and show them
     * in dialogs, but throw them further upstream.
     * 
     * @param args
     *            the arguments
     * @exception HelpSetException
     *                The HelpSet file cannot be interpreted. One possible cause
     *                is that the HelpSet file couldn't be found (because of
     *                missing files or the wrong directory).
     * @exception IOException
     *                An I/O error while trying to read the HelpSet file for
     *                creating help broker
     */
    protected HelpSystem(String[] args, int i) throws HelpSetException, IOException
    {
        init(args);
    }

    /**
     * Set static variable so singleton can be accessed from other parts in a
     * static manner. Get inputs for help broker, creates help broker and
     * display help on selected tag.
     * 
     * @param args
     *            the arguments
     * @exception HelpSetException
     *                The HelpSet file cannot be interpreted. One possible cause
     *                is that the HelpSet file couldn't be found (because of
     *                missing files or the wrong directory).
     * @exception IOException
     *                An I/O error while trying to read the HelpSet file for
     *                creating help broker
     */
    private void init(String[] args) throws HelpSetException, IOException
    {
        lang = ArgumentHelper.getStringArg(args, ARG_LANG_TAG);
        setIcon(ArgumentHelper.getStringArg(args, ARG_ICON_RESOURCE));
        // Throws NullPointerException when -indexFile is missing, which aborts init.
        setIndexFile(ArgumentHelper.getStringArg(args, ARG_INDEXFILE));
        frameTitle = ArgumentHelper.getStringArg(args, ARG_TITLE);
        setPermanentMode(ArgumentHelper.getBoolArg(args, ARG_PERMANENT_MODE));
        // The language, icon, title and index file must be set before this, since the broker's
        // frame reads them.
        createHelpBroker();
        // A missing or empty -help tag leaves the broker on its default page.
        displayHelp(ArgumentHelper.getStringArg(args, ARG_HELP_TAG));
        // Set last, so a failed init leaves no half-built singleton; the plain constructor also
        // replaces an existing singleton here.
        theHelpSystem = this;
    }

    /**
     * Set icon image of frame for help system.
     * 
     * @param icon
     *            path of the icon
     */
    public void setIcon(String icon)
    {
        if (icon == null)
        {
            return;
        }
        try
        {
            // ImageIO.read throws on a null URL, so a missing icon resource is reported and
            // skipped without failing init; it closes the stream it opens from the URL.
            frameImage = ImageIO.read(getClass().getResource(icon));
            if (frame != null)
            {
                frame.setIconImage(frameImage);
            }
        }
        catch (Exception ex)
        {
            System.err.println("Can't set icon: " + icon);
            System.err.println(ExceptionUtilities.getStackTraceBranchString(ex));
        }
    }

    /**
     * Sets the index file to the specified string.
     * 
     * @param indexFile name of index file (NOT the path!)
     */
    public void setIndexFile(String indexFile)
    {
        if (indexFile == null)
        {
            throw new NullPointerException("Resource file for help must be specified");
        }
        this.indexFile = indexFile;
    }

    /**
     * If "permanent" is ==null, then HelpSystem will exit normally when the
     * main frame closes, or calling external main-exit would close it. If Bool
     * is specified, the frame will be disposed/released, but this does not
     * happen. However, when instantiated through the constructor with
     * null-arguments, no visibility changes will take place at all - the calle
     * must handle that manually.
     * 
     * @param permanentMode if not null, then sets the
     *        {@link #permanentMode}
     */
    private void setPermanentMode(Boolean permanentMode)
    {
        // A missing -permanentMode argument means false, so closing the window exits the JVM.
        this.permanentMode = permanentMode != null ? permanentMode : false;
    }

    /**
     * Creates the help broker.
     * 
     * @exception HelpSetException
     *                The HelpSet file cannot be interpreted. One possible cause
     *                is that the HelpSet file couldn't be found (because of
     *                missing files or the wrong directory).
     * @exception IOException
     *                An I/O error while trying to read the HelpSet file.
     */
    private void createHelpBroker() throws HelpSetException, IOException
    {
        ClassLoader classLoader = this.getClass().getClassLoader();

        // Get the local language and corresponding helpSet file
        if (lang == null)
        {
            // For example a German default locale gives "de", so the resource looked up is "de/" +
            // indexFile.
            lang = Locale.getDefault().getLanguage();
        }

        String indexFilename = getIndexFilename(lang);

        // Use other language if no help available for local one
        InputStream is = classLoader.getResourceAsStream(indexFilename);
        // When there is no helpset for that language, the English one is used instead; the stream
        // was opened only to check that it exists.
        if (is == null)
        {
            indexFilename = getIndexFilename("en");
        }
        else
        {
            is.close();
        }

        // URL for locating all others helpset files included in this helpset
        URL url = HelpSet.findHelpSet(classLoader, indexFilename);
        if (url == null)
        {
            // Fails when even the English helpset is not found.
            throw new FileNotFoundException(indexFilename);
        }

        // Create helpset
        HelpSet mainHS = new HelpSet(classLoader, url);

        // Create help broker
        helpBroker = (DefaultHelpBroker) mainHS.createHelpBroker();

        // Center a frame of fixed default size on the screen
        Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
        // For example, on a 1920x1080 screen the window is placed at (460, 165).
        helpBroker.setLocation(new Point((ss.width - DEFAULT_WIDTH) / 2, (ss.height - DEFAULT_HEIGHT) / 2));
        helpBroker.setSize(new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT));

        helpBroker.setDisplayed(true);

        // Only a frame-based help window becomes the static frame that popupSingleton and release
        // act on.
        Window mainWindow = helpBroker.getWindowPresentation().getHelpWindow();
        if (mainWindow != null)
        {
            if (mainWindow instanceof Frame)
            {
                frame = (Frame) mainWindow;
                frame.setTitle(frameTitle);
                frame.setIconImage(frameImage);
            }

            mainWindow.addWindowListener(new WindowAdapter()
            {
                @Override
                public void windowClosing(WindowEvent evt)
                {
                    // Closing the window either hides it or exits the JVM, depending on
                    // permanentMode.
                    myExit(0);
                }
            });
            mainWindow.setName("HELP_SYSTEM");
        }
    }

    /**
     * Get the index filename
     * 
     * @param lang
     *            language string
     * @return the resource string
     */
    private String getIndexFilename(String lang)
    {
        // For example, "en" with index file "help.hs" gives "en/help.hs".
        return lang + "/" + indexFile;
    }

    /**
     * Displays a topic by its ID using the {@link DefaultHelpBroker#setCurrentID(String)} method.
     * 
     * @param id the HelpSystem id
     */
    public void displayHelp(String id)
    {
        if (id != null && id.length() > 0)
        {
            try
            {
                helpBroker.setCurrentID(id);

            }
            catch (Exception e)
            {
                System.out.println("Help ID '" + id + "' not found in HelpSystem");
            }
        }
    }

    protected void myExit(int ret)
    {
        if (permanentMode)
        {
            try
            {
                // Only hides the frame, so it can be shown again later with popupSingleton.
                frame.setVisible(false);
            }
            catch (Exception e)
            {

            }
        }
        else
        {
            // Release runs before exit so that the singleton is cleared and the frame is disposed.
            release();
            try
            {
                System.exit(ret);
            }
            catch (Exception e)
            {

            }
        }
    }
}
