/*
 * Stand-in for the SMIL helper of this name (not in any served package): a small working
 * replacement that builds the SMIL presentation of an MMS body as an org.w3c.dom Document.
 */
package com.google.android.mms.smil;

import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPart;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Builds SMIL documents for MMS bodies.
 */
public class SmilHelper {
    /**
     * A layout with an image region above a text region, then one 5-second slide (par) per part
     * of the body, in body order, each showing its part by Content-Location.
     */
    public static Document createSmilDocument(PduBody body) {
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        Element smil = append(doc, doc, "smil");
        Element layout = append(doc, append(doc, smil, "head"), "layout");
        set(append(doc, layout, "root-layout"), "width", "100%", "height", "100%");
        set(append(doc, layout, "region"), "id", "Image", "top", "0", "height", "80%");
        set(append(doc, layout, "region"), "id", "Text", "top", "80%", "height", "20%");
        Element smilBody = append(doc, smil, "body");
        for (int i = 0; i < body.getPartsNum(); i++) {
            PduPart part = body.getPart(i);
            String type = new String(part.getContentType());
            byte[] location = part.getContentLocation() != null ? part.getContentLocation() : part.getContentId();
            String tag = type.startsWith("text") ? "text" : type.startsWith("image") ? "img"
                    : type.startsWith("video") ? "video" : type.startsWith("audio") ? "audio" : "ref";
            Element media = append(doc, set(append(doc, smilBody, "par"), "dur", "5000ms"), tag);
            set(media, "src", location != null ? new String(location) : "part" + i);
            if (!tag.equals("audio") && !tag.equals("ref")) {
                set(media, "region", tag.equals("text") ? "Text" : "Image");
            }
        }
        return doc;
    }

    private static Element append(Document doc, org.w3c.dom.Node parent, String tag) {
        Element element = doc.createElement(tag);
        parent.appendChild(element);
        return element;
    }

    private static Element set(Element element, String... namesAndValues) {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            element.setAttribute(namesAndValues[i], namesAndValues[i + 1]);
        }
        return element;
    }
}
