/*
 * Reads an INTEGER display hint once into a radix and a count of decimal places, then converts
 * numbers between ASN.1 objects and text. convert2String turns a number into digits of that radix,
 * or into a decimal with a point. convert2ASN1Object reads such text back into a BigInteger and
 * passes it to valueOf, which builds the ASN.1 class the caller names. valueOf is static and is
 * also used by Ranges.adaptSize to build the lower bound of a range.
 */
package hmi.network.mib.displayHint;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.ASN1Number;
import hmi.network.base.asn1.Counter;
import hmi.network.base.asn1.Counter64;
import hmi.network.base.asn1.Gauge;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.JSONInteger64;
import hmi.network.base.asn1.JSONUnsignedInteger32;
import hmi.network.base.asn1.TimeTicks;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The DISPLAY-HINT of an INTEGER textual convention (RFC 2579, 3.1): "d", "d-N" (decimal with N
 * digits after a point), "x" (hex), "o" (octal) or "b" (binary).
 */
public class NumberFormatter {

    /**
     * Group 1 is the format letter and group 2 the optional place count; matches() must cover the
     * whole hint, so "d-2" passes and "d2" fails.
     */
    private static final Pattern HINT = Pattern.compile("([dxob])(?:-(\\d+))?");

    private final int radix;
    private final int decimals;

    public NumberFormatter(String displayHint) throws ParseException {
        Matcher m = HINT.matcher(displayHint == null ? "" : displayHint.trim());
        // A place count is allowed only after d, so "x-2" is rejected here even though it matches
        // the pattern.
        if (!m.matches() || (m.group(2) != null && !"d".equals(m.group(1)))) {
            throw new ParseException("Not a number display hint: " + displayHint);
        }
        switch (m.group(1)) {
            case "x":
                radix = 16;
                break;
            case "o":
                radix = 8;
                break;
            case "b":
                radix = 2;
                break;
            default:
                radix = 10;
        }
        decimals = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
    }

    public String convert2String(ASN1Class value) throws ParseException {
        BigInteger n;
        // Counter64 is read through its BigInteger, so values above Long.MAX_VALUE keep their
        // size; other numbers go through longValue.
        if (value instanceof Counter64) {
            n = ((Counter64) value).getValue();
        } else if (value instanceof ASN1Number) {
            n = BigInteger.valueOf(((ASN1Number) value).longValue());
        } else {
            throw new ParseException("Not a number: " + value);
        }
        if (decimals == 0) {
            return n.toString(radix);
        }
        // With d-2, 1234 becomes 12.34 and -5 becomes -0.05; toPlainString keeps exponent notation
        // out of the text.
        return new BigDecimal(n, decimals).toPlainString();
    }

    /**
     * @param asn1Class the class of the result, one of the ASN.1 number classes.
     */
    public ASN1Class convert2ASN1Object(Class<? extends ASN1Class> asn1Class, String text) throws ParseException {
        try {
            BigInteger n;
            if (decimals == 0) {
                n = new BigInteger(text.trim(), radix);
            } else {
                // Shifting the point by the place count undoes convert2String: with d-2, "12.3"
                // gives 1230, while "12.345" leaves a fraction and toBigIntegerExact throws.
                n = new BigDecimal(text.trim()).movePointRight(decimals).toBigIntegerExact();
            }
            return valueOf(asn1Class, n);
        } catch (IllegalArgumentException | ArithmeticException ex) {
            throw new ParseException("Value <" + text + "> does not fit display hint or type: " + ex.getMessage());
        }
    }

    /**
     * Builds a number of the given ASN.1 class.
     *
     * @throws IllegalArgumentException if the class is no number class or the value does not fit
     *         it.
     * @throws ArithmeticException if the value does not fit a long.
     */
    public static ASN1Class valueOf(Class<? extends ASN1Class> asn1Class, BigInteger n) {
        // Checked before longValueExact, so 64-bit counter values beyond the long range still
        // convert.
        if (asn1Class == Counter64.class) {
            return Counter64.valueOf(n);
        }
        long l = n.longValueExact();
        if (asn1Class == Integer32.class) {
            return Integer32.valueOf(l);
        } else if (asn1Class == Gauge.class) {
            return Gauge.valueOf(l);
        } else if (asn1Class == Counter.class) {
            return Counter.valueOf(l);
        } else if (asn1Class == TimeTicks.class) {
            return TimeTicks.valueOf(l);
        } else if (asn1Class == JSONInteger64.class) {
            return JSONInteger64.valueOf(l);
        } else if (asn1Class == JSONUnsignedInteger32.class) {
            return JSONUnsignedInteger32.valueOf(l);
        }
        throw new IllegalArgumentException("Not a number class: " + asn1Class);
    }
}
