/*
 * Holds the pin list's current sort column and direction, which the fragment changes in place, and
 * turns them into the server's orderBy text as the field name, a space and "asc" or "desc".
 */
package com.belnera.fragments.list;

public class SortHolder {
    private SortTypes mType;
    private boolean mIsAscending;

    public SortHolder(SortTypes type, boolean isAscending) {
        mType = type;
        mIsAscending = isAscending;
    }

    /**
     * Example: ADDRESS ascending gives "Location.Address asc"; DATE descending gives "UpdateDate
     * desc".
     */
    public String getQueryString() {
        String orderBuilder = "";
        switch (getType()) {
            case DATE:
                orderBuilder += "UpdateDate";
                break;
            case ADDRESS:
                orderBuilder += "Location.Address";
                break;
            case STATUS:
                orderBuilder += "Status";
                break;
        }

        orderBuilder = orderBuilder + " " + (isAscending() ? "asc" : "desc");

        return orderBuilder;
    }

    public boolean isAscending() {
        return mIsAscending;
    }

    public void setAscending(boolean isAscending) {
        mIsAscending = isAscending;
    }

    public SortTypes getType() {
        return mType;
    }

    public void setType(SortTypes type) {
        mType = type;
    }
}
