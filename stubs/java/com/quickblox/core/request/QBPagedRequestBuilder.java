package com.quickblox.core.request;

/** Stand-in for the QuickBlox SDK: the page size (10 by default) of a user list; the first page is asked. */
public class QBPagedRequestBuilder {

    private int perPage = 10;

    public QBPagedRequestBuilder setPerPage(int perPage) {
        this.perPage = perPage;
        return this;
    }

    public int getPerPage() {
        return perPage;
    }
}
