/*
 * Stand-in for the SMIL serializer of this name (not in any served package): a small working
 * replacement that writes a SMIL org.w3c.dom Document as XML.
 */
package com.android.dom.smil.parser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes SMIL documents as UTF-8 XML.
 */
public class SmilXmlSerializer {
    /**
     * Writes the document's elements and attributes (no XML declaration); an I/O error becomes
     * an IllegalStateException.
     */
    public static void serialize(Document smilDoc, OutputStream out) {
        try {
            Writer writer = new OutputStreamWriter(out, "UTF-8");
            write(writer, smilDoc.getDocumentElement());
            writer.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Writer writer, Element element) throws IOException {
        writer.write('<' + element.getTagName());
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            writer.write(' ' + attribute.getNodeName() + "=\"" + escape(attribute.getNodeValue()) + '"');
        }
        boolean empty = true;
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                if (empty) {
                    writer.write('>');
                    empty = false;
                }
                write(writer, (Element) child);
            }
        }
        writer.write(empty ? "/>" : "</" + element.getTagName() + '>');
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
