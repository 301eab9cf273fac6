package hmi.network.http;

/**
 * HTTP constants.
 */
public final class HttpConstants {
    private HttpConstants() {
    }

    /**
     * The URL protocols with their standard ports.
     */
    public enum Protocol {
        HTTP(80), HTTPS(443);

        private final int standardPort;

        Protocol(final int standardPort) {
            this.standardPort = standardPort;
        }

        /**
         * @param urlProtocol the protocol of a URL, e.g. "https"; the case is ignored
         * @return true if it names this protocol
         */
        public boolean isProtocol(final String urlProtocol) {
            return name().equalsIgnoreCase(urlProtocol);
        }

        public int getStandardPort() {
            return this.standardPort;
        }
    }
}
