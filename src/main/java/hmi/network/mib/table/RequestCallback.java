package hmi.network.mib.table;

/**
 * Receives the outcome of ClientChannel.sendRequest: exactly one of the two methods is called per request.
 */
public interface RequestCallback
{
    void onResponseReceived(Request request, Response response);

    /**
     * Also gets the IllegalStateException of a closed channel.
     */
    void onError(Request request, Exception exception);
}
