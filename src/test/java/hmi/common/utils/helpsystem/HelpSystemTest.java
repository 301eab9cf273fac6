/*
 * Exercises the static help singleton. Creating it from command-line style options shows a window
 * named HELP_SYSTEM, while bad options throw without leaving a singleton set. Disposing it closes
 * the window so that a later popup cannot show it again. The window and editor text are found
 * through the two static helpers, and the text is read on the event dispatch thread.
 */
package hmi.common.utils.helpsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.FileNotFoundException;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class HelpSystemTest
{
    @Test
    void opensTheHelpSetAndShowsTheTopic() throws Exception
    {
        HelpSystem help = HelpSystem.createInstance(new String[] { "-lang", "en", "-indexFile", "help.hs",
                "-help", "start", "-permanentMode" });
        // Release in finally so that the window and singleton do not carry into the other tests,
        // which share the static instance.
        try
        {
            final Window shown = helpWindow();
            final String[] text = new String[1];
            // Polls up to 50 times at 100 ms, about five seconds, because the topic text may
            // arrive after the window shows, so a single read could see other text.
            for (int i = 0; i < 50 && (text[0] == null || !text[0].contains("Getting started")); i++)
            {
                Thread.sleep(100);
                // Swing components are read on the event dispatch thread, and the one-element
                // array carries the text out of the lambda, which may capture only effectively
                // final variables.
                SwingUtilities.invokeAndWait(() -> text[0] = editorText(shown));
            }
            assertTrue(text[0].contains("Getting started"), text[0]);
        }
        finally
        {
            help.release();
        }
    }

    @Test
    void aMissingIndexFileIsReported() throws Exception
    {
        FileNotFoundException e = assertThrows(FileNotFoundException.class,
                () -> HelpSystem.createInstance(new String[] { "-lang", "en", "-indexFile", "missing.hs" }));
        // The message is the language folder joined to the index file name, so the index path is
        // resolved under the -lang value.
        assertEquals("en/missing.hs", e.getMessage());
        assertFalse(HelpSystem.isSingletonSet());
        // Without -indexFile, creation fails with a NullPointerException, and again no singleton
        // is left set.
        assertThrows(NullPointerException.class, () -> HelpSystem.createInstance(new String[] { "-lang", "en" }));
        assertFalse(HelpSystem.isSingletonSet());
    }

    @Test
    void disposingTheSingletonClosesItsWindowForGood() throws Exception
    {
        // Disposing first clears any singleton an earlier test left, so the create below starts
        // fresh.
        HelpSystem.disposeSingleton();
        HelpSystem.createInstance(new String[] { "-lang", "en", "-indexFile", "help.hs", "-permanentMode" });
        Window window = helpWindow();
        HelpSystem.disposeSingleton();
        // A popup after disposal must not show the old window again.
        HelpSystem.popupSingleton();
        assertFalse(window.isShowing());
    }

    /**
     * Returns the last showing window named HELP_SYSTEM, or null if none, because later matches
     * overwrite earlier ones.
     */
    private static Window helpWindow()
    {
        Window window = null;
        for (Window w : Window.getWindows())
        {
            if ("HELP_SYSTEM".equals(w.getName()) && w.isShowing())
            {
                window = w;
            }
        }
        return window;
    }

    /**
     * Depth-first search that returns the text of the first JEditorPane in the component tree, or
     * null when there is none.
     */
    private static String editorText(Component c)
    {
        if (c instanceof JEditorPane)
        {
            return ((JEditorPane) c).getText();
        }
        if (c instanceof Container)
        {
            for (Component child : ((Container) c).getComponents())
            {
                String text = editorText(child);
                if (text != null)
                {
                    return text;
                }
            }
        }
        return null;
    }
}
