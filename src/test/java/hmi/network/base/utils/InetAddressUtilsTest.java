/*
 * Covers the IPv4 helpers: prefix length and netmask conversion, and network, broadcast and host
 * range from an address and mask. It also covers walking the host addresses in a range and
 * converting addresses to longs and from byte arrays. Classification, validation of addresses and
 * DNS names, and the errors for bad input are checked too. Addresses come from getFromHostAddress
 * through the ip helper, so parse failures appear as UnknownHostException.
 */
package hmi.network.base.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class InetAddressUtilsTest {

    private static InetAddress ip(String s) throws UnknownHostException {
        return InetAddressUtils.getFromHostAddress(s);
    }

    @Test
    void givesNetmaskBroadcastAndHostRange() throws Exception {
        InetAddress mask = InetAddressUtils.getNetmaskFromSuffix(20);
        assertEquals("255.255.240.0", mask.getHostAddress());
        assertEquals(20, InetAddressUtils.getSuffixFromNetmask(mask));
        InetAddressUtils.NetInfo info = InetAddressUtils.getNetworkInfo(ip("192.168.17.200"), mask);
        assertEquals("192.168.16.0", info.getNetwork().getHostAddress());
        assertEquals("192.168.31.255", info.getBroadcast().getHostAddress());
        assertEquals("192.168.16.1", info.hostMin.getHostAddress());
        assertEquals("192.168.31.254", info.hostMax.getHostAddress());
        // 2^12 - 2 = 4094, leaving out the network and broadcast addresses.
        assertEquals(4094, info.getHostsPerNet());
        // The broadcast address does not count as in the subnet.
        assertTrue(info.isInSubnet(ip("192.168.20.1")) && !info.isInSubnet(ip("192.168.31.255")));
        // The two-address point-to-point mask has no broadcast, and both addresses count as hosts.
        InetAddressUtils.NetInfo ptp = InetAddressUtils.getNetworkInfo(ip("10.0.0.1"), InetAddressUtils.PTPNETMASK_ADDRESS);
        assertNull(ptp.getBroadcast());
        assertEquals("10.0.0.0-10.0.0.1/2", ptp.hostMin.getHostAddress() + "-" + ptp.hostMax.getHostAddress() + "/" + ptp.getHostsPerNet());

        List<String> walk = new ArrayList<>();
        InetAddressUtils.getAddresses(ip("10.0.0.253"), ip("10.0.1.1"), InetAddressUtils.getNetmaskFromSuffix(24))
                .forEachRemaining(a -> walk.add(a.getHostAddress()));
        assertEquals(List.of("10.0.0.253", "10.0.0.254", "10.0.1.1"), walk);

        // Trace: 192*2^24 + 168*2^16 + 17*2^8 + 200 = 3232240072.
        assertEquals(3232240072L, InetAddressUtils.getLong(ip("192.168.17.200")));
        assertEquals("C", InetAddressUtils.getNetClass(ip("192.168.17.200")));
        assertEquals("255.0.0.0", InetAddressUtils.getNetMask(ip("10.1.2.3")));
        assertTrue(InetAddressUtils.isNullOrMulticastOrSpecialBroadcastAddress(ip("224.0.0.1")));
        // Sixteen bytes give an IPv6 address, printed without zero compression.
        assertEquals("fe80:0:0:0:0:0:0:1", InetAddressUtils.getAddressFromByteIPv6(
                new byte[] {(byte) 0xfe, (byte) 0x80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1}).getHostAddress());
        // The offset form reads sixteen bytes starting at index 2, skipping the two leading 9s.
        assertEquals("2001:db8:0:0:0:0:1:2", InetAddressUtils.getAddressFromByteIPv6(
                new byte[] {9, 9, 0x20, 1, 0x0d, (byte) 0xb8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2}, 2).getHostAddress());
        assertEquals(InetAddressUtils.DnsNameValidationResult.VALID, InetAddressUtils.isValidDnsName("switch-1.example"));
    }

    @Test
    void refusesBadInput() {
        // A prefix longer than 32 bits is refused, as is a mask whose ones are not contiguous.
        assertThrows(IllegalArgumentException.class, () -> InetAddressUtils.getNetmaskFromSuffix(33));
        assertThrows(IllegalArgumentException.class, () -> InetAddressUtils.getSuffixFromNetmask(ip("255.0.255.0")));
        // The byte form needs four bytes for IPv4 and sixteen for IPv6.
        assertThrows(IllegalArgumentException.class, () -> InetAddressUtils.getAddressFromByte(new byte[5]));
        assertThrows(IllegalArgumentException.class, () -> InetAddressUtils.getAddressFromByteIPv6(new byte[4]));
        // An octet of 256 is above 255.
        assertThrows(UnknownHostException.class, () -> ip("192.168.1.256"));
        // An empty octet and letters are not a valid host address.
        assertFalse(InetAddressUtils.isValidHostAddress("1..2.3.4"));
        assertFalse(InetAddressUtils.isValidHostAddress("a.b.c.d"));
        // A name of digits and dots alone is refused for having no letter or hyphen, and an
        // underscore is refused as a bad character.
        assertEquals(InetAddressUtils.DnsNameValidationResult.INVALID_NO_LETTER_OR_HYPHEN, InetAddressUtils.isValidDnsName("10.1.2.3"));
        assertEquals(InetAddressUtils.DnsNameValidationResult.INVALID_FORMAT_OR_CHAR, InetAddressUtils.isValidDnsName("bad_name"));
    }
}
