// Stand-in for a device's MOPS data service, the part of DeviceHttpServer behind GET /mibs.xml and POST /mops_data.
// /mibs.xml gives the device's MIB modules (SNMPv2-TC, SNMPv2-MIB and STUB-TABLE-MIB of src/test/resources/stubs) in
// MibDefLoader's XML form. It holds the system group of SNMPv2-MIB and the table stubEntry of STUB-TABLE-MIB (the rows
// of SnmpAgent), values as ASN.1 text (octet strings in hex). A request must pass the MOPS schema
// (MopsConstants.MOPS_SCHEMA). get-config answers each Node with one Entry per row holding the asked attributes
// (error="noSuchName" where the row has none); edit-config writes the Set values into the row its Index names (the one
// row of a scalar group); a Set of the RowStatus column to createAndGo/createAndWait (4/5) creates the row, destroy (6)
// removes it. Creating an existing row or writing a missing one fails with an Attribute carrying error
// "inconsistentValue" or "noCreation". The answer is an rpc-reply with the request's message-id: data, ok or the error.
package stubs;

import hmi.dom.base.ParseException;
import hmi.dom.base.ValidateException;
import hmi.dom.base.XmlDocHelper;
import hmi.dom.base.XmlJavaDocHelper;
import hmi.network.base.asn1.OctetString;
import hmi.network.mib.Mib;
import hmi.network.mib.MibAttribute;
import hmi.network.mib.MibDefLoader;
import hmi.network.mib.MibException;
import hmi.network.mib.MibUtils;
import hmi.network.mib.ObjectName;
import hmi.network.mib.ObjectType;
import hmi.network.mops.MopsConstants;
import hmi.network.mops.MopsUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MopsData
{
    private static final String[] MODULES = { "SNMPv2-TC", "SNMPv2-MIB", "STUB-TABLE-MIB" };

    private final XmlDocHelper docHelper = new XmlJavaDocHelper();
    private final Mib mib = new Mib();
    private final byte[] mibsXml;
    /** the rows by "MIB::Node"; a row maps attribute names to their values */
    private final Map<String, List<Map<String, String>>> tables = new HashMap<>();

    public MopsData() throws IOException
    {
        StringBuilder mibs = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Mibs>");
        for (String module : MODULES) {
            InputStream resource = MibUtils.STANDARD_MIBS.open(module);
            try (InputStream in = resource != null ? resource : MopsData.class.getResourceAsStream(module + ".xml")) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                mibs.append(text, text.indexOf("<Mibs>") + "<Mibs>".length(), text.lastIndexOf("</Mibs>"));
            }
        }
        mibsXml = mibs.append("</Mibs>\n").toString().getBytes(StandardCharsets.UTF_8);
        try {
            MibUtils.transfer(mib, MibDefLoader.parseXML(mib.getNameMapper(), new InputSource(new ByteArrayInputStream(mibsXml))), false);
        } catch (MibException | SAXException ex) {
            throw new IOException(ex);
        }
        row("SNMPv2-MIB::system", "sysDescr", text("MOPS device stand-in"), "sysObjectID", "1.3.6.1.3.4711", "sysContact", text("admin@localhost"),
                "sysName", text("stub-device"), "sysLocation", text("lab"), "sysServices", "72");
        row("STUB-TABLE-MIB::stubEntry", "stubIndex", "1", "stubKey", text("a"), "stubName", text("first"), "stubValue", "10", "stubStatus", "1");
        row("STUB-TABLE-MIB::stubEntry", "stubIndex", "2", "stubKey", text("bc"), "stubName", text("second"), "stubValue", "20", "stubStatus", "1");
    }

    /**
     * @return an octet string as ASN.1 text
     */
    public static String text(String value)
    {
        return new OctetString(value.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private void row(String node, String... nameValues)
    {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            row.put(nameValues[i], nameValues[i + 1]);
        }
        tables.computeIfAbsent(node, k -> new ArrayList<>()).add(row);
    }

    /**
     * @return the document of GET /mibs.xml
     */
    public byte[] getMibsXml()
    {
        return mibsXml;
    }

    /**
     * @return the rpc-reply to a MOPS rpc, or null when the request does not pass the schema
     */
    public synchronized String answer(String request)
    {
        Document in;
        try {
            docHelper.validate(request, MopsConstants.MOPS_SCHEMA);
            in = docHelper.parseDocument(request);
        } catch (ValidateException | ParseException ex) {
            return null;
        }
        boolean read = in.getElementsByTagNameNS(MopsConstants.MOPS_NAMESPACE, "get-config").getLength() > 0;
        Document out = docHelper.createDocument();
        Element reply = out.createElementNS(MopsConstants.NETCONF_NAMESPACE, "rpc-reply");
        out.appendChild(reply);
        reply.setAttribute("message-id", in.getDocumentElement().getAttribute("message-id"));
        Element mibData = MopsUtils.addMopsElement(out, reply, "MIBData");
        for (Element mibElement : children(in.getElementsByTagNameNS(MopsConstants.MOPS_NAMESPACE, "MIBData").item(0), "MIB")) {
            String mibName = mibElement.getAttribute("name");
            Element mibOut = MopsUtils.addMopsElement(out, mibName, mibData, "MIB");
            for (Element node : children(mibElement, "Node")) {
                String nodeName = node.getAttribute("name");
                List<Map<String, String>> rows = tables.computeIfAbsent(mibName + "::" + nodeName, k -> new ArrayList<>());
                Element nodeOut = MopsUtils.addMopsElement(out, nodeName, mibOut, "Node");
                if (read) {
                    for (Map<String, String> row : rows) {
                        Element entry = MopsUtils.addMopsElement(out, nodeOut, "Entry");
                        for (Element get : children(node, "Get")) {
                            Element attribute = MopsUtils.addMopsElement(out, get.getAttribute("name"), entry, "Attribute");
                            String value = row.get(get.getAttribute("name"));
                            if (value == null) {
                                attribute.setAttribute("error", "noSuchName");
                            } else {
                                attribute.setTextContent(value);
                            }
                        }
                    }
                } else {
                    String[] error = write(rows, mib.getMibAttribute(new ObjectName(nodeName, mibName)), node);
                    if (error != null) {
                        Element entry = MopsUtils.addMopsElement(out, nodeOut, "Entry");
                        MopsUtils.addMopsElement(out, error[0], entry, "Attribute").setAttribute("error", error[1]);
                        return docHelper.transformToString(out);
                    }
                }
            }
        }
        if (!read) {
            reply.replaceChild(out.createElementNS(MopsConstants.NETCONF_NAMESPACE, "ok"), mibData);
        }
        return docHelper.transformToString(out);
    }

    /**
     * Writes one Node of an edit-config.
     *
     * @return null, or the attribute name and error of the failure
     */
    private static String[] write(List<Map<String, String>> rows, MibAttribute type, Element node)
    {
        Map<String, String> index = new LinkedHashMap<>();
        for (Element indexElement : children(node, "Index")) {
            index.putAll(values(indexElement, "Attribute"));
        }
        Map<String, String> sets = values(node, "Set");
        if (type == null || !type.isEntry()) { // a scalar group has one row
            if (rows.isEmpty()) {
                rows.add(new LinkedHashMap<>());
            }
            rows.get(0).putAll(sets);
            return null;
        }
        String statusName = ((ObjectType) type).getRowStatusAttribute().getName();
        String status = sets.remove(statusName);
        Map<String, String> row = null;
        for (Map<String, String> r : rows) {
            if (r.entrySet().containsAll(index.entrySet())) {
                row = r;
            }
        }
        if ("4".equals(status) || "5".equals(status)) { // createAndGo: active, createAndWait: notInService
            if (row != null) {
                return new String[] { statusName, "inconsistentValue" };
            }
            row = new LinkedHashMap<>(index);
            rows.add(row);
            // With createAndWait, SNMPv2-TC's RowStatus gives notReady (3) while a needed column
            // has no value; this stub always gives notInService (2).
            status = "4".equals(status) ? "1" : "2";
        } else if (row == null) {
            return new String[] { sets.isEmpty() ? statusName : sets.keySet().iterator().next(), "noCreation" };
        } else if ("6".equals(status)) { // destroy
            rows.remove(row);
            return null;
        }
        row.putAll(sets);
        if (status != null) {
            row.put(statusName, status);
        }
        return null;
    }

    private static List<Element> children(Node parent, String localName)
    {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static Map<String, String> values(Element parent, String localName)
    {
        Map<String, String> values = new LinkedHashMap<>();
        for (Element e : children(parent, localName)) {
            values.put(e.getAttribute("name"), e.getTextContent());
        }
        return values;
    }
}
