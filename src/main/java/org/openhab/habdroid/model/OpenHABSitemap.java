package org.openhab.habdroid.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One sitemap of a sitemap document: its name, label and widgets.
 */
public class OpenHABSitemap {
    private final String name;
    private final String label;
    private final List<Widget> widgets = new ArrayList<>();

    public OpenHABSitemap(String name, String label) {
        this.name = name;
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public List<Widget> getWidgets() {
        return widgets;
    }

    /**
     * A widget with the item it controls; itemName and state are null when it has no item.
     */
    public static class Widget {
        public final String type;
        public final String label;
        public final String itemName;
        public final String state;

        public Widget(String type, String label, String itemName, String state) {
            this.type = type;
            this.label = label;
            this.itemName = itemName;
            this.state = state;
        }
    }
}
