package hmi.dom.base;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Creates, parses, writes, validates and queries DOM documents.
 */
public interface XmlDocHelper
{
    /**
     * @return a new empty document
     */
    Document createDocument();

    /**
     * Parses a document, namespace aware.
     */
    Document parseDocument(String xml) throws ParseException;

    /**
     * @return the node as XML text; a document starts with the XML declaration
     */
    String transformToString(Node node);

    /**
     * Validates a document against a W3C XML schema.
     *
     * @param schema the classpath resource name of the schema, e.g. MopsConstants.MOPS_SCHEMA
     */
    void validate(String xml, String schema) throws ValidateException;

    /**
     * Evaluates an XPath expression on a node; returnType is one of the XPathConstants.
     */
    Object evaluate(NamespaceContext namespaceContext, String xpath, Node node, QName returnType) throws XPathExpressionException;
}
