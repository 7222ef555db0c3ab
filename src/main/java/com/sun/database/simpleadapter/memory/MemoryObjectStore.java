package com.sun.database.simpleadapter.memory;

import com.sun.database.simpledatabase.ObjectStorePrtl;
import com.sun.database.util.HierarchicalField;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * This class should support all the methods needed for an object store client
 * class using an in-memory database.
 */

	
public class MemoryObjectStore extends ObjectStorePrtl implements Serializable {

	//SCCS id
	private static final String	sccs_id = "1.6";
/**
 * Instantiate my superclass and create a Vector to hold the objects. Also
 * set up for the lookahead to be empty and that there is no overflow
 * condition.
 * <B>Preconditions</B><br>
 * None
 * <B>Postconditions</B><br>
 * None
 */

	public MemoryObjectStore( Class cls ){

		// The lookahead starts empty and lastRecord starts at -1, so the first insert fills the
		// lookahead with records 0 to 49 and takes record 0.
		classInStore = cls;
		objectList = new Vector();
		lookaheadIsEmpty = true;
		lookaheadOverflow = false;		
 	}

	public void destroyObjectStore() throws IllegalAccessException {

		// After this, elements() rebuilds an empty Vector, so enumerating yields nothing.
		objectList = null;
		classInStore = null;

	}

	public String whatClass() {

		return classInStore.toString();

	}

	public Class getClassInStore() {

		return classInStore;

	}

	public int insertObject( Object newObject ) throws IllegalAccessException {
		
		// The record number comes from the lookahead of free numbers, not from the Vector's size.
		int ourRecord = reserveNextRecord();
		// A freed record is reused in place; a new one extends the Vector.
		if (ourRecord >= objectList.size()) objectList.setSize(ourRecord + 1);
		objectList.setElementAt(newObject, ourRecord);
		return ourRecord;

	}

	public void removeObject( int recordNumber ) {
		
		// The slot is set to null rather than removed, so every other record keeps its index.
		objectList.setElementAt(null, recordNumber);				
		// The freed number is offered back for reuse. If the lookahead has no room, it is dropped
		// and the overflow flag is set.
		addToLookahead(recordNumber);
			
	}
		
	public Object getObjectFieldValue( 
		HierarchicalField fld, 
		int recordNumber 
	)
	{

		// An index outside the Vector throws ArrayIndexOutOfBoundsException, and a removed record
		// yields null.
		Object obj = objectList.elementAt(recordNumber);

		try {
               	return fld.get(obj);
		}
		catch (IllegalAccessException e) { e.printStackTrace(); };
		// An access failure is printed and returned as null, the same as a field holding null.
		return null;
	}

	public long getObjectFieldLong( 
		HierarchicalField fld,
		int recordNumber
	)
	{
        Object obj = objectList.elementAt(recordNumber);

		try {
                return fld.getLong(obj);
		}
		catch (IllegalAccessException e) { e.printStackTrace(); }
		catch (IllegalArgumentException e) { e.printStackTrace(); };
		// A failed read returns 0, the same as a stored zero. The int, short, boolean, double and
		// char getters follow this rule too.
		return 0;
	}

	public int getObjectFieldInt(
		HierarchicalField fld,
		int recordNumber
	)
	{

        Object obj = objectList.elementAt(recordNumber);
        try {
               return fld.getInt(obj);
        }
        catch (IllegalAccessException e) { e.printStackTrace(); }
        catch (IllegalArgumentException e) {e.printStackTrace(); };
        return 0;

	}

	public short getObjectFieldShort(
		HierarchicalField fld,
		int recordNumber
	)
	{

        Object obj = objectList.elementAt(recordNumber);
        try {
               return fld.getShort(obj);
        }
        catch (IllegalAccessException e) { e.printStackTrace(); }
        catch (IllegalArgumentException e) {e.printStackTrace(); };
        return 0;
		
	}

