// Stand-in for a network device's command-line interpreter, shared by TelnetCliServer and SshCliServer:
// after a "cli>" prompt it answers "echo <text>", "sleep <ms>" and "exit"; anything else is an unknown command.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

final class CliShell
{
    static final String PROMPT = "cli>";

    private CliShell()
    {
    }

    /**
     * Runs the prompt loop until "exit" or the end of the input.
     */
    static void run(InputStream in, OutputStream out) throws IOException
    {
        write(out, "\r\n" + PROMPT);
        String line;
        while ((line = readLine(in)) != null) {
            line = line.trim();
            if (line.equals("exit")) {
                return;
            } else if (line.startsWith("echo ")) {
                write(out, line.substring(5) + "\r\n");
            } else if (line.startsWith("sleep ")) {
                try {
                    long millis = Long.parseLong(line.substring(6).trim());
                    Thread.sleep(millis);
                    write(out, "slept " + millis + " ms\r\n");
                } catch (NumberFormatException | InterruptedException ex) {
                    write(out, "% Bad argument: " + line.substring(6) + "\r\n");
                }
            } else if (!line.isEmpty()) {
                write(out, "% Unknown command: " + line + "\r\n");
            }
            write(out, PROMPT);
        }
    }

    static void write(OutputStream out, String text) throws IOException
    {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * Reads a line ended by LF, dropping CR and telnet IAC sequences (3 bytes; sub-negotiations are not used).
     *
     * @return the line, or null at the end of the input
     */
    static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            // Telnet reads IAC IAC as the data byte 255 and some commands as two bytes; this stub
            // always drops the two bytes after 255.
            if (b == 255) {
                in.read();
                in.read();
            } else if (b == '\n') {
                return line.toString(StandardCharsets.UTF_8);
            } else if (b != '\r') {
                line.write(b);
            }
        }
        return null;
    }
}
