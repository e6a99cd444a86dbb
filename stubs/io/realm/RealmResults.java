package io.realm;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Stand-in for the Realm database library (io.realm), which cannot load on the JVM: the rows a
 * query found (the stored rows themselves), as a list.
 */
public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    private final transient Realm.Store store;

    RealmResults(Realm.Store store) {
        this.store = store;
    }

    /**
     * A new result list ordered by the field's values: null first when ascending, strings without
     * regard to case first; equal values keep their order.
     */
    public RealmResults<E> sort(String field, Sort sort) {
        Comparator<E> order = (a, b) -> compare(Realm.get(a, field), Realm.get(b, field));
        RealmResults<E> sorted = new RealmResults<>(store);
        sorted.addAll(this);
        sorted.sort(sort == Sort.DESCENDING ? order.reversed() : order);
        return sorted;
    }

    /**
     * Deletes these rows from the store (inside a write transaction) and empties this list.
     */
    public boolean deleteAllFromRealm() {
        store.remove(this);
        boolean deleted = !isEmpty();
        clear();
        return deleted;
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof String) {
            int result = ((String) a).compareToIgnoreCase((String) b);
            if (result != 0) {
                return result;
            }
        }
        return ((Comparable<Object>) a).compareTo(b);
    }
}
