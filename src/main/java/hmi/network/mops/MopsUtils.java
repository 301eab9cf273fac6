package hmi.network.mops;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Adds elements to MOPS data documents.
 */
public final class MopsUtils
{
    private MopsUtils()
    {
    }

    /**
     * Adds an element without namespace (the rpc root, which declares its namespace itself).
     */
    public static Element addElement(Document doc, Node parent, String tag)
    {
        // createElement gives a node without namespace; the rpc root declares its namespace
        // itself.
        Element element = doc.createElement(tag);
        parent.appendChild(element);
        return element;
    }

    /**
     * Adds an element in the MOPS namespace.
     */
    public static Element addMopsElement(Document doc, Element parent, String tag)
    {
        // The tag has no prefix, so the element is in the MOPS namespace without a prefix.
        Element element = doc.createElementNS(MopsConstants.MOPS_NAMESPACE, tag);
        parent.appendChild(element);
        return element;
    }

    /**
     * Adds an element in the MOPS namespace with a name attribute.
     */
    public static Element addMopsElement(Document doc, String name, Element parent, String tag)
    {
        Element element = addMopsElement(doc, parent, tag);
        // A plain attribute without namespace; it replaces any name set before.
        element.setAttribute("name", name);
        return element;
    }
}
