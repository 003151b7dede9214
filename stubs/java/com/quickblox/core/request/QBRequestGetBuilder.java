package com.quickblox.core.request;

/** Stand-in for the QuickBlox SDK: the sort direction of a list request. */
public class QBRequestGetBuilder {

    private Boolean sortDescending;

    /** Each list has one date to sort by (last message, or sent date), so the field only names it. */
    public QBRequestGetBuilder sortAsc(String field) {
        sortDescending = false;
        return this;
    }

    public QBRequestGetBuilder sortDesc(String field) {
        sortDescending = true;
        return this;
    }

    /** Null when no order was asked for. */
    public Boolean getSortDescending() {
        return sortDescending;
    }
}
