package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Stand-in for the Realm database library (io.realm), which cannot load on the JVM: conditions
 * on the fields of one row class, read by name, run when a find or count is called.
 */
public class RealmQuery<E extends RealmObject> {

    private final Realm.Store store;
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();

    RealmQuery(Realm.Store store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String field, String value) {
        conditions.add(row -> Objects.equals(Realm.get(row, field), value));
        return this;
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        conditions.add(row -> Objects.equals(Realm.get(row, field), value));
        return this;
    }

    public RealmQuery<E> contains(String field, String value, Case casing) {
        conditions.add(row -> {
            Object actual = Realm.get(row, field);
            if (actual == null || value == null) {
                return false;
            }
            if (casing == Case.INSENSITIVE) {
                return actual.toString().toLowerCase(Locale.ROOT)
                        .contains(value.toLowerCase(Locale.ROOT));
            }
            return actual.toString().contains(value);
        });
        return this;
    }

    /**
     * The matching rows in the order they were stored.
     */
    public RealmResults<E> findAll() {
        // Unlike Realm, whose RealmResults stay live and update with later writes, this stub tests
        // every condition at call time and copies the matching rows into a plain list, so rows
        // stored or deleted afterwards never appear in or leave it.
        RealmResults<E> results = new RealmResults<>(store);
        for (RealmObject row : store.rows(clazz)) {
            boolean matches = true;
            for (Predicate<Object> condition : conditions) {
                matches = matches && condition.test(row);
            }
            if (matches) {
                results.add(clazz.cast(row));
            }
        }
        return results;
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    public RealmResults<E> findAllSorted(String field) {
        return findAll().sort(field, Sort.ASCENDING);
    }

    public RealmResults<E> findAllSorted(String field, Sort sort) {
        return findAll().sort(field, sort);
    }

    public long count() {
        return findAll().size();
    }
}
