package io.realm;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Stand-in for the Realm library (io.realm.RealmResults): the rows a query found, as a List.
 * Unlike Realm's live results it is a snapshot taken when the query ran.
 */
public class RealmResults<E extends RealmObject> extends ArrayList<E> {
    private final Realm realm;

    RealmResults(Realm realm) {
        this.realm = realm;
    }

    /** Ascending by the field's value, nulls first, as Realm sorts. */
    @SuppressWarnings("unchecked")
    public RealmResults<E> sort(String fieldName) {
        RealmResults<E> sorted = new RealmResults<>(realm);
        sorted.addAll(this);
        Collections.sort(sorted, (a, b) -> {
            Comparable<Object> x = (Comparable<Object>) RealmQuery.value(a, fieldName);
            Object y = RealmQuery.value(b, fieldName);
            if (x == null || y == null) {
                return x == null ? (y == null ? 0 : -1) : 1;
            }
            return x.compareTo(y);
        });
        return sorted;
    }

    /** Removes every row of these results from the store; the results are empty afterwards. */
    public boolean deleteAllFromRealm() {
        boolean deleted = !isEmpty();
        for (E row : this) {
            realm.remove(row);
        }
        clear();
        return deleted;
    }
}
