package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Realm library (io.realm.RealmQuery): filters the in-memory rows of one class by
 * field values, read by reflection; a field name that the class lacks is an error, as in Realm.
 */
public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<String> fieldNames = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return condition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return condition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return condition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return condition(fieldName, value);
    }

    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>(realm);
        for (E row : realm.rows(clazz)) {
            if (matches(row)) {
                results.add(row);
            }
        }
        return results;
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    private RealmQuery<E> condition(String fieldName, Object value) {
        field(clazz, fieldName);
        fieldNames.add(fieldName);
        values.add(value);
        return this;
    }

    private boolean matches(E row) {
        for (int i = 0; i < fieldNames.size(); i++) {
            Object actual = value(row, fieldNames.get(i));
            Object expected = values.get(i);
            boolean equal;
            // Any two numbers match by long value, and a value of the wrong type just fails to
            // match, whereas Realm rejects a value whose type differs from the field's.
            if (actual instanceof Number && expected instanceof Number) {
                equal = ((Number) actual).longValue() == ((Number) expected).longValue();
            } else {
                equal = actual == null ? expected == null : actual.equals(expected);
            }
            if (!equal) {
                return false;
            }
        }
        return true;
    }

    static Object value(Object row, String fieldName) {
        try {
            return field(row.getClass(), fieldName).get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Field field(Class<?> clazz, String fieldName) {
        for (Class<?> c = clazz; c != RealmObject.class; c = c.getSuperclass()) {
            try {
                // Only a plain field name is found; a dotted link path, which Realm accepts, ends
                // in the error below.
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in class '" + clazz.getSimpleName() + "'.");
    }
}
