/*
 * Base for JSON number types: it turns long bounds into BigInteger for the ASN1Number range check,
 * and it compares, tests equality and hashes by the BigInteger value.
 */
package hmi.network.base.asn1;

import java.math.BigInteger;

abstract class JSONNumber extends ASN1Number
{
	protected JSONNumber(BigInteger value, long maxValue, long minValue) throws IllegalArgumentException
	{
		super(value, BigInteger.valueOf(maxValue), BigInteger.valueOf(minValue));
	}

	@Override
	public String toString()
	{
		return value.toString();
	}

	@Override
	public int compareTo(Object anotherLong)
	{
		// Throws ClassCastException when the argument is not a JSONNumber.
		return value.compareTo(((JSONNumber)anotherLong).value);
	}

	@Override
	public boolean equals(Object obj)
	{
		// Accepts any JSONNumber subclass with the same value, so subclasses narrow this with
		// their own instanceof check.
		if (obj instanceof JSONNumber)
		{
			return value.equals(((JSONNumber)obj).value);
		}

		return false;
	}

	@Override
	public int hashCode()
	{
		return this.value.hashCode();
	}

	@Override
	public long longValue()
	{
		return value.longValueExact();
	}
}
