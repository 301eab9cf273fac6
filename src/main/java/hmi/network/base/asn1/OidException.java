package hmi.network.base.asn1;

/**
 * Thrown when a text is no valid object identifier.
 */
public class OidException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public OidException(String message)
	{
		super(message);
	}
}
