package io.realm;

/**
 * Stand-in for the Realm library (io.realm.RealmObject): the base class of stored models. The
 * in-memory store of this stand-in keeps the model objects themselves, so the object that
 * createObject returns is the stored row and its setters change it, as on a managed Realm object.
 */
public abstract class RealmObject {
    transient Realm realm;

    public boolean isManaged() {
        return realm != null;
    }

    public boolean isValid() {
        return realm == null || realm.contains(this);
    }

    public void deleteFromRealm() {
        if (realm == null) {
            throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        }
        realm.remove(this);
    }
}
