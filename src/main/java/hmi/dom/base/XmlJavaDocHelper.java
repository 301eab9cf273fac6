/*
 * Implements XmlDocHelper on the runtime's JAXP. One namespace-aware DocumentBuilder, one
 * Transformer and one XPath are made at construction and reused by every call. Parse and
 * validation errors come back as the checked ParseException and ValidateException. A missing
 * implementation or a failed write becomes IllegalStateException. transformToString and evaluate
 * set properties on the shared objects before using them, so each call leaves state that the next
 * call depends on.
 */
package hmi.dom.base;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XmlDocHelper on the JAXP implementation of the Java runtime. One instance is not safe for use by several threads
 * at once (see SynchronizedXmlJavaDocHelper).
 */
public class XmlJavaDocHelper implements XmlDocHelper
{
    private final DocumentBuilder builder;
    private final Transformer transformer;
    /**
     * Created as a field initializer, so it exists before the constructor body runs, and it is
     * shared by all evaluate calls.
     */
    private final XPath xpath = XPathFactory.newInstance().newXPath();

    public XmlJavaDocHelper()
    {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // Secure processing lets the parser apply its processing limits, for example on entity
            // expansion, to every document this builder reads.
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            builder = factory.newDocumentBuilder();
            // no messages on System.err: a fatal error arrives as the exception
            builder.setErrorHandler(new DefaultHandler());
            transformer = TransformerFactory.newInstance().newTransformer();
            // The written text declares UTF-8 in its XML declaration, although the result is
            // returned as a Java String.
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        } catch (ParserConfigurationException | TransformerException ex) {
            throw new IllegalStateException("No XML implementation", ex);
        }
    }

    @Override
    public Document createDocument()
    {
        return builder.newDocument();
    }

    @Override
    public Document parseDocument(String xml) throws ParseException
    {
        try {
            // The parser reads characters from a StringReader, so an encoding named in the text's
            // declaration does not change how the text is decoded.
            return builder.parse(new InputSource(new StringReader(xml)));
        } catch (SAXException | IOException ex) {
            throw new ParseException("Cannot parse XML document", ex);
        }
    }

    @Override
    public String transformToString(Node node)
    {
        try {
            StringWriter out = new StringWriter();
            // This is set on each call because the transformer is shared. A Document is written
            // starting with the XML declaration, while any other node, such as a single element,
            // is written without one.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, node instanceof Document ? "no" : "yes");
            transformer.transform(new DOMSource(node), new StreamResult(out));
            return out.toString();
        } catch (TransformerException ex) {
            throw new IllegalStateException("Cannot write XML document", ex);
        }
    }

    @Override
    public void validate(String xml, String schema) throws ValidateException
    {
        // Class.getResource reads a name without a leading "/" relative to the hmi/dom/base
        // package, and a name with one from the classpath root.
        URL schemaURL = XmlJavaDocHelper.class.getResource(schema);
        if (schemaURL == null) {
            throw new ValidateException("Schema not found: " + schema);
        }
        try {
            // a schema URL lets the schema import its neighbours by relative location
            SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schemaURL).newValidator()
                    .validate(new StreamSource(new StringReader(xml)));
        } catch (SAXException | IOException ex) {
            // The SAX message becomes the exception's message, so a caller sees what the validator
            // reported.
            throw new ValidateException(ex.getMessage(), ex);
        }
    }

    @Override
    public Object evaluate(NamespaceContext namespaceContext, String expression, Node node, QName returnType) throws XPathExpressionException
    {
        // The context stays set on the shared XPath after this call returns, until the next
        // evaluate replaces it.
        xpath.setNamespaceContext(namespaceContext);
        return xpath.evaluate(expression, node, returnType);
    }
}
