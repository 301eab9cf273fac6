package hmi.common.utils.exelauncher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StdOutExeLauncherTest
{
    @Test
    void collectsTheOutputOfACommand() throws Exception
    {
        StdOutExeLauncher launcher = new StdOutExeLauncher(
                new String[] { "sh", "-c", "echo first; echo second; echo oops >&2; exit 3" }, "UTF-8");
        assertEquals(3, launcher.launch());
        // StreamLogger prints the empty rest after the last newline as a line of its own
        assertEquals("first\nsecond\n\n", launcher.getStdout());
        assertEquals("oops\n\n", launcher.getStderr());
    }
}
