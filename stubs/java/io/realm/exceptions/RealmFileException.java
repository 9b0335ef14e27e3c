package io.realm.exceptions;

/**
 * Stand-in for the Realm library (io.realm.exceptions.RealmFileException): thrown when the store
 * of a configuration cannot be opened.
 */
public class RealmFileException extends RuntimeException {
    public RealmFileException(String message) {
        super(message);
    }
}
