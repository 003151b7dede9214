package io.realm;

import java.util.ArrayList;

/**
 * Stand-in for Realm's list field: a plain list of model objects held in the owning object.
 */
public class RealmList<E> extends ArrayList<E> {

    public RealmList() {
    }
}
