/*
 * One row of the recent list: kind HEADER carries a title String, and kind VALUE carries a
 * ScannerItem, as RecentFragment builds them.
 */
package com.selvito.scanner.ui;

public class RecentItem
{
    public static final int HEADER = 0;
    public static final int VALUE = 1;

    private int kind;
    private Object value;

    public RecentItem(int kind, Object value)
    {
        this.kind = kind;
        this.value = value;
    }

    public Object getValue()
    {
        return value;
    }

    public int getKind()
    {
        return kind;
    }
}
