/*
 * Builds a get-config rpc request with MopsUtils and validates its serialized text against
 * MopsConstants.MOPS_SCHEMA through XmlJavaDocHelper. It then validates a hand-written reply, and
 * two altered copies of that reply that the schema must refuse.
 */
package hmi.network.mops;

import static org.junit.jupiter.api.Assertions.assertThrows;

import hmi.dom.base.ValidateException;
import hmi.dom.base.XmlDocHelper;
import hmi.dom.base.XmlJavaDocHelper;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class MopsSchemaTest
{
    @Test
    void requestBuiltWithMopsUtilsAndReplyPassTheSchema() throws Exception
    {
        XmlDocHelper docHelper = new XmlJavaDocHelper();
        // the request as SQLMopsDataProvider.writeHeader and transformToMopRequest build it
        Document doc = docHelper.createDocument();
        Element rpc = MopsUtils.addElement(doc, doc, "rpc");
        // The namespace declarations are set in the xmlns namespace, so they are written as
        // declarations. schemaLocation goes into the XML Schema instance namespace.
        rpc.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", MopsConstants.NETCONF_NAMESPACE);
        rpc.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        rpc.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation", "urn:x-mops:1.0 ../mops.xsd");
        rpc.setAttribute("message-id", "7");
        // The nesting is rpc, mibOperation, get-config, then source/running-config and
        // MIBData/MIB/Node/Get. The string argument before the parent carries the MIB, node or
        // attribute name.
        Element getConfig = MopsUtils.addMopsElement(doc, MopsUtils.addMopsElement(doc, rpc, "mibOperation"), "get-config");
        MopsUtils.addMopsElement(doc, MopsUtils.addMopsElement(doc, getConfig, "source"), "running-config");
        Element mib = MopsUtils.addMopsElement(doc, "SNMPv2-MIB", MopsUtils.addMopsElement(doc, getConfig, "MIBData"), "MIB");
        MopsUtils.addMopsElement(doc, "sysName", MopsUtils.addMopsElement(doc, "system", mib, "Node"), "Get");
        // The document is validated as serialized text, so what is checked is the form that would
        // be sent.
        docHelper.validate(docHelper.transformToString(doc), MopsConstants.MOPS_SCHEMA);

        String reply = "<rpc-reply xmlns='urn:ietf:params:xml:ns:netconf:base:1.0' message-id='7'><MIBData xmlns='urn:x-mops:1.0'>"
                + "<MIB name='SNMPv2-MIB'><Node name='system'><Entry><Attribute name='sysName'>\"dev\"</Attribute></Entry></Node></MIB></MIBData></rpc-reply>";
        docHelper.validate(reply, MopsConstants.MOPS_SCHEMA);
        // Without message-id the reply is refused.
        assertThrows(ValidateException.class, () -> docHelper.validate(reply.replace(" message-id='7'", ""), MopsConstants.MOPS_SCHEMA));
        // Renaming Entry to Row is refused, so the element names are fixed by the schema.
        assertThrows(ValidateException.class, () -> docHelper.validate(reply.replace("Entry>", "Row>"), MopsConstants.MOPS_SCHEMA));
    }
}
