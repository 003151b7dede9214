package io.realm;

import java.util.ArrayList;

/**
 * Stand-in for Realm's query results: a snapshot list of the matching managed objects.
 */
public class RealmResults<E extends RealmModel> extends ArrayList<E> {

    RealmResults() {
    }
}
