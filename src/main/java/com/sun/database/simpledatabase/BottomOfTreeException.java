package com.sun.database.simpledatabase;

/**
 * Specialized exception thrown when a bottom of tree has been
 *  reached during the scheme finding method
 *
 */

public class BottomOfTreeException extends Exception {
}
