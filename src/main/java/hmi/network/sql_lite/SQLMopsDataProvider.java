/*
 * Turns parsed SQL statements into MOPS NetConf XML requests and turns the XML replies back into
 * result sets or update counts. For queries, a map from table key to RequestData gathers the
 * requested columns, and transformToMopRequest writes them as a get-config document.
 * transferToInternalData later fills each RequestData's resultSet from the reply. Inserts, updates
 * and deletes become edit-config documents whose rows are addressed by an Index block and changed
 * through Set elements, and evaluateDMLResponse checks their replies. Every request takes its
 * message-id from a static counter, and each reply must echo that id, so a reply can only be
 * checked against the NetconfRequest that produced it.
 */
package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.dom.base.ValidateException;
import hmi.dom.base.XmlDocHelper;
import hmi.network.http.tunnel.HttpClientChannel;
import hmi.network.http.tunnel.HttpTunnelMessage;
import hmi.network.mib.MibAttribute;
import hmi.network.mib.NameMapper;
import hmi.network.mib.ObjectName;
import hmi.network.mib.ObjectType;
import hmi.network.mib.Syntax;
import hmi.network.mib.constants.SNMPv2_TC;
import hmi.network.mib.table.ClientChannel;
import hmi.network.mops.MopsConstants;
import hmi.network.mops.MopsElementUtils;
import hmi.network.mops.MopsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Builds on the SQL adapter's processor, metadata MIB and XML helper; subclasses supply the
 * transport and call these builders and parsers.
 */
abstract class SQLMopsDataProvider extends SQLDataProviderAdapter {

    /**
     * Used here for two things only: it receives the read timeout, and when it is an
     * HttpClientChannel its remote host names the commit log file.
     */
    final ClientChannel connection;
    /**
     * Each request builder creates a new MopsElementUtils from the current value, and reply
     * parsing maps names with getTo, so a replaced mapper only affects requests built and replies
     * parsed after the change.
     */
    NameMapper nameMapper = new NameMapper();

    static final Logger LOGGER = Logger.getLogger("SQL.MOPS");

    /**
     * Shared by every instance of the class; writeHeader hands out the current value and then
     * increments it, so successive requests get 0, 1, 2 and so on.
     */
    static int MESSAGE_ID = 0;

    /**
     * Marker looked for inside the XML declaration; the charset name starts right after its
     * opening quote and runs to the next quote.
     */
    static final String STRING_ENCODING = "encoding=\"";

    /**
     * Read by commit to write the configuration log and emptied in its finally block, whether or
     * not the write succeeded.
     */
    final Map<NamedKey, RequestData> commitTableList = new HashMap<>();

    SQLMopsDataProvider(final ClientChannel connection, final XmlDocHelper xmlDocHelper, final Map<String, Object> propInfo) {
        super(xmlDocHelper, propInfo);
        this.connection = connection;
    }


    /**
     * Checks whether the row status has to be set inactive before the update is written.
     */
    boolean isWriteRowStatusInactiveRequired(UpdateStmt updateStmt, NavigableResultSet.Entry indexEntry) throws SQLException {
        // Stays false when the table is not an ObjectType or has no row-status column, so only
        // conceptual tables with a RowStatus ever ask for the inactive step.
        boolean required = false;
        final MibAttribute attribute = getMibAttribute(updateStmt.getTableName());
        if (attribute instanceof ObjectType) {
            final ObjectType rowStatus = ((ObjectType) attribute).getRowStatusAttribute();
            if (rowStatus != null) {

                Integer currentRowStatusValue = indexEntry.getObject(rowStatus.getName(), Integer.class);

                // All three conditions must hold: the update does not set the row status itself,
                // the row is currently ACTIVE, and writeActiveAll is off.
                required = !updateStmt.isValueUpdated(rowStatus.getName());
                required &= currentRowStatusValue.equals(SNMPv2_TC.RowStatus.ACTIVE.getValue());
                required &= !updateStmt.isWriteActiveAll();
                // Overrides the result above: if the update touches any column in the active list,
                // no inactive step is needed, even when every earlier condition held.
                for (String active : updateStmt.getActiveList()) {
                    if (updateStmt.isValueUpdated(active)) {
                        return false;
                    }
                }
            }
        }
        return required;
    }


