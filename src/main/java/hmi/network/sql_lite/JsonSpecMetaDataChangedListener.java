package hmi.network.sql_lite;

import hmi.network.mib.Syntax;

/**
 * Told when the JSON spec of a JSON-RPC connection learns a new type for a result element.
 */
public interface JsonSpecMetaDataChangedListener {

    void metaDataChanged(MetaDataEvent event);

    /**
     * Carries the result element, the method whose result holds it, and the newly learned type.
     */
    public static class MetaDataEvent {

        private final String name;
        private final String methodName;
        private final Syntax syntax;

        public MetaDataEvent(String name, String methodName, Syntax syntax) {
            this.name = name;
            this.methodName = methodName;
            this.syntax = syntax;
        }

        public String getName() {
            return name;
        }

        public String getMethodName() {
            return methodName;
        }

        public Syntax getSyntax() {
            return syntax;
        }
    }
}
