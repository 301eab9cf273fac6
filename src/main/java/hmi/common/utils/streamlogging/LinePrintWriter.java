/*
 * Receives text one line at a time, without its line ending.
 */
package hmi.common.utils.streamlogging;

public interface LinePrintWriter
{
    public void println(String line);

}
