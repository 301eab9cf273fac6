package hmi.network.base.asn1;

import java.math.BigInteger;
import java.util.regex.Pattern;

/**
 * An unsigned 64-bit counter from 0 to 2^64-1; its RPN form is the digits followed by "C64".
 */
public class Counter64 extends ASN1Number
{
	static final String APPENDIX_COUNTER64 = "C64";
	private static final String REGEX_COUNTER64 = "^[0-9]([0-9])*C64$";
	private static final Pattern REGEX_COUNTER64_PATTERN = Pattern.compile(REGEX_COUNTER64);

	public static final BigInteger MAX_VALUE = new BigInteger("18446744073709551615");
	private static final String CONST_2POW64_STRING = "18446744073709551616";
	private static final BigInteger CONST_2POW64_NUMBER = new BigInteger(CONST_2POW64_STRING);
	public static final BigInteger MIN_VALUE = new BigInteger("0");

	/**
	 * Construct a Counter64 based on a decimal number string.
	 *
	 * @param	value the value of the Counter64.
	 */
	private Counter64(String value)
	{
		this(new BigInteger(value));
	}

	/**
	 * Construct a Counter64 based on a BigInteger.
	 *
	 * @param	value the value of the Counter64.
	 */
	private Counter64(BigInteger value)
	{
		super(value, MAX_VALUE, MIN_VALUE);
	}

	/**
	 * Construct a Counter64 based on a "small" decimal number.
	 * Negative values are interpreted as unsigned 64 bit values.
	 *
	 * @param	v the value of the Counter64.
	 */
	private Counter64(long v)
	{
		// A negative long is taken as its two's-complement bit pattern, for example -1 becomes
		// 2^64-1 = 18446744073709551615.
		this(v < 0 ? CONST_2POW64_NUMBER.add(BigInteger.valueOf(v)) : BigInteger.valueOf(v));
	}
	
	@Override
	public String toString()
	{
		return getValue().toString();
	}

	public int compareTo(Object compareVal)
	{
		return getValue().compareTo(((Counter64)compareVal).getValue());
	}

	/**
	 * @return  the value.
	 */
	public BigInteger getValue()
	{
		return value;
	}

	/**
	 * Return the <code>long</code> value of this object.
	 *
	 * @return the long value.
	 * @throws ArithmeticException if the {@code BigInteger} is out of the
	 *         possible range for a {@code long} value.
	 */
	@Override
	public long longValue()
	{
		// Throws ArithmeticException for values above Long.MAX_VALUE, so toOid fails for the top
		// half of the range.
		return value.longValueExact();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj != null && obj instanceof Counter64)
		{
			return ((Counter64)obj).getValue().equals(value);
		}
		else
		{
			return false;
		}
	}

	@Override
	public int hashCode()
	{
		return this.value.hashCode();
	}

	/**
	 * Returns an Counter64 based on a string representing a decimal number.
	 *
	 * @return	the value.
	 * @throws  NumberFormatException if string cannot be parsed.
	 * @throws  IllegalArgumentException if the value exceeds the bounds.
	 */
	public static Counter64 valueOf(String value)
	{
		return new Counter64(value);
	}

	/**
	 * Returns an Counter64 based on a BigInteger.
	 *
	 * @return      the value.
	 * @throws  IllegalArgumentException if the value exceeds the bounds.
	 */
	public static Counter64 valueOf(BigInteger value)
	{
		return new Counter64(value);
	}

	public static Counter64 valueOf(int value)
	{
		return new Counter64(value);
	}

	/**
	 * @param	value initial value used to initialise the Counter64.
	 */
	public static Counter64 valueOf(long value)
	{
		return new Counter64(value);
	}

	@Override
	public ASN1Number add(long increment)
	{
		// Unlike valueOf(long), negative results are not wrapped here: going below 0 or above
		// MAX_VALUE throws IllegalArgumentException.
		return new Counter64(value.add(BigInteger.valueOf(increment)));
	}

	public Counter64 add(Counter64 c)
	{
		return new Counter64(value.add(c.value));
	}

	@Override
	public ASN1Number subtract(long decrement)
	{
		return new Counter64(value.subtract(BigInteger.valueOf(decrement)));
	}

	public ASN1Number subtract(Counter64 decrement)
	{
		return new Counter64(value.subtract(decrement.value));
	}

	@Override
	public String toRpnStringValue()
	{
		return toString().concat(APPENDIX_COUNTER64);
	}

	/**
	 * Regex matcher for determining a string to be a counter64 parameter.
	 * @param parameter possible candidate
	 * @return is true, if parameter is a counter64
	 */
	static boolean isCounter64(String parameter)
	{
		// Checks only the digits and suffix, not the range; a value above 2^64-1 passes here and
		// fails later in parseRPNString.
		return REGEX_COUNTER64_PATTERN.matcher(parameter).find();
	}

	static Counter64 parseRPNString(String value)
	{
		return valueOf(value.substring(0, value.length() - APPENDIX_COUNTER64.length()));
	}

}
