package hmi.common.utils.exelauncher;

import hmi.common.utils.streamlogging.StreamLogger;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Starts an external command, hands its standard output and standard error streams to
 * {@link StreamLogger}s, and waits for it to end. Subclasses choose the loggers through
 * {@link #getStdOutLogger(InputStream)} and {@link #getStdErrLogger(InputStream)}.
 */
public class ExeLauncher
{
    private final String[] cmd;

    /**
     * The character set of the process output; the platform default when no name was given.
     */
    protected final Charset charset;

    protected StreamLogger stdout;

    protected StreamLogger stderr;

    /**
     * Constructor.
     * 
     * @param cmd the executable and its arguments
     * @param charsetName the character set of the process output, or null for the platform default
     */
    public ExeLauncher(String[] cmd, String charsetName)
    {
        this.cmd = cmd;
        // An unknown or unsupported name throws here, in the constructor, before anything is
        // started.
        this.charset = charsetName != null ? Charset.forName(charsetName) : Charset.defaultCharset();
    }

    protected StreamLogger getStdOutLogger(InputStream is)
    {
        return new StreamLogger(is, System.out, charset);
    }

    protected StreamLogger getStdErrLogger(InputStream is)
    {
        return new StreamLogger(is, System.err, charset);
    }

    /**
     * Starts the command and waits until it has ended and both of its streams are read.
     * 
     * @return the exit value of the process
     * @throws IOException if the command cannot be started
     * @throws InterruptedException if the waiting thread is interrupted
     */
    public int launch() throws IOException, InterruptedException
    {
        // The array is passed without a shell: each element is one argument.
        Process p = Runtime.getRuntime().exec(cmd);
        stdout = getStdOutLogger(p.getInputStream());
        stderr = getStdErrLogger(p.getErrorStream());
        // Both streams are read on their own threads while this thread waits. A process that fills
        // an unread pipe would block, and waitFor would never return.
        Thread out = new Thread(stdout);
        Thread err = new Thread(stderr);
        out.start();
        err.start();
        int ret = p.waitFor();
        // The loggers may still hold unread output after the process has ended. The joins let all
        // of it be written before the exit value is returned.
        out.join();
        err.join();
        return ret;
    }
}
