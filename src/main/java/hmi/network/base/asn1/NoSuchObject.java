package hmi.network.base.asn1;

/**
 * SNMP exception value: the object does not exist on the agent. Only the single INSTANCE exists.
 */
public final class NoSuchObject extends ASN1Class
{
	public static final NoSuchObject INSTANCE = new NoSuchObject();

	private NoSuchObject()
	{
	}

	@Override
	public String toString()
	{
		return "noSuchObject";
	}

	@Override
	public int compareTo(Object o)
	{
		return ((NoSuchObject)o) == this ? 0 : 1;
	}
}
