/*
 * Runs a shell command through the launcher and checks that launch returns the process exit code.
 * It also checks that standard output and standard error are captured separately and decoded with
 * the charset given to the constructor.
 */
package hmi.common.utils.exelauncher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StdOutExeLauncherTest
{
    @Test
    void collectsTheOutputOfACommand() throws Exception
    {
        StdOutExeLauncher launcher = new StdOutExeLauncher(
                new String[] { "sh", "-c", "echo first; echo second; printf oops >&2; exit 3" }, "UTF-8");
        assertEquals(3, launcher.launch());
        assertEquals("first\nsecond\n", launcher.getStdout());
        // printf writes the text with no line break, yet the captured stderr ends in one, so each
        // captured line ends with a newline.
        assertEquals("oops\n", launcher.getStderr());
    }

    @Test
    void readsTheOutputInTheNamedCharset() throws Exception
    {
        StdOutExeLauncher launcher = new StdOutExeLauncher(
                new String[] { "sh", "-c", "printf 'gr\\374\\337e \\344\\366\\n'" }, "ISO-8859-1");
        launcher.launch();
        assertEquals("grüße äö\n", launcher.getStdout());
    }
}
