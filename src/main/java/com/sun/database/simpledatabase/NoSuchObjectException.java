package com.sun.database.simpledatabase;

/**
 * Exception thrown when the object in question does not exist in the database.
 */
public class NoSuchObjectException extends Exception {

    public NoSuchObjectException() {}

    /**
     * The string becomes the detail text returned by getMessage().
     */
    public NoSuchObjectException(String string) {
	super(string);
    }
}
