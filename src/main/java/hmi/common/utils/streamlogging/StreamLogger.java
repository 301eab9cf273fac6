/*
 * Reads an input stream character by character, decoded with a chosen charset, and hands each line
 * to print, with an optional "prefix: " in front. The base print writes and flushes each line to a
 * PrintStream, or logs a warning when there is none; subclasses override print to send lines
 * elsewhere. run blocks until the stream ends, so start runs it on a new thread. After the end of
 * the stream or a read failure, run closes the PrintStream.
 */
package hmi.common.utils.streamlogging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.logging.Logger;

public class StreamLogger implements Runnable
{
    private static final Logger LOGGER = Logger.getLogger(StreamLogger.class.getPackage().getName());

    private InputStream is;

    private PrintStream printWriter;

    private String linePrefix;

    private Charset charset;

    public StreamLogger(InputStream is, PrintStream printWriter)
    {
        // Uses the JVM default charset.
        this(is, printWriter, Charset.defaultCharset());
    }

    public StreamLogger(InputStream is, PrintStream printWriter, Charset charset)
    {
        this.is = is;
        this.printWriter = printWriter;
        this.charset = charset;
    }

    protected void print(String line)
    {
        if (printWriter != null)
        {
            printWriter.println(line);
            // Flushing after every line makes each line appear as soon as it is read.
            printWriter.flush();
        }
        else
        {
            LOGGER.warning("** no printWriter ** " + line);
        }
    }

    protected void close()
    {
        if (printWriter != null)
        {
            printWriter.close();
        }
    }

    public void setLinePrefix(String linePrefix)
    {
        this.linePrefix = linePrefix;
    }

    public void start()
    {
        new Thread(this).start();
    }

    @Override
    public void run()
    {
        try
        {
            InputStreamReader isr = new InputStreamReader(is, charset);
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            int ch;

            while (true)
            {
                // Resets for each line, so an empty line keeps -1 and deleteCharAt is never called
                // on an empty buffer.
                int lastCh = -1;
                try
                {
                    StringBuffer sb = new StringBuffer();
                    while (true)
                    {
                        // Only '\n' or the end of the stream ends a line, so a last line with no
                        // newline still comes through, and a lone '\r' stays in the text.
                        ch = br.read();
                        if (ch == '\n' || ch < 0)
                            break;
                        sb.append((char) ch);
                        lastCh = ch;
                    }

                    // Drops one '\r' before the '\n': "ab\r\n" collects "ab\r" with lastCh '\r',
                    // and "ab" is printed.
                    if (lastCh == '\r')
                    {
                        sb.deleteCharAt(sb.length() - 1);
                    }

                    line = sb.toString();
                }
                catch (IOException re)
                {
                    // A termination line goes through print before the exception reaches the outer
                    // catch, which logs it.
                    print("\nService terminated " + new Date());
                    throw re;
                }

                String lineout = line;
                if (linePrefix != null)
                {
                    lineout = linePrefix + ": " + line;
                }
                // At end of stream only a partial line that holds text is printed, so input that
                // ends in a newline gives no extra empty line.
                if (ch >= 0 || !line.isEmpty())
                    print(lineout);

                // stop once the end of the stream has been reached
                if (ch < 0)
                    break;
            }
        }
        catch (IOException ioe)
        {
            LOGGER.severe("IOException: " + ioe);
        }
        try
        {
            // Runs after both a normal end and a failure; any exception from close is ignored.
            close();
        }
        catch (Exception e)
        {
        }
    }
}
