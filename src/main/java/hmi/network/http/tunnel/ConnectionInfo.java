package hmi.network.http.tunnel;

import hmi.dom.base.ParseException;
import hmi.dom.base.ValidateException;
import hmi.dom.base.XmlDocHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The device's answer to the SNMP-over-HTTP login (POST /base/hmlogin_snmp.html): whether access is allowed, and the
 * user name to use for SNMP. As XML:
 *
 * <pre>
 * &lt;connectionInfo&gt;&lt;access&gt;true&lt;/access&gt;&lt;username&gt;admin&lt;/username&gt;&lt;/connectionInfo&gt;
 * </pre>
 */
public class ConnectionInfo
{
    private static final String ROOT = "connectionInfo";
    private static final String ACCESS = "access";
    private static final String USERNAME = "username";

    private final boolean accessAllowed;
    private final String username;

    public ConnectionInfo(boolean accessAllowed, String username)
    {
        this.accessAllowed = accessAllowed;
        this.username = username;
    }

    /**
     * @throws ParseException    when xml is not well-formed
     * @throws ValidateException when it is no connectionInfo document, or access is neither true nor false
     */
    public static ConnectionInfo parseHttpContent(XmlDocHelper docHelper, String xml) throws ValidateException, ParseException
    {
        Element root = docHelper.parseDocument(xml).getDocumentElement();
        if (!ROOT.equals(root.getLocalName())) {
            throw new ValidateException("No " + ROOT + " document: " + root.getLocalName());
        }
        String access = getText(root, ACCESS);
        if (!"true".equals(access) && !"false".equals(access)) {
            throw new ValidateException("Access must be true or false: " + access);
        }
        return new ConnectionInfo(Boolean.parseBoolean(access), getText(root, USERNAME));
    }

    private static String getText(Element root, String name)
    {
        NodeList list = root.getElementsByTagName(name);
        return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
    }

    /**
     * @return this answer as the XML document parseHttpContent reads
     */
    public String toXml(XmlDocHelper docHelper)
    {
        Document doc = docHelper.createDocument();
        Element root = doc.createElement(ROOT);
        doc.appendChild(root);
        root.appendChild(doc.createElement(ACCESS)).setTextContent(Boolean.toString(accessAllowed));
        if (username != null) {
            root.appendChild(doc.createElement(USERNAME)).setTextContent(username);
        }
        return docHelper.transformToString(doc);
    }

    public boolean isAccessAllowed()
    {
        return accessAllowed;
    }

    public String getUsername()
    {
        return username;
    }
}
