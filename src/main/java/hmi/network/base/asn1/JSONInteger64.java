package hmi.network.base.asn1;

import java.math.BigInteger;

/**
 * Numeric data types with a range of – 2 63 to 2 63 – 1.
 */
public class JSONInteger64 extends JSONNumber
{
	public static final long MAX_VALUE = Long.MAX_VALUE;
	public static final long MIN_VALUE = Long.MIN_VALUE;

	private JSONInteger64(BigInteger value) throws IllegalArgumentException
	{
		// The bounds equal the long range, so this check never rejects a value built from a long;
		// it only applies to add and subtract results.
		super(value, MAX_VALUE, MIN_VALUE);
	}

	private JSONInteger64(long value) throws IllegalArgumentException
	{
		this(BigInteger.valueOf(value));
	}

	/**
	 * Returns an Integer64 based on a "small" number.
	 *
	 * @param	value the value of the Integer64.
	 * @return	the value.
	 * @throws NumberFormatException if the string cannot be decoded.
	 */
	public static JSONInteger64 decode(String value)
	{
		// Accepts hex and octal prefixes; text outside the long range throws
		// NumberFormatException.
		return new JSONInteger64(Long.decode(value).longValue());
	}

	/**
	 * Constructs an Integer64 object based on a "small" number.
	 *
	 * @param	value the value of the Integer64.
	 */
	public static JSONInteger64 valueOf(int value)
	{
		return new JSONInteger64(value);
	}

	/**
	 * Constructs an Integer64 object based on a "small" number.
	 *
	 * @param	value the value of the Integer64.
	 */
	public static JSONInteger64 valueOf(long value)
	{
		return new JSONInteger64(value);
	}

	@Override
	public ASN1Number add(long increment)
	{
		// The sum is done in BigInteger, so overflow past Long.MAX_VALUE throws
		// IllegalArgumentException instead of wrapping.
		return new JSONInteger64(value.add(BigInteger.valueOf(increment)));
	}

	@Override
	public ASN1Number subtract(long decrement)
	{
		return new JSONInteger64(value.subtract(BigInteger.valueOf(decrement)));
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof JSONInteger64)
		{
			return super.equals(obj);
		}

		return false;
	}

	@Override
	public int hashCode()
	{
		return Long.valueOf(value.longValue()).hashCode();
	}
}
