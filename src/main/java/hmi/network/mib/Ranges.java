package hmi.network.mib;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.ASN1Number;
import hmi.network.base.asn1.Counter64;
import hmi.network.base.asn1.OctetString;
import hmi.network.mib.displayHint.NumberFormatter;

import java.math.BigInteger;

/**
 * The allowed values of a number syntax, or the allowed lengths of an octet string syntax, as a
 * list of ranges, e.g. (SIZE (8 | 11)) or (0..127).
 */
public class Ranges {

    public static class Range {
        private final long min;
        private final long max;

        public Range(long min, long max) {
            this.min = min;
            this.max = max;
        }

        private boolean contains(BigInteger value) {
            // Compared as BigInteger, so Counter64 values above Long.MAX_VALUE are checked
            // correctly.
            return value.compareTo(BigInteger.valueOf(min)) >= 0 && value.compareTo(BigInteger.valueOf(max)) <= 0;
        }

        @Override
        public String toString() {
            // A single value prints as "8", a span as "0..127".
            return min == max ? Long.toString(min) : min + ".." + max;
        }
    }

    private final Range[] ranges;

    public Ranges(Range... ranges) {
        this.ranges = ranges;
    }

    public boolean hasFixedSize() {
        // True for (SIZE (6)); false for (SIZE (0..6)) and (SIZE (8 | 11)).
        return ranges.length == 1 && ranges[0].min == ranges[0].max;
    }

    public long getMax() {
        // With no ranges the result is Long.MIN_VALUE.
        long max = Long.MIN_VALUE;
        for (Range r : ranges) {
            max = Math.max(max, r.max);
        }
        return max;
    }

    /**
     * Numbers are checked by value, octet strings by length; other values always pass.
     */
    public void check(ASN1Class value) throws ValueOutOfRangeException {
        BigInteger measure = measure(value);
        // With no ranges every number and octet string fails the check.
        if (measure != null && !contains(measure)) {
            throw new ValueOutOfRangeException((value instanceof OctetString ? "Size " + measure : "Value " + value)
                    + " not in " + this);
        }
    }

    /**
     * Returns the value unchanged when it is allowed; otherwise a value of the same class at the
     * lower end of the first range (a number, or an octet string of zeros of that length).
     */
    public ASN1Class adaptSize(ASN1Class value) {
        BigInteger measure = measure(value);
        // With no ranges the value is returned as is; the length test also keeps ranges[0] from
        // being read.
        if (measure == null || contains(measure) || ranges.length == 0) {
            return value;
        }
        if (value instanceof OctetString) {
            // Always the first range's lower end, not the nearest: (SIZE (8 | 11)) turns 5 bytes
            // into 8 zero bytes.
            return new OctetString(new byte[(int) ranges[0].min]);
        }
        // Likewise (0..127) turns 200 into 0, keeping the number class.
        return NumberFormatter.valueOf(value.getClass(), BigInteger.valueOf(ranges[0].min));
    }

    private boolean contains(BigInteger measure) {
        for (Range r : ranges) {
            if (r.contains(measure)) {
                return true;
            }
        }
        return false;
    }

    private static BigInteger measure(ASN1Class value) {
        if (value instanceof OctetString) {
            return BigInteger.valueOf(((OctetString) value).getBytes().length);
        } else if (value instanceof Counter64) {
            return ((Counter64) value).getValue();
        } else if (value instanceof ASN1Number) {
            // Other number classes are measured through longValue.
            return BigInteger.valueOf(((ASN1Number) value).longValue());
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < ranges.length; i++) {
            sb.append(i > 0 ? " | " : "").append(ranges[i]);
        }
        return sb.append(')').toString();
    }
}
