package hmi.network.base.asn1;

/**
 * The ASN.1 NULL value, e.g. for an SQL NULL. Only the single INSTANCE exists.
 */
public final class ASN1Null extends ASN1Class
{
	public static final ASN1Null INSTANCE = new ASN1Null();

	private ASN1Null()
	{
	}

	@Override
	public String toString()
	{
		return "NULL";
	}

	@Override
	public int compareTo(Object o)
	{
		return ((ASN1Null)o) == this ? 0 : 1;
	}
}
