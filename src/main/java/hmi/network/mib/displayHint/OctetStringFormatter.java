/*
 * Parses an OCTET STRING display hint once into a list of field specifications, then converts
 * between octet values and text with it. convert2String walks the octets, formatting one field per
 * specification and reusing the last one until the octets run out. convert2ASN1Object walks the
 * text the same way and writes the octets back, but refuses up front unless canConvertToASN1Object
 * finds a known end for every field.
 */
package hmi.network.mib.displayHint;

import hmi.network.base.asn1.OctetString;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The DISPLAY-HINT of an OCTET STRING textual convention (RFC 2579, 3.1), e.g. "255a"
 * (DisplayString), "1x:" (MacAddress) or "2d-1d-1d,1d:1d:1d.1d,1a1d:1d" (DateAndTime). Each
 * specification is: an optional repeat indicator '*', an octet length, a format (x, d, o, a or
 * t), an optional separator and, after '*', an optional repeat terminator. The last
 * specification is applied again until all octets are used.
 */
public class OctetStringFormatter {

    /**
     * When repeat is set, the field's first octet gives a repeat count; terminator is set only
     * with repeat and replaces the separator after the last repetition.
     */
    private static class Spec {
        boolean repeat;
        int length;
        char format;
        Character separator;
        Character terminator;
    }

    private final List<Spec> specs = new ArrayList<>();

    public OctetStringFormatter(String displayHint) throws ParseException {
        String h = displayHint == null ? "" : displayHint;
        int i = 0;
        while (i < h.length()) {
            Spec s = new Spec();
            if (h.charAt(i) == '*') {
                s.repeat = true;
                i++;
            }
            int start = i;
            while (i < h.length() && Character.isDigit(h.charAt(i))) {
                i++;
            }
            // A specification needs at least one digit followed by a format letter, so "1x:"
            // passes while "x" or "12" throws.
            if (i == start || i == h.length() || "xdoat".indexOf(h.charAt(i)) < 0) {
                throw new ParseException("Not an octet string display hint: " + displayHint);
            }
            s.length = Integer.parseInt(h.substring(start, i));
            s.format = h.charAt(i++);
            // Each field must take at least one octet; with length 0 the conversion loops would
            // never move forward.
            if (s.length == 0) {
                throw new ParseException("Octet length 0 in display hint: " + displayHint);
            }
            // Any following character that is neither a digit nor '*' is a delimiter: in "1x:" the
            // separator is ':', and "255a" has none.
            if (isDelimiter(h, i)) {
                s.separator = h.charAt(i++);
            }
            if (s.repeat && isDelimiter(h, i)) {
                s.terminator = h.charAt(i++);
            }
            specs.add(s);
        }
        if (specs.isEmpty()) {
            throw new ParseException("Empty display hint");
        }
    }

    private static boolean isDelimiter(String h, int i) {
        return i < h.length() && !Character.isDigit(h.charAt(i)) && h.charAt(i) != '*';
    }

    /**
     * Text can be read back only where each field ends at a known place: no repeat indicator, and
     * every specification but the last has a separator or a fixed text width (a, x).
     */
    public boolean canConvertToASN1Object() {
        for (int i = 0; i < specs.size(); i++) {
            Spec s = specs.get(i);
            // A repeat count, or a d or o field with no separator before another field, leaves the
            // field end unknown: "1d1d" fails and "1x:" passes.
            if (s.repeat || (i < specs.size() - 1 && s.separator == null && s.format != 'a' && s.format != 'x')) {
                return false;
            }
        }
        return true;
    }

    public String convert2String(OctetString value) throws ParseException {
        byte[] b = value.getBytes();
        StringBuilder out = new StringBuilder();
        int pos = 0;
        int si = 0;
        while (pos < b.length) {
            // The index clamps to the last specification, so "1x:" applied to six octets gives six
            // hex fields.
            Spec s = specs.get(Math.min(si++, specs.size() - 1));
            int count = 1;
            if (s.repeat) {
                // The count octet is read unsigned and consumed without output; a count of 0
                // formats nothing for this specification.
                count = b[pos++] & 0xff;
            }
            for (int k = 0; k < count && pos < b.length; k++) {
                int n = Math.min(s.length, b.length - pos);
                out.append(format(b, pos, n, s.format));
                pos += n;
                // No delimiter follows the last octet, so with "1x:" the octets 00 1a give
                // "00:1a", never "00:1a:".
                if (pos < b.length) {
                    if (k == count - 1 && s.terminator != null) {
                        out.append(s.terminator.charValue());
                    } else if (s.separator != null) {
                        out.append(s.separator.charValue());
                    }
                }
            }
        }
        return out.toString();
    }

