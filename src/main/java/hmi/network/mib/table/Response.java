/*
 * Wraps the MibMessage that answers a Request.
 */
package hmi.network.mib.table;

import java.io.IOException;

/**
 * The answer to a Request.
 */
public class Response
{
    private final MibMessage message;

    public Response(MibMessage message)
    {
        this.message = message;
    }

    public MibMessage getMibMessage()
    {
        return message;
    }

    /**
     * Gives the payload as raw bytes, not decoded text; an IOException from getData passes
     * straight through.
     */
    public byte[] getText() throws IOException
    {
        return message.getData();
    }
}
