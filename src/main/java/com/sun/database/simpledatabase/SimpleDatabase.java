package com.sun.database.simpledatabase;

import java.util.Enumeration;

/**
 * The SimpleDatabase interface organizes fields and objects, and
 * essentially provides a front-end applicable to a variety of possible
 * implementations in the 3-3 tree architecture presented here.
 * Back-end components include a collection of access methods (themselves utilizing
 * an object Store mechanism) and a query processor which provides the front end
 * of the database.  Any implementation must handle both ordered fields
 * (i.e. strings and numbers)
 * and unordered elements (objects with no defined comparator) is determined somewhat by the underlying
 * tree structure: simple Heaps cannot act as the primary index, for example, since
 * their present implementation doesn't take into account the need for a
 * reference to an underlying object Store.  The Heap should be able to hold
 * Map.Entries holding hashcodes and refer to its object Store to resolve
 * these.  This of course makes the object Stores trivial in the case of a search
 * key is the object itself.
 * 
 */

public interface SimpleDatabase {

	/**
	 * Obtain attributes of this database for possible reuse in another.
	 *
	 */

	void transferContentsTo(SimpleDatabase target) throws DuplicateEntryException, IllegalAccessException;

	/**
	 * Remove the contents of this database from disk and destroy the
	 * object represented by this one.
	 *
	 * @exception IllegalAccessException    if the contents cannot be erased 
	 *
	 */

	void destroyDatabase() throws IllegalAccessException;

	/**
	 * Write the contents of this database to disk in the format that would allow it to be read back again
	 * and referred properly.
	 *
	 * @exception IllegalAccessException    if the contents cannot be written 
	 *
	 */

	void flushDatabase() throws IllegalAccessException;

	/**
	 * Flush and close a database.  This method should be used by only
	 * the owner of this database; flushDatabase() works fine for all other purposes.
	 *
	 */

	void closeDatabase();

	/**
	 * Allow the database client to use a new primary access method and specify by its String
	 * name.  A field may only be registered as a primary method once per database.
	 *
	 * @param fieldName       string identification of a field as recorded by this database object.
	 * @param accessTree      access method to be used for the named field.
	 * @exception NoSuchFieldException           if the fieldName fails to match any of the field signatures recorded by this object.
	 * @exception AlreadyPopulatedException           if an access method is already in place, even if empty.
	 *
	 */

	void useAccessMethod(String fieldName, AccessMethod accessTree) throws NoSuchFieldException, AlreadyPopulatedException;

	/**
	 * Allow a database client to refer to an access method and tell it to allow (or not allow) duplicates
	 * in that access method.
	 *
	 * @param keyIndex      integer ID as recorded in this database object.
	 * @param allow         true if duplicates should be allowed, false otherwise.
	 * @exception ArrayIndexOutOfBoundsException           if the keyIndex is outside the range of possibilities.
	 * @exception DuplicateAlreadyStoredException           if the index is valid for existing elements with incompatible behavior.
	 *
	 */

	void allowDuplicates(int keyIndex, boolean allow) throws ArrayIndexOutOfBoundsException, DuplicateAlreadyStoredException;

	/**
	 * Allow a database client to refer to an access method and tell it to allow (or not allow) duplicates
	 * in that access method.
	 *
	 * @param fieldName     string identification of a field as recorded by this database object.
	 * @param allow         true if duplicates should be allowed, false otherwise.
	 * @exception   NoSuchFieldException           if the field name fails to match the signature of any of the classes of objects that may be stored in this database.
	 * @exception DuplicateAlreadyStoredException           if the index is valid for existing elements with incompatible behavior.
	 *
	 */

	void allowDuplicates(String fieldName, boolean allow) throws NoSuchFieldException, DuplicateAlreadyStoredException;

	/**
	 * Tell what class objects in this ObjectStore are
	 *
	 */

	String whatClass();

	/**
	 * Test whether a given access method will allow duplicates.
	 *
	 * @param fieldName     String identification of a field as recorded by this database object.
	 * @return true if and only if duplication is allowed
	 * @exception NoSuchFieldException           if the fieldName fails to match any of the field signatures recorded by this object.
	 *
	 */

	boolean areDuplicatesAllowed(String fieldName) throws NoSuchFieldException;

	/**
	 * Add an object to this database and return the new ID of this object.
	 *
	 * @param object        new object to be stored.
	 * @return an integer identifier unique among objects in this database
	 * @exception   DuplicateEntryException       if the object is already in the database AND duplicates are not allowed.
	 * @exception IllegalAccessException           if the destination object Store does not accept the object (does not match type).
	 * 
	 *							 				Even if duplicates are allowed this
	 * is to ensure that the client doesn't fail to use the ID of the
	 * original but inadvertently assigned to the newly inserted object.
	 *
	 */

	int addObject(Object object) throws DuplicateEntryException, IllegalAccessException;

	/**
	 * Delete an object in the database, given its ID.  Note that all access
	 * methods will be notified of this significant change!
	 *
	 * @param objectID      int identifying an object previously in the database.
	 * @exception NoSuchObjectException           if the object is already not in the database
	 * @exception IllegalAccessException           for some reason the object Store doesn't allow deletions or some other problem
	 *
	 */

