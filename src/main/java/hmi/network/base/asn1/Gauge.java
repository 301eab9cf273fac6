package hmi.network.base.asn1;

import java.util.regex.Pattern;

/**
 * A 32-bit unsigned gauge in 0..4294967295; its RPN form is the digits followed by "U", for
 * example "7U".
 */
public class Gauge extends UnsignedNumber32 implements Comparable
{
	static final String APPENDIX_GAUGE = "U";
	private static final String REGEX_GAUGE = "^[0-9]([0-9])*U$";
	private static final Pattern REGEX_GAUGE_PATTERN = Pattern.compile(REGEX_GAUGE);

	/**
	 * Construct a Gauge object based on a string representing a "small"
	 * decimal number.
	 *
	 * @param	value the value of the Gauge.
	 */
	public Gauge(String value) throws NumberFormatException
	{
		// A value that parses as a long but lies outside the unsigned 32-bit range throws
		// IllegalArgumentException, not NumberFormatException.
		super(Long.parseLong(value));
	}

	/**
	 * Construct a Gauge object based on a "small" decimal number.
	 *
	 * @param	v the value of the Gauge.
	 */
	private Gauge(long v) throws IllegalArgumentException
	{
		super(v);
	}

	@Override
	public int compareTo(Object anotherLong)
	{
		return super.compareTo((Gauge)anotherLong);
	}

	public boolean equals(Object obj)
	{
		if (obj instanceof Gauge)
		{
			return super.equals(obj);
		}

		return false;
	}

	/**Construct an Gauge object based on a decimal number string.
	 * @param	value the value of the Gauge.
	 */
	public static Gauge parseGauge(String value) throws IllegalArgumentException
	{
		return new Gauge(Long.parseLong(value));
	}

	/**Construct an Gauge object based on a decimal number.
	 * @param value
	 * @return
	 */
	public static Gauge valueOf(int value)
	{
		return new Gauge(value);
	}

	/**Construct an Gauge object based on a decimal number.
	 * @param value
	 * @return
	 */
	public static Gauge valueOf(long value)
	{
		return new Gauge(value);
	}

	@Override
	public ASN1Number add(long increment)
	{
		// A result outside 0..4294967295 throws instead of sticking at a limit or wrapping.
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
		return toString().concat(APPENDIX_GAUGE);
	}

	/**
	 * Regex matcher for determining a string to be a gauge parameter.
	 * @param parameter possible candidate
	 * @return is true, if parameter is a gauge
	 */
	static boolean isGauge(String parameter)
	{
		String[] ret;
		if (REGEX_GAUGE_PATTERN.matcher(parameter).find())
		{
			// The regex has already ensured exactly one trailing "U", so splitting on it leaves
			// the digits in ret[0].
			ret = parameter.split(APPENDIX_GAUGE);
			return isUnsignedNumber32(ret[0]);
		}
		else
		{
			return false;
		}
	}

	static Gauge parseRPNString(String value)
	{
		return parseGauge(value.substring(0, value.length() - APPENDIX_GAUGE.length()));
	}
}
