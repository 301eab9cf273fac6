package hmi.network.base.asn1;

import java.math.BigInteger;

/**
 * Holds a BigInteger value that is checked against minValue and maxValue when the object is built;
 * arithmetic returns new objects.
 */
public abstract class ASN1Number extends ASN1Class
{
	/**
	 * Maximum value.
	 */
	protected final BigInteger maxValue;

	/**
	 * Minimum value.
	 */
	protected BigInteger minValue;

	/**
	 * Value of the number.
	 */
	protected BigInteger value;

	/**
	 * Create the ASN1Number object.
	 */
	protected ASN1Number(BigInteger value, BigInteger maxValue, BigInteger minValue)
	{
		this.value = value;
		this.maxValue = maxValue;
		this.minValue = minValue;
		// The bounds are assigned before this check because rangeCheck reads both fields.
		rangeCheck(value);
	}

	/**
	 * Return the <code>long</code> value.
	 *
	 * @return the long value.
	 */
	public abstract long longValue();

	@Override
	public Oid toOid(boolean withLengthField)
	{
		return new Oid(longValue());
	}

	public abstract ASN1Number add(long increment);

	public abstract ASN1Number subtract(long decrement);

	/**
	 * Check whether the passed value is within the range.
	 *
	 * @param   value value after computation
	 * @throws  IllegalArgumentException if value is below minimum and/or above
	 *          maximum.
	 */
	protected final void rangeCheck(BigInteger value)
	{
		// Both bounds are inclusive; a value equal to minValue or maxValue is accepted.
		if (value.compareTo(minValue) < 0)
		{
			throw new IllegalArgumentException(value.toString() + " < " + minValue);
		}
		if (value.compareTo(maxValue) > 0)
		{
			throw new IllegalArgumentException(value + " > " + maxValue);
		}
	}
}
