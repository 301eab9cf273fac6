package hmi.network.base.asn1;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.BitSet;

/**
 * A sequence of octets. Its ASN.1 text form is hex pairs separated by spaces, e.g. "0a ff 00".
 */
public class OctetString extends ASN1Class
{
	public static final OctetString EMPTY = new OctetString(new byte[0]);

	private final byte[] value;

	public OctetString(byte[] value)
	{
		this.value = value.clone();
	}

	/**
	 * Takes the first length bytes of data.
	 *
	 * @throws IndexOutOfBoundsException if data is shorter than length.
	 */
	public OctetString(byte[] data, int length)
	{
		this.value = new byte[length];
		System.arraycopy(data, 0, this.value, 0, length);
	}

	/**
	 * Parses the ASN.1 text form: hex digits in pairs; white space between the pairs is ignored.
	 *
	 * @throws IllegalArgumentException if the text holds other characters or an odd digit count.
	 */
	public static OctetString create(String text)
	{
		String hex = text.replaceAll("\\s", "");
		if (!hex.matches("([0-9a-fA-F]{2})*"))
		{
			throw new IllegalArgumentException("not a hex octet string: " + text);
		}
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++)
		{
			data[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return new OctetString(data);
	}

	/**
	 * Returns the UTF-8 octets of the text.
	 */
	public static OctetString valueOf(String utf8)
	{
		return new OctetString(utf8.getBytes(StandardCharsets.UTF_8));
	}

	public byte[] getBytes()
	{
		return value.clone();
	}

	/**
	 * Returns the octets as unsigned values 0..255.
	 */
	public short[] getShorts()
	{
		short[] s = new short[value.length];
		for (int i = 0; i < value.length; i++)
		{
			s[i] = (short)(value[i] & 0xff);
		}
		return s;
	}

	public String toUTF8String()
	{
		return new String(value, StandardCharsets.UTF_8);
	}

	/**
	 * Returns the octets as BITS: bit 0 is the most significant bit of the first octet.
	 */
	public BitSet toBitSet()
	{
		BitSet bits = new BitSet(value.length * 8);
		for (int i = 0; i < value.length * 8; i++)
		{
			if ((value[i / 8] & (0x80 >> (i % 8))) != 0)
			{
				bits.set(i);
			}
		}
		return bits;
	}

	/**
	 * Returns one sub-identifier per octet, with the length in front if withLengthField is set.
	 */
	@Override
	public Oid toOid(boolean withLengthField)
	{
		int offset = withLengthField ? 1 : 0;
		long[] nodes = new long[value.length + offset];
		if (withLengthField)
		{
			nodes[0] = value.length;
		}
		for (int i = 0; i < value.length; i++)
		{
			nodes[i + offset] = value[i] & 0xff;
		}
		return new Oid(nodes);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length; i++)
		{
			if (i > 0)
			{
				sb.append(' ');
			}
			sb.append(String.format("%02x", value[i] & 0xff));
		}
		return sb.toString();
	}

	/**
	 * Orders octet by octet, unsigned; a prefix comes before the longer string.
	 */
	@Override
	public int compareTo(Object o)
	{
		return Arrays.compareUnsigned(value, ((OctetString)o).value);
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof OctetString && Arrays.equals(value, ((OctetString)obj).value);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(value);
	}
}
