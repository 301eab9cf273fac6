package hmi.network.base.asn1;

import java.math.BigInteger;

/**
 * Constrains number to an unsigned 32bit number.
 */
public class JSONUnsignedInteger32 extends JSONNumber
{
	public static final long MAX_VALUE = 4294967295l;
	public static final long MIN_VALUE = 0l;

	/**
	 * Construct a JSONUnsignedInteger32 object based on a number.
	 *
	 * @param	value the value of the number.
	 */
	private JSONUnsignedInteger32(long value) throws IllegalArgumentException
	{
		// Values outside 0..4294967295 throw IllegalArgumentException here.
		super(BigInteger.valueOf(value), MAX_VALUE, MIN_VALUE);
	}

	/**Construct a JSONUnsignedInteger32 object based on a decimal number.
	 * @param value
	 * @return
	 */
	public static JSONUnsignedInteger32 valueOf(long value)
	{
		return new JSONUnsignedInteger32(value);
	}

	/**Construct a JSONUnsignedInteger32 object based on a decimal number.
	 * @param value
	 * @return
	 */
	public static JSONUnsignedInteger32 valueOf(int value)
	{
		return new JSONUnsignedInteger32(value);
	}

	/**
	 * Returns 32bit unsigned number based on a "small" number.
	 *
	 * @param	value the string value of 32bit unsigned number.
	 * @return	the value.
	 * @throws NumberFormatException when number is no number
	 * @throws IllegalArgumentException if number exceeds range.
	 */
	public static JSONUnsignedInteger32 decode(String value)
	{
		// Long.decode accepts hex and octal, for example "0xFFFFFFFF" gives 4294967295, which is
		// in range.
		return new JSONUnsignedInteger32(Long.decode(value));
	}

	@Override
	public ASN1Number add(long increment)
	{
		// The arithmetic is done in long and then range-checked, so 4294967295 plus 1 throws.
		return new JSONUnsignedInteger32(longValue() + increment);
	}

	@Override
	public ASN1Number subtract(long decrement)
	{
		return new JSONUnsignedInteger32(longValue() - decrement);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof JSONUnsignedInteger32)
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
