package hmi.network.base.asn1;

/**
 * An array of values (a JSON array); its text form is "[a,b,...]".
 */
public class Asn1Array extends ASN1Class
{
	private final Object[] value;

	/**
	 * @param	value an Object[] (e.g. String[]) taken as the elements, or a single element.
	 */
	public Asn1Array(Object value)
	{
		this.value = value instanceof Object[] ? ((Object[])value).clone() : new Object[] {value};
	}

	public Object[] getValue()
	{
		return value.clone();
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < value.length; i++)
		{
			if (i > 0)
			{
				sb.append(',');
			}
			sb.append(value[i]);
		}
		return sb.append(']').toString();
	}

	/**
	 * Orders by the text form.
	 */
	@Override
	public int compareTo(Object o)
	{
		return toString().compareTo(((Asn1Array)o).toString());
	}
}
