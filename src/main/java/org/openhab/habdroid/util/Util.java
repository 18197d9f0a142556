/*
 * Turns an XML sitemap document into OpenHABSitemap objects. Widgets and items are found by tag
 * name, and each field is read from the text of the first direct child element with that tag. A
 * missing child gives null.
 */
package org.openhab.habdroid.util;

import org.openhab.habdroid.model.OpenHABSitemap;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

public class Util {

    /**
     * Every sitemap element of the document, in document order, with the widgets nested in it.
     */
    public static List<OpenHABSitemap> parseSitemapList(Document document) {
        List<OpenHABSitemap> sitemaps = new ArrayList<>();
        // getElementsByTagName searches at every depth, so a sitemap element nested anywhere is
        // listed too.
        NodeList sitemapNodes = document.getElementsByTagName("sitemap");
        for (int i = 0; i < sitemapNodes.getLength(); i++) {
            Element sitemapElement = (Element) sitemapNodes.item(i);
            OpenHABSitemap sitemap = new OpenHABSitemap(childText(sitemapElement, "name"),
                    childText(sitemapElement, "label"));
            // Also searches at every depth, so widgets nested inside other widgets end up in one
            // flat list, in document order.
            NodeList widgetNodes = sitemapElement.getElementsByTagName("widget");
            for (int j = 0; j < widgetNodes.getLength(); j++) {
                Element widget = (Element) widgetNodes.item(j);
                // Only a direct child item counts, so a widget does not take the item of a widget
                // nested inside it.
                Element item = childElement(widget, "item");
                sitemap.getWidgets().add(new OpenHABSitemap.Widget(childText(widget, "type"),
                        childText(widget, "label"),
                        item == null ? null : childText(item, "name"),
                        item == null ? null : childText(item, "state")));
            }
            sitemaps.add(sitemap);
        }
        return sitemaps;
    }

    private static Element childElement(Element parent, String tagName) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            // The node name includes any namespace prefix, so a prefixed tag does not match.
            if (child instanceof Element && child.getNodeName().equals(tagName)) {
                return (Element) child;
            }
        }
        return null;
    }

    private static String childText(Element parent, String tagName) {
        Element child = childElement(parent, tagName);
        // getTextContent joins all descendant text. An empty element gives an empty string, not
        // null.
        return child == null ? null : child.getTextContent();
    }
}
