/*
 * Exercises the ASN.1 value types. It covers range checks of the 32- and 64-bit number types on
 * creation, parsing and arithmetic, their ordering, and equality across types. It also covers the
 * RPN text form with its type suffix and the parsing and printing of OIDs, octet strings, IP
 * addresses and arrays. Each value is built through static factories or parsers and read back
 * through getters or toString, so a change to any text form shows up here.
 */
package hmi.network.base.asn1;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.net.UnknownHostException;
import org.junit.jupiter.api.Test;

class Asn1TypesTest {

    @Test
    void numberTypesParseCompareAndRefuseOutOfRange() {
        // decode accepts a hex prefix, so 0x10 gives 16.
        assertEquals(16, Integer32.decode("0x10").getValue());
        assertTrue(Integer32.valueOf(-1).compareTo(Integer32.valueOf(1)) < 0);
        // 2147483648 is Integer.MAX_VALUE + 1, the first value past the signed 32-bit range.
        assertThrows(IllegalArgumentException.class, () -> Integer32.valueOf(2147483648L));
        // Arithmetic is range-checked too: MAX_VALUE + 1 throws instead of wrapping to a negative
        // number.
        assertThrows(IllegalArgumentException.class, () -> Integer32.valueOf(Integer.MAX_VALUE).add(1));
        // Conversion from another type keeps the check, because the largest gauge, 4294967295, is
        // above the signed maximum.
        assertThrows(IllegalArgumentException.class, () -> Integer32.valueOf(Gauge.valueOf(4294967295L)));

        // 4294967295 is 2^32 - 1, the top of the unsigned counter range; 4294967296 on the next
        // lines is one past it.
        assertEquals(Counter.valueOf(4294967295L), Counter.parseCounter("4294967295"));
        assertTrue(Counter.valueOf(1).compareTo(Counter.valueOf(2)) < 0);
        assertThrows(IllegalArgumentException.class, () -> Counter.parseCounter("4294967296"));
        assertThrows(IllegalArgumentException.class, () -> Counter.valueOf(4294967295L).add(1));
        // Gauge refuses negative text.
        assertThrows(IllegalArgumentException.class, () -> new Gauge("-1"));
        // TimeTicks refuses a subtraction that would go below zero.
        assertThrows(IllegalArgumentException.class, () -> TimeTicks.valueOf(0).subtract(1));
        // Equal numbers of different types are not equal, so equals also compares the type.
        assertNotEquals(Gauge.valueOf(5), TimeTicks.valueOf(5));

        // valueOf(-1L) reads the long as unsigned, so 64 set bits give the maximum, 2^64 - 1.
        assertEquals(Counter64.MAX_VALUE, Counter64.valueOf(-1L).getValue());
        assertTrue(Counter64.valueOf(Counter64.MAX_VALUE).compareTo(Counter64.valueOf(1)) > 0);
        // MAX_VALUE + 1 needs 65 bits and is refused.
        assertThrows(IllegalArgumentException.class, () -> Counter64.valueOf(Counter64.MAX_VALUE.add(BigInteger.ONE)));
        assertThrows(IllegalArgumentException.class, () -> Counter64.valueOf(0).subtract(1));

        // Hex decoding of the unsigned 32-bit type reaches 2^32 - 1 without a sign problem.
        assertEquals(4294967295L, JSONUnsignedInteger32.decode("0xFFFFFFFF").longValue());
        assertThrows(IllegalArgumentException.class, () -> JSONUnsignedInteger32.valueOf(-1));
        assertThrows(IllegalArgumentException.class, () -> JSONInteger64.valueOf(Long.MAX_VALUE).add(1));
        assertTrue(JSONInteger64.decode("-5").compareTo(JSONInteger64.valueOf(3)) < 0);
        // As above, equal values of different types are not equal.
        assertNotEquals(JSONInteger64.valueOf(3), JSONUnsignedInteger32.valueOf(3));
    }

