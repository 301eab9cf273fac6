/*
 * Overrides all five XmlJavaDocHelper operations as synchronized methods, so they share the
 * instance's lock. Calls from several threads then run one at a time over the single parser,
 * transformer and XPath object that the parent holds.
 */
package hmi.dom.base;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * XmlJavaDocHelper for use by several threads: one call at a time.
 */
public class SynchronizedXmlJavaDocHelper extends XmlJavaDocHelper
{
    @Override
    public synchronized Document createDocument()
    {
        return super.createDocument();
    }

    @Override
    public synchronized Document parseDocument(String xml) throws ParseException
    {
        return super.parseDocument(xml);
    }

    @Override
    public synchronized String transformToString(Node node)
    {
        return super.transformToString(node);
    }

    /**
     * validate builds its schema objects on each call, yet it still waits on the same lock.
     */
    @Override
    public synchronized void validate(String xml, String schema) throws ValidateException
    {
        super.validate(xml, schema);
    }

    /**
     * The lock keeps the parent's two steps, setting the namespace context and then evaluating,
     * together, so another thread cannot swap the context between them.
     */
    @Override
    public synchronized Object evaluate(NamespaceContext namespaceContext, String expression, Node node, QName returnType) throws XPathExpressionException
    {
        return super.evaluate(namespaceContext, expression, node, returnType);
    }
}
