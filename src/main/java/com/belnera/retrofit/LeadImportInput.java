/*
 * Request body for a lead import: agreement flag, target status, assignee, territory options, the
 * area polygon and the search parameters.
 */
package com.belnera.retrofit;

import java.util.List;

public class LeadImportInput {
    public boolean agreementSigned;
    public String targetStatus;
    public String userAssignedTo;
    public String territoryName;
    public boolean createTerritory;
    public List<LeadLatLon> polygon;
    public List<LeadSearchParam> searchParams;
}
