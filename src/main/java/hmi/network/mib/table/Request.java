package hmi.network.mib.table;

/**
 * A request sent with ClientChannel.sendRequest; handed back to its RequestCallback.
 */
public class Request
{
    private final MibMessage message;

    public Request(MibMessage message)
    {
        this.message = message;
    }

    @Override
    public String toString()
    {
        // A null message prints as "null".
        return String.valueOf(message);
    }
}
