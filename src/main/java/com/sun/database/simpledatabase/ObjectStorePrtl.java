package com.sun.database.simpledatabase;

/**
 * Partial ObjectStore implementation.
 */
public abstract class ObjectStorePrtl implements ObjectStore {

    /**
     * Used by the ObjectStore architecture's AccessMethods to ensure they know the format of the data
     * currently in the ObjectStore. Also useful to test whether an AccessMethod is appropriate for
     * a given data set. AccessMethod relies on objects' implementation of hashcode() to distinguish them.
     *
     */
    public void setAttribute(int dbID, int key) {
    }
}
