/*
 * Turns an XML stream into MibDefinition objects with a SAX handler that keeps the element being
 * read in its fields. parseXML runs the parser over one Handler and returns the modules in the
 * order their MIB elements appear. ObjectIdentifier nodes are added as soon as their start tag is
 * read. TextualConvention and ObjectType nodes are gathered from their start tag and their nested
 * Index and Syntax elements, then added at their end tag. Errors found by the handler travel as a
 * SAXException wrapping a MibException and are unwrapped again in parseXML.
 */
package hmi.network.mib;

import hmi.network.base.asn1.Oid;
import hmi.network.base.asn1.OidException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads MIB modules from XML, the form of a device's /mibs.xml and of a DataResource:
 *
 * <pre>
 * &lt;Mibs&gt;
 *   &lt;MIB name="SNMPv2-MIB"&gt;
 *     &lt;Import module="SNMPv2-TC" symbols="DisplayString TimeStamp"/&gt;
 *     &lt;TextualConvention name="..." displayHint="..."&gt;&lt;Syntax .../&gt;&lt;/TextualConvention&gt;
 *     &lt;ObjectIdentifier name="system" parent="mib-2" oid="1.3.6.1.2.1.1"/&gt;
 *     &lt;ObjectType name="sysName" parent="system" oid="1.3.6.1.2.1.1.5" access="read-write" defval="..."&gt;
 *       &lt;Syntax type="DisplayString"&gt;&lt;Size min="0" max="255"/&gt;&lt;/Syntax&gt;
 *     &lt;/ObjectType&gt;
 *     &lt;ObjectType name="ifEntry" parent="ifTable" access="not-accessible"&gt;&lt;Index name="ifIndex"/&gt;&lt;/ObjectType&gt;
 *     &lt;ObjectType name="ifXEntry" parent="ifXTable" access="not-accessible" augments="ifEntry"/&gt;
 *   &lt;/MIB&gt;
 * &lt;/Mibs&gt;
 * </pre>
 *
 * A Syntax holds Enum (value, name), Size and Range (min, max) elements. Tables and entries
 * have no Syntax. The optional oid attribute gives a node's OBJECT IDENTIFIER in full, as SNMP
 * needs it. All names pass through the NameMapper.
 */
public class MibDefLoader {

    private MibDefLoader() {
    }

