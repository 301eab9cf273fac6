package hmi.network.base.asn1;

import java.math.BigInteger;

/**
 * Shared base for the unsigned 32-bit types; equals and compareTo look only at the numeric value,
 * so subclasses check their own type.
 */
abstract class UnsignedNumber32 extends ASN1Number
{
	public static final long MAX_VALUE = 4294967295l;
	public static final long MIN_VALUE = 0l;

	/**
	 * Construct a unsigned number with maximum length of 32bits based on a "small" decimal number.
	 *
	 * @param	v the value of the unsigned number.
	 */
	UnsignedNumber32(long v) throws IllegalArgumentException
	{
		super(BigInteger.valueOf(v), BigInteger.valueOf(MAX_VALUE), BigInteger.valueOf(MIN_VALUE));
	}
	

	@Override
	public long longValue()
	{
		return value.longValue();
	}
	
	@Override
	public String toString()
	{
		return value.toString();
	}
	
	public int compareTo(Object anotherLong)
	{
		return value.compareTo(((UnsignedNumber32)anotherLong).value);
	}

	public int hashCode()
	{
		// The same folding as Long.hashCode; because values fit in 32 bits, the high half is
		// always zero.
		return (int)(value.longValue() ^ (value.longValue() >> 32));
	}

	public boolean equals(Object obj)
	{
		if (obj instanceof UnsignedNumber32)
		{
			return value.equals(((UnsignedNumber32)obj).value);
	    }
		else
		{
			return false;
	    }
	}
	
	protected static boolean isUnsignedNumber32(String value)
	{
		try
		{
			// Decimal, as the parsers read it. NumberFormatException is a subclass of
			// IllegalArgumentException, so both unparsable and out-of-range text give false.
			JSONUnsignedInteger32.valueOf(Long.parseLong(value));
			return true;
		}
		catch (IllegalArgumentException e) {}
		return false;
	}
}
