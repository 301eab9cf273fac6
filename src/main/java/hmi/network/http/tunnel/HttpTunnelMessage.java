package hmi.network.http.tunnel;

import hmi.network.http.HttpMessage;
import hmi.network.mib.table.MibMessage;

import java.io.IOException;

/**
 * An HTTP message as a MibMessage: its data is the (unpacked) body.
 */
public class HttpTunnelMessage extends HttpMessage implements MibMessage
{
    /**
     * Wraps a message that has already been received so that its body can be read through
     * MibMessage.getData.
     */
    public HttpTunnelMessage(HttpMessage message) throws IOException
    {
        super(message);
    }

    /**
     * A POST request with that body.
     */
    public HttpTunnelMessage(String requestURI, byte[] content)
    {
        super(Method.POST, requestURI);
        setContent(content);
    }

    public HttpTunnelMessage(Method method, String requestURI)
    {
        super(method, requestURI);
    }

    /**
     * A 200 answer with that body.
     */
    public HttpTunnelMessage(byte[] content)
    {
        super(StatusCode.ST_SUCCESS_OK);
        setContent(content);
    }

    @Override
    public byte[] getData() throws IOException
    {
        // The MibMessage data is exactly the result of getContentData; no other step is applied
        // here.
        return getContentData();
    }
}
