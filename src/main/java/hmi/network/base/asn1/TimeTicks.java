package hmi.network.base.asn1;

import java.util.regex.Pattern;

/**
 * A 32-bit unsigned tick count; its RPN form is the digits followed by "T", for example "100T".
 */
public class TimeTicks extends UnsignedNumber32 implements Comparable
{
  static final String APPENDIX_TIMETICKS = "T";
  private static final String REGEX_TIMETICKS = "^[0-9]([0-9])*T$";
  private static final Pattern REGEX_TIMETICKS_PATTERN = Pattern.compile(REGEX_TIMETICKS);

  /**
   * Construct a TimeTicks object based on a "small" number.
   *
   * @param  v the value of the TimeTicks.
   */
  private TimeTicks(long v)
  {
    super(v);
  }

  public int compareTo(Object anotherLong)
  {
    return super.compareTo((TimeTicks)anotherLong);
  }

  public boolean equals(Object obj)
  {
    if (obj instanceof TimeTicks)
    {
      return super.equals(obj);
    }
    return false;
  }

  @Override
  public int hashCode()
  {
    // Values above Integer.MAX_VALUE become negative hashes; equal values still give equal hashes.
    return (int)longValue();
  }

  /**
   * Constructs a TimeTicks object based on a "small" number.
   *
   * @param	value the value of the TimeTicks.
   * @return	the value as TimeTicks.
   */
  public static TimeTicks valueOf(long value)
  {
    return new TimeTicks(value);
  }

  /**Construct a TimeTicks object based on a string representing a "small"
   * decimal number.
   *
   * @param   s the value of the TimeTicks.
   * @throws IllegalArgumentException
   */
  public static TimeTicks parseTimeTicks(String s) throws IllegalArgumentException
  {
    return new TimeTicks(Long.parseLong(s));
  }

  @Override
  public ASN1Number add(long increment)
  {
    // No wraparound at 2^32: an out-of-range result throws IllegalArgumentException.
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
    return toString().concat(APPENDIX_TIMETICKS);
  }

  static boolean isTimeTicks(String parameter)
  {
    String[] ret;
    if (REGEX_TIMETICKS_PATTERN.matcher(parameter).find())
    {
      ret = parameter.split(APPENDIX_TIMETICKS);
      return isUnsignedNumber32(ret[0]);
    }
    else
    {
      return false;
    }
  }

  static TimeTicks parseRPNString(String value)
  {
    // Removes the single "T" suffix; callers should check isTimeTicks first.
    return parseTimeTicks(value.substring(0, value.length() - APPENDIX_TIMETICKS.length()));
  }

}
