package hmi.network.base.types;

import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * Representation of a MAC address in the device.
 *
 */
public class MacAddress implements Comparable {
	private static final int LENGTH = 6;

	/**
	 * Holds the six octets in the low 48 bits, with the first octet in bits 40 to 47. For example,
	 * 01:80:C2:00:00:00 is 0x0180C2000000.
	 */
	private long value = 0;
	public static final MacAddress NULL_ADDRESS = new MacAddress(new byte[]{0,0,0,0,0,0});
	public static final MacAddress BROADCAST = new MacAddress(new short[]{255,255,255,255,255,255});

	public MacAddress(long macAddress) {
		// Accepts only values from 0 to 0xFFFFFFFFFFFF, which keeps every stored value within 48
		// bits.
		if ((macAddress > 0xFFFFFFFFFFFFL) | (macAddress < 0)) {
			throw new IllegalArgumentException("not a valid MAAddress: 0x" + Long.toHexString(macAddress));
		}

		value = macAddress;
	}

	public MacAddress(Oid macAddress) {
		// Requires exactly six nodes, each no larger than 0xff. Node 0 becomes the most
		// significant octet.
		if (macAddress.getSize() != LENGTH || macAddress.getNodeAt(5) > 0xff || macAddress.getNodeAt(4) > 0xff  || macAddress.getNodeAt(3) > 0xff || macAddress.getNodeAt(2) > 0xff || macAddress.getNodeAt(1) > 0xff || macAddress.getNodeAt(0) > 0xff)
			throw new IllegalArgumentException("not convertable to a MAC value");

		value = macAddress.getNodeAt(5) + 
					   (macAddress.getNodeAt(4) << 8) + 
					   (macAddress.getNodeAt(3) << 16) + 
					   (macAddress.getNodeAt(2) << 24) + 
					   (macAddress.getNodeAt(1) << 32) + 
					   (macAddress.getNodeAt(0) << 40);
	}

	public static MacAddress create(InputStream source) throws IOException{
		byte[] dAddr = new byte[LENGTH];


		// Reuses the stream when it is already a DataInputStream. readFully blocks until all six
		// bytes are read, or throws EOFException if the stream ends first.
		DataInputStream dis = (source instanceof DataInputStream)? (DataInputStream) source : new DataInputStream(source);
		dis.readFully(dAddr);

		return new MacAddress(dAddr);
	}
	
	public static MacAddress create( String source ) throws IllegalArgumentException {
		// Fewer than six tokens, a token longer than two characters or starting with "-" is
		// rejected. After six tokens, any leftover token is also rejected.
		StringTokenizer	st = new StringTokenizer( source, ":" );
		byte			data[] = new byte[ LENGTH ];
		
		for ( int i = 0; i < LENGTH; i++ ) {
			if ( !st.hasMoreTokens() ) {
				throw new IllegalArgumentException();
			}
			String			v = st.nextToken();
			
			if ( v.length() > 2 ) {
				throw new IllegalArgumentException();
			} else if ( v.startsWith( "-" ) ) {
				throw new IllegalArgumentException();
			} else {
				data[ i ] = ( byte ) Integer.parseInt( v, 16 );
			}
		} // for
		
		if ( st.hasMoreElements() ) {
			throw new IllegalArgumentException();
		} else {
			return new MacAddress( data );
		}
	} // create

	/**
	 * Creates a new {@link MacAddress}.
	 * @param macAddress the raw MAC address string, could be in one of the following formats:
	 * xx-xx-xx-xx-xx-xx
	 * xx.xx.xx.xx.xx.xx
	 * xx xx xx xx xx xx
	 * xx:xx:xx:xx:xx:xx
	 */
	public MacAddress(String macAddress) throws IllegalArgumentException {
		try {
			StringBuilder sb = new StringBuilder(macAddress);
			// Strips every separator, so mixed or missing separators are accepted as long as
			// exactly 12 hex digits remain. For example, "0180c2000000" is valid.
			for (int i = 0; i < sb.length(); ) {
				char cchar = sb.charAt(i);
				if (cchar == '-' || cchar == '.' || cchar == ' '|| cchar == ':') {
					sb.deleteCharAt(i);					
				} else {
					i++;
				}
			}

			if (sb.length() != 12) {
				throw new IllegalArgumentException("not a valid MAC value, length:" + sb.length());
			}

			// Each pair of hex digits is shifted into place from octet 5 down to octet 0. A
			// non-hex pair raises NumberFormatException, which is rethrown as
			// IllegalArgumentException.
			for(int i = 0, k = 5; i < 12;) {
				String s = sb.toString().substring(i, i+2);
				value += Long.valueOf(s, 16) << (k * 8);
				i+=2;
				k--;
			}
		} catch(NumberFormatException e){
			throw new IllegalArgumentException("not a valid MAC value: " + e.toString());
		}
	}

	/**
	 * Creates a new {@link MacAddress}.
	 * @param source the raw MAC address, expecting 6 octets 
	 */
	public MacAddress(OctetString source) throws IllegalArgumentException{
		this(source.getShorts());
	}

    public MacAddress(byte[] source) {
        this(new OctetString(source, LENGTH));
    }

	/**
	 * Creates a new {@link MacAddress}.
	 * @param b the raw MAC address, expecting 6 bytes 
	 */
	public MacAddress(short[] b) {
		this(b, 0);
	}
	