    @Override
    public void setQueryTimeout(final int seconds) {
        // The timeout is given in seconds and the channel takes milliseconds, so 30 becomes 30000.
        connection.setReadTimeout(seconds * 1000);
    }


    /**
     * Decodes XML data using the encoding declared in its header.
     *
     * @return decoded string
     */
    static String convertXMLByte2String(byte[] xmlData) {
        // The bytes are first decoded as UTF-8 only to read the declaration; the input must
        // contain both "<?xml" and "?>", otherwise substring throws.
        String xmlString = new String(xmlData, Charset.forName("UTF-8"));

        final String header = xmlString.substring(xmlString.indexOf("<?xml"), xmlString.indexOf("?>"));
        int indexEncodingParameter = header.indexOf(STRING_ENCODING);
        // Without an encoding parameter, the UTF-8 decoding is kept. With encoding="ISO-8859-1",
        // the index moves past the marker, the name is read up to the next quote, and the whole
        // byte array is decoded again with that charset.
        if (indexEncodingParameter != -1) {
            final int indexEncoding = indexEncodingParameter + STRING_ENCODING.length();
            final String encoding = header.substring(indexEncoding, header.indexOf("\"", indexEncoding));
            xmlString = new String(xmlData, Charset.forName(encoding));
        }

        return xmlString;

    }


    /**
     * Each select adds its table and columns to the same requestMap, so one get-config document
     * covers every statement. Keep that map for transferToInternalData, which fills in its result
     * sets.
     */
    private NetconfRequest createQueryRequest(final List<SelectStmt> selectList, final Map<Key, RequestData> requestMap) throws SQLException {
        for (SelectStmt selectStmt : selectList) {
            createSingleQueryRequest(selectStmt, requestMap);
        }
        return transformToMopRequest(requestMap);
    }


    @Override
    @GwtIncompatible
    public void commit() throws SQLException {
        // With logging disabled nothing is written and commitTableList is left untouched.
        if (isLogWriteOnCommitEnabled()) {
            try {
                final Object logFileName = propInfo.get(DATA_ON_COMMIT_FILENAME);
                File tempfile = null;
                if (logFileName != null) {
                    tempfile = new File(logFileName.toString());
                } else {
                    if (connection instanceof HttpClientChannel) {
                        tempfile = File.createTempFile(((InetSocketAddress) ((HttpClientChannel) connection).getRemoteSocketAddress()).getHostString() + "-", ".cfg");
                    }
                }
                if (tempfile != null) {
                    final MOPSConfigWriter writer = new MOPSConfigWriter(xmlHelper, metaData.getMib(), commitTableList);
                    try (FileOutputStream fos = new FileOutputStream(tempfile)) {
                        writer.write(fos);
                    }
                }
            } catch (Exception e) {
                // Every failure, whether in file creation, the writer or the stream, surfaces as
                // one SQLException that carries the cause.
                throw new SQLException("Error on write log file", e);
            } finally {
                commitTableList.clear();
            }
        }
    }

    /**
     * Pairs a DOM node with the message-id that its reply must echo. writeHeader stores the
     * MIBData element, read through getElement, while the request builders store the whole
     * Document, read through getDocument; calling the other accessor fails the cast.
     */
    static class NetconfRequest {
        org.w3c.dom.Node node;
        int messageId;

        NetconfRequest(org.w3c.dom.Node node, int messageId) {
            this.node = node;
            this.messageId = messageId;
        }

        Document getDocument() {
            return (Document) node;
        }

        Element getElement() {
            return (Element) node;
        }
    }


