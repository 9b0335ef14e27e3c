package io.realm.exceptions;

/**
 * Stand-in for the Realm library (io.realm.exceptions.RealmError): an unrecoverable store error.
 */
public class RealmError extends Error {
    public RealmError(String message) {
        super(message);
    }
}
