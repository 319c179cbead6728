/*
 * One search list row: kind BUTTON carries a String label, and kind DETAIL carries a Station, as
 * SearchAdapter binds them.
 */
package com.selvito.scanner.ui;

public class SearchItem
{
    public static final int BUTTON = 0;
    public static final int DETAIL = 1;

    private int kind;
    private Object value;

    public SearchItem(int kind, Object value)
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
