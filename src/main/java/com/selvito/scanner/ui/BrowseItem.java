/*
 * Pairs a row type with its content for BrowseAdapter: 0 is button text, 1 header text, 2 a
 * ScannerItem.
 */
package com.selvito.scanner.ui;

public class BrowseItem {

    private Object content;
    private int type;

    public BrowseItem(int type, Object content) {
        this.type = type;
        this.content = content;
    }

    public Object getContent() {
        return this.content;
    }

    public int getType() {
        return this.type;
    }
}
