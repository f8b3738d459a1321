package com.calvabex.alertbar;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Small DOM helper for the alert bar feeds (RSS items).
 */
public class XmlDOMParser {

    /**
     * Returns null when the stream is missing or is not well-formed XML.
     */
    public Document getDocument(InputStream is) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (is != null) is.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Trimmed text of the first element named tag under item, or "" when there is none.
     */
    public String getValue(Element item, String tag) {
        NodeList nodes = item.getElementsByTagName(tag);
        if (nodes.getLength() == 0) {
            return "";
        }
        return nodes.item(0).getTextContent().trim();
    }
}