    /**
     * Tables are written in map iteration order, and a new MIB element starts whenever the
     * namespace differs from the previous key's. Keys A(ns1), B(ns1), C(ns2), D(ns1) give MIB ns1
     * {A,B}, MIB ns2 {C} and MIB ns1 {D}. Every key must be a NamedKey or the cast fails.
     */
    NetconfRequest transformToMopRequest(final Map<Key, RequestData> requestMap) {
        final Document doc = xmlHelper.createDocument();
        final MopsElementUtils elementUtils = new MopsElementUtils(nameMapper, doc);
        final NetconfRequest netconfHeader = writeHeader(doc, false);
        Element mibElement = null;
        String currentMibNamespace = null;

        for (Map.Entry<Key, RequestData> entry : requestMap.entrySet()) {
            final RequestData requestData = entry.getValue();
            final NamedKey key = (NamedKey) entry.getKey();
            final Set<ObjectName> attributeList = requestData.attributeList;

            if (mibElement == null || (currentMibNamespace != null && !currentMibNamespace.equals(key.getNamespace())))
                mibElement = elementUtils.createMib(key.getNamespace(), netconfHeader.getElement());

            currentMibNamespace = key.getNamespace();
            final Element tableRef = elementUtils.createNode(key.getName(), mibElement);
            // Each requested column becomes one get element under the table's node.
            for (ObjectName attributeName : attributeList) {
                elementUtils.createGet(attributeName, tableRef);
            }
        }
        return new NetconfRequest(doc, netconfHeader.messageId);
    }