    @Test
    void rpnFormsAndIndexOid() {
        // The RPN form is the decimal value plus a type suffix: C32 for Counter, U for Gauge, T
        // for TimeTicks, C64 for Counter64, and none for Integer32.
        assertEquals("42C32", Counter.valueOf(42).toRpnStringValue());
        assertEquals("7U", Gauge.valueOf(7).toRpnStringValue());
        assertEquals("100T", TimeTicks.valueOf(100).toRpnStringValue());
        assertEquals("9C64", Counter64.valueOf(9).toRpnStringValue());
        assertEquals("-3", Integer32.valueOf(-3).toRpnStringValue());
        assertTrue(Counter.isCounter("42C32") && Gauge.isGauge("7U") && TimeTicks.isTimeTicks("100T")
                && Counter64.isCounter64("9C64") && Integer32.isInteger32("-3"));
        // The checks also test range and suffix: the counter text is one past 2^32 - 1, a gauge
        // rejects the counter suffix, and the Integer32 form takes no hex.
        assertFalse(Counter.isCounter("4294967296C32") || Gauge.isGauge("7C32") || Integer32.isInteger32("0x10"));
        assertEquals(Counter.valueOf(42), Counter.parseRPNString("42C32"));
        assertEquals(Counter64.valueOf(9), Counter64.parseRPNString("9C64"));
        // As an OID index, a gauge becomes a single node holding its value.
        assertEquals("12", Gauge.valueOf(12).toOid(false).toString());
    }

    @Test
    void valueTypesParseAndRoundTripTheirTextForm() throws UnknownHostException {
        // The leading dot is dropped in the text form, and getNodeAt counts from zero, so index 6
        // is the seventh node, 248.
        Oid oid = new Oid(".1.3.6.1.4.1.248");
        assertEquals("1.3.6.1.4.1.248", oid.toString());
        assertEquals(248L, oid.getNodeAt(6));
        // OIDs compare node by node: 1.3.6 is a prefix and sorts first, while 1.3.7 is greater at
        // the third node.
        assertTrue(new Oid("1.3.6").compareTo(oid) < 0 && new Oid("1.3.7").compareTo(oid) > 0);
        // Empty text, an empty node, a non-digit node and a negative node are each refused with
        // OidException.
        for (String bad : new String[] {"", "1..2", "1.a", "1.-2"}) {
            assertThrows(OidException.class, () -> new Oid(bad), bad);
        }

        // Hex pairs may be in either case and separated by spaces, and toString writes them in
        // lower case, separated by single spaces.
        OctetString os = OctetString.create("0A ff 00");
        assertEquals("0a ff 00", os.toString());
        assertEquals(os, OctetString.create(os.toString().toUpperCase()));
        // getShorts gives each byte unsigned, so 0xff is 255, not -1.
        assertArrayEquals(new short[] {10, 255, 0}, os.getShorts());
        // Trace: bits count from the most significant bit of the first byte. 0x0a = 00001010 sets
        // bits 4 and 6, 0xff sets bits 8 to 15, and 0x00 sets none.
        assertEquals("{4, 6, 8, 9, 10, 11, 12, 13, 14, 15}", os.toBitSet().toString());
        // Comparison goes byte by byte and then by length. 0a ff is a prefix, so the longer value
        // is greater. 0x80 beats 0x0a at the first byte, so 80 is greater.
        assertTrue(os.compareTo(OctetString.create("0aff")) > 0 && os.compareTo(OctetString.create("80")) < 0);
        // Text given to valueOf comes back unchanged from toUTF8String, including non-ASCII
        // letters.
        assertEquals("äb", OctetString.valueOf("äb").toUTF8String());
        // abc has an odd number of hex digits, and 0g below holds a non-hex character.
        assertThrows(IllegalArgumentException.class, () -> OctetString.create("abc"));
        assertThrows(IllegalArgumentException.class, () -> OctetString.create("0g"));

        IpAddress ip = IpAddress.parse("192.168.1.2");
        assertEquals(ip, IpAddress.parse(ip.toString()));
        // NULL_ADDRESS sorts before 192.168.1.2.
        assertTrue(IpAddress.NULL_ADDRESS.compareTo(ip) < 0);
        // A host name is refused with UnknownHostException.
        assertThrows(UnknownHostException.class, () -> IpAddress.parse("example.com"));

        // The printed form shows the element " 2" as 2.
        Asn1Array array = new Asn1Array(new String[] {"1", " 2"});
        assertEquals("[1, 2]", array.toString());
        // A single non-array value is held as a one-element array.
        assertArrayEquals(new Object[] {"x"}, new Asn1Array("x").getValue());
    }
}
