/*
 * Lead search response: a search id, plus results whose name, email and phone are read from their
 * custom values by field name.
 */
package com.belnera.retrofit;

import com.belnera.helpers.managers.FieldHelper;

import java.util.List;

public class LeadResults {
    String searchId;
    public List<LeadResult> results;

    public static class LeadResult {
        public List<Pin.CustomValue> customValues;

        public String getName() {
            return getFieldByName("Name");
        }

        public String getEmail() {
            return getFieldByName("Email");
        }

        public String getPhone() {
            return getFieldByName("Phone");
        }

        /**
         * Looks up the field definition by name through FieldHelper. It then returns
         * value.toString() of the first custom value with that definition id, or null if none
         * matches.
         */
        private String getFieldByName(String name) {
            com.belnera.realm.Field nameField = FieldHelper.getInstance().fieldByName(name);
            String s = null;
            for (Pin.CustomValue cv : customValues) {
                if (cv.definitionId == nameField.realmGet$id()) {
                    s = cv.value.toString();
                    break;
                }
            }
            return s;
        }
    }

    public static class LeadQuery {
        /**
         * Address parts used to form a lead query.
         */
        public String PhysicalAddress;
        public String PhysicalCity;
        public String PhysicalZip;
    }
}
