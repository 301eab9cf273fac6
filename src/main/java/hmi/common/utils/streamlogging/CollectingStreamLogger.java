/*
 * Collects every line read from the stream into one text with a '\n' after each line, and can pass
 * each line on to a LinePrintWriter as it arrives; toString returns the text gathered so far.
 */
package hmi.common.utils.streamlogging;

import java.io.InputStream;

public class CollectingStreamLogger extends StreamLogger
{
    private StringBuffer sb = new StringBuffer();
    private LinePrintWriter lineWriter;

    public CollectingStreamLogger(InputStream is)
    {
        // No PrintStream is given, so the base class close() does nothing.
        super(is, null);
    }

    @Override
    protected void print(String line)
    {
        sb.append(line).append('\n');
        if (lineWriter != null)
            lineWriter.println(line);
    }

    @Override
    public String toString()
    {
        return sb.toString();
    }

    public void setLinePrintWriter(LinePrintWriter writer)
    {
        this.lineWriter = writer;
    }
}
