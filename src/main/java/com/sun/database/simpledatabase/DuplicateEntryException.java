package com.sun.database.simpledatabase;

/**
 * Specialized exception thrown when a given element
 *  insertion would create a duplicate (for element types that should not allow them).
 *
 */

public class DuplicateEntryException extends Exception {

    public DuplicateEntryException() {}

    /**
     * transferContentsTo uses this form when the target refuses duplicates the source allows.
     */
    public DuplicateEntryException(String string) {
	super(string);
    }
}