	public boolean getObjectFieldBoolean(
		HierarchicalField fld,
		int recordNumber
	)
	{

        Object obj = objectList.elementAt(recordNumber);
        try {
               return fld.getBoolean(obj);
        }
        catch (IllegalAccessException e) { e.printStackTrace(); }
        catch (IllegalArgumentException e) {e.printStackTrace(); };
        return false;
		
	}

	public double getObjectFieldDouble(
		HierarchicalField fld,
		int recordNumber
	)
	{

        Object obj = objectList.elementAt(recordNumber);
        try {
               return fld.getDouble(obj);
        }
        catch (IllegalAccessException e) { e.printStackTrace(); }
        catch (IllegalArgumentException e) {e.printStackTrace(); };
        return 0.0;
		
	}

	public char getObjectFieldChar(
		HierarchicalField fld,
		int recordNumber
	)
	{

        Object obj = objectList.elementAt(recordNumber);
        try {
               return fld.getChar(obj);
        }
        catch (IllegalAccessException e) { e.printStackTrace(); }
        catch (IllegalArgumentException e) {e.printStackTrace(); };
        return (char) 0;
		
	}		   

	public Object getObject(
		int recordNumber
	) throws ArrayIndexOutOfBoundsException
	{

        return objectList.elementAt(recordNumber);

	}

	public Enumeration elements() { 

		// This is recreated after destroyObjectStore, so callers get an empty enumeration instead
		// of a failure.
		if ( objectList == null ) objectList = new Vector();
		return objectList.elements(); 

	}


/**
 * Get the initial object; if the objectElements Enumeration is still around
 * then using this method invalidates it. This dual functionality matches that
 * of the object store method.
 * <B>Postconditions</B><br>
 * If initialized properly with data, then returns the first object IAW obtaining
 * an enumeration and calling nextElement upon it.
 */

	public Object getFirstObject() throws NoSuchElementException {

        // This replaces the shared cursor, so it restarts any walk in progress through
        // getNextObject. An empty store throws NoSuchElementException, and removed records come
        // back as null.
        objectElements = objectList.elements();
        return objectElements.nextElement();
			
	}

/**
 * Get successive elements of the database.
 * <B>Postconditions</B><br>
 * Returns the next object in the database; fails only if objectList contains
 * no more elements.
 * @return an object from the database
 */
	
	public Object getNextObject() throws NoSuchElementException {

		if (objectElements == null) objectElements = objectList.elements();
		try { return objectElements.nextElement(); }
		catch (NoSuchElementException e) { 
			// Clearing the cursor makes the next call start again from record 0.
			objectElements = null;
			throw e;
		}

	}
	
/**
 * Indicate whether or not there are more objects in the store to enumerate.
 * <B>Preconditions</B><br>
 *  If objectElements is null then we need to reset it; if it is non-null,
 * we can use what it contains.
 * <B>Postconditions</B><br>
 * I need to return false if getNextObject would throw a "no such element" exception,
 * and I need to return true if that exception would not be thrown.
 * @return boolean
 */
	
	public boolean hasMoreObjects() {

		if (objectElements == null) objectElements = objectList.elements(); 
		boolean hasMoreElements = objectElements.hasMoreElements();
		// On false the cursor is cleared, so a following getNextObject starts over from the first
		// record.
		if (hasMoreElements == false) objectElements = null;
		return hasMoreElements;

	}

	// the private methods should probably have synchronized to protect against
	// multithreaded usage

	private int reserveNextRecord() {

		int nextRecord = getNextRecord();	// do this first! Could be a repopulation
		// markUnavailable clears the entry that getNextRecord just chose, found through
		// currentLookaheadRecord.
		markUnavailable();
		// The next fresh block starts past the highest number handed out so far.
		if (nextRecord > lastRecord)
			lastRecord = nextRecord;		 
		return nextRecord;

	}

