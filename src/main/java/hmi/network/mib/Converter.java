package hmi.network.mib;

/**
 * Maps values between a caller's text form and the ASN.1 text form (Syntax.Format.converter).
 */
public interface Converter {

    /**
     * Leaves the text as it is, in both directions.
     */
    Converter NONE_CONVERTER = new Converter() {
        // The converter holds no state, so one shared instance serves every caller.
        @Override
        public String toAsn1String(String value) {
            // Identity mapping: null comes back as null.
            return value;
        }

        @Override
        public String toDisplayString(String value) {
            return value;
        }
    };

    /**
     * The same converter as NONE_CONVERTER.
     */
    Converter NoneConverter = NONE_CONVERTER;

    String toAsn1String(String value);

    String toDisplayString(String asn1Value);
}
