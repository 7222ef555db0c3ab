package com.sun.database.simpledatabase;

import java.util.Enumeration;

/**
 * The AccessMethod interface will be implemented by different
 * algorithms, trees and others. All access methods are intended for use
 * within a database environment and thus assume the presence of an
 * ObjectStore implementation that includes all objects.
 *
 */

public interface AccessMethod {

/***********************************************************************************

                 Administrative Utilities

***********************************************************************************/
	
    /**
     * Remove the contents of this tree from disk and destroy the
     * access method entity represented by this one.
     *
     * @exception IllegalAccessException    if the contents cannot be erased 
     *
     */

    void destroyAccessMethod() throws IllegalAccessException;

/***********************************************************************************

                 Needed by child nodes of an access method
                 (B-Tree and Hash, generally) to adjust their
                 members when new items are added or deleted.

***********************************************************************************/

    /**
     * Insert a reference to a hashable object into the tree.
     * The tree must maintain, in its own leaf elements, a datum that points
     * to the object's location in the object Store or database.
     * The object passed in should implement a hashcode() method (or it cannot be
     * inserted) and thus both searchKey and object itself are likely to
     * be the same object.  It may be convenient in a database, though, for the
     * two items not to be the same, in which case the insert method must
     * allow for them to be different.
     *
     * @param handle        reference to a hashable object and then and object store.
     * @exception DuplicateEntryException           if the object is already in the tree 
     * @exception ArrayIndexOutOfBoundsException   if the object is the wrong kind for this db
     * @exception IllegalAccessException   if the access method doesn't work.
     * (i.e., perhaps unsynchronized with an object store?)
     *
     */

    void insertLink(int handle) throws DuplicateEntryException, ArrayIndexOutOfBoundsException, IllegalAccessException;

    /**
     * Find and remove a tree node from an access method tree data type.
     *
     * @param handle    a value previously passed to insertLink() in this tree.
     * @exception NoSuchObjectException           if this value is not in the tree.
     *
     */

    void removeLink(int handle) throws NoSuchObjectException;

    /**
     * Traverse the tree using the given searchKey and return the handle of the enclosed object.
     *
     * @param searchKey     item to be located in this tree type.
     * @return handle (which is easily resolved in a given ObjectStore) that points to the object kept in this tree type.
     * @exception NoSuchObjectException           if this value is not in the tree.
     *
     */

    int findLink(Object searchKey) throws NoSuchObjectException;

    /**
     * Traverse the tree using the given searchKey and return an enumeration of the enclosed object or object handles.
     *
     * @param searchKey     item to be located in this tree type.
     * @return an enumeration of one or more objects (or handles) that have the given hashcode() value.
     *
     */

    Enumeration findEnumeration(Object searchKey) throws NoSuchObjectException;

/***********************************************************************************

                 Duplicates 

***********************************************************************************/

    /**
     * Define the way this access method should allow duplicate entries.
     * Adding this method ensures that the AccessMethod is always aware of this setting, rather 
     * than needing to keep copies for use at insertion time.  Most useful, though, for subclasses doing BTree
     * and HashMaps, providing a convenient way to keep up with additional valuable data for these forms.
     * 
     * @param allow     set to true to allow duplicate entries, false to disallow
     * @exception DuplicateAlreadyStoredException       if the access method exists and this call would change the setting 
     *
     */

    void allowDuplicates(boolean allow) throws DuplicateAlreadyStoredException;

    /**
     * Test for whether or not this access method tolerates duplicate entries.
     *
     * @return true if duplicate entries are allowed, false if not
     *
     */

    boolean areDuplicatesAllowed();
}
