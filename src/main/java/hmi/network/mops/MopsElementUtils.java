package hmi.network.mops;

import hmi.network.mib.NameMapper;
import hmi.network.mib.ObjectName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the MIB part of a MOPS request (MIBData: MIB, Node, Get, Set, Index/Attribute) in one
 * document. Names are written as the MIB model spells them; the name mapper is the one the replies
 * to these requests are read with.
 */
public class MopsElementUtils
{
    private final NameMapper nameMapper;
    private final Document doc;

    /**
     * All elements are created in doc. The parent elements passed in must belong to it, since DOM
     * appendChild rejects a node from another document.
     */
    public MopsElementUtils(NameMapper nameMapper, Document doc)
    {
        this.nameMapper = nameMapper;
        this.doc = doc;
    }

    public Document getDoc()
    {
        return doc;
    }

    /**
     * @param namespace the MIB module name, e.g. SNMPv2-MIB
     */
    public Element createMib(String namespace, Element parent)
    {
        return MopsUtils.addMopsElement(doc, namespace, parent, "MIB");
    }

    /**
     * @param name a table entry or scalar group, e.g. system
     */
    public Element createNode(String name, Element mibElement)
    {
        return MopsUtils.addMopsElement(doc, name, mibElement, "Node");
    }

    public Element createGet(ObjectName attributeName, Element node)
    {
        // Only the name of the ObjectName is written.
        return MopsUtils.addMopsElement(doc, attributeName.getName(), node, "Get");
    }

    public Element createSet(String attributeName, Element node, String value)
    {
        Element set = MopsUtils.addMopsElement(doc, attributeName, node, "Set");
        // setTextContent replaces any children with one text node; a null value leaves the element
        // empty.
        set.setTextContent(value);
        return set;
    }

    public Element createAttribute(String attributeName, Element index, String value)
    {
        Element attribute = MopsUtils.addMopsElement(doc, attributeName, index, "Attribute");
        attribute.setTextContent(value);
        return attribute;
    }
}