    private static String format(byte[] b, int pos, int n, char format) {
        byte[] part = new byte[n];
        System.arraycopy(b, pos, part, 0, n);
        switch (format) {
            case 'a':
                return new String(part, StandardCharsets.ISO_8859_1);
            case 't':
                return new String(part, StandardCharsets.UTF_8);
            case 'x':
                // Octets are read as one unsigned big-endian number. Hex is padded to two digits
                // per octet, so 0x0a gives "0a", while d and o are not padded.
                String hex = new BigInteger(1, part).toString(16);
                StringBuilder sb = new StringBuilder();
                for (int i = hex.length(); i < 2 * n; i++) {
                    sb.append('0');
                }
                return sb.append(hex).toString();
            case 'o':
                return new BigInteger(1, part).toString(8);
            default:
                return new BigInteger(1, part).toString();
        }
    }

    public OctetString convert2ASN1Object(String text) throws ParseException {
        if (!canConvertToASN1Object()) {
            throw new ParseException("Display hint cannot be parsed back");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        int si = 0;
        while (pos < text.length()) {
            Spec s = specs.get(Math.min(si++, specs.size() - 1));
            int end;
            if (s.format == 'a' || s.format == 't') {
                // a field ends at its separator or when the next character would exceed its octets
                end = pos;
                int octets = 0;
                while (end < text.length() && (s.separator == null || text.charAt(end) != s.separator)) {
                    int cp = text.codePointAt(end);
                    if (s.format == 'a' && cp > 0xff) {
                        throw new ParseException("Not an 8-bit character in <" + text + ">");
                    }
                    // For t, the width is the UTF-8 length of the character, so "é" needs 2 octets
                    // and does not fit a 1t field.
                    int next = s.format == 'a' ? 1 : new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8).length;
                    if (octets + next > s.length) {
                        break;
                    }
                    octets += next;
                    end += Character.charCount(cp);
                }
                // An empty field is allowed only when its separator follows at once; otherwise the
                // first character alone is too wide, and the loop would make no progress.
                if (end == pos && (s.separator == null || end == text.length())) {
                    throw new ParseException("Character too wide for " + s.length + " octets in <" + text + ">");
                }
                byte[] part = text.substring(pos, end).getBytes(s.format == 'a' ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
                out.write(part, 0, part.length);
            } else {
                int radix = s.format == 'x' ? 16 : (s.format == 'o' ? 8 : 10);
                // x reads at most two digits per octet, so under "1x" the text "0a1b" splits into
                // two fields; d and o read every digit of their radix.
                int maxDigits = s.format == 'x' ? 2 * s.length : Integer.MAX_VALUE;
                end = pos;
                while (end < text.length() && end - pos < maxDigits && Character.digit(text.charAt(end), radix) >= 0) {
                    end++;
                }
                if (end == pos) {
                    throw new ParseException("No digits at position " + pos + " in <" + text + ">");
                }
                BigInteger n = new BigInteger(text.substring(pos, end), radix);
                // For x, the octet count comes from the digits, rounded up and capped at the
                // specification, so "a" takes 1 octet; d and o always take the full length.
                int octets = s.format == 'x' ? Math.min(s.length, (end - pos + 1) / 2) : s.length;
                if (n.bitLength() > 8 * octets) {
                    throw new ParseException("Number " + text.substring(pos, end) + " exceeds " + octets + " octets");
                }
                // toByteArray may add a sign octet, so 255 gives 0x00 0xff. The loop writes only
                // the last octets, and a j below 0 pads in front, so 5 under 2d gives 0x00 0x05.
                byte[] raw = n.toByteArray();
                for (int i = octets; i > 0; i--) {
                    int j = raw.length - i;
                    out.write(j < 0 ? 0 : raw[j]);
                }
            }
            pos = end;
            // A separator is required only when more text follows; without one, the next character
            // starts the next field.
            if (pos < text.length() && s.separator != null) {
                if (text.charAt(pos) != s.separator) {
                    throw new ParseException("Separator '" + s.separator + "' expected at position " + pos + " in <" + text + ">");
                }
                pos++;
            }
        }
        return new OctetString(out.toByteArray());
    }
}
