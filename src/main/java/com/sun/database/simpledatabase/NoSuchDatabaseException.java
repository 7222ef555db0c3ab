package com.sun.database.simpledatabase;

/**
 * Exception thrown when the requested database does not exist.
 *
 */
public class NoSuchDatabaseException extends Exception {

    /**
     * Without a message, getMessage() returns null; the string form gives context.
     */
    public NoSuchDatabaseException() {}

    public NoSuchDatabaseException(String string) {
	super(string);
    }
}
