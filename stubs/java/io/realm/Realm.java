package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for Realm: an in-memory object store shared by every instance in the process. A managed
 * object is the model object itself (one instance per row), read and written through its public
 * fields, so queries hand back the same instance each time.
 *
 * Change listeners: after a commit, the listeners of an object fire when in that transaction the
 * object was created, passed to copyToRealmOrUpdate/insertOrUpdate, or deleted, or when one of its
 * field values differs from the value it had at beginTransaction (a list field differs when its
 * elements do). They run on the main Looper when there is one, else at once.
 */
public class Realm {

    /** Rows per model class in insertion order. Its monitor guards every static map here. */
    private static final Map<Class<?>, List<RealmObject>> TABLES = new LinkedHashMap<>();
    /** Held from beginTransaction to commitTransaction, so one thread writes at a time. */
    private static final ReentrantLock WRITE_LOCK = new ReentrantLock();
    private static final Map<RealmObject, List<RealmChangeListener>> LISTENERS = new IdentityHashMap<>();
    /** Field values of the listened objects at beginTransaction. */
    private static final Map<RealmObject, Object[]> BEFORE = new IdentityHashMap<>();
    /** Objects created, copied or deleted in the open transaction. */
    private static final Set<RealmObject> WRITTEN = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Map<Class<?>, Field[]> FIELDS = new HashMap<>();

    public interface Transaction {
        void execute(Realm realm);
    }

    /** The store lives in memory and starts empty, so there is no file to open here. */
    public static void init(Context context) {
    }

    /** No schema version or migration ever applies to a store that starts empty in each process. */
    public static void setDefaultConfiguration(RealmConfiguration configuration) {
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public void close() {
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public boolean isInTransaction() {
        return WRITE_LOCK.isHeldByCurrentThread();
    }

    public void beginTransaction() {
        if (isInTransaction()) throw new IllegalStateException("The Realm is already in a write transaction");
        WRITE_LOCK.lock();
        synchronized (TABLES) {
            BEFORE.clear();
            WRITTEN.clear();
            for (RealmObject o : LISTENERS.keySet()) BEFORE.put(o, values(o));
        }
    }

    @SuppressWarnings("unchecked")
    public void commitTransaction() {
        final List<RealmObject> changed = new ArrayList<>();
        synchronized (TABLES) {
            for (RealmObject o : LISTENERS.keySet()) {
                Object[] before = BEFORE.get(o);
                if (WRITTEN.contains(o) || (before != null && !Arrays.deepEquals(before, values(o)))) changed.add(o);
            }
            BEFORE.clear();
            WRITTEN.clear();
        }
        WRITE_LOCK.unlock();
        if (changed.isEmpty()) return;
        Runnable notify = new Runnable() {
            @Override
            public void run() {
                for (RealmObject o : changed) {
                    for (RealmChangeListener listener : listeners(o)) listener.onChange(o);
                }
                synchronized (TABLES) {
                    for (RealmObject o : changed) if (!o.isValid()) LISTENERS.remove(o);
                }
            }
        };
        Looper main = Looper.getMainLooper();
        if (main != null) new Handler(main).post(notify);
        else notify.run();
    }

    /** Writes made before a failure stay, since the store keeps no undo log. */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } finally {
            commitTransaction();
        }
    }

    /** Runs the transaction at once on the calling thread; the returned task has nothing left to do. */
    public RealmAsyncTask executeTransactionAsync(Transaction transaction) {
        executeTransaction(transaction);
        return new RealmAsyncTask() {
        };
    }

