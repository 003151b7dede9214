package com.quickblox.chat.request;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the QuickBlox SDK: the changes of a group dialog update ("push_all", "pull_all" ids, "name"). */
public class QBDialogRequestBuilder {

    private final Map<String, Object> rules = new HashMap<>();

    public QBDialogRequestBuilder addUsers(Integer... userIds) {
        ids("push_all").addAll(Arrays.asList(userIds));
        return this;
    }

    public QBDialogRequestBuilder removeUsers(Integer... userIds) {
        ids("pull_all").addAll(Arrays.asList(userIds));
        return this;
    }

    public QBDialogRequestBuilder setName(String name) {
        rules.put("name", name);
        return this;
    }

    public Map<String, Object> getRules() {
        return rules;
    }

    @SuppressWarnings("unchecked")
    private List<Integer> ids(String rule) {
        if (!rules.containsKey(rule)) {
            rules.put(rule, new ArrayList<Integer>());
        }
        return (List<Integer>) rules.get(rule);
    }
}