	/**
	 * Creates a new {@link MacAddress}.
	 * @param source the raw MAC address, expecting 6 bytes from startPos on
	 */
	public MacAddress(short[] source, int startPos)throws IllegalArgumentException {
		// Requires exactly six elements from startPos to the end of the array. A longer array is
		// rejected, not truncated.
		if((source.length - startPos) != LENGTH){
			throw new IllegalArgumentException("invalid length: " + (source.length-startPos));
		}

		// Each element is added without masking, so callers must pass values from 0 to 255.
		value = (source[startPos + 5]) + 
				((long)source[startPos + 4] << 8) + 
				((long)source[startPos + 3] << 16) + 
				((long)source[startPos + 2] << 24) + 
				((long)source[startPos + 1] << 32) + 
				((long)source[startPos + 0] << 40);
	}

	/**
	 * Returns if the MAC address is a multicast address.
	 */

	public boolean isMulticastAddress(){
		// Tests bit 40, the lowest bit of the first octet, which is the group bit. For example,
		// 01:00:5E:00:00:01 is multicast.
		return (value & 0x10000000000L) > 0;
	}

	/**
	 * Returns this MAC address as {@link Oid}
	 */
	public Oid toOid() {
		return new Oid(new long[] {
								  getValueAt(5),
								  getValueAt(4),
								  getValueAt(3),
								  getValueAt(2),
								  getValueAt(1),
								  getValueAt(0)
							   });
	}

	/**
	 * True if this is the null address (all bytes are 0)
	 * @return true if null address
	 */
	public boolean isNullAddress(){
		return equals(NULL_ADDRESS);
	}
	
	/**
	 * True if this is the null address (all bytes are 0)
	 * @return true if null address
	 */
	public static boolean isNullAddress(MacAddress mac){
		return NULL_ADDRESS.equals(mac);
	}
	
	/**
	 * Returns true if the MAC address is an reserved IGMP address<br>
	 * IGMP address range: '1-0-5E-00-00-XX'<br>
	 * @return true if IGMP address, otherwise false
	 */
	public boolean isReservedIGMPAddress() {
		return (value >= 0x01005E000000L) && (value <= 0x01005E0000FFL);
	}
	
	/**
	 * Returns true if the MAC address is an reserved Bridge address<br>
	 * Bridge address range: '01-80-C2-00-00-0X'<br>
	 * @return true if Bridge address, otherwise false
	 */
	public boolean isReservedBridgeAddress() {
		return (value >= 0x0180C2000000L) && (value <= 0x0180C200000FL);
	}
	
	/**
	 * Returns true if the MAC address is an reserved GARP address<br>
	 * GARP address range: '01-80-C2-00-00-2X'<br>
	 * @return true if GARP address, otherwise false
	 */
	public boolean isReservedGARPAddress() {
		return (value >= 0x0180C2000020L) && (value <= 0x0180C200002FL);
	}
	
	/**
	 * Returns the MAC as {@link OctetString}.
	 * @return the 6 octets of this MAC address
	 */
	public OctetString toOctetString(){
		byte[] b = new byte[LENGTH];

		for(int j = LENGTH - 1, i = 0; j >= 0; j--, i++){
			b[i] = (byte) getValueAt(j);
		}

		return new OctetString(b);
	}

	/**
	 * Returns true if this mac can be used as a mask.
	 * Valid mac masks are defined as follows: all leading MAC bits must be 1 whereas the last bits must be 0
	 * 
	 * @return true if mac mask
	 */
	public boolean isValidMacMask(){
		// toBinaryString drops leading zeros, so the string has 48 characters only when the top
		// bit is set. That makes a set first bit a precondition for a mask.
		String bitString = Long.toBinaryString(value);

		if(isNullAddress()){
			return false;
		}

		if(bitString.length() != 48){
			return false;
		}

		int leading_0_pos = bitString.indexOf("0");

		// All 48 bits set (FF:FF:FF:FF:FF:FF) is a valid mask.
		if(leading_0_pos < 0){
			return true;
		}
		int last_1_pos = bitString.lastIndexOf("1");

		// Valid only if every 1 comes before the first 0. For example, FF:FF:FF:00:00:00 passes,
		// but FF:00:FF:00:00:00 fails.
		return last_1_pos < leading_0_pos;
	}

	/**
	 * Returns this MAC address as a long number
	 * @return the MAC address value
	 */
	public long toLong(){
		return value;
	}

	/**
	 * Returns octet pos counted from the least significant end, so pos 5 is the first octet as
	 * written.
	 */
	private short getValueAt(int pos) {
		long s = value >>> (pos * 8);
		s = s & 0xff;
		return (short) s;
	}

	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();

		for ( int i = 0, j = LENGTH-1; i < LENGTH; i++, j--) {
			String st = Integer.toHexString(getValueAt(j));
			if (st.length() == 1) {
				sb.append("0");
			}
			sb.append(st);

			if (i < LENGTH-1) {
				sb.append(" ");
			}
		}

		return sb.toString();
	}

	public String toFormattedString() {
		StringBuilder sb = new StringBuilder();

		for ( int i = 0, j = LENGTH - 1; i < LENGTH; i++, j--) {
			String st = Integer.toHexString(getValueAt(j));
			if (st.length() == 1) {
				sb.append("0");
			}

			sb.append(st.toUpperCase());

			if (i < LENGTH-1) {
				sb.append(":");
			}
		}

		return sb.toString();
	}

	@Override
	public boolean equals(Object obj){
		if(obj instanceof MacAddress){
			MacAddress m = (MacAddress) obj;
			return value == m.value;
		}
		return false;
	}

	@Override
	public int compareTo(Object obj) {
		long lb = Long.valueOf(this.toLong());
		long la = Long.valueOf(((MacAddress)obj).toLong());

		if(la > lb){
			return -1;
		}else if(la < lb){
			return 1;
		}else{
			return 0;
		}
	}

	@Override
	public int hashCode() {
		// Uses only the low 32 bits, so addresses that differ only in their first two octets hash
		// alike. This is still consistent with equals.
		return (int) value;
	}
}
