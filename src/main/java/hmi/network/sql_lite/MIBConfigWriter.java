/*
 * Builds an XML MibData element from the tables held in an OCF configuration, grouped under one
 * MIB element per MIB definition. writeConfigData collects the distinct definitions and orders
 * them by name. writeMIB then emits that definition's tables in name order, each as a Table or a
 * Scalar node. Only attributes whose names appear in the supplied set are written, and unreadable
 * values become an exception attribute instead of text.
 */
package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.dom.base.XmlDocHelper;
import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.NoSuchInstance;
import hmi.network.mib.Converter;
import hmi.network.mib.MibDefinition;
import hmi.network.mib.ObjectType;
import hmi.network.mib.Syntax;
import hmi.network.mib.table.AttributeNotDefinedException;
import hmi.network.mib.table.MibTable;
import hmi.network.mib.table.MibTableEntry;
import hmi.network.ocf.OCFConfig;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@GwtIncompatible
class MIBConfigWriter extends SQLConfigWriter {

    private final OCFConfig ocfConfig;
    /**
     * Names of attributes to emit; any attribute not in this set is left out of both scalar and
     * table output.
     */
    private final Set<String> allAttributes;

    MIBConfigWriter(XmlDocHelper xmlHelper, OCFConfig ocfConfig, Set<String> allAttributes) {
        super(xmlHelper);
        this.ocfConfig = ocfConfig;
        this.allAttributes = allAttributes;
    }

    @Override
    Element writeConfigData(Document doc) {
        Element configData = createElementNS(doc, "MibData");
        // The HashSet collapses tables that share an equal MibDefinition to one entry. Sorting by
        // name afterwards keeps the output order independent of the set's iteration order.
        Set<MibDefinition> mibSet = new HashSet<>();
        ocfConfig
                .getTables()
                .forEach(table -> mibSet.add(table.getParentAttribute().getMIBDefintion()));
        mibSet.stream()
                .sorted((t, t1) -> t.getName().compareTo(t1.getName()))
                .forEach(mibReference -> writeMIB(doc, mibReference, configData, allAttributes));
        return configData;

    }

    private void writeMIB(Document doc, MibDefinition refStructMib, Element configData, Set<String> allAttributes) {
        Element mibElement = createNamedElement(doc, "MIB", refStructMib.getName());
        configData.appendChild(mibElement);
        ocfConfig.getTables()
                .stream()
                .filter(t -> t.getParentAttribute().getMIBDefintion().getName().equals(refStructMib.getName()))
                .sorted((t, t1) -> t.getName().compareTo(t1.getName()))
                .forEach(table -> {
                    // A parent whose qualified name ends in Entry is treated as a table row type,
                    // so ifEntry, for example, yields a Table element. Any other parent yields a
                    // Scalar.
                    Element nodeElement = table.getParentAttribute().getFullyQualifiedName2().getName().endsWith("Entry")
                            ? writeTable(doc, table, allAttributes)
                            : writeScalar(doc, table, allAttributes);
                    mibElement.appendChild(nodeElement);
                });
    }

    private Element writeScalar(Document doc, MibTable clientTable, Set<String> allAttributes) {
        Element scalar = createNamedElement(doc, "Scalar", clientTable.getParentAttribute().getName());

        // Scalar values are read from the entry at index 0. A null entry marks every selected
        // attribute as noSuchObject.
        MibTableEntry entry = clientTable.getEntryAt(0);
        List<ObjectType> attrList = Arrays.asList(clientTable.getAttributes());
        attrList.stream()
                .filter(t -> allAttributes.contains(t.getName()))
                .forEach(varName -> {
                    Element attribute = createNamedElement(doc, "Attribute", varName.getName());
                    if (entry == null) {
                        attribute.setAttribute("exception", "noSuchObject");
                    } else {
                        try {
                            ASN1Class value = entry.getValue(varName.getName());
                            // For scalars, both an absent value and the NoSuchInstance marker map
                            // to noSuchObject.
                            if (value == null) {
                                attribute.setAttribute("exception", "noSuchObject");
                            } else if (NoSuchInstance.INSTANCE.equals(value)) {
                                attribute.setAttribute("exception", "noSuchObject");
                            } else {
                                Syntax syntax = varName.getSyntax();
                                // The attribute's own syntax renders the ASN.1 value as text, with
                                // no extra converter applied.
                                final String stringValue = syntax.convertAsn1Object2String(value, Syntax.Format.converter, Converter.NONE_CONVERTER);
                                attribute.setTextContent(stringValue);
                            }
                        } catch (AttributeNotDefinedException e) {
                            // An attribute the entry does not define is reported as noChild, and
                            // the remaining attributes of the scalar are still written.
                            attribute.setAttribute("exception", "noChild");
                        }
                    }
                    scalar.appendChild(attribute);
                });
        return scalar;
    }

    private Element writeTable(Document doc, MibTable clientTable, Set<String> allAttributes) {
        Element table = createNamedElement(doc, "Table", clientTable.getName());
        // The parent is cast to ObjectType so its leaf columns can be enumerated. Each row then
        // gets one Attribute per selected leaf, in sorted leaf order.
        final ObjectType entryAttribute = (ObjectType) clientTable.getParentAttribute();
        clientTable.getEntryList()
                .stream()
                .forEach(tableEntry -> {
                    Element entry = createElementNS(doc, "Entry");
                    entryAttribute.getAllLeafObjectsSorted()
                            .stream()
                            .filter(varName -> allAttributes.contains(varName))
                            .forEach(varName -> {
                                Element attribute = createNamedElement(doc, "Attribute", varName);
                                ASN1Class value = tableEntry.getValue(varName);
                                // Unlike scalars, a missing cell in a table row is reported as
                                // noSuchInstance, while the NoSuchInstance marker itself becomes
                                // noSuchObject.
                                if (value == null) {
                                    attribute.setAttribute("exception", "noSuchInstance");
                                } else if (NoSuchInstance.INSTANCE.equals(value)) {
                                    attribute.setAttribute("exception", "noSuchObject");
                                } else {
                                    // The syntax is looked up per column by resolving the leaf
                                    // name in the parent's MIB definition.
                                    final Syntax syntax = entryAttribute.getMIBDefintion().resolveObjectType(varName).getSyntax();
                                    attribute.appendChild(doc.createTextNode(syntax.convertAsn1Object2String(value, Syntax.Format.converter, Converter.NONE_CONVERTER)));
                                }
                                entry.appendChild(attribute);

                            });
                    table.appendChild(entry);
                });
        return table;
    }

}