	private int getNextRecord() {
		
		if (!lookaheadIsEmpty) {
			// This scans from the front for the first entry that is not UNAVAILABLE and leaves
			// currentLookaheadRecord on it. Example: entries -1, -1, 5 return 5, with
			// currentLookaheadRecord at 2.
			currentLookaheadRecord = 0;	
			while(currentLookaheadRecord < LOOKAHEADSIZE) {
				if (lookahead[currentLookaheadRecord] == UNAVAILABLE) { 
					currentLookaheadRecord++;
					continue; 
				}
				else { 
					// Taking the last entry marks the lookahead empty, so the next request refills
					// it.
					if (currentLookaheadRecord == (LOOKAHEADSIZE - 1)) 
						lookaheadIsEmpty = true;
					break; }
			}
			return lookahead[currentLookaheadRecord];
		}
		else { return repopulateLookahead(); }

	}

	private void markUnavailable() { lookahead[currentLookaheadRecord] = UNAVAILABLE; }

	private void markAvailable(int recordNumber) { lookahead[currentLookaheadRecord] = recordNumber; }
	
	private void addToLookahead(int recordNumber) {
		
		// A freed number is written at currentLookaheadRecord, and the index then steps down.
		// Example: after two inserts the index is 1, two removals fill entries 1 and 0 and leave
		// it at -1, and a third removal only sets the overflow flag.
		if (currentLookaheadRecord < 0) 
			lookaheadOverflow = true;
		else {
			markAvailable(recordNumber);
			currentLookaheadRecord--;
			lookaheadIsEmpty = false;
		}
			
	}

	private int repopulateLookahead() {

		// While no freed number has been lost, a fresh consecutive block after lastRecord is
		// enough. Otherwise the store is searched for null slots.
		if (!lookaheadOverflow) { initializeLookahead(); }
		else { exhaustiveFillLookahead(); }

		return getNextRecord();
		
	}

	private void initializeLookahead() {

		int nextrec = lastRecord + 1;				// start right after the last record handed out
		// Example: with lastRecord 49, the entries become 50 to 99.
		for (int i=0; i<LOOKAHEADSIZE; i++)
			lookahead[i] = nextrec++;
		lookaheadIsEmpty = false;  
		lookaheadOverflow = false;
		
	}

	private void exhaustiveFillLookahead() {
		
		int nextrec = 0;
		for (int i=0; i<LOOKAHEADSIZE; i++) {
			lookaheadOverflow = false;
			// Each entry takes the next slot whose object is null. Once the scan passes the last
			// slot, the remaining entries get consecutive numbers from there. The flag ends true
			// only if the search for the last entry began among the slots.
			while (nextrec < objectList.size()) { 
				lookaheadOverflow = true;
				if (getObject(nextrec) == null) break;
				nextrec++;
			}
			lookahead[i] = nextrec++;
		}
		lookaheadIsEmpty = false;

	}

	/* Method to get the class version.
	 * @return a String equal to this class's SCCS version
	 */
	public String getClassVersion() { return sccs_id; }	

	private Vector		objectList;
	private Enumeration	objectElements;					// state for enumerating the objectList
	private Class		classInStore;
	static final int LOOKAHEADSIZE = 50;			// size of the array to buffer the records
	static final int UNAVAILABLE = -1;			// value to mark a spot in the lookahead not available
	private int		lookahead[] = new int[LOOKAHEADSIZE];	// array containing the next available 50 records
	
	/**
	 * -1 leaves no room for a freed number until an insert has used an entry.
	 */
	private int		currentLookaheadRecord = -1;		// pointer in the array
	/**
	 * -1 makes the first block start at record 0.
	 */
	private int		lastRecord = -1;					// highest record handed out so far
	private boolean		lookaheadIsEmpty;					// no usable entries left in the lookahead
	private boolean		lookaheadOverflow;					// a freed record could not be added to the lookahead

}
