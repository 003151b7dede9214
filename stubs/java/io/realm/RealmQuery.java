package io.realm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for Realm's query: each condition is added to this query, which is returned, and the
 * conditions are tested on the store's rows when a find method runs. A field name may be a link
 * path such as "status.name".
 */
public class RealmQuery<E extends RealmModel> {

    /** Tests a field value. */
    private interface Test {
        boolean test(Object value);
    }

    private final Class<E> clazz;
    private final List<String> paths = new ArrayList<>();
    private final List<Test> tests = new ArrayList<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String field, final String value) {
        return add(field, v -> Realm.same(v, value));
    }

    public RealmQuery<E> equalTo(String field, final Integer value) {
        return add(field, v -> Realm.same(v, value));
    }

    public RealmQuery<E> equalTo(String field, final Boolean value) {
        return add(field, v -> Realm.same(v, value));
    }

    public RealmQuery<E> isNotNull(String field) {
        return add(field, v -> v != null);
    }

    public RealmQuery<E> in(String field, final String[] values) {
        return add(field, v -> {
            for (String value : values) if (Realm.same(v, value)) return true;
            return false;
        });
    }

    public RealmQuery<E> greaterThan(String field, final Date value) {
        return add(field, v -> v != null && ((Date) v).after(value));
    }

    public RealmQuery<E> lessThan(String field, final Date value) {
        return add(field, v -> v != null && ((Date) v).before(value));
    }

    /** The first matching row in insertion order, or null. */
    public E findFirst() {
        for (E row : Realm.rows(clazz)) if (matches(row)) return row;
        return null;
    }

    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>();
        for (E row : Realm.rows(clazz)) if (matches(row)) results.add(row);
        return results;
    }

    /** Sorts by one field; null values come first in ascending order and last in descending. */
    @SuppressWarnings("unchecked")
    public RealmResults<E> findAllSorted(final String field, Sort sort) {
        RealmResults<E> results = findAll();
        Comparator<E> order = (a, b) -> {
            Object x = value(a, field);
            Object y = value(b, field);
            if (x == null || y == null) return x == null ? (y == null ? 0 : -1) : 1;
            return ((Comparable<Object>) x).compareTo(y);
        };
        results.sort(sort == Sort.ASCENDING ? order : order.reversed());
        return results;
    }

    private RealmQuery<E> add(String path, Test test) {
        paths.add(path);
        tests.add(test);
        return this;
    }

    private boolean matches(Object row) {
        for (int i = 0; i < tests.size(); i++) {
            if (!tests.get(i).test(value(row, paths.get(i)))) return false;
        }
        return true;
    }

    /** Follows the dotted path through the public fields; a null link gives null. */
    private static Object value(Object object, String path) {
        for (String name : path.split("\\.")) {
            if (object == null) return null;
            try {
                object = object.getClass().getField(name).get(object);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Invalid field name: " + path, e);
            }
        }
        return object;
    }
}
