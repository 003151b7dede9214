/*
 * Columns the pin list can sort by, each mapped to a server field by SortHolder.
 */
package com.belnera.fragments.list;

public enum SortTypes {
    DATE,
    STATUS,
    ADDRESS
}
