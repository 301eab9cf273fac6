/*
 * Checks that MacAddress reads the same six bytes from its text notations, a byte stream, an OID,
 * an octet string, a long and a byte array. It also checks each output form, classification of
 * special addresses and masks, ordering, and refusal of input that is not six bytes in range.
 */
package hmi.network.base.types;

import static org.junit.jupiter.api.Assertions.*;

import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;
import java.io.ByteArrayInputStream;
import org.junit.jupiter.api.Test;

class MacAddressTest {

    @Test
    void parsesAndFormatsItsNotations() throws Exception {
        MacAddress mac = new MacAddress("01:80:C2:00:00:0e");
        // The 48-bit value holds the six bytes, most significant first.
        assertEquals(0x0180C200000EL, mac.toLong());
        // Hyphen, dot, space and no separator all parse to the same address.
        for (String s : new String[] {"01-80-c2-00-00-0e", "01.80.c2.00.00.0e", "01 80 c2 00 00 0e", "0180c200000e"}) {
            assertEquals(mac, new MacAddress(s), s);
        }
        // create also accepts one-digit groups, reading e as 0e.
        assertEquals(mac, MacAddress.create("1:80:c2:0:0:e"));
        // Bytes above 0x7f need a cast in Java; the stream is read as the six address bytes.
        assertEquals(mac, MacAddress.create(new ByteArrayInputStream(new byte[] {1, (byte) 0x80, (byte) 0xc2, 0, 0, 14})));
        assertEquals("01 80 c2 00 00 0e", mac.toString());
        assertEquals("01:80:C2:00:00:0E", mac.toFormattedString());
        // The OID form lists each byte in decimal: 0x80 is 128, 0xc2 is 194 and 0x0e is 14.
        assertEquals("1.128.194.0.0.14", mac.toOid().toString());
        assertEquals(mac, new MacAddress(new Oid("1.128.194.0.0.14")));
        assertEquals(mac, new MacAddress(OctetString.create("01 80 c2 00 00 0e")));
        assertEquals("01 80 c2 00 00 0e", mac.toOctetString().toString());
        // A byte of -1 is 0xff, so the all-ones long and the all -1 array give the same address.
        assertEquals(new MacAddress(0xFFFFFFFFFFFFL), new MacAddress(new byte[] {-1, -1, -1, -1, -1, -1}));
        // The low bit of the first byte, 01, marks multicast; 01:80:C2:00:00:0E counts as a
        // reserved bridge address but not a GARP one.
        assertTrue(mac.isMulticastAddress() && mac.isReservedBridgeAddress() && !mac.isReservedGARPAddress());
        assertFalse(new MacAddress("00:80:63:00:00:01").isMulticastAddress());
        assertTrue(MacAddress.NULL_ADDRESS.isNullAddress() && MacAddress.BROADCAST.isValidMacMask());
        // A mask is valid only when its ones run unbroken from the left: ff:ff:ff:00:00:00 is
        // valid, while ff:00:ff:00:00:00 has a gap.
        assertTrue(new MacAddress("ff:ff:ff:00:00:00").isValidMacMask());
        assertFalse(new MacAddress("ff:00:ff:00:00:00").isValidMacMask());
        // Broadcast, all ones, sorts after this address.
        assertTrue(mac.compareTo(MacAddress.BROADCAST) < 0 && MacAddress.BROADCAST.compareTo(mac) > 0);
    }

    @Test
    void refusesBadAddresses() {
        // Five groups, seven groups and non-hex digits are each refused.
        for (String s : new String[] {"01:80:c2:00:00", "01:80:c2:00:00:0e:ff", "01:80:c2:00:00:zz"}) {
            assertThrows(IllegalArgumentException.class, () -> new MacAddress(s), s);
        }
        assertThrows(IllegalArgumentException.class, () -> MacAddress.create("01:80:c2:00:00:0e:01"));
        // 100 is three hex digits, more than one byte holds.
        assertThrows(IllegalArgumentException.class, () -> MacAddress.create("01:80:c2:00:00:100"));
        // 0x1000000000000 is 2^48, one past the largest 48-bit value.
        assertThrows(IllegalArgumentException.class, () -> new MacAddress(0x1000000000000L));
        // A node of 256 does not fit in a byte, and the short array below holds three values
        // instead of six.
        assertThrows(IllegalArgumentException.class, () -> new MacAddress(new Oid("1.128.194.0.0.256")));
        assertThrows(IllegalArgumentException.class, () -> new MacAddress(new short[] {1, 2, 3}));
    }
}
