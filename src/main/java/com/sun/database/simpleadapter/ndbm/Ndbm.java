package com.sun.database.simpleadapter.ndbm;

import com.sun.database.simpleadapter.common.PracticalTokenizer;
import com.sun.database.simpledatabase.DatabaseError;
import com.sun.database.simpledatabase.DatabaseExistsException;
import com.sun.database.simpledatabase.DuplicateEntryException;
import com.sun.database.simpledatabase.NoSuchDatabaseException;
import com.sun.database.simpledatabase.NoSuchObjectException;

import java.util.NoSuchElementException;

public class Ndbm {
	/**
	 * Each Ndbm keeps its own delimiter, so databases opened with different delimiters do not
	 * disturb each other.
	 */
	String fieldDelimiter = "|";
	private String databaseName;
	private int keyFieldNumber;
	private int databaseHandle;
	private boolean databaseIsOpen = false;

	static {System.loadLibrary("sdbndbm");}

	/**
	 * Opens nothing; used only to reach the native calls directly.
	 */
	protected Ndbm() {}

	/**
	 * Uses the default delimiter, "|".
	 */
	public Ndbm(String baseName, int keyNumber, boolean destroyFirst)
	throws SecurityException, NoSuchDatabaseException,
	DatabaseExistsException
		{this(baseName, "|", keyNumber, destroyFirst);}

	public Ndbm(String baseName, String delimiter, int keyNumber,
		boolean destroyFirst)
	throws SecurityException, NoSuchDatabaseException,
		DatabaseExistsException {
		fieldDelimiter = delimiter;
		keyFieldNumber = keyNumber;
		// File name is the base plus the key number, e.g. "/var/tmp/people" with 3 gives
		// "/var/tmp/people3".
		databaseName = baseName + keyFieldNumber;

		//	When asked to create the database, fail if one already exists.

		if (destroyFirst)
			if (createDatabase(databaseName) == -1)
				throw new DatabaseExistsException("Ndbm: Attempt to create"
					+ " a new database at " + baseName + " found an existing"
					+ " database.");
		// A handle of 0 or -1 from the native open means failure.
		databaseHandle = openDatabase(databaseName);
		if (databaseHandle == 0) {
			if (destroyFirst)
				throw new NoSuchDatabaseException("Ndbm: Successfully created"
					+ " database " + databaseName + " is not accessible.");
			else
				throw new NoSuchDatabaseException("Ndbm: The database "
					+ databaseName + " is not accessible.");
			}
		else
			if (databaseHandle == -1)
				throw new NoSuchDatabaseException("Ndbm: Attempt to open "
					+ "database at " + baseName + " failed.");
		// Tracked so that close() releases the native handle only once.
		databaseIsOpen = true;
		} /* Ndbm */

	public void destroyNdbm() throws IllegalAccessException
		{
		// The handle is closed before the files are removed.
		close();
		destroyDatabase(databaseName);
		try {super.finalize();} catch(Throwable e) {}
		}

	public void addRecord(String record) throws DuplicateEntryException,
		IllegalAccessException {
		// The key is cut out of the record itself, so key files and the object store only differ
		// in which field they use.
		String key = getKey(record);
		try {
			// The usual path is NoSuchObjectException from findRecord, which means the key is
			// free.
			findRecord(key);
			// A record with this key already exists.
			throw new DuplicateEntryException("Initial search of the database"
				+ " found an existing copy of " + record + ".");
			}
		catch(NoSuchObjectException e)
			{;}
		dbmStore(databaseHandle, key, record);
		} /* addRecord */

	public void deleteRecord(String deleteKey) throws NoSuchObjectException
		{dbmDelete(databaseHandle, deleteKey);}

	/**
	 * The key is the field at position keyFieldNumber, counting from 0. Number 2 on the fields 7,
	 * Ann, 42 gives 42. A record with too few fields raises DatabaseError.
	 */
	private String getKey(String record) {
		PracticalTokenizer st = new PracticalTokenizer(fieldDelimiter, record);
		int count = 0;
		while (count <= keyFieldNumber) {
			try {
				st.nextToken();
				count++;
				}
			catch(Exception e)
				{throw new DatabaseError(e, "Ndbm.getKey: Malformed record - "
					+ record + ".");}
			}
		return st.sval;
		} /* getKey */

	public String findRecord(String keyString) throws NoSuchObjectException {
		String fetched = dbmFetch(databaseHandle, keyString);
		// An empty string from the native fetch is taken as "no record".
		if (fetched.compareTo("") == 0)
			throw new NoSuchObjectException("Ndbm.findRecord: Empty record retrieved"
				+ " using dbmFetch(" + databaseHandle + ", " + keyString + ").");
		return fetched;
		} /* findRecord */

/**
*	Returns the first key in the database's own order, not the first
*	record stored.
*
*	@return	String The first key in the database.
*
*	@exception NoSuchElementException - There was no such element.
*/
public String getFirstKey() throws NoSuchElementException
	{return dbmFirstKey(databaseHandle);}

/**
*	Returns the next key in the database's own order, not the next
*	record stored.
*
*	@return	String The next key in the database.
*
*	@exception NoSuchElementException - There was no such element.
*/

public String getNextKey() throws NoSuchElementException
	{return dbmNextKey(databaseHandle);}

	protected void close() {
		if (databaseIsOpen) {
			dbmClose(databaseHandle);
			databaseIsOpen = false;
			}
		} /* close */

//////////////////////////////////////////////////
//	Native NDBM calls
//////////////////////////////////////////////////

	protected native void destroyDatabase(String databaseName);

	/**
	 * Returns -1 when the database already exists.
	 */
	protected native int createDatabase(String databaseName);

	/**
	 * Returns 0 or -1 when the database cannot be opened.
	 */
	protected native int openDatabase(String databaseName);

	protected native void dbmStore(int dbH, String key, String record);

	protected native String dbmFetch(int dbH, String key);

	protected native void dbmClose(int dbH);

	protected native String dbmFirstKey(int dbH) throws NoSuchElementException;

	protected native String dbmNextKey(int dbH) throws NoSuchElementException;

	protected native void dbmDelete(int dbH, String key);
}
