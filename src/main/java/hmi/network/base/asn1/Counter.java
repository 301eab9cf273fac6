package hmi.network.base.asn1;

import java.util.regex.Pattern;

/**
 * A 32-bit unsigned counter; its RPN text form is the decimal value followed by "C32", for example
 * "42C32".
 */
public class Counter extends UnsignedNumber32 implements Comparable
{
	static final String APPENDIX_COUNTER = "C32";
	private static final String REGEX_COUNTER = "^[0-9]([0-9])*C32$";
	private static final Pattern REGEX_COUNTER_PATTERN = Pattern.compile(REGEX_COUNTER);

	/**
	 * Construct a Counter32 based on a "small" decimal number.
	 *
	 * @param	v the value of the Counter32.
	 */
	private Counter(long v) throws IllegalArgumentException
	{
		super(v);
	}

	@Override
	public int compareTo(Object anotherLong)
	{
		return super.compareTo((Counter)anotherLong);
	}

	public boolean equals(Object obj)
	{
		if (obj instanceof Counter)
		{
			return super.equals(obj);
		}

		return false;
	}

	/**
	 * Returns a counter object based on a string representing a "small"
	 * decimal number.
	 *
	 * @return      the value.
	 * @throws  NumberFormatException if the string cannot be parsed.
	 * @throws  IllegalArgumentException if the value exceeds the bounds.
	 */
	public static Counter parseCounter(String s) throws IllegalArgumentException
	{
		return new Counter(Long.parseLong(s));
	}

	/**
	 * Returns a counter object based on a "small" decimal number.
	 *
	 * @return      the value.
	 * @throws  IllegalArgumentException if the value exceeds the bounds.
	 */
	public static Counter valueOf(long value)
	{
		return new Counter(value);
	}

	@Override
	public ASN1Number add(long increment)
	{
		// There is no wraparound: a result above 4294967295 or below 0 throws
		// IllegalArgumentException.
		return valueOf(longValue() + increment);
	}

	@Override
	public ASN1Number subtract(long decrement)
	{
		return valueOf(longValue() - decrement);
	}

	@Override
	public String toRpnStringValue()
	{
		return toString().concat(APPENDIX_COUNTER);
	}

	/**
	 * Regex matcher for determining a string to be a counter parameter.
	 * @param parameter possible candidate
	 * @return is true, if parameter is a counter
	 */
	static boolean isCounter(String parameter)
	{
		String[] ret;
		if (REGEX_COUNTER_PATTERN.matcher(parameter).find())
		{
			// The regex has already ensured the string ends in "C32", so ret[0] holds just the
			// digits, for example "42" from "42C32".
			ret = parameter.split(APPENDIX_COUNTER);
			return isUnsignedNumber32(ret[0]);
		}
		else
		{
			return false;
		}
	}

	static Counter parseRPNString(String value)
	{
		// The caller has to check isCounter first; this only strips the three-character suffix
		// before parsing.
		return parseCounter(value.substring(0, value.length() - APPENDIX_COUNTER.length()));
	}
}