    /**
     * @throws MibException if the XML does not have the form above.
     */
    public static List<MibDefinition> parseXML(NameMapper nameMapper, InputSource source) throws MibException, SAXException, IOException {
        // A fresh Handler per call, since it holds the state of a single parse.
        Handler handler = new Handler(nameMapper);
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(source, handler);
        } catch (ParserConfigurationException ex) {
            // A parser that cannot be configured is reported as a MibException.
            throw new MibException(ex);
        } catch (SAXException ex) {
            // The handler can only throw SAXException from its callbacks, so its own MibException
            // travels inside one; unwrapping it here gives the caller the message built by error,
            // while XML syntax errors are rethrown unchanged.
            if (ex.getException() instanceof MibException) {
                throw (MibException) ex.getException();
            }
            throw ex;
        }
        return handler.result;
    }

    private static class Handler extends DefaultHandler {
        private final NameMapper nameMapper;
        private final List<MibDefinition> result = new ArrayList<>();
        /**
         * The module whose MIB element is open; null before the first one and after each closing
         * tag, which inMib uses to reject elements outside a module.
         */
        private MibDefinition mib;
        // the TextualConvention or ObjectType element being read
        private String nodeElement;
        /**
         * Values from the open node's start tag, kept until its end tag builds the node.
         */
        private String nodeName;
        private String parent;
        private String access;
        private String defval;
        private String augments;
        private String displayHint;
        private Oid oid;
        private final List<String> indexList = new ArrayList<>();
        /**
         * The Syntax of the open node; reset to null at each node start, so a table or entry
         * without a Syntax element gets null.
         */
        private Syntax syntax;
        private MibEnum mibEnum;
        /**
         * Size and Range bounds of the open Syntax; null outside a Syntax, which is how inSyntax
         * tells whether an Enum, Size or Range is nested correctly.
         */
        private List<Ranges.Range> ranges;

        Handler(NameMapper nameMapper) {
            this.nameMapper = nameMapper;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            switch (qName) {
                case "Mibs":
                    break;
                case "MIB":
                    mib = new MibDefinition(name(atts, "name"));
                    result.add(mib);
                    break;
                case "Import":
                    inMib(qName);
                    String module = name(atts, "module");
                    // The symbols attribute lists names separated by whitespace:
                    // symbols="DisplayString TimeStamp" records two imports, both from the same
                    // module.
                    for (String symbol : required(atts, "symbols").trim().split("\\s+")) {
                        mib.addImport(nameMapper.getTo(symbol), module);
                    }
                    break;
                case "TextualConvention":
                case "ObjectType":
                    inMib(qName);
                    // Marks a node as open, which makes inMib reject a second node, an Import or
                    // an ObjectIdentifier inside it, and lets inNode accept Index and Syntax.
                    nodeElement = qName;
                    nodeName = name(atts, "name");
                    parent = nameMapper.getTo(atts.getValue("parent"));
                    access = atts.getValue("access");
                    defval = atts.getValue("defval");
                    augments = nameMapper.getTo(atts.getValue("augments"));
                    displayHint = atts.getValue("displayHint");
                    oid = oid(atts);
                    // Clearing these keeps the index list and syntax of the previous node out of
                    // this one.
                    indexList.clear();
                    syntax = null;
                    break;
                case "ObjectIdentifier":
                    inMib(qName);
                    // An ObjectIdentifier has no children to wait for, so it is added to the
                    // module at its start tag.
                    ObjectIdentifier oi = new ObjectIdentifier(mib, name(atts, "name"), nameMapper.getTo(atts.getValue("parent")));
                    oi.setOid(oid(atts));
                    mib.add(oi);
                    break;
                case "Index":
                    inNode(qName);
                    indexList.add(name(atts, "name"));
                    break;
                case "Syntax":
                    inNode(qName);
                    syntax = new Syntax(name(atts, "type"));
                    mibEnum = null;
                    ranges = new ArrayList<>();
                    break;
                case "Enum":
                    inSyntax(qName);
                    if (mibEnum == null) {
                        mibEnum = new MibEnum();
                    }
                    mibEnum.addEntry(new MibEnum.Entry((int) number(atts, "value"), required(atts, "name")));
                    break;
                case "Size":
                case "Range":
                    inSyntax(qName);
                    // Size and Range go into the same list: <Size min="0" max="255"/> gives one
                    // range from 0 to 255.
                    ranges.add(new Ranges.Range(number(atts, "min"), number(atts, "max")));
                    break;
                default:
                    throw error("Unknown element <" + qName + ">");
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            switch (qName) {
                case "MIB":
                    mib = null;
                    break;
                case "Syntax":
                    // Enum and bounds are attached only when present, so a Syntax with neither is
                    // left without them.
                    if (mibEnum != null) {
                        syntax.setEnum(mibEnum);
                    }
                    if (!ranges.isEmpty()) {
                        syntax.setSize(new Ranges(ranges.toArray(new Ranges.Range[0])));
                    }
                    // Clearing ranges makes inSyntax reject an Enum, Size or Range that comes
                    // after the closing tag.
                    ranges = null;
                    break;
                case "TextualConvention":
                    TextualConvention tc = new TextualConvention(mib, nodeName);
                    tc.setSyntax(syntax);
                    tc.setDisplayHint(displayHint);
                    mib.add(tc);
                    nodeElement = null;
                    break;
                case "ObjectType":
                    // Built only now, after its Index and Syntax children have been read.
                    ObjectType ot = new ObjectType(mib, nodeName, parent, access, defval, indexList, augments);
                    ot.setSyntax(syntax);
                    ot.setOid(oid);
                    mib.add(ot);
                    nodeElement = null;
                    break;
                default:
                    break;
            }
        }

        /**
         * Nodes, imports and object identifiers must sit directly inside an open MIB, not inside
         * another node.
         */
        private void inMib(String qName) throws SAXException {
            if (mib == null || nodeElement != null) {
                throw error("<" + qName + "> outside of <MIB>");
            }
        }

        private void inNode(String qName) throws SAXException {
            if (nodeElement == null) {
                throw error("<" + qName + "> outside of <ObjectType> or <TextualConvention>");
            }
        }

        private void inSyntax(String qName) throws SAXException {
            if (syntax == null || ranges == null) {
                throw error("<" + qName + "> outside of <Syntax>");
            }
        }

        private String name(Attributes atts, String attribute) throws SAXException {
            return nameMapper.getTo(required(atts, attribute));
        }

        private String required(Attributes atts, String attribute) throws SAXException {
            String value = atts.getValue(attribute);
            if (value == null) {
                throw error("Attribute " + attribute + " missing");
            }
            return value;
        }

        private Oid oid(Attributes atts) throws SAXException {
            String value = atts.getValue("oid");
            try {
                // An absent oid gives null; a present one is trimmed before parsing.
                return value == null ? null : new Oid(value.trim());
            } catch (OidException ex) {
                throw error("Attribute oid is no OBJECT IDENTIFIER");
            }
        }

        private long number(Attributes atts, String attribute) throws SAXException {
            try {
                // Surrounding blanks are allowed: " 255 " parses as 255.
                return Long.parseLong(required(atts, attribute).trim());
            } catch (NumberFormatException ex) {
                throw error("Attribute " + attribute + " is no number");
            }
        }

        private SAXException error(String message) {
            // The module name is appended while a module is open, for example "Attribute name
            // missing in MIB SNMPv2-MIB".
            return new SAXException(new MibException(message + (mib == null ? "" : " in MIB " + mib.getName())));
        }
    }
}
