/*
 * Checks how a Syntax converts between strings and ASN.1 values in both directions and how it
 * checks ranges. It uses syntaxes of objects from MibModelTest.loadMibs, loaded once for the
 * class, and syntaxes built directly with Syntax.create. displayHintAndEnumFormat applies display
 * hints and enumeration labels, while asn1Format is used for plain base types. Each case pairs a
 * working round trip with input that cannot be parsed (NotConvertableException) or that parses but
 * lies outside the allowed size or range (ValueOutOfRangeException).
 */
package hmi.network.mib;

import static hmi.network.mib.Syntax.Format.asn1Format;
import static hmi.network.mib.Syntax.Format.displayHintAndEnumFormat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hmi.network.base.asn1.Counter64;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.IpAddress;
import hmi.network.base.asn1.OctetString;

import java.math.BigInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SyntaxTest
{
    /**
     * Loaded once before all tests and only read afterwards.
     */
    private static Mib mib;

    @BeforeAll
    static void load() throws Exception
    {
        mib = MibModelTest.loadMibs();
    }

    /**
     * Accepts a bare or a module-qualified object name, resolved as in MibModelTest.
     */
    private static Syntax syntax(String object)
    {
        return mib.getObjectType(object).getSyntax();
    }

    @Test
    void octetStringsConvertThroughDisplayHints() throws Exception
    {
        Syntax displayString = syntax("SNMPv2-MIB::sysName");
        assertTrue(displayString.supportsDisplayHintInputFormat());
        assertEquals(OctetString.valueOf("router 1"), displayString.convertString2ASN1Object("router 1", displayHintAndEnumFormat, null));
        assertEquals("router 1", displayString.convertAsn1Object2String(OctetString.valueOf("router 1"), displayHintAndEnumFormat, null));
        // DisplayString allows at most 255 octets, so 256 zero bytes are out of range.
        assertThrows(ValueOutOfRangeException.class, () -> displayString.checkValue(new OctetString(new byte[256])));

        Syntax mac = syntax("testMac");
        OctetString macValue = new OctetString(new byte[] {0, 0x1a, 0x2b, 0x3c, 0x4d, (byte) 0xfe});
        // The MacAddress hint "1x:" reads each colon-separated field as one hex octet. "1g" is not
        // hex, and a five-octet value has the wrong size for a MAC address.
        assertEquals(macValue, mac.convertString2ASN1Object("00:1a:2b:3c:4d:fe", displayHintAndEnumFormat, null));
        assertEquals("00:1a:2b:3c:4d:fe", mac.convertAsn1Object2String(macValue, displayHintAndEnumFormat, null));
        assertThrows(NotConvertableException.class, () -> mac.convertString2ASN1Object("00:1g", displayHintAndEnumFormat, null));
        assertThrows(ValueOutOfRangeException.class, () -> mac.checkValue(new OctetString(new byte[5])));

        Syntax dotted = Syntax.create(OctetString.class, "1d.");
        assertEquals(new OctetString(new byte[] {(byte) 192, (byte) 168, 1, 20}), dotted.convertString2ASN1Object("192.168.1.20", displayHintAndEnumFormat, null));
        assertThrows(NotConvertableException.class, () -> dotted.convertString2ASN1Object("192.300", displayHintAndEnumFormat, null));
        // Trace of the hint: "2d" reads the first two octets as one number (0x07e8 = 2024). The
        // "1d" fields give 5, 17, 13, 30, 15 and 0, "1a" gives the ASCII '+', and the last two
        // "1d" fields give 2 and 0.
        Syntax dateAndTime = Syntax.create(Syntax.ASN1BASETYPE_OCTETSTRING, "2d-1d-1d,1d:1d:1d.1d,1a1d:1d", "DateAndTime");
        OctetString date = new OctetString(new byte[] {0x07, (byte) 0xe8, 5, 17, 13, 30, 15, 0, '+', 2, 0});
        assertEquals("2024-5-17,13:30:15.0,+2:0", dateAndTime.convertAsn1Object2String(date, displayHintAndEnumFormat, null));
        assertEquals(date, dateAndTime.convertString2ASN1Object("2024-5-17,13:30:15.0,+2:0", displayHintAndEnumFormat, null));
        // no hint, or a hint that cannot be read back: raw octets
        assertFalse(Syntax.create(OctetString.class).supportsDisplayHintInputFormat());
        assertFalse(Syntax.create(OctetString.class, "*1x:").supportsDisplayHintInputFormat());
    }

    @Test
    void enumerationsConvertByLabel() throws Exception
    {
        Syntax storage = syntax("testStorage");
        assertTrue(storage.isStorageType());
        // StorageType labels map to their numbers: nonVolatile is 3 and readOnly is 5. An unknown
        // label cannot be converted.
        assertEquals(Integer32.valueOf(3), storage.convertString2ASN1Object("nonVolatile", displayHintAndEnumFormat, null));
        assertEquals("readOnly", storage.convertAsn1Object2String(Integer32.valueOf(5), displayHintAndEnumFormat, null));
        assertThrows(NotConvertableException.class, () -> storage.convertString2ASN1Object("bogus", displayHintAndEnumFormat, null));

        Syntax truth = syntax("testFlag");
        assertTrue(truth.isTruthValue());
        assertFalse(truth.isRowStatus());
        // TruthValue maps true to 1 and false to 2. The defval "true" in TEST-MIB is likewise
        // stored as Integer32 1.
        assertEquals(Integer32.valueOf(1), truth.convertString2ASN1Object("true", displayHintAndEnumFormat, null));
        assertEquals("false", truth.convertAsn1Object2String(Integer32.valueOf(2), displayHintAndEnumFormat, null));
        assertEquals(Integer32.valueOf(1), mib.getObjectType("testFlag").getDefaultValue());

        Syntax rowStatus = syntax("testStatus");
        assertTrue(rowStatus.isRowStatus());
        assertEquals(Integer32.valueOf(5), rowStatus.convertString2ASN1Object("createAndWait", displayHintAndEnumFormat, null));
        // A value without a label is shown as its plain number.
        assertEquals("9", rowStatus.convertValueToEnumString(Integer32.valueOf(9)));
        // 6 is a RowStatus value and passes; 7 is outside the enumeration and is out of range.
        rowStatus.checkValue(Integer32.valueOf(6));
        assertThrows(ValueOutOfRangeException.class, () -> rowStatus.checkValue(Integer32.valueOf(7)));
    }

    @Test
    void numbersAndAddressesConvertAndRefuseOutOfRange() throws Exception
    {
        Syntax percent = syntax("testLoad");
        // The hint "d-2" means two implied decimal places: "12.34" becomes 1234 and -5 becomes
        // "-0.05". "100.01" gives 10001, above the maximum of 10000, while "1.234" has three
        // decimals and cannot be converted.
        assertEquals(Integer32.valueOf(1234), percent.convertString2ASN1Object("12.34", displayHintAndEnumFormat, null));
        assertEquals("-0.05", percent.convertAsn1Object2String(Integer32.valueOf(-5), displayHintAndEnumFormat, null));
        assertThrows(ValueOutOfRangeException.class, () -> percent.convertString2ASN1Object("100.01", displayHintAndEnumFormat, null));
        assertThrows(NotConvertableException.class, () -> percent.convertString2ASN1Object("1.234", displayHintAndEnumFormat, null));
        // testIndex is limited to 1..10, so 11 is out of range.
        assertThrows(ValueOutOfRangeException.class, () -> syntax("testIndex").checkValue(Integer32.valueOf(11)));

        Syntax ip = Syntax.create(IpAddress.class);
        assertEquals(IpAddress.parse("10.1.2.3"), ip.convertString2ASN1Object("10.1.2.3", asn1Format, null));
        assertEquals("10.1.2.3", ip.convertAsn1Object2String(IpAddress.parse("10.1.2.3"), asn1Format, null));
        // Three parts are not an IP address.
        assertThrows(NotConvertableException.class, () -> ip.convertString2ASN1Object("10.1.2", asn1Format, null));

        Syntax counter64 = Syntax.create(Counter64.class);
        // The largest Counter64 (2^64 - 1) converts both ways. One more cannot be converted,
        // rather than being reported as out of range.
        assertEquals(Counter64.valueOf(Counter64.MAX_VALUE), counter64.convertString2ASN1Object("18446744073709551615", asn1Format, null));
        assertEquals("18446744073709551615", counter64.convertAsn1Object2String(Counter64.valueOf(Counter64.MAX_VALUE), asn1Format, null));
        assertThrows(NotConvertableException.class,
                () -> counter64.convertString2ASN1Object(Counter64.MAX_VALUE.add(BigInteger.ONE).toString(), asn1Format, null));
        // Passing an Integer32 to a Counter64 syntax fails with a ClassCastException, not a
        // conversion exception.
        assertThrows(ClassCastException.class, () -> counter64.convertAsn1Object2String(Integer32.valueOf(1), asn1Format, null));
    }
}
