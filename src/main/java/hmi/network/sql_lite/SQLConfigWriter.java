package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.dom.base.XmlDocHelper;
import hmi.network.mops.MopsConstants;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the data a connection read or wrote as an XML document (the log written on commit). The
 * subclass builds the document's root element; its elements live in the MOPS namespace.
 */
@GwtIncompatible
abstract class SQLConfigWriter {

    private final XmlDocHelper xmlHelper;

    SQLConfigWriter(XmlDocHelper xmlHelper) {
        this.xmlHelper = xmlHelper;
    }

    abstract Element writeConfigData(Document doc);

    Element createElementNS(Document doc, String tag) {
        return doc.createElementNS(MopsConstants.MOPS_NAMESPACE, tag);
    }

    Element createNamedElement(Document doc, String tag, String name) {
        Element element = createElementNS(doc, tag);
        element.setAttribute("name", name);
        return element;
    }

    void write(OutputStream out) throws IOException {
        Document doc = xmlHelper.createDocument();
        // The root element must be created with this same document, because the DOM's appendChild
        // rejects a node that belongs to another document.
        doc.appendChild(writeConfigData(doc));
        // The XML text is written as UTF-8 bytes and flushed, but the stream is left open for the
        // caller to close.
        out.write(xmlHelper.transformToString(doc).getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
