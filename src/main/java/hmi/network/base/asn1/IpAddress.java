package hmi.network.base.asn1;

import hmi.network.base.utils.InetAddressUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * An IPv4 address; its ASN.1 text form is the dotted quad.
 */
public class IpAddress extends ASN1Class
{
	public static final IpAddress NULL_ADDRESS = new IpAddress(InetAddressUtils.NULL_ADDRESS);

	private final InetAddress address;

	private IpAddress(InetAddress address)
	{
		this.address = address;
	}

	/**
	 * Parses a dotted quad; no name is looked up.
	 *
	 * @throws UnknownHostException if the text is no dotted quad.
	 */
	public static IpAddress parse(String text) throws UnknownHostException
	{
		return new IpAddress(InetAddressUtils.getFromHostAddress(text));
	}

	public String getHostAddress()
	{
		return address.getHostAddress();
	}

	/**
	 * Returns the four octets; an IpAddress index has no length field.
	 */
	@Override
	public Oid toOid(boolean withLengthField)
	{
		return new OctetString(address.getAddress()).toOid(false);
	}

	@Override
	public String toString()
	{
		return getHostAddress();
	}

	@Override
	public int compareTo(Object o)
	{
		return Long.compare(InetAddressUtils.getLong(address), InetAddressUtils.getLong(((IpAddress)o).address));
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof IpAddress && address.equals(((IpAddress)obj).address);
	}

	@Override
	public int hashCode()
	{
		return address.hashCode();
	}
}
