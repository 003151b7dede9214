/*
 * Node of the company user tree, with names, level, status and child nodes.
 */
package com.belnera.retrofit;

import java.util.ArrayList;
import java.util.List;

public class HierarchyUser {
    public int userId;
    public String firstName;
    public String lastName;
    public int hierarchyLevel;
    public String status;
    public List<HierarchyUser> children;

    /**
     * Flattens the tree depth-first, each parent before its children. For example, root A with
     * children B (which has child C) and D gives A, B, C, D. Every node's children list must be
     * non-null.
     */
    public static List<HierarchyUser> flatArrayFromUser(HierarchyUser u) {
        List<HierarchyUser> list = new ArrayList<>();
        list.add(u);
        for (HierarchyUser user : u.children) list.addAll(flatArrayFromUser(user));
        return list;
    }

    public String fullName() {
        return firstName + " " + lastName;
    }

    @Override
    public String toString() {
        return fullName();
    }
}
