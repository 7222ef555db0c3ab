/*
 * Yields the stored objects one at a time by walking the object store's keys in the database's own
 * order. Each key is fetched back from the same store and turned into an object by the
 * ClassXlator. The count passed in, not the store, decides when iteration ends.
 */
package com.sun.database.simpleadapter.ndbm;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class NdbmEnumerator implements Enumeration {
	Ndbm objectStore;
	int elementCount;
	int elementsDelivered;
	boolean beyondFirst;
	ClassXlator classXlator;
	private static final String sccs_id = "1.1";

	public NdbmEnumerator(Ndbm store, ClassXlator readOut, int count) {
		objectStore = store;
		classXlator = readOut;
		elementCount = count;
		elementsDelivered = 0;
		beyondFirst = false;
		}

	public Object nextElement() throws NoSuchElementException {
		String foundKey;
		// The counter rises before the check, so a call past the end still increments it, and a
		// failed fetch below still counts as delivered.
		elementsDelivered++;
		if (elementsDelivered > elementCount)
			throw new NoSuchElementException();
		else if (!beyondFirst) {
			foundKey = objectStore.getFirstKey();
			beyondFirst = true;
			}
		else
			foundKey = objectStore.getNextKey();
		// A key that cannot be fetched or converted ends the call with NoSuchElementException.
		try{return classXlator.getObjectFromRecord(objectStore.findRecord(foundKey));}
		catch(Exception e)
			{throw new NoSuchElementException();}
		}

	public boolean hasMoreElements() {
		if (elementsDelivered < elementCount)
			return true;
		else
			return false;
		}

	public String getClassVersion() {
		return sccs_id;
		}
	}
