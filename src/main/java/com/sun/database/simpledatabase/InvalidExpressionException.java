package com.sun.database.simpledatabase;

/**
 * Exception thrown when a logical expression cannot be parsed
 * into a coherent logical structure based on format and availability
 * of required objects and access methods.
 *
 */

public class InvalidExpressionException extends Exception {
}
