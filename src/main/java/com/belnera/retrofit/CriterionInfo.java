/*
 * One lead search criterion with a code, a display name, a type and a map from allowed value keys
 * to labels. It turns a chosen LeadSearchParam into display text.
 */
package com.belnera.retrofit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CriterionInfo {
    public String code;
    public String name;
    public String type;
    public Map<String, String> possibleValues;

    /**
     * Copies the entries into a list in the map's iteration order; possibleValues must be
     * non-null.
     */
    public List<Map.Entry<String, String>> possibleValuesList() {
        List<Map.Entry<String, String>> list = new ArrayList<>();
        for (Map.Entry<String, String> e : possibleValues.entrySet()) {
            list.add(e);
        }
        return list;
    }

    /**
     * value1 is a comma-separated list of keys. For example, "a" returns the label for key "a", or
     * null if that key is absent, while "a,b,c" returns "3 selected".
     */
    public String prettyText(LeadSearchParam searchParam) {
        String s;
        List<String> split = Arrays.asList(searchParam.value1.split(","));
        if (split.size() == 1) s = possibleValues.get(searchParam.value1);
        else s = split.size() + " selected";
        return s;
    }

    public Type type() {
        // Only "SingleChoice", in any letter case, maps to Single; any other text maps to Multi,
        // and a null type throws.
        return type.equalsIgnoreCase("SingleChoice") ? Type.Single : Type.Multi;
    }

    public enum Type {
        Single,
        Multi,
    }
}
