package hmi.network.base.asn1;

/**
 * SNMP exception value: the object exists, the instance does not. Only the single INSTANCE exists.
 */
public final class NoSuchInstance extends ASN1Class
{
	public static final NoSuchInstance INSTANCE = new NoSuchInstance();

	private NoSuchInstance()
	{
	}

	@Override
	public String toString()
	{
		return "noSuchInstance";
	}

	@Override
	public int compareTo(Object o)
	{
		return ((NoSuchInstance)o) == this ? 0 : 1;
	}
}
