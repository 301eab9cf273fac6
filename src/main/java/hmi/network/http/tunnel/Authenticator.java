package hmi.network.http.tunnel;

import hmi.network.http.HttpMessage;

import java.io.IOException;
import java.util.List;

/**
 * The authentication part of a device's web server: it sees the requests to its URIs first and either answers them
 * itself or lets the server go on with them.
 */
public interface Authenticator
{
    /**
     * The answer of process(): a processed request comes with the response to send.
     */
    final class ProcessResponse
    {
        private final HttpMessage response;

        private ProcessResponse(HttpMessage response)
        {
            this.response = response;
        }

        public static ProcessResponse buildProcessed(HttpMessage response)
        {
            return new ProcessResponse(response);
        }

        /**
         * The request is allowed; the server answers it.
         */
        public static ProcessResponse buildUnprocessed()
        {
            return new ProcessResponse(null);
        }

        public boolean isProcessed()
        {
            return response != null;
        }

        /**
         * @return the response to send, null when unprocessed
         */
        public HttpMessage getResponse()
        {
            return response;
        }
    }

    /**
     * @return the request URIs process() is to see
     */
    List<String> getRequestURIs();

    ProcessResponse process(HttpMessage message) throws IOException;

    void stop();
}
