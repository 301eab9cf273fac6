package hmi.network.base.asn1;

import java.util.Arrays;

/**
 * An object identifier: a sequence of sub-identifiers, written as dotted text, e.g. "1.3.6.1".
 */
public class Oid extends ASN1Class
{
	public static final Oid ZERO_OID = new Oid(new long[] {0, 0});

	private final long[] nodes;

	public Oid(long node)
	{
		this(new long[] {node});
	}

	public Oid(long[] nodes)
	{
		this.nodes = nodes.clone();
	}

	/**
	 * Parses dotted text; a leading dot is allowed.
	 *
	 * @throws OidException if the text is empty or a part is no unsigned decimal number.
	 */
	public Oid(String oid)
	{
		String s = oid.startsWith(".") ? oid.substring(1) : oid;
		String[] parts = s.split("\\.", -1);
		nodes = new long[parts.length];
		for (int i = 0; i < parts.length; i++)
		{
			if (!parts[i].matches("[0-9]{1,18}"))
			{
				throw new OidException("not a valid OID: " + oid);
			}
			nodes[i] = Long.parseLong(parts[i]);
		}
	}

	public int getSize()
	{
		return nodes.length;
	}

	public long getNodeAt(int index)
	{
		return nodes[index];
	}

	/**
	 * Returns the sub-identifiers, with their count in front if withLengthField is set.
	 */
	@Override
	public Oid toOid(boolean withLengthField)
	{
		if (!withLengthField)
		{
			return this;
		}
		long[] withLength = new long[nodes.length + 1];
		withLength[0] = nodes.length;
		System.arraycopy(nodes, 0, withLength, 1, nodes.length);
		return new Oid(withLength);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < nodes.length; i++)
		{
			if (i > 0)
			{
				sb.append('.');
			}
			sb.append(nodes[i]);
		}
		return sb.toString();
	}

	/**
	 * Orders node by node; a prefix comes before the longer OID.
	 */
	@Override
	public int compareTo(Object o)
	{
		long[] other = ((Oid)o).nodes;
		for (int i = 0; i < Math.min(nodes.length, other.length); i++)
		{
			if (nodes[i] != other[i])
			{
				return Long.compare(nodes[i], other[i]);
			}
		}
		return Integer.compare(nodes.length, other.length);
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof Oid && Arrays.equals(nodes, ((Oid)obj).nodes);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(nodes);
	}
}
