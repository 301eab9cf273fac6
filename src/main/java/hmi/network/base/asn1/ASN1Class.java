package hmi.network.base.asn1;

/**
 * Superclass of every ASN.1 value. toString() gives the ASN.1 text form, which the parser of the
 * same type reads back.
 */
public abstract class ASN1Class implements Comparable
{
	protected ASN1Class()
	{
	}

	/**
	 * Returns the value as an index OID.
	 *
	 * @param	withLengthField true to put the length in front, as for a non-IMPLIED index.
	 * @throws UnsupportedOperationException if the type has no index form.
	 */
	public Oid toOid(boolean withLengthField)
	{
		throw new UnsupportedOperationException("no index form for " + getClass().getSimpleName());
	}

	/**
	 * Returns the text form used in RPN expressions; types with a suffix (e.g. "C32") override it.
	 */
	public String toRpnStringValue()
	{
		return toString();
	}
}
