package com.sun.database.simpledatabase;

import com.sun.database.util.HierarchicalField;

import java.util.NoSuchElementException;

/**
 * This interface specifies the methods expected to be used by any AccessMethod
 * subclass, adaptor, etc. 
 *
 */

public interface ObjectStore {

    /**
     * Remove the contents of this tree and/or file from disk.
     *
     * @exception IllegalAccessException    if the contents cannot be erased 
     *
     */

    void destroyObjectStore() throws IllegalAccessException;

    /**
     * Tell what class objects in this ObjectStore are
     *
     */

    public String whatClass();

    /**
     * Insert an object into the Store.
     * The ObjectStore object will never hold the only references to any of the data objects
     * kept in it.  Add-in sorting, for example, may use an AccessMethod's inserted entry as the route
     * to the actual data.  Thus, a Store may at any time be called upon to retrieve the object identified
     * by the hash released from an access method.  This also opens up the possibility that
     * The ObjectStore may be able to compress or otherwise operate on the data without altering it for
     * other objects.  ObjectStores sub-classes or adaptors are also responsible for protecting the objects
     * inserted against the garbage collector; this can easily be done with weak references, since only primitives
     * arestored in the AccessMethods themselves.
     * 
     * @param obj           object to be stored 
     * @return hash which refers to the object just added (for storage in Hash or B-Trees)
     * @exception 	IllegalAccessException, for example, if there is no file to write to 
     *
     */

    int insertObject(Object obj) throws IllegalAccessException;

    /**
     * Remove an object from the database.
     *
     * @param handle        identification returned upon previous objectInsert().
     *
     */

    void removeObject(int handle);

    /**
     * Extract a field single of any kind from an object stream in this ObjectStore.
     *
     * @param accessField   HierarchicalField reference to the field desired
     * @param handle        identification returned upon previous objectInsert().
     * @return Object of the type suitable for the field passed in.
     *
     */

    Object getObjectFieldValue(HierarchicalField accessField, int handle);

    /**
     * Read an integer out of an object stream in this ObjectStore.
     *
     * @param iField        HierarchicalField reference to the int field.
     * @param handle        identification returned upon previous objectInsert().
     * @return int in arbitrary byte order.
     *
     */

    int getObjectFieldInt(HierarchicalField iField, int handle);

    /**
     * Read a short out of an object stream in this ObjectStore.
     *
     * @param iField        HierarchicalField reference to the short field.
     * @param handle        identification returned upon previous objectInsert().
     * @return short in arbitrary byte order.
     *
     */

    short getObjectFieldShort(HierarchicalField iField, int handle);

    /**
     * Read an long out of an object stream in this ObjectStore.
     *
     * @param lField        HierarchicalField reference to the long field.
     * @param handle        identification returned upon previous objectInsert().
     * @return long in arbitrary byte order.
     *
     */

    long getObjectFieldLong(HierarchicalField lField, int handle);

    /**
     * Read an boolean out of an object stream in this ObjectStore.
     *
     * @param bField        HierarchicalField reference to the boolean field.
     * @param handle        identification returned upon previous objectInsert().
     * @return boolean in arbitrary byte order.
     *
     */

    boolean getObjectFieldBoolean(HierarchicalField bField, int handle);

    /**
     * Read an char out of an object stream in this ObjectStore.
     *
     * @param cField        HierarchicalField reference to the char field.
     * @param handle        identification returned upon previous objectInsert().
     *
     */

    char getObjectFieldChar(HierarchicalField cField, int handle);

    /**
     * Read an double out of an object stream in this ObjectStore.
     *
     * @param dField        HierarchicalField reference to the double field.
     * @param handle        identification returned upon previous objectInsert().
     * @return double in arbitrary byte order.
     *
     */

    double getObjectFieldDouble(HierarchicalField dField, int handle);

    /**
     * Fetch an object by its reference or hash as returned, for example, by elements().
     * Any AccessMethod or SimpleDatabase referring to objects in/from an ObjectStore are able to 
     * discriminate the proper identity of one of their member objects by its hashcode alone, so this method will
     * always do the right thing, even if it fetches an object identical in format and contents but different
     * in hashcode.
     * 
     * @param handle        identification returned, for example, by elements().
     *
     */

    Object getObject(int handle);

    /**
     * Fetch the first object in an object store and set up the traversal mechanisms.
     *
     * @exception NoSuchElementException    for empty store.
     *
     */

    Object getFirstObject() throws NoSuchElementException;

    /**
     * Fetch the next object in an object store previously set up for use by this
     * or another module driving it.
     *
     * @exception NoSuchElementException    for no-more elements.
     *
     */

    Object getNextObject() throws NoSuchElementException;

    /**
     * Check on whether the object Store has more elements left to traverse.
     *
     * @return true if the store has at least one more object.
     *
     */

    boolean hasMoreObjects();
}
