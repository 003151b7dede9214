/*
 * One page of pins plus the total item count and page count.
 */
package com.belnera.retrofit;

import java.util.List;

public class PagedResult {
    public int totalCount, totalPages;
    public List<Pin> results;
}