    public <E extends RealmModel> E createObject(Class<E> clazz) {
        synchronized (TABLES) {
            return add(newObject(clazz));
        }
    }

    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        synchronized (TABLES) {
            Field pk = primaryKey(clazz);
            if (pk == null) throw new IllegalArgumentException(clazz.getName() + " has no primary key");
            if (find(clazz, pk, primaryKeyValue) != null) {
                throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue);
            }
            E object = newObject(clazz);
            set(pk, object, primaryKeyValue);
            return add(object);
        }
    }

    /**
     * A managed object is returned as it is. An unmanaged one is copied into the row with the same
     * primary key, or into a new row, and so are the objects it links to.
     */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        synchronized (TABLES) {
            return copy(object);
        }
    }

    public void insertOrUpdate(RealmModel object) {
        copyToRealmOrUpdate(object);
    }

    public void deleteAll() {
        synchronized (TABLES) {
            for (List<RealmObject> rows : TABLES.values()) {
                for (RealmObject o : rows) {
                    o.state = RealmObject.DELETED;
                    WRITTEN.add(o);
                }
            }
            TABLES.clear();
        }
    }

    /** Removes the row and, as a link to a deleted row reads null, clears every link to it. */
    static void delete(final RealmObject object) {
        synchronized (TABLES) {
            if (object.state != RealmObject.MANAGED) throw new IllegalStateException("Object is not managed or already deleted");
            TABLES.get(object.getClass()).remove(object);
            object.state = RealmObject.DELETED;
            WRITTEN.add(object);
            for (List<RealmObject> rows : TABLES.values()) {
                for (RealmObject row : rows) {
                    for (Field f : fields(row.getClass())) {
                        Object v = get(f, row);
                        if (v == object) set(f, row, null);
                        else if (v instanceof RealmList) ((RealmList<?>) v).removeIf(x -> x == object);
                    }
                }
            }
        }
    }

    static void listen(RealmObject object, RealmChangeListener listener, boolean add) {
        synchronized (TABLES) {
            List<RealmChangeListener> list = LISTENERS.get(object);
            if (add) {
                if (list == null) LISTENERS.put(object, list = new ArrayList<>());
                list.add(listener);
            } else if (list != null) {
                list.remove(listener);
                if (list.isEmpty()) LISTENERS.remove(object);
            }
        }
    }

    private static List<RealmChangeListener> listeners(RealmObject object) {
        synchronized (TABLES) {
            List<RealmChangeListener> list = LISTENERS.get(object);
            return list == null ? Collections.<RealmChangeListener>emptyList() : new ArrayList<>(list);
        }
    }

    /** A snapshot of the rows of one class. */
    @SuppressWarnings("unchecked")
    static <E> List<E> rows(Class<E> clazz) {
        synchronized (TABLES) {
            List<RealmObject> rows = TABLES.get(clazz);
            return rows == null ? new ArrayList<E>() : new ArrayList<>((List<E>) rows);
        }
    }

    /** Equality as queries use it: numbers compare by value, so an Integer matches an int field. */
    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        return Objects.equals(a, b);
    }

    @SuppressWarnings("unchecked")
    private static <E> E copy(E object) {
        RealmObject source = (RealmObject) object;
        if (source.state == RealmObject.DELETED) throw new IllegalArgumentException("Object has been deleted");
        if (source.state == RealmObject.MANAGED) {
            WRITTEN.add(source);
            return object;
        }
        Class<?> clazz = object.getClass();
        Field pk = primaryKey(clazz);
        RealmObject target = pk == null ? null : find(clazz, pk, get(pk, object));
        if (target == null) target = (RealmObject) add(newObject(clazz));
        WRITTEN.add(target);
        for (Field f : fields(clazz)) {
            Object v = get(f, object);
            if (f.getType() == RealmList.class) {
                List<Object> items = new ArrayList<>();
                if (v != null) for (Object item : (List<?>) v) items.add(item instanceof RealmObject ? copy(item) : item);
                RealmList<Object> list = (RealmList<Object>) get(f, target);
                if (list == null) set(f, target, list = new RealmList<>());
                list.clear();
                list.addAll(items);
            } else {
                set(f, target, v instanceof RealmObject ? copy(v) : v);
            }
        }
        return (E) target;
    }

    private static RealmObject find(Class<?> clazz, Field pk, Object value) {
        List<RealmObject> rows = TABLES.get(clazz);
        if (rows != null) {
            for (RealmObject row : rows) if (same(get(pk, row), value)) return row;
        }
        return null;
    }

    /** A new object of the class with an empty list in each of its list fields. */
    private static <E> E newObject(Class<E> clazz) {
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            for (Field f : fields(clazz)) if (f.getType() == RealmList.class) set(f, object, new RealmList<>());
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
    }

    private static <E> E add(E object) {
        RealmObject o = (RealmObject) object;
        List<RealmObject> rows = TABLES.get(o.getClass());
        if (rows == null) TABLES.put(o.getClass(), rows = new ArrayList<>());
        rows.add(o);
        o.state = RealmObject.MANAGED;
        WRITTEN.add(o);
        return object;
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field f : fields(clazz)) if (f.isAnnotationPresent(PrimaryKey.class)) return f;
        return null;
    }

    /** The stored fields of a model class: its public instance fields. */
    private static Field[] fields(Class<?> clazz) {
        synchronized (FIELDS) {
            Field[] fields = FIELDS.get(clazz);
            if (fields == null) {
                List<Field> list = new ArrayList<>();
                for (Field f : clazz.getFields()) {
                    if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) list.add(f);
                }
                FIELDS.put(clazz, fields = list.toArray(new Field[0]));
            }
            return fields;
        }
    }

    /** The field values of an object, with lists copied so that a later change shows. */
    private static Object[] values(Object object) {
        Field[] fields = fields(object.getClass());
        Object[] values = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            Object v = get(fields[i], object);
            values[i] = v instanceof List ? new ArrayList<>((List<?>) v) : v;
        }
        return values;
    }

    private static Object get(Field f, Object object) {
        try {
            return f.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field f, Object object, Object value) {
        try {
            f.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