    /**
     * Keeps only element children, in document order, and skips text and comment nodes; an empty
     * list gives an empty array.
     */
    static String[] getChildContent(NodeList node) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < node.getLength(); i++) {
            if (node.item(i) instanceof Element) {
                Element element = (Element) node.item(i);
                list.add(element.getTextContent());
            }
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * The reply is accepted only when the first rpc-reply's message-id equals the request's id.
     * Then each Node directly under a MIB element is matched to a requested table, and its Entry
     * rows are loaded. Nodes that were not requested are ignored.
     */
    void transferToInternalData(String data, final Map<Key, RequestData> requestMap, final NetconfRequest request) throws SQLException {
        try {
            final Document doc = xmlHelper.parseDocument(data);
            NodeList rpcReply = doc.getElementsByTagName("rpc-reply");
            String messageId = ((Element) rpcReply.item(0)).getAttribute("message-id");
            if (!messageId.equals(Integer.toString(request.messageId))) {
                throw new SQLException("NetConf MessageID does not match");
            }

            final NodeList mibList = doc.getDocumentElement().getElementsByTagName("MIB");
            for (int mibIt = 0; mibIt < mibList.getLength(); mibIt++) {
                final Element mibElement = (Element) mibList.item(mibIt);
                final NodeList nodeList = mibElement.getChildNodes();
                for (int nodeIterator = 0; nodeIterator < nodeList.getLength(); nodeIterator++) {
                    final org.w3c.dom.Node nodeEl = nodeList.item(nodeIterator);

                    if (nodeEl instanceof Element) {
                        final Element nodeElement = (Element) nodeEl;
                        if (nodeElement.getTagName().equals("Node")) {

                            // Both names go through nameMapper, so the key matches the NamedKey
                            // the request was built under.
                            final ObjectName name = new ObjectName(nameMapper.getTo(getNamedAttributeValue(nodeElement, "name")), nameMapper.getTo(getNamedAttributeValue(mibElement, "name")));
                            final RequestData requestData = requestMap.get(new NamedKey(name));
                            if (requestData != null) {
                                // The requested columns are rebuilt into SQL only to get column
                                // metadata: columns ifIndex and ifDescr of table ifTable give
                                // "select ifIndex,ifDescr from ifTable".
                                StringBuilder query = new StringBuilder("select ");
                                boolean first = true;
                                for (ObjectName attrName : requestData.attributeList) {
                                    if (!first) {
                                        query.append(",");
                                    }
                                    first = false;
                                    query.append(attrName.getName());
                                }
                                query.append(" from ").append(name.getName());
                                final SelectStmt select = processor.computeSingleChecked(query.toString(), SelectStmt.class);
                                // If the same table appears twice in the reply, this assignment
                                // replaces the earlier result set and drops its rows.
                                requestData.resultSet = new NavigableResultSetImpl(createMetaDataForMops(clearAlias(select.getAttributesForBaseTable())));
                                // getElementsByTagName searches all descendants, so Entry elements
                                // are found at any depth below the node.
                                final NodeList entryList = nodeElement.getElementsByTagName("Entry");
                                for (int i = 0; i < entryList.getLength(); i++) {
                                    final NavigableResultSetImpl.EntryImpl entry = requestData.resultSet.buildEntry();
                                    transferEntry((Element) entryList.item(i), entry);
                                    requestData.resultSet.add(entry);
                                }
                            }
                        }
                    }
                }
            }

            // Every requested table must have been answered; one missing table fails the whole
            // query, even if the others were loaded.
            for (Map.Entry<Key, RequestData> entry : requestMap.entrySet()) {
                if (entry.getValue().resultSet == null) {
                    throw new SQLException("Table not found: " + entry.getKey());
                }
            }

        } catch (hmi.dom.base.ParseException ex) {
            throw new SQLException(ex);
        }
    }

    private static ResultMetaDataImpl createMetaDataForMops(final List<Attribute> attributeList) throws SQLException {
        return new ResultMetaDataImpl(attributeList.toArray(new Attribute[attributeList.size()]));
    }

    /**
     * Changes the attributes in place and returns the same list, so column labels become the plain
     * attribute names.
     */
    private static List<Attribute> clearAlias(final List<Attribute> attributeList) throws SQLException {
        for (Attribute attribute : attributeList) {
            attribute.setAlias("");
        }
        return attributeList;
    }


    /**
     * Returns null when the attribute is absent, where getAttribute would return an empty string;
     * transferEntry relies on null to tell "no error" apart.
     */
    private String getNamedAttributeValue(final Element e, final String attributeName) {
        final Attr attr = e.getAttributeNode(attributeName);
        return attr == null ? null : attr.getValue();
    }


    /**
     * Each Attribute element sets one column of the entry; its text is parsed as ASN.1 notation
     * unless an error attribute is present.
     */
    private void transferEntry(final Element entryElement, final NavigableResultSetImpl.EntryImpl tableEntry) throws SQLException {
        NodeList nodeList = entryElement.getElementsByTagName("Attribute");

        for (int i = 0; i < nodeList.getLength(); i++) {
            final Element attribute = (Element) nodeList.item(i);
            final String attrName = nameMapper.getTo(getNamedAttributeValue(attribute, "name"));
            final String attrValue = attribute.getTextContent();
            final String error = nameMapper.getTo(getNamedAttributeValue(attribute, "error"));
            // noSuchName and noSuchInstance both mean the value does not exist, so the column is
            // set to SQL null.
            if ("noSuchName".equals(error)) {
                tableEntry.setValue(attrName, null);
            } else if ("noSuchInstance".equals(error)) {
                tableEntry.setValue(attrName, null);
            } else if (error != null) {
                // Any other error only logs a warning and leaves the column unset, so the row is
                // still added.
                LOGGER.log(Level.WARNING, "Unknown error in attribute: " + attrName + ", Error: " + error);
            } else {
                tableEntry.setValue(attrName, attrValue, Syntax.Format.asn1Format);
            }
        }
    }


    /**
     * Builds rpc, mibOperation, edit-config or get-config, and then MIBData, returning that last
     * element as the place where tables are attached. Reads against the running config name a
     * source; edits do not. With MESSAGE_ID at 5 the request carries message-id="5" and the
     * counter moves to 6.
     */
    NetconfRequest writeHeader(final Document doc, boolean set) {
        final Element rpc = MopsUtils.addElement(doc, doc, "rpc");
        final int messageId = MESSAGE_ID++;
        // Attributes in the xmlns namespace declare namespaces, here the NetConf base namespace as
        // default and the xsi prefix used by schemaLocation below.
        rpc.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", "urn:ietf:params:xml:ns:netconf:base:1.0");
        rpc.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        rpc.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation", "urn:x-mops:1.0 ../mops.xsd");
        rpc.setAttribute("message-id", Integer.toString(messageId));
        final Element mibOp = MopsUtils.addMopsElement(doc, rpc, "mibOperation");

        final Element getConfig = MopsUtils.addMopsElement(doc, mibOp, set ? "edit-config" : "get-config");


        if (!set) {
            final Element source = MopsUtils.addMopsElement(doc, getConfig, "source");
            MopsUtils.addMopsElement(doc, source, "running-config");
        }
        final Element mibData = MopsUtils.addMopsElement(doc, getConfig, "MIBData");
        return new NetconfRequest(mibData, messageId);
    }


    /**
     * Puts every statement into one edit-config document, each in its own MIB element. Statement
     * types other than update, insert and delete are skipped without error.
     */
    NetconfRequest createRequest(final List<DMLStmt> stmtList) throws SQLException {
        final Document doc = xmlHelper.createDocument();
        final NetconfRequest netconfHeader = writeHeader(doc, true);
        final MopsElementUtils elementUtils = new MopsElementUtils(nameMapper, doc);

        for (DMLStmt dmlStmt : stmtList) {
            if (dmlStmt instanceof UpdateStmt) {
                final ObjectName tableName = ((UpdateStmt) dmlStmt).getTableName();
                // For updates and deletes, the where clause supplies the column/value pairs that
                // go into the Index block.
                createUpdateRequest(resolveToIndexAttributes(tableName, ((UpdateStmt) dmlStmt).getWhere()), elementUtils, netconfHeader.getElement(), (UpdateStmt) dmlStmt);
            } else if (dmlStmt instanceof InsertIntoStmt) {
                createInsertIntoRequest((InsertIntoStmt) dmlStmt, elementUtils, netconfHeader.getElement());
            } else if (dmlStmt instanceof DeleteFromStmt) {
                final ObjectName tableName = ((DeleteFromStmt) dmlStmt).getTableName();
                createDeleteRequest(((DeleteFromStmt) dmlStmt).getTableName(), resolveToIndexAttributes(tableName, ((DeleteFromStmt) dmlStmt).getWhere()), elementUtils, netconfHeader.getElement());
            }
        }
        return new NetconfRequest(doc, netconfHeader.messageId);
    }

    /**
     * A null or empty indexValues writes no Index block. Index values and new values are both
     * converted to ASN.1 text through the object type their column resolves to in the table's
     * namespace.
     */
    private void createUpdateRequest(final AbstractStmt.Value[] indexValues, final MopsElementUtils elementUtils, final Element mibData, final UpdateStmt updateStmt) throws SQLException {
        final MibAttribute parentAttribute = getMibAttribute(updateStmt.getTableName());

        final Element mibElement = elementUtils.createMib(parentAttribute.getNamespace(), mibData);
        final Element nodeElement = elementUtils.createNode(parentAttribute.getName(), mibElement);

        if (indexValues != null && indexValues.length > 0) {
            final Element indexElement = MopsUtils.addMopsElement(elementUtils.getDoc(), nodeElement, "Index");

            for (AbstractStmt.Value value : indexValues) {
                Object convertedValue = SQLUtils.convert2ASN1(resolveObjectType(parentAttribute.getNamespace(), value.getName()), value.getValue());
                elementUtils.createAttribute(value.getName(), indexElement, convertedValue.toString());
            }
        }

        // Each updated column becomes one Set element on the node.
        for (AbstractStmt.Value value : updateStmt.getValues()) {
            Object convertedValue = SQLUtils.convert2ASN1(resolveObjectType(parentAttribute.getNamespace(), value.getName()), value.getValue());
            elementUtils.createSet(value.getName(), nodeElement, convertedValue.toString());
        }
    }

    /**
     * Each value row becomes its own Node. The first pass fills Index with the index columns and
     * the second writes a Set for every other column, so no column appears in both. The table must
     * have a row-status attribute, which receives the statement's row-status value last.
     */
    private void createInsertIntoRequest(final InsertIntoStmt insertStatement, final MopsElementUtils elementUtils, final Element mibData) throws DOMException, SQLException {
        final ObjectType parentAttribute = getObjectType(insertStatement.getTableName());
        final Element mibElement = elementUtils.createMib(parentAttribute.getNamespace(), mibData);
        for (HashMap<String, AbstractStmt.Value> values : insertStatement.getValueList()) {
            final Element nodeElement = elementUtils.createNode(parentAttribute.getName(), mibElement);
            final Element indexElement = MopsUtils.addMopsElement(elementUtils.getDoc(), nodeElement, "Index");
            for (AbstractStmt.Value value : values.values()) {
                if (parentAttribute.isPartOfIndex(value.getName())) {
                    Object convertedValue = SQLUtils.convert2ASN1(resolveObjectType(parentAttribute.getNamespace(), value.getName()), value.getValue());
                    elementUtils.createAttribute(value.getName(), indexElement, convertedValue.toString());
                }
            }
            for (AbstractStmt.Value value : values.values()) {
                if (!parentAttribute.isPartOfIndex(value.getName())) {
                    Object convertedValue = SQLUtils.convert2ASN1(resolveObjectType(parentAttribute.getNamespace(), value.getName()), value.getValue());
                    elementUtils.createSet(value.getName(), nodeElement, convertedValue.toString());
                }
            }
            final Element set = MopsUtils.addMopsElement(elementUtils.getDoc(), parentAttribute.getRowStatusAttribute().getName(), nodeElement, "Set");
            set.setTextContent(insertStatement.getRowStatusValue().toString());
        }
    }

    /**
     * Wraps a single insert in its own edit-config document and message-id.
     */
    NetconfRequest createInsertIntoRequest(final InsertIntoStmt insertStatement) throws SQLException {
        final Document doc = xmlHelper.createDocument();
        final NetconfRequest netconfHeader = writeHeader(doc, true);
        final MopsElementUtils elementUtils = new MopsElementUtils(nameMapper, doc);

        createInsertIntoRequest(insertStatement, elementUtils, netconfHeader.getElement());

        return new NetconfRequest(elementUtils.getDoc(), netconfHeader.messageId);
    }


    void validate(final String data) throws SQLException {
        try {
            // A schema failure is rethrown as SQLException that keeps the ValidateException as its
            // cause.
            xmlHelper.validate(data, MopsConstants.MOPS_SCHEMA);
        } catch (ValidateException ex) {
            throw new SQLException("Validation exception", ex);
        }
    }


    boolean canExecuteInOneRequest(final Properties properties) {
        // Off unless the property is set; a value that is not a Boolean fails the cast.
        return (Boolean) properties.getOrDefault("PROP_SINGLE_REQUEST", Boolean.FALSE);
    }


    /**
     * Augmented index columns come first, then the table's own index, each read from the entry and
     * tied to the table's short name. A table that is not an ObjectType gives an empty array.
     */
    AbstractStmt.Value[] buildIndexVariables(final ObjectName tableName, final NavigableResultSet.Entry entry) throws SQLException {
        final MibAttribute attribute = getMibAttribute(tableName);
        final List<AbstractStmt.Value> values = new ArrayList<>();
        if (attribute instanceof ObjectType) {
            final ObjectType attr = (ObjectType) attribute;
            for (String name : Stream.<List<String>>of(attr.getAugmentedIndexList(), attr.getIndexList()).collect(ArrayList<String>::new, List::addAll, List::addAll)) {
                Object v = entry.getObject(name);
                values.add(new AbstractStmt.Value(new ColumnName(name, tableName.getName()), v));
            }
        }
        return values.toArray(new AbstractStmt.Value[values.size()]);
    }

    /**
     * tableName is not used: every variable/value pair from the where condition is returned as it
     * stands, whether or not it is an index column.
     */
    AbstractStmt.Value[] resolveToIndexAttributes(final ObjectName tableName, final SQLsearch_condition rpnExpression) throws SQLException {
        return SQLUtils.getVariablesAndValues(rpnExpression).toArray(new AbstractStmt.Value[0]);
    }

    /**
     * Wraps a single update in its own edit-config document; indexValues may be null or empty.
     */
    NetconfRequest createUpdateRequest(final UpdateStmt updateStmt, AbstractStmt.Value[] indexValues) throws SQLException {

        final Document doc = xmlHelper.createDocument();
        final NetconfRequest netconfHeader = writeHeader(doc, true);
        final MopsElementUtils elementUtils = new MopsElementUtils(nameMapper, doc);

        createUpdateRequest(indexValues, elementUtils, netconfHeader.getElement(), updateStmt);
        return new NetconfRequest(doc, netconfHeader.messageId);
    }


    MibAttribute getMibAttribute(final ObjectName tableName) {
        return metaData.getMib().getMibAttribute(tableName);
    }

    ObjectType resolveObjectType(final String namespace, final String name) {
        return metaData.getMib().resolveObjectType(namespace, name);
    }

    ObjectType getObjectType(final ObjectName tableName) {
        return metaData.getMib().getObjectType(tableName);
    }


    /**
     * Rebuilds only the table and SET part as SQL text and parses it again, so the where clause of
     * the given statement is not carried over. Values are written through convert2SQLStringValue
     * and separated by ", ".
     */
    UpdateStmt createUpdateStatement(final UpdateStmt updateStmt) throws SQLException {
        StringBuilder sb = new StringBuilder("update  " + SQLUtils.convertToSQLIdentifier(updateStmt.getFullyQualifiedTableName()) + " set ");
        for (int i = 0; i < updateStmt.getValues().length; i++) {
            final AbstractStmt.Value value = updateStmt.getValues()[i];
            if (i > 0) sb.append(", ");
            sb.append(value.getName()).append(" = ").append(SQLUtils.convert2SQLStringValue(value.getValue()));
        }
        return processor.computeSingle(sb.toString(), UpdateStmt.class);
    }


    /**
     * Exactly one ok element means success, provided the message-id matches. Otherwise the id is
     * checked first, then the Attribute elements are scanned for an error.
     */
    int evaluateDMLResponse(Integer updateCount, String received, final NetconfRequest request) throws SQLException {
        try {
            Document doc = xmlHelper.parseDocument(received);

            NodeList rpcReply = doc.getElementsByTagName("rpc-reply");

            NodeList nodes = doc.getDocumentElement().getElementsByTagName("ok");
            if (nodes.getLength() == 1) {
                String messageId = ((Element) rpcReply.item(0)).getAttribute("message-id");
                if (messageId.equals(Integer.toString(request.messageId)))
                    return updateCount;
                throw new SQLException("NetConf MessageID does not match");
            }

            String messageId = ((Element) rpcReply.item(0)).getAttribute("message-id");
            if (!messageId.equals(Integer.toString(request.messageId))) {
                throw new SQLException("NetConf MessageID does not match");
            }

            nodes = doc.getDocumentElement().getElementsByTagName("Attribute");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element attribute = (Element) nodes.item(i);
                Attr errorAttr = attribute.getAttributeNode("error");
                // An error attribute without a name attribute is skipped, and with no error found,
                // updateCount is returned even though no ok element came back.
                if (errorAttr != null) {
                    Attr errorAttrName = attribute.getAttributeNode("name");
                    if (errorAttrName != null) {
                        // This reuses nodes and i from the outer loop, but every path inside ends
                        // in a throw, so the outer scan never resumes.
                        nodes = doc.getDocumentElement().getElementsByTagName("extendedErrorHandling");
                        for (i = 0; i < nodes.getLength(); i++) {
                            attribute = (Element) nodes.item(i);
                            Attr pathAttr = attribute.getAttributeNode("path");
                            // The first extendedErrorHandling element that has a path decides the
                            // exception; its child element texts become the error's parameters.
                            if (pathAttr != null) {
                                throw SQLExtendedErrorException.create(metaData, errorAttrName.getValue(), pathAttr.getValue(), errorAttr.getValue(),
                                        getChildContent(attribute.getChildNodes()));
                            }
                        }
                        throw new SQLException(errorAttr.getValue());
                    }
                }
            }

            return updateCount;

        } catch (hmi.dom.base.ParseException ex) {
            // A reply that cannot be parsed becomes a SQLException with no message and no cause.
            throw new SQLException();
        }
    }

    /**
     * indexValues must not be null; an empty array writes no Index block, so the node carries only
     * the row-status Set. The table must have a row-status attribute, which is set to DESTROY to
     * remove the row.
     */
    void createDeleteRequest(final ObjectName tableName, final AbstractStmt.Value[] indexValues, final MopsElementUtils elementUtils, final Element mibData) throws SQLException {

        final ObjectType parentAttribute = getObjectType(tableName);

        final Element mibElement = elementUtils.createMib(parentAttribute.getNamespace(), mibData);
        final Element nodeElement = elementUtils.createNode(parentAttribute.getName(), mibElement);

        if (indexValues.length > 0) {
            final Element indexElement = MopsUtils.addMopsElement(elementUtils.getDoc(), nodeElement, "Index");
            for (AbstractStmt.Value value : indexValues) {
                final Object convertedValue = SQLUtils.convert2ASN1(resolveObjectType(parentAttribute.getNamespace(), value.getName()), value.getValue());
                elementUtils.createAttribute(value.getName(), indexElement, convertedValue.toString());
            }
        }
        final Element set = MopsUtils.addMopsElement(elementUtils.getDoc(), parentAttribute.getRowStatusAttribute().getName(), nodeElement, "Set");
        set.setTextContent(SNMPv2_TC.RowStatus.DESTROY.getValue().toString());
    }


    /**
     * Wraps a single delete in its own edit-config document and message-id.
     */
    NetconfRequest createDeleteRequest(final ObjectName tableName, final AbstractStmt.Value[] indexValues) throws SQLException {

        final Document doc = xmlHelper.createDocument();
        final MopsElementUtils elementUtils = new MopsElementUtils(nameMapper, doc);
        final NetconfRequest netconfHeader = writeHeader(doc, true);

        createDeleteRequest(tableName, indexValues, elementUtils, netconfHeader.getElement());
        return new NetconfRequest(doc, netconfHeader.messageId);
    }

    /**
     * Sends the XML text as a request to the /mops_data path with an XML content type.
     */
    static HttpTunnelMessage createMopMessage(final String data) {
        // UTF-8, the encoding declared by the XML's header.
        final HttpTunnelMessage msg = new HttpTunnelMessage("/mops_data", data.getBytes(StandardCharsets.UTF_8));
        msg.setRequestProperty("content-type", "application/xml");
        return msg;
    }

    /**
     * Selects the index columns, the augmented index columns when the table augments another, and,
     * if asked and present, the row-status column. It also adds every column named in the where
     * clause; the where clause itself is not added to the query.
     */
    SelectStmt generateSelectStmtFromWhere(final ObjectName fullyQualifiedTableName, final SQLsearch_condition where, final boolean withRowStatus) throws SQLSyntaxErrorException {
        // A HashSet drops duplicate names, such as an index column also used in the where clause,
        // so the column order in the query is not fixed.
        final Set<String> attributeList = new HashSet<>();
        MibAttribute attr = getMibAttribute(fullyQualifiedTableName);

        if (attr instanceof ObjectType) {
            final ObjectType parent = (ObjectType) attr;
            attributeList.addAll(parent.getIndexList());
            if (withRowStatus && parent.containsRowStatus()) {
                attributeList.add(parent.getRowStatusAttribute().getName());
            }
            if (parent.getAugments() != null) {
                attributeList.addAll(parent.getAugmentedIndexList());
            }
        }

        for (ColumnName variable : SQLUtils.getVariables(where)) {
            attributeList.add(variable.getColumnName());
        }

        // With nothing collected, the first accessible leaf object is used, so the select always
        // has at least one column; the table must have one.
        if (attributeList.isEmpty()) {
            attr = getMibAttribute(fullyQualifiedTableName);
            attributeList.add(attr.getAccessibleLeafObjects()[0]);
        }

        final StringBuilder query = new StringBuilder("select ");
        boolean first = true;
        for (String attrName : attributeList) {
            if (!first) {
                query.append(",");
            }
            first = false;
            query.append(attrName);
        }
        query.append(" from ").append(SQLUtils.convertToSQLIdentifier(fullyQualifiedTableName.getFullyQualifiedName()));

        return processor.computeSingle(query.toString(), SelectStmt.class);
    }

    /**
     * Takes effect for requests built and replies parsed after this call.
     */
    public void setNameMapper(NameMapper nameMapper) {
        this.nameMapper = nameMapper;
    }
}
