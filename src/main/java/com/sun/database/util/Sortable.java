package com.sun.database.util;

/**
 * Base of records that can be put in order; each subclass says how two of its
 * records compare.
 */

public abstract class Sortable implements Comparable<Sortable> {

    public abstract int compareTo(Sortable r2);
}
