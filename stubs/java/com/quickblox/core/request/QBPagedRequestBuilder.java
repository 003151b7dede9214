package com.quickblox.core.request;

/** Stand-in for the QuickBlox SDK: page (from 1) and page size (10 by default) of a user list. */
public class QBPagedRequestBuilder {

    private int page = 1;
    private int perPage = 10;

    public QBPagedRequestBuilder setPage(int page) {
        this.page = page;
        return this;
    }

    public QBPagedRequestBuilder setPerPage(int perPage) {
        this.perPage = perPage;
        return this;
    }

    public int getPage() {
        return page;
    }

    public int getPerPage() {
        return perPage;
    }
}
