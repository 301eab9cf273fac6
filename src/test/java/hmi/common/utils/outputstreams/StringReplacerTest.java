/*
 * Checks that StringReplacer applies its regex entries in the order they were added, each to the
 * result of the one before, for a single message and for a list of messages.
 */
package hmi.common.utils.outputstreams;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class StringReplacerTest
{
    @Test
    void replacementsApplyInTheirOrder()
    {
        StringReplacer replacer = new StringReplacer();
        replacer.addReplacementEntry("pass(word)?=\\S+", "pass=***");
        replacer.addReplacementEntry("\\*+", "<hidden>");
        // Trace: the first entry turns password=secret into pass=***, and only then does the
        // second entry rewrite the stars to <hidden>.
        assertEquals("user=a pass=<hidden>", replacer.replaceMessage("user=a password=secret"));
        // In the list form each element is rewritten on its own, and an element that matches no
        // entry stays as it is.
        assertEquals(Arrays.asList("x", "pass=<hidden>"), replacer.replaceMessage(Arrays.asList("x", "pass=1")));
    }
}
