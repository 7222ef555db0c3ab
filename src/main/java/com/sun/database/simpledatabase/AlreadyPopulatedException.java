package com.sun.database.simpledatabase;

/**
 * Exception thrown when the user invokes useAccessMethod() on an active database, thereby
 * possibly losing the use of the relationships formed by the existing access method's population
 * 
 *
 */

public class AlreadyPopulatedException extends Exception {

    public AlreadyPopulatedException() {}

    /**
     * Used by useAccessMethod to pass on the message of a DuplicateAlreadyStoredException.
     */
    public AlreadyPopulatedException(String string) {
	super(string);
    }
}
