package com.quickblox.core.request;

/** Stand-in for the QuickBlox SDK: skip, limit and sort direction of a list request. */
public class QBRequestGetBuilder {

    private int skip;
    private int limit;
    private Boolean sortDescending;

    public QBRequestGetBuilder setSkip(int skip) {
        this.skip = skip;
        return this;
    }

    /** 0 (the default) means no limit. */
    public QBRequestGetBuilder setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    /** Each list has one date to sort by (last message, or sent date), so the field only names it. */
    public QBRequestGetBuilder sortAsc(String field) {
        sortDescending = false;
        return this;
    }

    public QBRequestGetBuilder sortDesc(String field) {
        sortDescending = true;
        return this;
    }

    public int getSkip() {
        return skip;
    }

    public int getLimit() {
        return limit;
    }

    /** Null when no order was asked for. */
    public Boolean getSortDescending() {
        return sortDescending;
    }
}
