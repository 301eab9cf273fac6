package hmi.common.utils.exelauncher;

import hmi.common.utils.streamlogging.StreamLogger;

import java.io.InputStream;

/**
 * This class provides the same functionality as {@link ExeLauncher}, however
 * by spawning new {@link CollectingStreamLogger}s for the standard output,
 * and for the standard error streams, it also *collects* their streams
 * as a string, for later inspection.
 * <br />
 * <b>Note</b>:
 * <ul>
 * <li>
 * If memory or other constraints make huge output unfeasible, this
 * {@link ExeLauncher} subclass, or its derived 
 * {@link CollectingStreamLogger}, method {@link CollectingStreamLogger#print(String)}
 * should be changed to write the stream to e.g. a file.
 * </li>
 * <li>
 * There are no setters for the encoding, or the
 * uppercase-lowercase changing functionality: these can be
 * set/modified in the superclass - and the {@link CollectingStreamLogger}
 * objects belonging to this class can be obtained (if a more 
 * sophisticated gathering of output stream char sequences
 * is required) by casting the protected members {@link #stdout}
 * and {@link #stderr} to {@link CollectingStreamLogger}, and
 * then modifying {@link CollectingStreamLogger#print(String)} of 
 * either or both.
 * </li>
 * <li>
 * The main difference between the contents of the streams and the 
 * output that the spawned process would place on the shell 
 * is due to the newline behaviour of the spawned process. E.g. on *NIX, 
 * processes that write to the standard output and only flush without
 * actually sending a newline in their own bash environment, will seem to hang if they
 * are waiting for a newline from the user. Therefore, any unterminated
 * char sequence at the end of the stream will be flushed with a newline.
 * </li>
 * </ul>
 * 
 *
 */
public class StdOutExeLauncher extends ExeLauncher
{
    /**
     * Constructor. Calls the super constructor. 
     * @param cmd the commands to pass along with the executable
     * @param charsetName the character set name
     */
    public StdOutExeLauncher(String[] cmd, String charsetName)
    {
        // The charset name is passed on unchanged to ExeLauncher; the collecting loggers read with it.
        super(cmd, charsetName);
    }

    /**
     * Constructor. Calls the super constructor. 
     * @param cmd the commands to pass along with the executable
     */
    public StdOutExeLauncher(String[] cmd)
    {
        // A null charset name is handed to the superclass, which decides what that means.
        super(cmd, null);
    }

    @Override
    protected StreamLogger getStdErrLogger(InputStream is)
    {
        // getStderr casts stderr back to CollectingStreamLogger, so this must keep returning that
        // type or the cast fails.
        return new CollectingStreamLogger(is);
    }

    @Override
    protected StreamLogger getStdOutLogger(InputStream is)
    {
        // getStdout and setStdoutLinePrintWriter cast stdout back to CollectingStreamLogger, so
        // this must keep returning that type.
        return new CollectingStreamLogger(is);
    }

    /**
     * Gets the stdout output as a string
     * 
     * @return the complete output string of the standard output stream
     */
    public String getStdout()
    {
        // Returns whatever has been collected so far, so the result is complete only after the
        // stream has been fully read.
        return ((CollectingStreamLogger) stdout).toString();
    }

    /**
     * Gets the stderr output as a string
     * 
     * @return the complete output string of the standard error stream
     */
    public String getStderr()
    {
        return ((CollectingStreamLogger) stderr).toString();
    }

    /**
     * Specifies an optional {@link LinePrintWriter} object
     * which can be used as a callback to process stdout on a
     * line-by-line basis, e.g. for updates.
     * 
     * @param lpw the {@link LinePrintWriter}
     */
    public void setStdoutLinePrintWriter(LinePrintWriter lpw)
    {
        ((CollectingStreamLogger) stdout).setLinePrintWriter(lpw);
    }
    
    /**
     * Specifies an optional {@link LinePrintWriter} object
     * which can be used as a callback to process stderr on a
     * line-by-line basis, e.g. for updates.
     * 
     * @param lpw the {@link LinePrintWriter}
     */
    public void setStderrLinePrintWriter(LinePrintWriter lpw)
    {
        ((CollectingStreamLogger) stderr).setLinePrintWriter(lpw);
    }

    /**
     * Callback interface to enable line-by-line processing of the 
     * process output in the {@link CollectingStreamLogger}.
     * This could be used for e.g. an update indicator.
     * 
     *
     */
    public interface LinePrintWriter
    {
        /**
         * The optional callback method to process output.
         * @param line one line of process output
         */
        void println(String line);
    }
    
    /**
     * Subclass of {@link StreamLogger} which collects
     * the output and stores it in a buffer, for later inspection.
     * 
     *
     */
    class CollectingStreamLogger extends StreamLogger
    {
        /**
         * Holds the whole stream in memory and grows with the output.
         */
        private StringBuffer sb = new StringBuffer();

        private LinePrintWriter lineWriter;
        
        /**
         * Constructor.
         * @param is the {@link InputStream}
         */
        public CollectingStreamLogger(InputStream is)
        {
            super(is, null, charset);
        }

        @Override
        protected void print(String line)
        {
            // Every line gets a trailing '\n', so two lines "a" and "b" collect as "a\nb\n" even
            // if the last line had no terminator.
            sb.append(line).append('\n');
            // The callback is optional; with none set, lines are only collected.
            if (lineWriter!=null)
            {
                lineWriter.println(line);
            }
        }

        @Override
        public String toString()
        {
            return sb.toString();
        }
        
        /**
         * Package-private; callers set the callback through setStdoutLinePrintWriter or
         * setStderrLinePrintWriter.
         */
        void setLinePrintWriter(LinePrintWriter lpw)
        {
            this.lineWriter = lpw;
        }
    }
}
