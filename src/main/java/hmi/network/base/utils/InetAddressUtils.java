package hmi.network.base.utils;

import com.google.gwt.core.shared.GwtIncompatible;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InetAddressUtils {

	private static final String DNS_REGEX = "^(([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9-]*[a-zA-Z0-9])\\.)*"
			+ "([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9-]*[A-Za-z0-9])$";
	private static final Pattern DNS_PATTERN = Pattern.compile(DNS_REGEX);
	private static final Pattern DNS_NON_NUMBER_PATTERN = Pattern.compile("[a-zA-Z-]");
	public static final String IPV4_PATTERN = "^(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[0-9]{1,2})(\\.(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[0-9]{1,2})){3}$";

	public static final String IPV4_CIDR_PATTERN = "^(([01]?\\d?\\d|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d?\\d|2[0-4]\\d|25[0-5])\\/(\\d{1}|[0-2]{1}\\d{1}|3[0-2])$";

	public static final String IPV6_PATTERN = "^((?=.*::)(?!.*::.+::)(::)?([\\dA-Fa-f]{1,4}:(:|\\b)|){5}|([\\dA-Fa-f]{1,4}:){6})((([\\dA-Fa-f]{1,4}((?!\\3)::|:\\b|$))|(?!\\2\\3)){2}|(((2[0-4]|1\\d|[1-9])?\\d|25[0-5])\\.?\\b){4})$";
	public static final String HEX_PATTERN = "^([0-9a-fA-F\\s])*$";

	private static final int IPV4_LENGTH = 4; // bytes
	private static final int IPV6_LENGTH = IPV4_LENGTH * 4;
	public static final InetAddress NULL_ADDRESS = InetAddressUtils.getAddressFromByte(new byte[] { 0, 0, 0, 0 });
	public static final InetAddress BROADCAST_ADDRESS = InetAddressUtils
			.getAddressFromByte(new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff });

	public static final InetAddress PTPNETMASK_ADDRESS = InetAddressUtils
			.getAddressFromByte(new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfe });;

	private InetAddressUtils() {
	}

	public static class NetInfo {
		private final String netClass;
		private final InetAddress network;
		private final InetAddress broadcast;
		public final InetAddress hostMin;
		public final InetAddress hostMax;
		private final int hostsPerNet;

		private NetInfo(String netClass, InetAddress network, InetAddress broadcast, InetAddress hostMin,
				InetAddress hostMax, int hostsPerNet) {
			this.netClass = netClass;
			this.network = network;
			this.broadcast = broadcast;
			this.hostMin = hostMin;
			this.hostMax = hostMax;
			this.hostsPerNet = hostsPerNet;
		}

		public final InetAddress getBroadcast() {
			return this.broadcast;
		}

		public final int getHostsPerNet() {
			return this.hostsPerNet;
		}

		public final InetAddress getNetwork() {
			return this.network;
		}

		@Override
		public String toString() {
			return "NetClass: " + this.netClass + ", Network: " + this.network.getHostAddress() + ", Broadcast: "
					+ (this.broadcast == null ? null : this.broadcast.getHostAddress()) + ", HostMin: "
					+ this.hostMin.getHostAddress() + ", HostMax: " + this.hostMax.getHostAddress() + ", Hosts/Net: "
					+ this.hostsPerNet;
		}

		/**
		 * Checkt die uebergebene IP Adresse ob dies ine Adresse des Broadcast,
		 * der Maximalen Hosts und Minimalen Hostadresse liegt
		 * 
		 * @param inetaddress
		 *            ip-Address to check
		 * @return true if ip-address in Range otherwise false
		 */
		public boolean isInSubnet(InetAddress inetaddress) {
			long a = InetAddressUtils.getLong(inetaddress);
			// Range check uses the host range, so for ordinary masks the network and broadcast
			// addresses fall outside it.
			return ((a >= InetAddressUtils.getLong(this.hostMin) && a <= InetAddressUtils.getLong(this.hostMax)));
		}

	}

	/**
	 * create InetAddress Object from byte[] (only IPV4)
	 * 
	 * @param b
	 *            Byte-Array
	 * @return Inetaddress Object
	 */
	public static final InetAddress getAddressFromByte(byte[] b) {
		return getAddressFromByte(b, 0);
	}

	/**
	 * @param b
	 *            byte Array
	 * @param startPos
	 *            Start position of the first bit
	 * @return InetAddress Object
	 * @throws IllegalArgumentException
	 *             Contentsize does not match 4 byte
	 */
	public static final InetAddress getAddressFromByte(byte[] b, int startPos) throws IllegalArgumentException {
		// Requires exactly four bytes from startPos to the end of the array.
		if ((b.length - startPos) != IPV4_LENGTH) {
			throw new IllegalArgumentException("invalid length: " + b.length);
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < IPV4_LENGTH; ++i) {
			// Bytes are signed in Java; adding 256 maps negatives back to 0 to 255 for the dotted
			// text. Example: (byte) 0xFE is -2, which becomes 254.
			int v = b[i + startPos];
			if (v < 0) {
				v += 256;
			}
			sb.append(v);
			if (i < IPV4_LENGTH - 1) {
				sb.append(".");
			}
		}
		try {
			// The text is a numeric dotted quad, so the lookup parses it and performs no name
			// resolution.
			return InetAddress.getByName(sb.toString());
		} catch (UnknownHostException e) {
			throw new RuntimeException();
		}
	}

	/**
	 * Create InetAddress from byte array (IPv6)
	 * 
	 * @param b
	 *            Byte-Array
	 * @return Inetaddress Object
	 */
	public static final InetAddress getAddressFromByteIPv6(byte[] b) {
		return getAddressFromByteIPv6(b, 0);
	}

	/**
	 * @param bytes
	 *            byte Array
	 * @param startPos
	 *            Start position of the first bit
	 * @return InetAddress Object
	 * @throws IllegalArgumentException
	 *             Contentsize does not match 16 byte
	 */
	@GwtIncompatible
	public static final InetAddress getAddressFromByteIPv6(byte[] bytes, int startPos) throws IllegalArgumentException {

		if ((bytes.length - startPos) != IPV6_LENGTH) {
			throw new IllegalArgumentException("invalid length: " + bytes.length);
		}
		StringBuilder sb = new StringBuilder();
		int colonappender = 0;
		for (int i = startPos; i < bytes.length; ++i) {
			// Two bytes form one 16-bit group, and a colon follows each group; the colon left
			// after the last group is removed afterwards.
			sb.append(String.format("%02X", bytes[i]));
			if (++colonappender % 2 == 0) {
				sb.append(":");
			}
		}
		sb.deleteCharAt(sb.length() - 1);
		try {
			return InetAddress.getByName(sb.toString());
		} catch (UnknownHostException e) {
			throw new RuntimeException();
		}
	}

	/**
	 * Hilfsfunktion zur Umwandlung von long Wert in IP-Address z.Bsp. wenn man
	 * ueber alle IP-Addressen eines Subnetzes iteriert
	 * 
	 * @param l
	 *            IpAddress in der Long representation
	 * @return IpAddress Object
	 */
	public static final InetAddress getAddressFromLong(long l) {
		byte[] b = new byte[IPV4_LENGTH];
		// Only the low 32 bits of l are used, and higher bits are dropped by the byte casts.
		b[0] = (byte) (l >>> 24);
		b[1] = (byte) (l >>> 16);
		b[2] = (byte) (l >>> 8);
		b[3] = (byte) (l);
		return getAddressFromByte(b);
	}

	/**
	 * Liefert die Netzmaske anhand des uebergebenen CIDR-Wertes zurueck
	 * 
	 * @param suffix
	 *            CIDR-Wert
	 * @return Returns the netmask corresponding to the suffix
	 * @throws IllegalArgumentException
	 *             CIDR-Wert ausserhalb des erlaubten Wertebereiches
	 */
	public static InetAddress getNetmaskFromSuffix(int suffix) throws IllegalArgumentException {
		long address = 0;
		if (suffix >= 0 && suffix <= 32) {
			for (int i = 1; i <= suffix; i++) {
				// Shifting 2^32 right by i sets bit 32-i, so bits are filled from the top down.
				// Example: suffix 20 gives 0xFFFFF000, which is 255.255.240.0.
				address |= (0x100000000L >> i);
			}
			return InetAddressUtils.getAddressFromLong(address);
		} else {
			throw new IllegalArgumentException("CIDR is out of Range");
		}
	}

	/**
	 * Liefer Wahr wenn Das Bit im Long-Wert auf 1 ist false wenn nicht
	 */
	private static boolean isBitSet(long value, int pos) {
		// Wird das Bit an der uebergebenen Position auf 1 gesetzt?
		return ((value >> pos) & 0x01) == 1;
	}

	/**
	 * Liefert die Bitlaenge der Uebergebenen Netzmaske (invers zur
	 * getNetmaskFromSuffix(int)-Methode)
	 * 
	 * @param netMask
	 *            Netzmaske
	 * @return Bitlaenge der Netzmaske
	 */
	public static int getSuffixFromNetmask(InetAddress netMask) {

		long lAddress = getLong(netMask);

		boolean end = false;
		int cidr = 0;
		for (int i = 31; i >= 0; i--) {
			// Wird das Bit an der Position i gesetzt
			if (isBitSet(lAddress, i)) {
				if (end) {
					throw new IllegalArgumentException("invalid CIDR-Address");
				}
				cidr++;
			} else {
				end = true;
			}
		}
		return cidr;
	}

	/**
	 * Hilfsfunktion zur Umwandlung der IP-Address in Long-Wert (z.Bsp. wenn man
	 * ueber alle IP-Addressen eines Subnets iterieren will
	 * 
	 * @param a
	 *            InetAddresse Objekt das in eine Long-Wertdarstellung
	 *            umgeweandelt werden soll
	 * @return Long Darstellung der IpAddresse
	 */
	public static long getLong(InetAddress a) {
		long l;
		// Reads only the first four bytes, so an IPv6 address is compared by its leading 32 bits.
		byte[] addrByte = a.getAddress();
		// The int shift can produce a negative value when the first byte is 128 or more. The
		// correction below adds 2^32 so the result always lies in 0 to 0xFFFFFFFF, and ordered
		// comparisons on it match address order.
		l = ((addrByte[0] & 0xFF) << 24) | ((addrByte[1] & 0xFF) << 16) | ((addrByte[2] & 0xFF) << 8)
				| (addrByte[3] & 0xFF);
		if (l < 0) {
			l += 0x100000000L;
		}
		return l;
	}

	public static InetAddress getFromHostAddress(String hostAddress) throws UnknownHostException {
		if (!InetAddressUtils.isValidHostAddress(hostAddress)) {
			throw new UnknownHostException();
		}
		byte[] data = new byte[IPV4_LENGTH];
		StringTokenizer parser = new StringTokenizer(hostAddress.trim(), ".");
		for (int i = 0; i < IPV4_LENGTH; ++i) {
			// Parses without further checks because isValidHostAddress has already guaranteed four
			// numeric tokens between 0 and 255; the byte cast turns 128 to 255 into negative
			// bytes.
			data[i] = (byte) Integer.parseInt(parser.nextToken());
		}
		return InetAddress.getByAddress(data);
	}

	/**
	 * Enumeration to check returnvalue of dns-name validation
	 */
	public static enum DnsNameValidationResult {
		VALID, INVALID_NAME_TOO_LONG, INVALID_LABEL_TOO_LONG, INVALID_FORMAT_OR_CHAR, INVALID_NO_LETTER_OR_HYPHEN;
	}

	/**
	 * Check syntax of dns-Names
	 * 
	 * @param dnsName
	 *            dns name to check
	 * @return Returns valid if it is as valid name otherwise an error
	 */
	public static DnsNameValidationResult isValidDnsName(String dnsName) {
		// 255 is the overall limit on a name length and 63 the limit per label, as checked below.
		if (dnsName.length() > 255) {
			return DnsNameValidationResult.INVALID_NAME_TOO_LONG;
		}
		Matcher dnsMatcher = DNS_PATTERN.matcher(dnsName);
		// Each label must start and end with a letter or digit and may contain hyphens in between.
		// Empty labels, leading or trailing dots, and underscores do not match.
		if (!dnsMatcher.matches()) {
			return DnsNameValidationResult.INVALID_FORMAT_OR_CHAR;
		}

		// labels are not allowed to contain numbers only-> Problem with IPV4 as
		// potential
		// ambiguity. or equal to an ip-address
		boolean nonNumericValuePresent = false;
		String[] labels = dnsName.split("\\.");
		for (String label : labels) {
			if (label.length() > 63) {
				return DnsNameValidationResult.INVALID_LABEL_TOO_LONG;
			}

			Matcher m = DNS_NON_NUMBER_PATTERN.matcher(label);
			// A name made only of digits and dots could be read as an IPv4 address, so at least
			// one letter or hyphen must appear somewhere in the name.
			if (m.find()) {
				nonNumericValuePresent = true;
			}
		}

		if (nonNumericValuePresent) {
			return DnsNameValidationResult.VALID;
		} else {
			return DnsNameValidationResult.INVALID_NO_LETTER_OR_HYPHEN;
		}

	}

	public static boolean isValidHostAddress(String hostAddress) {
		if (hostAddress == null) {
			return false;
		}

		// Empty segments are dropped by StringTokenizer, so an input like "1..2.3.4" would still
		// count four tokens; the dot-separated parts are counted first to refuse it.
		if (hostAddress.trim().split("\\.", -1).length != 4) {
			return false;
		}
		StringTokenizer parser = new StringTokenizer(hostAddress.trim(), ".");
		try {
			if (4 != parser.countTokens()) {
				return false;
			}
			while (parser.hasMoreTokens()) {
				int token = Integer.parseInt(parser.nextToken());
				// parseInt accepts a leading sign, so values like "+1" pass if they fall in range,
				// and the range check rejects anything outside 0 to 255.
				if (token > 255 || token < 0) {
					return false;
				}
			}
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Ermittelt die Netzklasse zur uebergebenen Ip-Adresse
	 * 
	 * @param address
	 *            IP-Address fuer die die Netzklasse bestimmt werden soll
	 * @return Netzklasse zur angebenen Adresse
	 */
	public static String getNetClass(InetAddress address) {
		// The classful network class depends only on the first byte: below 128 is A, below 192 is
		// B, below 224 is C, below 240 is D, and the rest is E.
		int i = (int) address.getAddress()[0];
		if (i < 0) {
			i += 256;
		}
		if (i < 128) {
			return "A";
		} else if (i < 192) {
			return "B";
		} else if (i < 224) {
			return "C";
		} else if (i < 240) {
			return "D";
		} else {
			return "E";
		}
	}

	/**
	 * Bestimmt anhand der IP-Adresssen-Sektion die zugehoerige net-mask
	 * 
	 * @param address
	 *            Netzwerk Adresse fuer die die Methode die zugehoerige
	 *            Netzwerkmaske ermitteln soll
	 * @return Netzwerkmaske zur uebergebenen Adresse
	 */

	public static String getNetMask(InetAddress address) {
		String netClass = InetAddressUtils.getNetClass(address);

		switch (netClass) {
		case "A":
			return "255.0.0.0";
		case "B":
			return "255.255.0.0";
		case "C":
			return "255.255.255.0";
		}
		// Classes D and E have no classful netmask, so an empty string is returned for them.
		return "";
	}

	/**
	 * Liefer einen Iterator zurueck um die IP-Addressen von startAddress bis
	 * lastAddress zu durchlaufen.</p>
	 * 
	 * @param startAddress
	 * @param lastAddress
	 * @return
	 */
	public static Iterator<InetAddress> getAddresses(final InetAddress startAddress, final InetAddress lastAddress,
			final InetAddress netmask) {
		return new Iterator<InetAddress>() {

			InetAddress currentAddress = startAddress;

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean hasNext() {
				// Iteration stops when the current address passes lastAddress in numeric order. A
				// start above the last address yields nothing.
				return InetAddressUtils.lessOrEqual(currentAddress, lastAddress);
			}

			@Override
			public InetAddress next() {
				if (InetAddressUtils.lessOrEqual(currentAddress, lastAddress)) {
					// Keeps the current address before moving on, so the first value returned is
					// startAddress itself.
					InetAddress address = currentAddress;
					currentAddress = InetAddressUtils.nextAddress(this.currentAddress, netmask);
					return address;
				} else {
					throw new NoSuchElementException();
				}
			}

		};

	}

	/**
	 * Vergleicht die beiden Adressen anhand ihrer Long-Darstellung
	 * 
	 * @param a
	 *            IpAddress
	 * @param b
	 *            IpAddress
	 * @return true wenn a kleiner oder gleich b ist
	 */
	public static boolean lessOrEqual(InetAddress a, InetAddress b) {
		return InetAddressUtils.getLong(a) <= InetAddressUtils.getLong(b);
	}

	public static boolean greatorOrEqual(InetAddress a, InetAddress b) {
		return InetAddressUtils.getLong(a) >= InetAddressUtils.getLong(b);
	}

	public static boolean lessThen(InetAddress a, InetAddress b) {
		return InetAddressUtils.getLong(a) < InetAddressUtils.getLong(b);
	}

	public static boolean greatorThen(InetAddress a, InetAddress b) {
		return InetAddressUtils.getLong(a) > InetAddressUtils.getLong(b);
	}

	/**
	 * Liefert die Adresse, die der uebergebenen Adresse folgen wuerde, halt die
	 * Broadcast-Adresse des Subnet-Bereichs auslauesst
	 * 
	 * @param address
	 *            akt. IP-Address
	 * @param netmask
	 *            Netzmaske des Subnets
	 * @return Die naechste Adresse im Line-Subnet
	 */
	public static InetAddress nextAddress(InetAddress address, InetAddress netmask) {
		long addrLong = InetAddressUtils.getLong(address);
		// Computed from the current address, before incrementing, so the broadcast compared below
		// belongs to the subnet being left.
		InetAddressUtils.NetInfo netInfo = InetAddressUtils.getNetworkInfo(address, netmask);
		addrLong += 1;
		InetAddress nextAddress = InetAddressUtils.getAddressFromLong(addrLong);

		// Since broadcast address must not be returned, it is skipped together
		// with the following network address
		if (nextAddress.equals(netInfo.broadcast)) {
			addrLong += 2;
			nextAddress = InetAddressUtils.getAddressFromLong(addrLong);
		}

		return nextAddress;
	}

	/**
	 * Determines the network, broadcast and host-range based on IP netmask and
	 * Address pair.
	 * 
	 * @param address
	 *            The InetAddress of your network host.
	 * @param netmask
	 *            The netmask of your host.
	 * @return The result contains the Host and Broadcast addresses, host range
	 *         and the number of hosts.
	 **/

	public static NetInfo getNetworkInfo(final InetAddress address, final InetAddress netmask) {
		byte[] mask = netmask.getAddress();
		byte[] addr = address.getAddress();
		byte[] network = new byte[IPV4_LENGTH];
		byte[] broadcast = new byte[IPV4_LENGTH];
		byte[] hostMin = new byte[IPV4_LENGTH];
		byte[] hostMax = new byte[IPV4_LENGTH];
		int hostsPerNet = 0;

		for (int i = 0; i < IPV4_LENGTH; i++) {
			for (int j = 7; j >= 0; j--) {
				// Shifting a signed byte right keeps its sign, so only bit 0 of addrBit and
				// netmaskBit is meaningful; the AND and the 0x01 test below reduce them to that
				// bit.
				int addrBit = addr[i] >> j;
				int netmaskBit = mask[i] >> j;
				int bitSet = (addrBit & netmaskBit) << j;

				network[i] |= bitSet;
				broadcast[i] |= bitSet;

				if ((netmaskBit & 0x01) == 0) {
					broadcast[i] |= (1 << j);
					// Places the host bit at its position in the 32-bit address, so hostsPerNet
					// collects every zero bit of the mask. For /24 it becomes 0xFF, which is 255.
					int shiftLeft = j + (8 * (3 - i));
					hostsPerNet |= (1 << shiftLeft);
				}
			}
		}

		System.arraycopy(network, 0, hostMin, 0, IPV4_LENGTH);
		// One less than the number of host-bit patterns; the else branch below removes one more
		// address by narrowing the range to skip network and broadcast.
		hostsPerNet--;

		// A /32 mask has one address and a /31 mask two, with no broadcast, so the broadcast is
		// set to null and hostMax keeps the last address without narrowing.
		if (netmask.equals(BROADCAST_ADDRESS)) {
			hostsPerNet = 1;
			System.arraycopy(broadcast, 0, hostMax, 0, IPV4_LENGTH);
			broadcast = null;
		} else if (netmask.equals(PTPNETMASK_ADDRESS)) {
			System.arraycopy(broadcast, 0, hostMax, 0, IPV4_LENGTH);
			broadcast = null;
			hostsPerNet = 2;
		} else {
			System.arraycopy(broadcast, 0, hostMax, 0, IPV4_LENGTH);
			// Only the last byte is adjusted. It cannot wrap for masks up to /30, because there
			// the network address ends in a zero bit and the broadcast in a one bit.
			hostMax[3]--;
			hostMin[3]++;
		}

		return new NetInfo(InetAddressUtils.getNetClass(address), InetAddressUtils.getAddressFromByte(network),
				(broadcast == null) ? null : InetAddressUtils.getAddressFromByte(broadcast),
				InetAddressUtils.getAddressFromByte(hostMin), InetAddressUtils.getAddressFromByte(hostMax), hostsPerNet);
	}

	public static boolean isNullOrMulticastOrSpecialBroadcastAddress(final InetAddress inetAddress) {
		// Any address that is not IPv4 always yields false.
		if (!(inetAddress instanceof Inet4Address)) {
			return false;
		}
		final long inetAddressNumeric = getLong(inetAddress);
		return inetAddressNumeric == 0 // null
				|| inetAddressNumeric == 0xffffffffL // special broadcast
				|| ((inetAddressNumeric & 0xf0000000L) == 0xe0000000L); // multicast
	}

}
