/*
 * Holds filter criteria passed once to the constructor: status and user lists, a date range and a
 * date type. There are no setters. The two lists are rendered in two forms: as JSON arrays through
 * Gson, or as a pipe-joined string. The constructor stores the list references exactly as passed,
 * so changes the caller makes to those lists afterwards show in the getters and in every
 * serialized form.
 */
package com.belnera.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

/**
 * Class that defines a client side filter
 */
public class Filter {
    private List<String> statuses;
    private String dateFrom;
    private String dateTo;
    private String dateType;
    private List<String> users;

    public Filter(List<String> statuses, String dateFrom, String dateTo, List<String> users, String dateType) {
        this.statuses = statuses;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.users = users;
        this.dateType = dateType;
    }

    /**
     * Returns null when users is null; otherwise a JSON array such as ["a","b"], and an empty list
     * gives [].
     */
    public String getSerializedUsers() {
        String squashed = null;
        if (users != null) {
            Gson gson = new GsonBuilder().create();
            squashed = gson.toJson(users);
        }

        return squashed;
    }

    public String getSerializedStatuses() {
        String squashed = null;
        if (statuses != null) {
            Gson gson = new GsonBuilder().create();
            squashed = gson.toJson(statuses);
        }

        return squashed;
    }

    /**
     * Puts | between items but not after the last one, so ["a","b","c"] gives "a|b|c". A null or
     * empty list gives "", and a null element is appended as the text "null".
     */
    public String getServerFormattedUsers() {
        String squashed = "";
        if (users != null) {
            for (int i = 0; i < users.size(); i ++) {
                String user = users.get(i);
                squashed = squashed + user;
                if (i + 1 < users.size()) {
                    squashed = squashed + "|";
                }
            }
        }

        return squashed;
    }

    public String getServerFormattedStatuses() {
        String squashed = "";
        if (statuses != null) {
            int i = 0;
            // Does the same join as the users form, but with a for-each loop; the manual counter i
            // is what lets it skip the separator after the last status.
            for (String status : statuses) {
                squashed = squashed + status;
                if (i + 1 < statuses.size()) {
                    squashed = squashed + "|";
                }
                i ++;
            }
        }

        return squashed;
    }

    public List<String> getStatuses() {
        return statuses;
    }

    public String getDateFrom() {
        return dateFrom;
    }

    public String getDateTo() {
        return dateTo;
    }

    public List<String> getUsers() {
        return users;
    }

    public String getDateType() {
        return dateType;
    }
}
