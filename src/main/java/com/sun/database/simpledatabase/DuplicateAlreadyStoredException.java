package com.sun.database.simpledatabase;

/**
 * Exception thrown when the user attempts to set an access method to allow duplicates but
 * the access method already exists with a different setting. This effectively prohibits any
 * run-time adjustments to the duplicate-allowing ability and helps ensure key integrity.
 * 
 *
 */

public class DuplicateAlreadyStoredException extends Exception {

}
