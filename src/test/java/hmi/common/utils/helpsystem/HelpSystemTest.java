package hmi.common.utils.helpsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
        try
        {
            Window window = null;
            for (Window w : Window.getWindows())
            {
                if ("HELP_SYSTEM".equals(w.getName()) && w.isShowing())
                {
                    window = w;
                }
            }
            final Window shown = window;
            final String[] text = new String[1];
            for (int i = 0; i < 50 && (text[0] == null || !text[0].contains("Getting started")); i++)
            {
                Thread.sleep(100);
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
        assertEquals("en/missing.hs", e.getMessage());
        HelpSystem.instance().release();
        assertThrows(NullPointerException.class, () -> HelpSystem.createInstance(new String[] { "-lang", "en" }));
        HelpSystem.instance().release();
    }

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
