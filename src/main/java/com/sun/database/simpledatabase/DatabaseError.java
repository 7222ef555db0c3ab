package com.sun.database.simpledatabase;

/**
 * Error indicating that a crucial resource has been deleted or is otherwise unavailable.
 *
 */

public class DatabaseError extends Error {

    /**
     * Error rather than Exception, so callers need not declare or catch it.
     */
    public DatabaseError(String reason) {
	super(reason);
    }

    public DatabaseError(Exception e, String reason) {
	super(reason);
    }
}
