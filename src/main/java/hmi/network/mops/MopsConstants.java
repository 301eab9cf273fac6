package hmi.network.mops;

/**
 * Names of the MOPS data documents (POST /mops_data): a NETCONF rpc / rpc-reply whose content is in the MOPS
 * namespace.
 */
public final class MopsConstants
{
    /**
     * Namespace of the rpc / rpc-reply envelope.
     */
    public static final String NETCONF_NAMESPACE = "urn:ietf:params:xml:ns:netconf:base:1.0";

    /**
     * Namespace of the content elements that MopsUtils.addMopsElement creates.
     */
    public static final String MOPS_NAMESPACE = "urn:x-mops:1.0";

    /**
     * The schema of the documents, for XmlDocHelper.validate: the rpc envelope, which imports mops.xsd.
     */
    public static final String MOPS_SCHEMA = "/hmi/network/mops/mops-rpc.xsd";

    private MopsConstants()
    {
    }
}