	void deleteObject(int objectID) throws NoSuchObjectException, IllegalAccessException;

	/**
	 * Look for an object of possible interest based on its attributes -
	 * the primary access method does this most efficiently.
	 *      <br>
	 *      Note that this method would ideally be more consistent if called with the
	 * name "fieldName" and the client could refer to a field but perhaps get multiple objects
	 * in response to the query.  As currently written, this version can deal with this by
	 * taking a select field but dismissing failed matches based on another too.  Not as efficient,
	 * though, as having another option more like "searchQuery" or "matchObject" here.
	 * 
	 * @param fieldName     string identification of a field as recorded by this database object.
	 * @param searchKey     an object self-contained enough to match either of the two uses for a match of the given type.
	 * @return reference to an object with a field that has the same value as searchKey.
	 * @exception NoSuchFieldException           if the fieldName fails to match any of the field signatures recorded by this object.
	 * @exception NoSuchObjectException           if the object cannot be found.
	 *
	 */

	Object findObject(String fieldName, Object searchKey) throws NoSuchFieldException, NoSuchObjectException;

	/**
	 * Look for an object of possible interest based on its attributes and the nth access method available
	 * (equals check on searchKey and the relevant fields and methods of object(s) in question).
	 * This performed least efficiently using SimpleDatabase implementations that assume at most 2 key
	 * fields
	 * 
	 * @param keyIndex      integer ID of field as recorded in this database object.  Must be >=0 and <= the maximum keyIndex.
	 * @param searchKey     object that describes enough features of the search target to match nay requesting access method.
	 * @return reference to an object with a field that agrees with the secondary use for this index (probably key.equals())
	 * @exception   ArrayIndexOutOfBoundsException           if the keyIndex is outside the range of possibilities.
	 * @exception NoSuchObjectException           if the object cannot be found.
	 *
	 */

	Object findObject(int keyIndex, Object searchKey) throws ArrayIndexOutOfBoundsException, NoSuchObjectException;

	/**
	 * Look for the handle pointing to an object of possible interest
	 * based on its attributes - the by a field name.
	 * 
	 * @param fieldName     string identification of a field as recorded by this database object.
	 * @param searchKey     an object self-contained enough to match either of the two uses for a match of the given type.
	 * @return the handle to an object with a field that has the same value as searchKey, according to the type of index being used.
	 * @exception NoSuchFieldException           if the fieldName fails to match any of the field signatures recorded by this object.
	 * @exception NoSuchObjectException           if the object cannot be found.
	 *
	 */

	int findObjectHandle(String fieldName, Object searchKey) throws NoSuchFieldException, NoSuchObjectException;

	/**
	 * Look for the handle pointing to an object of possible interest
	 * based on its attributes - the by a field index.
	 * 
	 * @param keyIndex      the index of a field as recorded by this database object.
	 * @param searchKey     an object self-contained enough to match either of the two uses for a match of the given type.
	 * @return the handle to an object with a field that has the same value as searchKey, according to the type of index being used.
	 * @exception ArrayIndexOutOfBoundsException           if the keyIndex is outside the range of possibilities.
	 * @exception NoSuchObjectException           if the object cannot be found.
	 *
	 */

	int findObjectHandle(int keyIndex, Object searchKey) throws ArrayIndexOutOfBoundsException, NoSuchObjectException;

	/**
	 * Get a list of possible matches through the nth access method available
	 * for a given field.
	 * 
	 * @param keyIndex      integer ID of field as recorded in this database object.  Must be >=0 and <= the maximum keyIndex.
	 * @param searchKey     object that specifies a known field.
	 * @return reference to an object with a field that agrees with the secondary use for this index (equals)
	 * @exception ArrayIndexOutOfBoundsException           if the keyIndex is outside the range of possibilities.
	 * @exception NoSuchObjectException           if the object cannot be found.
	 *
	 */

	Enumeration findList(int keyIndex, Object searchKey) throws ArrayIndexOutOfBoundsException, NoSuchObjectException;

	/**
	 * Look for a list of objects of possible interest based on one of its fields and the named access method.
	 * 
	 * @param fieldName     string identification of a field as recorded by this database object.
	 * @param searchKey     a comparand of a type recorded by this database object at this field
	 * @return reference to an object with a field that has the same value as searchKey, according to the type of index being used.
	 * @exception NoSuchFieldException           if the fieldName fails to match any of the field signatures recorded by this object.
	 * @exception NoSuchObjectException           if the object cannot be found.
	 *
	 */

	Enumeration findList(String fieldName, Object searchKey) throws NoSuchFieldException, NoSuchObjectException;

	/**
	 * Fetch an object from the database by its handle.
	 * 
	 * @param handle        identification returned when the object was added.
	 * @exception   NoSuchObjectException          if there is no object whose handle is specified.
	 *
	 */

	Object getObject(int handle) throws NoSuchObjectException;

	/**
	 * Return an enumeration of all the elements in this database.
	 * 
	 * @return a list of all the objects in the database;
	 *
	 */

	Enumeration elements();
}
