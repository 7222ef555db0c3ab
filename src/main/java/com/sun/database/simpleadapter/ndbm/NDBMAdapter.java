package com.sun.database.simpleadapter.ndbm;

import com.sun.database.simpledatabase.AccessMethod;
import com.sun.database.simpledatabase.AlreadyPopulatedException;
import com.sun.database.simpledatabase.DatabaseError;
import com.sun.database.simpledatabase.DatabaseExistsException;
import com.sun.database.simpledatabase.DuplicateAlreadyStoredException;
import com.sun.database.simpledatabase.DuplicateEntryException;
import com.sun.database.simpledatabase.NoSuchDatabaseException;
import com.sun.database.simpledatabase.NoSuchObjectException;
import com.sun.database.simpledatabase.SimpleDatabasePrtl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
* SimpleDatabase adapter that keeps objects in NDBM files: one object store
* plus one NDBM file per key field. Access to a database is guarded by a
* lock file kept next to it.
*/
public class NDBMAdapter extends SimpleDatabasePrtl
	{
	/**
	 * Replaced by the URL's parent directory when a database is named by URL.
	 */
	private String defaultLocation = "/var/tmp";
	private State state;
	private boolean stateChanged = false;
	private Field [] classFields;
	private Field [] keyFields;
	private ClassXlator classXlator;
	private String databasePath;
	private String stateFilePath;
	private Ndbm objectStore;
	private Ndbm [] keyDbm;
	private int databaseHandle = 0;
	/**
	 * Kept in the state file so that a reopened database splits its records the same way.
	 */
	private String NdbmDelimiter = "<!>";
	private File currentLockFile;
	private File databaseLockFile;
	private File databaseClearFile;
	/**
	 * With LOCKTIMEOUT, acquireDatabase makes up to 16 rename attempts with 15 pauses of 1000 ms
	 * between them, about 15 seconds, before it throws.
	 */
	static final int LOCKATTEMPTLIMIT = 15;
	static final int LOCKTIMEOUT = 1000;

/**
*	Creates a new NDBM database for objects of storedObject, keyed on the
*	named fields. The location comes from the URL if one is given,
*	otherwise from the database name under the default location.
*/
private NDBMAdapter(URL url, String database, Class storedObject, String [] keyString)
		throws NoSuchFieldException, SecurityException, DatabaseExistsException
	{
	// With a URL, the database argument is ignored. The URL path gives both the directory and the
	// name.
	if (url != null) {
		File sentFile = new File(url.getFile());
		setDefaultLocation(sentFile.getParent());
		database = sentFile.getName();
		}

	// This is the base name for every file of the database. For "/var/tmp/people" the files are
	// people.sta, people.clear or people.lock, and one NDBM file per number, such as people0.
	databasePath = defaultLocation + "/" + database;
	identifyLockFile(databasePath);
	try {
		// Must come before acquireDatabase, which can only succeed by renaming the .clear file
		// this creates.
		createLockFile();
		}
	catch(IOException e) {
		throw new DatabaseError("NDBMAdapter: Unable to create a lock file at "
			+ databaseClearFile + ".");
		}
	state = new State();
	// Set so that saveState at the end of construction writes the first state file.
	stateChanged = true;
	state.fieldDelimiter = NdbmDelimiter;
	state.keyFieldStrings = keyString;
	state.classInStore = storedObject;	//	This version stores one class.
	classFields = storedObject.getFields();
	state.nextObjectHandle = 0;
	state.databaseSize = 0;
	keyFieldStrings = keyString;
	stateFilePath = databasePath + ".sta";

	int keyNumber, fieldIndex;
	fieldIndex = 0;

	//	If no key is specified, don't allow the DBMS to be built.

	if ((keyNumber = keyString.length) == 0)
		throw new NoSuchFieldException("No key fields specified. Use a Vector.");
	state.keyDbmState = new int[keyNumber];
	keyFields = new Field[keyNumber];
	//	Now we actually build the database.
	//	First, the object store.

	acquireDatabase();
	try {
		// The object store is keyed on field 0 of each record, the object handle. Creation fails
		// with DatabaseExistsException if that file already exists.
		objectStore = new Ndbm(databasePath, state.fieldDelimiter, 0, true);
		}
	catch(DatabaseExistsException e) {
		// Leave the existing database free for its own users.
		releaseDatabase();
		throw e;
		}
	catch(NoSuchDatabaseException e) {
		releaseDatabase();
		throw new DatabaseError(e, "NDBMAdapter:NoSuchDatabaseException"
			+ " thrown while creating the database");
		}

	// We specifically know that the object store is #0

	state.objectStoreState = 0;
	// Record layout follows the order of the class's public fields as returned by getFields().
	classXlator = new ClassXlator(state.fieldDelimiter, state.classInStore, classFields);
	keyDbm = new Ndbm[keyNumber];
	while (fieldIndex < keyNumber) {
		try {
			keyFields[fieldIndex] = state.classInStore.getField(keyString[fieldIndex]);
			int keywordIndex = classXlator.getFieldNumber(keyFields[fieldIndex]);
			keyDbm[fieldIndex] = new Ndbm(databasePath, state.fieldDelimiter, keywordIndex, true);
			// The key file is numbered by the field's position in the record,
			// not by its position in the key list.
			state.keyDbmState[fieldIndex] = keywordIndex;
			fieldIndex = fieldIndex + 1;
			}
		catch(NoSuchFieldException e) {
			// Remove what was built so far before reporting the bad field.
			try {destroyDatabase();} catch(Exception f) {};
			throw new NoSuchFieldException("No such field as "
				+ keyString[fieldIndex]);
			}
		catch(NoSuchDatabaseException e) {
			releaseDatabase();
			throw new DatabaseError(e, "NDBMAdapter: NoSuchDatabaseException"
				+ " thrown while creating the database");
			}
		}
	// From here on the .sta file marks the database as existing. The lock is still held and is
	// released only by closeDatabase.
	saveState();
	}

	/**
	*	Creates a new database at the location given by the URL.
	*
	*	@param	url	    Location of the database
	*	@param	storedObject	The class of the objects to be stored
	*	@param	keyString	The fields of the stored class used as keys
	*	@throws	NoSuchFieldException	Thrown when an invalid field is found
	*/
public NDBMAdapter(URL url, Class storedObject, String [] keyString)
		throws NoSuchFieldException, SecurityException, DatabaseExistsException
	{
	// The casts pick the private creating constructor over the opening one.
	this(url, (String)null, storedObject, keyString);
	}

	/**
	*	Creates a new database with the given name under the default location.
	*
	*	@param	database	   A legal UNIX filename
	*	@param	storedObject   The class of the objects to be stored
	*	@param	keyString	   The fields of the stored class used as keys
	*	@throws	NoSuchFieldException	   Thrown when an invalid field is found
	*/
public NDBMAdapter(String database, Class storedObject, String [] keyString)
		throws NoSuchFieldException, SecurityException, DatabaseExistsException
	{
	this((URL)null, database, storedObject, keyString);
	}

	/**
	*	Opens an existing database with the given name under the default location.
	*/
public NDBMAdapter(String databaseName) throws SecurityException, NoSuchDatabaseException
	{
	// The cast picks the private opening constructor, which never creates files.
	this((URL)null, databaseName);
	}

	/**
	*	Opens an existing database at the location given by the URL.
	*/
public NDBMAdapter(URL url) throws SecurityException, NoSuchDatabaseException
	{
	this(url, (String)null);
	}

private NDBMAdapter(URL url, String databaseName) throws SecurityException, NoSuchDatabaseException
	{
	//	If there is no database by this name, we don't
	//	try and create a database, we toss an Exception

	//	First, we set up the data file.
	//	if we have a legit URL, then we have special needs.

	if (url != null) {
		File sentFile = new File(url.getFile());
		setDefaultLocation(sentFile.getParent());
		databaseName = sentFile.getName();
		}

	databasePath = defaultLocation + "/" + databaseName;
	// Whether the database exists is judged by the state file alone.
	File stateFile = new File(databasePath + ".sta");
	if (stateFile.exists() == false)
		throw new NoSuchDatabaseException("NDBMAdapter: database "
			+ databasePath + " does not exist.");
	stateFilePath = databasePath + ".sta";
	//	Now we'll acquire the database and get its state.
	identifyLockFile(databasePath);
	// The lock is taken before the state is read, so no other adapter rewrites it in between.
	acquireDatabase();
	try {
		state = retrieveState();
		keyFieldStrings = state.keyFieldStrings;
		}
	catch(FileNotFoundException e) {
		releaseDatabase();
		throw new NoSuchDatabaseException("NDBMAdapter: Cannot open state"
			+ " file at " + stateFilePath + ". Exception returns "
			+ e.getMessage());
		}
	try {
		// Open objectStore...
		objectStore = new Ndbm(databasePath, state.fieldDelimiter, state.objectStoreState, false);
		}
	catch(DatabaseExistsException e) {
		throw new DatabaseError(e, "NDBAMAdapter: Threw a"
			+ " DatabaseExistsException on the object store for " + databasePath
			+ " even though that's the whole point to this access.");
		}
		catch(NoSuchDatabaseException e) {
			// object store could not be located.
			try {
				// Only one retry is made; a second failure becomes a DatabaseError.
				objectStore = reattemptOpen(state.objectStoreState);
				}
			catch(Exception f) {
				releaseDatabase();
				throw new DatabaseError(f, "NDBAMAdapter: Threw a"
					+ " NoSuchDatabaseException on the object store for " + databasePath
					+ ".");
				}
			}
		catch(Exception e) {
			throw new DatabaseError(e, "NDBAMAdapter: Could not access "
				+ databasePath + ".");
			}
	int keyCount = state.keyFieldStrings.length;
	int countUp = 0;
	keyFields = new Field[keyCount];
	// Built from the class as it is loaded now. Its record layout must still match the one the
	// files were written with.
	classXlator = new ClassXlator(state.fieldDelimiter, state.classInStore, state.classInStore.getFields());
	keyDbm = new Ndbm[keyCount];
	while (countUp < keyCount) {
		try {
			keyFields[countUp] = state.classInStore.getField(state.keyFieldStrings[countUp]);
			// The result is unused; the file number comes from keyDbmState as saved at creation.
			classXlator.getFieldNumber(keyFields[countUp]);
			// Opened without creating; a missing key file goes to the single retry below.
			keyDbm[countUp] = new Ndbm(databasePath, state.fieldDelimiter, state.keyDbmState[countUp], false);
			countUp = countUp + 1;
			}
		catch(DatabaseExistsException e) {
			// Closes the object store and the key files opened so far, and releases the lock.
			cleanupOpens(countUp);
			throw new DatabaseError(e, "NDBAMAdapter: Threw a "
				+ "DatabaseExistsException on a key of "
				+ databasePath + ". Yes, thank you, we already knew that.");
		}
		catch(NoSuchDatabaseException e) {
			// key store could not be located. Try again...
			try {
				keyDbm[countUp] = reattemptOpen(state.keyDbmState[countUp]);
				countUp++;
				}
			catch(Exception f) {
				cleanupOpens(countUp);
				throw new DatabaseError(f, "NDBAMAdapter: Threw a "
					+ "NoSuchDatabaseException on a key for " + databasePath
					+ " even though its other components have already "
					+ "been located.");
				}
			}
		catch(NoSuchFieldException e) {
			cleanupOpens(countUp);
			throw new DatabaseError(e, "NDBAMAdapter: Called out"
				+ " an invalid field");
		}
	}
}

	/**
	 * Closes keyDbm[0] to keyDbm[countToClose - 1], last first. For 2 it closes index 1, then 0.
	 * The lock is released last, so a failed open leaves the database free.
	 */
	private void cleanupOpens(int countToClose)
	{
	objectStore.close();
	while(--countToClose >= 0)
		keyDbm[countToClose].close();
	releaseDatabase();
	}

	/**
	 * Waits about a second and tries the same file once more, still without creating it.
	 */
	private Ndbm reattemptOpen(int descriptor) throws Exception
	{
	System.gc();
	Thread.sleep(1000);
	return new Ndbm(databasePath, state.fieldDelimiter, descriptor, false);
	}

protected void setDefaultLocation(String place) {
	defaultLocation = place;
	}

	/**
	* This will delete the database and all indices.
	*/
public void destroyDatabase()
	throws IllegalAccessException
	{
	// Each key file opened so far is closed and removed through its Ndbm.
	objectStore.destroyNdbm();
	int totalKeys = state.keyFieldStrings.length;
	int countUp = 0;
	while (countUp < totalKeys && keyDbm[countUp] != null)  {
		keyDbm[countUp].destroyNdbm();
		countUp++;
		}
	File metaFile = new File(stateFilePath);
	metaFile.delete();
	// Remove the lock file as well, held or free.
	databaseLockFile.delete();
	databaseClearFile.delete();
	}

	/**
	* Access methods can't be changed; this always throws AlreadyPopulatedException.
	*
	*	See the SimpleDatabase interface
	*/
public void useAccessMethod(String fieldName, AccessMethod sortType)
	throws NoSuchFieldException, AlreadyPopulatedException
	{
	// This NDBM implementation uses an implicit hashing method. Therefore,
	// we don't allow any method to be applied to a database.
	throw new AlreadyPopulatedException();
	}

	/**
	* Duplicates can't be enabled; requests to disallow them are ignored.
	*/
@Override
public void allowDuplicates(int fieldNumber, boolean allow)
	throws ArrayIndexOutOfBoundsException, DuplicateAlreadyStoredException
	{
	// This NDBMAdapter does not use duplicate keying.
	if (allow)
		throw new DuplicateAlreadyStoredException();
	}

	/**
	* Duplicates can't be configured by field name; this always throws.
	*/
@Override
public void allowDuplicates(String fieldName, boolean allow)
	throws NoSuchFieldException, DuplicateAlreadyStoredException
	{
	// This NDBMAdapter does not use duplicate keying.
	throw new DuplicateAlreadyStoredException();
	}

	/**
	*	See the SimpleDatabase interface
	*/
@Override
public String whatClass()
	{
	// Class.toString() form, for example "class " followed by the full class name.
	return (state.classInStore.toString());
	}

	/**
	* Duplicate keys are never allowed.
	*/
@Override
public boolean areDuplicatesAllowed(String fieldName)
	{
	return false;
	}

	/**
	*	See the SimpleDatabase interface
	*/
public int addObject(Object obj)
	throws DuplicateEntryException, IllegalAccessException
	{
	// The record carries the current counter as its handle. The counter is incremented only after
	// every key file has accepted the record.
	String entry = classXlator.getRecordFromObject(obj, state.nextObjectHandle);
	int keyCount = keyDbm.length;
	int keyIndex = 0;
	// A key already present raises DuplicateEntryException here. That happens before the counters
	// change or the object store is written.
	while(keyIndex < keyCount)  {
		try {
			keyDbm[keyIndex].addRecord(entry);
			keyIndex++;
			}
		catch (ArrayIndexOutOfBoundsException e)
			{throw new IllegalAccessException("NDBAMAdapter.addObject: "
				+ "Internal array miscalculation.");}
		catch (DuplicateEntryException e) {
			// Take the record back out of the key files that accepted it.
			while (--keyIndex >= 0)
				try {keyDbm[keyIndex].deleteRecord(keyFields[keyIndex].get(obj).toString());}
				catch (NoSuchObjectException f) {}
			throw e;
			}
		}

	state.nextObjectHandle++;
	stateChanged = true;
	state.databaseSize++;
	// The object store is written last and keyed by the handle field of the record.
	objectStore.addRecord(entry);
	return(state.nextObjectHandle - 1);
	}

	/**
	*	See the SimpleDatabase interface
	*/
public void deleteObject(int objectHandle)
	throws NoSuchObjectException, IllegalAccessException
	{
	// The stored object is read first, because its key field values are what locate its entries in
	// the key files. An unknown handle throws NoSuchObjectException here.
	Object targetObject = getObject(objectHandle);
	int keyNumber, keyCount;
	keyCount = keyDbm.length;
	for(keyNumber = 0; keyNumber < keyCount; keyNumber++) {
		Field targetField = null;
		try {
			targetField = state.classInStore.getField(state.keyFieldStrings[keyNumber]);
			}
		catch (NoSuchFieldException e)
			{throw new NoSuchObjectException(e.getMessage());}
		// Key entries are addressed by the field value's toString(), the same form findObject
		// looks up with.
		keyDbm[keyNumber].deleteRecord(targetField.get(targetObject).toString());
		}
	objectStore.deleteRecord(new Integer(objectHandle).toString());
	state.databaseSize--;
	stateChanged = true;
	}

	/**
	*	See the SimpleDatabase interface
	*/
@Override
public void flushDatabase() throws IllegalAccessException
	{
	saveState();
	}

	/**
	*	See the SimpleDatabase interface
	*/
@Override
public void closeDatabase()
	{
	int mark = 0;
	// State is written before the files close, and the lock is released last. Another adapter that
	// acquires the database then sees the final state.
	saveState();
	while (mark < keyDbm.length) {
		keyDbm[mark].close();
		mark++;
		}
	objectStore.close();
	System.gc();
	releaseDatabase();
	}

	/**
	*	See the SimpleDatabase interface
	*/
public Object findObject(String fieldName, Object key)
	throws NoSuchFieldException, NoSuchObjectException
	{
		return findObject(findMatchingKeyfield(fieldName, state.keyFieldStrings), key);
	}

	/**
	*	See the SimpleDatabase interface
	*/
public Object findObject(int fieldIndex, Object key)
	throws ArrayIndexOutOfBoundsException, NoSuchObjectException
	{
	try {
		// Every failure here, including an index outside the key list, is turned into
		// NoSuchObjectException.
		String record = keyDbm[fieldIndex].findRecord(key.toString());
		return(classXlator.getObjectFromRecord(record));
		}
	catch(InstantiationException e)
		{
		throw new NoSuchObjectException("NDBAMAdapter.findObject: Could not "
			+ "instantiate requested object with key "
			+ key.toString());}
	catch(Exception e)
		{
		throw new NoSuchObjectException("Object with key "
			+ key.toString() + " is inaccessible.");}
	}

	/**
	*	Returns the object handle of the record matching the key.
	*/
public int findObjectHandle(String fieldName, Object key)
		throws NoSuchFieldException, NoSuchObjectException
	{
	return findObjectHandle(findMatchingKeyfield(fieldName, state.keyFieldStrings), key);
	}

	/**
	*	Returns the object handle of the record matching the key.
	*/
public int findObjectHandle(int fieldIndex, Object key)
	throws ArrayIndexOutOfBoundsException, NoSuchObjectException
	{
	// Unlike findObject, a bad index escapes as ArrayIndexOutOfBoundsException.
	String record = keyDbm[fieldIndex].findRecord(key.toString());
	// The handle is the first field of the record.
	StringTokenizer tokens = new StringTokenizer(record, state.fieldDelimiter);
	String number = tokens.nextToken();
	try {
		// A first token that is not a decimal integer becomes NoSuchObjectException.
		return(new Integer(number));
		}
	catch(Exception e)
		{throw new NoSuchObjectException("While the object was technically found"
			+ ", it's object handle, " + number + ", is not valid.");}
	}

	/**
	*	See the SimpleDatabase interface. This version ignores the possible duplicates
	*/
public Enumeration findList(int fieldIndex, Object key)
	throws ArrayIndexOutOfBoundsException, NoSuchObjectException
	{
	// Find the matching element and build the Vector. If the element isn't there,
	// NoSuchObjectException is thrown.
	Vector matching = new Vector();
	// The list always holds exactly one handle, because duplicates are never stored.
	matching.addElement(new Integer(findObjectHandle(fieldIndex, key)));
	return matching.elements();
	}

	/**
	*	See the SimpleDatabase interface. This version ignores the possible duplicates
	*/
public Enumeration findList(String fieldName, Object key)
	throws NoSuchFieldException, NoSuchObjectException
	{
	return findList(findMatchingKeyfield(fieldName, state.keyFieldStrings), key);
	}

	/**
	*	Enumerates all stored objects through the object store.
	*/
public Enumeration elements()
	{
	// The enumeration stops after databaseSize elements, so that count must stay in step with the
	// object store.
	return new NdbmEnumerator(objectStore, classXlator, state.databaseSize);
	}

	/**
	*	See the SimpleDatabase interface
	*/
public Object getObject(int objectHandle)
	throws NoSuchObjectException
	{
	try {
		// The object store is keyed by the handle's decimal text, e.g. "12".
		String foundRecord = objectStore.findRecord(new Integer(objectHandle).toString());
		return (classXlator.getObjectFromRecord(foundRecord));
		}
	catch(Exception e) {
		throw new NoSuchObjectException(e.getMessage());
		}
	}

	private void saveState() {
		// Nothing is written when nothing has changed since the last save or read.
		if (stateChanged == false)
			return;
		try {
			FileOutputStream stateOut = new FileOutputStream(stateFilePath);
			ObjectOutputStream stateStream = new ObjectOutputStream(stateOut);
			stateStream.writeObject(state);
			stateStream.flush();
			stateStream.close();
			}
		catch(IOException e) {
			// FATAL EXCEPTION
			throw new DatabaseError(e, "NDBMAdapter.saveState: "
				+ "Attempt to write state file at " + stateFilePath
				+ " failed.");
			}
		// Cleared only after a successful write, so a failed save is attempted again on the next
		// flush or close.
		stateChanged = false;
		}

	private State retrieveState() throws FileNotFoundException {
		State subject;
		try {
			FileInputStream stateIn = new FileInputStream(stateFilePath);
			ObjectInputStream stateStream = new ObjectInputStream(stateIn) {
				// Any Serializable class other than the three named is refused, so the file can
				// rebuild no other kind of object. Non-serializable classes can only be named in
				// the stream, not instantiated, and pass through.
				protected Class resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					Class resolved = super.resolveClass(desc);
					// A state file holds only the State, its strings and
					// the stored class, which is read as a Class value.
					if (resolved == State.class || resolved == String.class
							|| resolved == String[].class
							|| !Serializable.class.isAssignableFrom(resolved))
						return resolved;
					throw new InvalidClassException(desc.getName(),
						"not expected in a state file");
					}
				};
			subject = (State) (stateStream.readObject());
			stateStream.close();
			}
		catch(Exception e) {
			// Every failure, a corrupt or refused file included, is reported as
			// FileNotFoundException. The opening constructor turns that into
			// NoSuchDatabaseException.
			throw new FileNotFoundException(e.getMessage());
			}
		stateChanged = false;
		return subject;
		}

	private void identifyLockFile(String basePath)
		{
		// The database is free while the .clear file exists and held while that file is named
		// .lock. Acquiring and releasing are renames between the two names.
		databaseClearFile = new File(basePath + ".clear");
		databaseLockFile = new File(basePath + ".lock");
		currentLockFile = new File(databaseClearFile.getPath());
		}

	private void createLockFile() throws IOException
		{
		// A .lock file found while creating the database is renamed back to .clear, so a lock left
		// behind cannot block the new database.
		if (databaseLockFile.exists() == true)	{
			//	A lock file was left behind; rename it back to the clear file.
			currentLockFile = new File(databaseLockFile.getPath());
			currentLockFile.renameTo(databaseClearFile);
			}
		else {
			//	Create the clear file unless one already exists.
			if (databaseClearFile.exists() == false) {
				// Only the file's name matters to the lock; the text just labels it.
				FileOutputStream opener = new FileOutputStream(databaseClearFile);
				opener.write(("lockFile for " + databasePath).getBytes());
				opener.flush();
				opener.close();
				}
			}
		}

	private void acquireDatabase() throws SecurityException
		{
		int attempts = 0;
		// Each failed rename means another holder or a missing .clear file.
		while (databaseClearFile.renameTo(databaseLockFile) == false) {
			if (attempts++ >= LOCKATTEMPTLIMIT)
				throw new SecurityException("NDBMAdapter.acquireDatabase: "
					+ "Timed out attempting to acquire the database.");
			try {
				Thread.sleep(LOCKTIMEOUT);
				}
				catch(InterruptedException e) {};
			}
		}

	private void releaseDatabase()
		{
		// The rename result is not checked.
		databaseLockFile.renameTo(databaseClearFile);
		}
}
