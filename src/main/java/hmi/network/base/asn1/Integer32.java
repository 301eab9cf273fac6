package hmi.network.base.asn1;

import java.math.BigInteger;

/**
 * A signed 32-bit number; every constructor rejects values outside
 * Integer.MIN_VALUE..Integer.MAX_VALUE.
 */
public class Integer32 extends ASN1Number
{
	public static final int MAX_VALUE = Integer.MAX_VALUE;
	public static final int MIN_VALUE = Integer.MIN_VALUE;

	/**
	 * Construct a Integer32 object based on a "small" decimal number.
	 *
	 * @param	value the value of the Integer32.
	 * @throws IllegalArgumentException if the value exceeds allowed range.
	 */
	private Integer32(BigInteger value)
	{
		super(value, BigInteger.valueOf(MAX_VALUE), BigInteger.valueOf(MIN_VALUE));
	}

	/**
	 * Construct a Integer32 object based on a "small" decimal number.
	 *
	 * @param	value the value of the Integer32.
	 * @throws NumberFormatException if string does not contain a parsable integer.
	 */
	private Integer32(String value)
	{
		this(new BigInteger(value));
	}

	/**
	 * Construct a Integer32 object based on a number.
	 *
	 * @param	value the value of the Integer32.
	 * @throws IllegalArgumentException if int exceeds allowed range.
	 */
	private Integer32(int value)
	{
		this((long)value);
	}

	/**
	 * Construct a Integer32 object based on a number.
	 *
	 * @param	value the value of the Integer32.
	 * @throws IllegalArgumentException if long exceeds allowed range.
	 */
	private Integer32(long value)
	{
		super(BigInteger.valueOf(value), BigInteger.valueOf(MAX_VALUE), BigInteger.valueOf(MIN_VALUE));
	}

	/**
	 * takes a long and checks if range is appropriate. If so, returns an integer
	 *
	 * @param	value long to be checked.
	 * @return the number as an integer if it is within boundaries.
	 */
	public static int checkedCast(long value)
	{
		// A narrowing cast that changes the value shows an overflow, for example 2147483648L casts
		// to -2147483648, which is not equal, so it throws.
		int result = (int)value;
		if (result != value)
		{
			throw new IllegalArgumentException("Out of range: " + value);
		}
		return result;
	}

	/**
	 * takes an integer and returns a byte array.
	 *
	 * @param	value int to be converted.
	 * @return the number as a byte array.
	 */
	public static byte[] toByteArray(int value)
	{
		// Big-endian order, for example 0x01020304 gives {1, 2, 3, 4}.
		return new byte[]{(byte)(value >> 24), (byte)(value >> 16), (byte)(value >> 8), (byte)value};
	}

	/**
	 * @return  the value.
	 */
	public int getValue()
	{
		return value.intValue();
	}

	/**
	 * Constructs an Integer32 object based on a "small" number.
	 *
	 * @param	value the value of the Integer32.
	 * @throws IllegalArgumentException if int exceeds allowed range.
	 */
	public static Integer32 valueOf(int value)
	{
		return new Integer32(value);
	}

	/**
	 * Constructs an Integer32 object based on a "small" number.
	 *
	 * @param	value the value of the Integer32.
	 * @throws IllegalArgumentException if long exceeds allowed range.
	 */
	public static Integer32 valueOf(long value)
	{
		return new Integer32(value);
	}

	/**
	 * Constructs an Integer32 object based on a Gauge object.
	 *
	 * @param	value the value of the Integer32.
	 * @throws IllegalArgumentException if Gauge exceeds allowed range.
	 */
	public static Integer32 valueOf(Gauge value)
	{
		// A Gauge above 2147483647 throws here because the range check is signed.
		return new Integer32(value.longValue());
	}

	/**
	 * Returns an Integer32 based on a "small" number.
	 *
	 * @param	value the string version of a small number.
	 * @return	the value.
	 * @throws NumberFormatException if the string cannot be decoded.
	 */
	public static Integer32 decode(String value)
	{
		// Integer.decode also accepts hex and octal prefixes and a sign, for example "0x10" gives
		// 16.
		return new Integer32(Integer.decode(value).intValue());
	}

	@Override
	public String toString()
	{
		return value.toString();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof Integer32)
		{
			return value.equals(((Integer32)obj).value);
		}

		return false;
	}

	@Override
	public int hashCode()
	{
		return this.value.intValue();
	}

	@Override
	public long longValue()
	{
		return value.longValue();
	}

	@Override
	public ASN1Number add(long increment)
	{
		// Arithmetic does not wrap: MAX_VALUE plus 1 throws IllegalArgumentException.
		return new Integer32(value.add(BigInteger.valueOf(increment)));
	}

	@Override
	public ASN1Number subtract(long decrement)
	{
		return new Integer32(value.subtract(BigInteger.valueOf(decrement)));
	}

	@Override
	public int compareTo(Object o)
	{
		return value.compareTo(((Integer32)o).value);
	}

	static boolean isInteger32(String parameter)
	{
		try
		{
			// Unlike decode, only plain decimal text passes here, so "0x10" gives false.
			Integer.valueOf(parameter);
		}
		catch (NumberFormatException e)
		{
			return false;
		}

		return true;
	}
}
