/*
 * Picks one of two MopsAuthenticator implementations by body format and supplies their write and
 * read hooks. Each one renders a flat map of string fields under one named root, an XML element or
 * a JSON object key, and leaves out null values. Each one reads such a body back into an
 * insertion-ordered map and gives null when the root name differs from the expected type. A body
 * that cannot be parsed raises ParseException.
 */
package hmi.network.mops;

import hmi.dom.base.ParseException;
import hmi.dom.base.XmlDocHelper;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonException;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonString;
import javax.json.JsonValue;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The MopsAuthenticator for a body format.
 * <ul>
 * <li>XML: {@code <login><username>u</username><password>p</password><appName>a</appName></login>}</li>
 * <li>JSON: {@code {"login":{"username":"u","password":"p","appName":"a"}}}</li>
 * </ul>
 */
public class AuthenticatorFactory
{
    public enum Format
    {
        XML, JSON
    }

    private AuthenticatorFactory()
    {
    }

    /**
     * @param docHelper the XML implementation the XML format uses
     */
    public static MopsAuthenticator getAuthenticator(Format format, XmlDocHelper docHelper)
    {
        // Any value other than JSON, null included, gives the XML authenticator; docHelper is only
        // used on that path.
        return format == Format.JSON ? new JsonAuthenticator() : new XmlAuthenticator(docHelper);
    }

    private static class XmlAuthenticator extends MopsAuthenticator
    {
        private final XmlDocHelper docHelper;

        XmlAuthenticator(XmlDocHelper docHelper)
        {
            this.docHelper = docHelper;
        }

        @Override
        public String getContentType()
        {
            return "application/xml";
        }

        @Override
        protected String write(String type, Map<String, String> fields)
        {
            Document doc = docHelper.createDocument();
            Element root = doc.createElement(type);
            doc.appendChild(root);
            for (Map.Entry<String, String> field : fields.entrySet()) {
                // A null value gives no element at all rather than an empty one, so read yields no
                // key for it.
                if (field.getValue() != null) {
                    // appendChild returns the new child, so the text lands on it; {username=u,
                    // password=p} under login gives
                    // <login><username>u</username><password>p</password></login>.
                    root.appendChild(doc.createElement(field.getKey())).setTextContent(field.getValue());
                }
            }
            return docHelper.transformToString(doc);
        }

        @Override
        protected Map<String, String> read(String type, String body) throws ParseException
        {
            Element root = docHelper.parseDocument(body).getDocumentElement();
            // Another root name yields null rather than an exception; malformed XML fails earlier,
            // in parseDocument.
            if (!type.equals(root.getLocalName())) {
                return null;
            }
            Map<String, String> fields = new LinkedHashMap<>();
            // Only element children count; a repeated element name keeps the last text, since put
            // overwrites.
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    fields.put(n.getLocalName(), n.getTextContent());
                }
            }
            return fields;
        }
    }

    private static class JsonAuthenticator extends MopsAuthenticator
    {
        @Override
        public String getContentType()
        {
            // exactly this: MopsServerAuthenticator picks the format by it
            return "application/json";
        }

        @Override
        protected String write(String type, Map<String, String> fields)
        {
            JsonObjectBuilder object = Json.createObjectBuilder();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                if (field.getValue() != null) {
                    object.add(field.getKey(), field.getValue());
                }
            }
            // Nests the field object under the type key, e.g. {"login":{"username":"u"}}.
            return Json.createObjectBuilder().add(type, object).build().toString();
        }

        @Override
        protected Map<String, String> read(String type, String body) throws ParseException
        {
            try {
                // Malformed text or a non-object top level throws JsonException here.
                JsonObject document = Json.createReader(new StringReader(body)).readObject();
                // Other top-level keys are ignored.
                if (!document.containsKey(type)) {
                    return null;
                }
                Map<String, String> fields = new LinkedHashMap<>();
                // A non-object under the type key, or a non-string field value, fails a cast and
                // becomes ParseException below.
                for (Map.Entry<String, JsonValue> field : document.getJsonObject(type).entrySet()) {
                    fields.put(field.getKey(), ((JsonString) field.getValue()).getString());
                }
                return fields;
            } catch (JsonException | ClassCastException ex) {
                throw new ParseException("Cannot parse JSON document", ex);
            }
        }
    }
}
