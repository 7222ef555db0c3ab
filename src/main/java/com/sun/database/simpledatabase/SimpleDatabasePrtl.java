package com.sun.database.simpledatabase;

import com.sun.database.util.HierarchicalField;

import java.util.Enumeration;

/**
 * SimpleDatabasePrtl is an abstract class that implements SimpleDatabase but does not give
 * implementations of main relationship-building methods, allowing users of to create
 * relational dbs that share certain traits but implement different relations.
 */

public abstract class SimpleDatabasePrtl implements SimpleDatabase {

	// Data members
	protected AccessMethod keyTree[];
	protected ObjectStore objectStore;

	protected HierarchicalField keyFields[];
	protected String keyFieldStrings[];

	/**
	 * Copy all objects of this database into the target database.
	 *
	 */

	public void transferContentsTo(SimpleDatabase target) throws DuplicateEntryException, IllegalAccessException {
		// Every key field is checked before any object is copied, so a duplicate-setting mismatch
		// fails with nothing added to the target.
		try {
			for (int i = 0; i < keyFieldStrings.length; i++) {
				if (!target.areDuplicatesAllowed(keyFieldStrings[i]) && areDuplicatesAllowed(keyFieldStrings[i])) {
					throw new DuplicateEntryException("This database permits duplicates but the target doesn't.");
				}

			}
			Enumeration objects = elements();
			while (objects.hasMoreElements()) {
				// Objects added before a failing addObject stay in the target; nothing here
				// removes them.
				Object next = objects.nextElement();
				// A MemoryAdapter enumerates a deleted object's slot as null; there is nothing to copy.
				if (next != null)
					target.addObject(next);
			}
		} catch (NoSuchFieldException nfe) {
			// A NoSuchFieldException means the target lacks one of this database's key field
			// names, so it is reported as a class mismatch.
			throw new IllegalAccessException("Classes in store do not match.");
		}
	}

	public void useAccessMethod(String fieldName, AccessMethod accessTree) throws NoSuchFieldException, AlreadyPopulatedException {
		int keyIndex = -1;
		boolean allow = false;

		// A key index can be only in the range of per-tuple keys and only once used, no matter what
		// field and type the index refers to. So this call effectively allows re-registering a field
		// to use a different tree type, should that ever become attractive.
		keyIndex = findMatchingKeyfield(fieldName, keyFieldStrings);

		// An empty slot leaves allow false, so a first-time method starts without duplicates.
		if (keyTree[keyIndex] != null) {
			allow = keyTree[keyIndex].areDuplicatesAllowed();
		}

		// Carry the previous duplicate setting over to the new access method.
		keyTree[keyIndex] = accessTree;
		// If the new method refuses the carried setting, it is already stored in keyTree; only the
		// exception type is changed.
		try {
			keyTree[keyIndex].allowDuplicates(allow);
		} catch (DuplicateAlreadyStoredException e) {
			throw new AlreadyPopulatedException(e.getMessage());
		}
	}

	public void flushDatabase() throws IllegalAccessException {
	// Specializations should write relevant files to disk.

	}

	public void closeDatabase() {
	// Specializations should close all objects entwined in this obj

	}

	/**
	 * Allow a database client to refer to an access method and tell it to allow (or not allow) duplicates
	 * in that access method.
	 *
	 * @param keyIndex      integer ID of field as recorded in this database object.  Must be >=0 and <= the maximum keyIndex.
	 * @param allow         true if duplicates should be allowed, false otherwise.
	 * @exception ArrayIndexOutOfBoundsException           if the keyIndex is outside the range of possibilities.
	 * @exception DuplicateAlreadyStoredException           if the access method exists and this call would change its duplicate-handling capabilities
	 *
	 */

	public void allowDuplicates(int keyIndex, boolean allow) throws ArrayIndexOutOfBoundsException, DuplicateAlreadyStoredException {
		// An index outside keyTree throws ArrayIndexOutOfBoundsException; a slot with no method
		// yet throws NullPointerException.
		keyTree[keyIndex].allowDuplicates(allow);
	}

	/**
	 * Allow a database client to refer to an access method and tell it to allow (or not allow) duplicates
	 * in that access method.
	 *
	 * @param fieldName     string identification of a field as recorded by this database object.
	 * @param allow         true if duplicates should be allowed, false otherwise.
	 * @exception NoSuchFieldException           if the fieldName fails to match any of the field signatures recorded by this object.
	 * @exception DuplicateAlreadyStoredException           if the access method exists and this call would change its duplicate-handling capabilities
	 *
	 */

	public void allowDuplicates(String fieldName, boolean allow) throws NoSuchFieldException, DuplicateAlreadyStoredException {
		int keyIndex = -1;
		keyIndex = findMatchingKeyfield(fieldName, keyFieldStrings);
		allowDuplicates(keyIndex, allow);
	}

	/**
	 * Test whether a given access method will allow duplicates.
	 *
	 * @param fieldName     string identification of a field as recorded by this database object.
	 * @return true if and only if duplication is allowed
	 * @exception NoSuchFieldException           if the fieldName fails to match any of the field signatures recorded by this object.
	 *
	 */

	public boolean areDuplicatesAllowed(String fieldName) throws NoSuchFieldException {
		int keyIndex = -1;
		keyIndex = findMatchingKeyfield(fieldName, keyFieldStrings);
		return keyTree[keyIndex].areDuplicatesAllowed();
	}

	public String whatClass() {
		return (objectStore.whatClass());
	}

	/**
	 * Return an array of field names likely to identify objects of use in database queries.
	 * The returned value should be understood as a list of identifiers for each of the
	 * access methods likely available; these identifiers shall be valid for the host system
	 * as an index into the currently loaded set on calls to useAccessMethod(),
	 * findObject(), and other library routines within this class.
	 *
	 * @return a String[] object, each element of which is a field identifier.
	 *
	 */

	public String[] whatFields() {
		// The internal array itself is returned, so changes made by a caller alter later field
		// lookups.
		return(keyFieldStrings);
	}

	protected int findMatchingKeyfield(String match, String[] identifiers) throws NoSuchFieldException {
		int i, maxIndex;

		maxIndex = identifiers.length;
		for (i = 0; i < maxIndex; i++) {
			// Exact, case-sensitive match; the first equal name wins, so a repeated name hides
			// later entries.
			if (identifiers[i].compareTo(match) == 0) {
				break;
			}

		}
		// The loop reaches maxIndex only when nothing matched, e.g. "age" against {"id", "name"}
		// leaves i at 2.
		if (i == maxIndex) {
			throw new NoSuchFieldException("findMatchingKeyfield: key string " + match + " matches no valid key index.");
		}
		return i;
	}
}
