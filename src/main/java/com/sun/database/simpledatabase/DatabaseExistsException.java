package com.sun.database.simpledatabase;

/**
 * Exception thrown when user tries to overwrite a database file or a part thereof.
 *
 */
public class DatabaseExistsException extends Exception {

    /**
     * The no-argument form leaves getMessage() returning null.
     */
    public DatabaseExistsException() {}

    public DatabaseExistsException(String string) {
	super(string);
    }
}
