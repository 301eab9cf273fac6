/*
 * Writes query results, keyed by requested object name, into an XML MibData element.
 * writeConfigData groups the result map by each object name's namespace, and each namespace
 * becomes a MIB element in sorted order. Within a MIB, objects are sorted by name and written as a
 * Table when the name ends in Entry, otherwise as a Scalar. SQL values are converted back to ASN.1
 * and printed through the attribute's syntax, and any value that cannot be read becomes an
 * exception attribute.
 */
package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.dom.base.XmlDocHelper;
import hmi.network.base.asn1.NoSuchInstance;
import hmi.network.mib.Converter;
import hmi.network.mib.Mib;
import hmi.network.mib.ObjectName;
import hmi.network.mib.ObjectType;
import hmi.network.mib.Syntax;
import hmi.network.mib.table.AttributeNotDefinedException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@GwtIncompatible
class MOPSConfigWriter extends SQLConfigWriter {

    /**
     * Results per request key. Each RequestData supplies the result set that is read and the
     * attribute list that was asked for.
     */
    private final Map<SQLDataProviderAdapter.NamedKey, SQLDataProviderAdapter.RequestData> dataMap;
    private final Mib mib;

    /**
     * Pairs a short object name with its request data so that one namespace's objects can be
     * sorted and dispatched together.
     */
    private static class Data {

        String objectName;
        SQLDataProviderAdapter.RequestData requestData;

        private Data(String name, SQLDataProviderAdapter.RequestData value) {
            this.objectName = name;
            this.requestData = value;
        }
    }

    MOPSConfigWriter(XmlDocHelper xmlHelper, Mib mib,
            Map<SQLDataProviderAdapter.NamedKey, SQLDataProviderAdapter.RequestData> map) {
        super(xmlHelper);
        this.dataMap = map;
        this.mib = mib;
    }

    @Override
    Element writeConfigData(Document doc) {
        Element configData = createElementNS(doc, "MibData");
        Map<String, List<Data>> map = new HashMap<>();
        dataMap.entrySet()
                .forEach(entry -> {
                    ObjectName name = entry.getKey().getObjectName();
                    // A list is created the first time a namespace is seen, so every key in map
                    // has at least one Data.
                    List<Data> d = map.get(name.getNamespace());
                    if (d == null) {
                        map.put(name.getNamespace(), d = new ArrayList<>());
                    }
                    d.add(new Data(name.getName(), entry.getValue()));
                });
        map.keySet()
                .stream()
                .sorted()
                .forEach(mibName -> writeMIB(doc, mibName, configData, map.get(mibName)));
        return configData;

    }

    private void writeMIB(Document doc, String refStructMib, Element configData, List<Data> dataList) {
        Element mibElement = createNamedElement(doc, "MIB", refStructMib);
        configData.appendChild(mibElement);
        dataList.stream()
                .sorted((t, t1) -> t.objectName.compareTo(t1.objectName))
                .map(data -> data.objectName.endsWith("Entry")
                ? writeTable(doc, data, refStructMib)
                : writeScalar(doc, data))
                .forEach(nodeElement -> mibElement.appendChild(nodeElement));
    }

    private Element writeTable(Document doc, Data data, String mibName) {
        // The element name comes from re-parsing objectName. The namespace is passed separately so
        // the row type can be resolved in the MIB.
        Element table = createNamedElement(doc, "Table", new ObjectName(data.objectName).getName());
        data.requestData.resultSet.getEntryList()
                .stream()
                .forEach(tableEntry -> {
                    Element entry = createElementNS(doc, "Entry");
                    // Columns are enumerated from the MIB row type in sorted leaf order and kept
                    // only when the request listed them under this MIB's namespace. Each result
                    // row yields one Entry.
                    mib.resolveObjectType(mibName, data.objectName)
                            .getAllLeafObjectsSorted()
                            .stream()
                            .filter(t -> data.requestData.attributeList.contains(new ObjectName(t, mibName)))
                            .forEach(varName -> {
                                Element attribute = createNamedElement(doc, "Attribute", varName);
                                try {
                                    ObjectType ot = mib.getObjectType(mibName, varName);
                                    Object value = tableEntry.getObject(varName);
                                    // A null cell and any SQLException during the read or
                                    // conversion both give noChild here, unlike the scalar path,
                                    // which reports nulls as noSuchObject.
                                    if (value != null) {
                                        attribute.appendChild(doc.createTextNode(convertToOcfFormat(ot, value)));
                                    } else {
                                        attribute.setAttribute("exception", "noChild");
                                    }
                                } catch (SQLException ex) {
                                    attribute.setAttribute("exception", "noChild");
                                }
                                entry.appendChild(attribute);
                            });

                    table.appendChild(entry);
                });
        return table;
    }

    private Element writeScalar(Document doc, Data data) {
        Element scalar = createNamedElement(doc, "Scalar", new ObjectName(data.objectName).getName());
        // Scalar values live in the first row of the result; a result without rows gives null.
        NavigableResultSet.Entry entry = data.requestData.resultSet.getFirstEntry();
        // Scalar attributes come from the request list itself, not from the MIB leaf list as they
        // do for tables.
        data.requestData.attributeList
                .stream()
                .forEach(varName -> {
                    Element attribute = createNamedElement(doc, "Attribute", varName.getName());
                    if (entry == null) {
                        attribute.setAttribute("exception", "noSuchObject");
                    } else {
                        try {
                            Object value = entry.getObject(varName.getName());
                            if (value == null) {
                                attribute.setAttribute("exception", "noSuchObject");
                            } else if (NoSuchInstance.INSTANCE.equals(value)) {
                                attribute.setAttribute("exception", "noSuchObject");
                            } else {
                                // Here the type is looked up with the whole ObjectName, while the
                                // table path passes the namespace and leaf name separately.
                                attribute.setTextContent(convertToOcfFormat(mib.getObjectType(varName), value));
                            }
                        } catch (AttributeNotDefinedException | SQLException e) {
                            // An undefined attribute, or a failed read or conversion, marks only
                            // this attribute as noChild.
                            attribute.setAttribute("exception", "noChild");
                        }
                    }
                    scalar.appendChild(attribute);
                });
        return scalar;
    }

    /**
     * Converts in two steps: SQLUtils turns the SQL value into an ASN.1 object for the attribute,
     * and the attribute's syntax then formats it as text with no converter. An SQLException from
     * the first step propagates to the caller.
     */
    private static String convertToOcfFormat(ObjectType attr, Object sqlValue) throws SQLException {
        return attr.getSyntax().convertAsn1Object2String(SQLUtils.convert2ASN1(attr, sqlValue),
                Syntax.Format.converter,
                Converter.NONE_CONVERTER);
    }

}
