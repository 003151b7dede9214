/*
 * One lead import record: id, date, cost, item count and progress.
 */
package com.belnera.retrofit;

import java.util.Date;

public class LeadImport {
    public String id;
    public Date date;
    public int cost;
    public int numberOfItems;
    public int progress;
}
