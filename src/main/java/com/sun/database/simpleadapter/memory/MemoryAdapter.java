package com.sun.database.simpleadapter.memory;

import com.sun.database.simpledatabase.DatabaseError;
import com.sun.database.simpledatabase.DuplicateEntryException;
import com.sun.database.simpledatabase.NoSuchObjectException;
import com.sun.database.simpledatabase.SimpleDatabasePrtl;
import com.sun.database.util.HierarchicalField;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;

/**
This is an Adapter that stores Java Objects in memory and provides
multiple indexed retrieval.
An object store holds the objects, and a tree is built in memory
for each key field to speed up retrieval.
<br>
Users are invited to extend this class to accomplish special purpose data
management functions.
An OutOfMemoryError may occur when datasets grow large.
*/

public class MemoryAdapter extends SimpleDatabasePrtl
        implements
            Serializable
{
private static final String sccs_id="1.6";

/**
 This method is used from deserialization
 */
public 
MemoryAdapter()
{
}

/**
                                               <br>
Constructs a MemoryAdapter with one index per key field.
A database is a set of object instances of a class. All must be instances
of the same class.
Each of these instances describes an object that is to be stored
in the database and accessed by the specified key fields.
@param objectClass the class of the objects that are in the database.
                                               <br>
@param newFields the names of the fields that are to be used as keys in indexing.
@exception java.lang.NoSuchFieldException is raised if no key field is given,
           or if a key field is not a valid field in the class.
*/

public MemoryAdapter(Class objectClass, String newFields[])
   throws NoSuchFieldException, SecurityException
   {
   initializeDatabase(objectClass, newFields);
   }

/**
 * Every key field gets its own MemoryBTree, and all of them share one MemoryObjectStore.
 */
public void initializeDatabase(Class objectClass, String newFields[])
   throws NoSuchFieldException, SecurityException
{
// The caller's array is kept, not copied, so later changes to it alter name lookups and what
// writeObject writes.
keyFieldStrings = newFields;
fieldCount = newFields.length;
// Zero key fields is rejected, but only after keyFieldStrings and fieldCount have already been
// set.
if(fieldCount == 0)
   {
   throw new NoSuchFieldException("No key fields specified. Use a Vector.");
   }
objectStore = new MemoryObjectStore(objectClass);
super.objectStore = objectStore;
keyFields = new HierarchicalField[fieldCount];
keyTree = new MemoryBTree[fieldCount];
for(int i=0; i<fieldCount; i++)
   {
   try
       {
       // convert field names to field blocks suitable
       // for fast linking in classes.
       keyFields[i] = new HierarchicalField(newFields[i], objectClass );
       // build an access method for each key field.
       keyTree[i] = new MemoryBTree(objectStore, keyFields[i] );
       }
   catch(NoSuchFieldException e)
       {
       // The original exception is replaced by this one. Trees already built for earlier fields
       // remain in keyTree.
       throw new NoSuchFieldException("Invalid key field.");
       }
   }
}

/**
This method deallocates all resources used by the database, and
makes it a dead data structure.
*/
public void destroyDatabase()
   throws IllegalAccessException
{
// After this, objectStore and every keyTree entry are null, so later calls on this instance fail
// with NullPointerException.
objectStore.destroyObjectStore();
objectStore = null;
for(int i=0; i<keyTree.length; i++)
   {
   try
       {
       keyTree[i].destroyAccessMethod();
       keyTree[i] = null;
       }
   catch(ArrayIndexOutOfBoundsException e)
       {
       throw new DatabaseError
           (e, "MemoryDatabase.destroyDatabase: field array miscalculation.");
       }
   }
}

/**
<p>Adds an object instance to a database. The object may later be
retrieved by any key field.</p>
@param obj an object instance that is an object that is to be
       added to the database.
@return the handle of the object that was just added.
@exception DuplicateEntryException is thrown when the specified object
           is already in the database
           under one of the keys in the database.
@exception IllegalAccessException is thrown when the object store does not
           have access to the object.
*/

public synchronized int addObject(Object obj)
   throws DuplicateEntryException, IllegalAccessException
   {
   int i;
   // The object goes into the store first so that its handle exists for the trees to link. A
   // duplicate or any other failure in a tree undoes the earlier links and removes the object
   // again, leaving the store and the trees as they were.
   int handle = objectStore.insertObject(obj);
   for(i=0; i<keyTree.length; i++)
       {
       try
           {
           keyTree[i].insertLink(handle);
           }
       catch(ArrayIndexOutOfBoundsException e)
           {
           throw new DatabaseError
               (e, "MemoryDatabase.addObject: field array miscalculation.");
           }
       catch(Exception e)
           {
           // remove any links that were made earlier
           while(--i >= 0)
               {
               // The pre-decrement skips tree i, whose insert threw and so holds no link. Trees
               // are unwound from i-1 down to 0, and a missing link among them is ignored.
               try
                   {
                   keyTree[i].removeLink(handle);
                   }
               catch(NoSuchObjectException e2)
                   {
                   }
               }
           // remove the object from the object store
           objectStore.removeObject(handle);
           // send the notice back to the caller
           throw e;
           }
       }
    return handle;
    }

/**
<p>deleteObject deletes an object from the database</p>
@param handle the handle of the object to delete.
@exception IllegalAccessException a field that was previously valid
           cannot be accessed.
@exception NoSuchObjectException the object could not be found.
*/

public synchronized void deleteObject(int handle)
   throws NoSuchObjectException, IllegalAccessException
   {
   try
       {
       for(int i=0; i<keyTree.length; i++)
           {
           keyTree[i].removeLink(handle);
           }
       }
   catch(NoSuchObjectException e)
       {
       // the object isn't indexed under this key -
       // it is still removed from storage.
       }
   objectStore.removeObject(handle);
   }

/**
<p>findObject searches for and returns the first object which matches
the search key in the given index.
Note that this method does NOT do a "range" search:
it only matches objects in which <code>key</code> is equal.
</p>
@param index Specifies the index to use to find the object.
@param key the key value to match.
@return the object that was found
@exception NoSuchObjectException no matching object could be found.
*/

public Object findObject(int index, Object key)
   throws NoSuchObjectException
   {
   // An index outside 0 to fieldCount-1 throws ArrayIndexOutOfBoundsException from keyTree.
   return objectStore.getObject
       (keyTree[index].findLink(key));
   }

/**
<p>findObject searches for and returns the first object which matches the search key
in the named key field.
Note that this method does NOT do a "range" search: it only
matches objects in which <code>key</code> is equal.
</p>
@param keyField Specifies the name of the key field.
@param key the key value to match.
@return the object that was found
@exception NoSuchFieldException the named field is not a key field.
@exception NoSuchObjectException no matching object could be found.
*/

public Object findObject(String keyField, Object key)
   throws NoSuchFieldException, NoSuchObjectException
   {
   // The name is matched against the names given to initializeDatabase, and the index version then
   // does the search.
   return findObject(findMatchingKeyfield(keyField, keyFieldStrings), key);
   }

/**
<p>findObjectHandle searches for and returns the handle of the first
object which matches the search key in the given index.
Note that this method does NOT do a "range" search: it only
matches objects in which <code>key</code> is equal.
</p>
@param index Specifies the index to use to find the object.
@param key the key value to match.
@return the handle of the object that was found
@exception NoSuchObjectException no matching object could be found.
*/

public int findObjectHandle(int index, Object key)
      throws ArrayIndexOutOfBoundsException, NoSuchObjectException
   {
   return keyTree[index].findLink(key);
   }

/**
<p>findObjectHandle searches for and returns the handle of the first
object which matches the search key in the named key field.
Note that this method does NOT do a "range" search: it only
matches objects in which <code>key</code> is equal.
</p>
@param keyField Specifies the name of the key field.
@param key the key value to match.
@return the handle of the object that was found
@exception NoSuchFieldException the named field is not a key field.
@exception NoSuchObjectException no matching object could be found.
*/

public int findObjectHandle(String keyField, Object key)
   throws NoSuchFieldException, NoSuchObjectException
   {
   return findObjectHandle(findMatchingKeyfield(keyField, keyFieldStrings), key);
   }

/**
<p>findList searches for the objects which match the search key in the given index.
It does NOT do a "range" search: it only matches objects in which <code>key</code> is equal.
</p>
@param index Specifies the index to use to find the objects.
@param key the key value to match.
@return an Enumeration of the objects that were found
@exception NoSuchObjectException no matching object could be found.
*/

public Enumeration findList(int index, Object key)
   throws ArrayIndexOutOfBoundsException, NoSuchObjectException
   {
   return keyTree[index].findEnumeration(key);
   }

/**
<p>findList searches for the objects which match the search key
in the named key field.
It does NOT do a "range" search: it only matches objects in which <code>key</code> is equal.
</p>
@param keyField Specifies the name of the key field.
@param key the key value to match.
@return an Enumeration of the objects that were found
@exception NoSuchFieldException the named field is not a key field.
@exception NoSuchObjectException no matching object could be found.
*/

public Enumeration findList(String keyField, Object key)
   throws NoSuchFieldException, NoSuchObjectException
   {
   return findList(findMatchingKeyfield(keyField, keyFieldStrings), key);
   }

/**
Fetches an object stored in the database by its handle.
@param handle A valid integer handle for an object in the database.
@return the <code>Object</code> which was previously added.
*/
public Object getObject(int handle)
    {
    return objectStore.getObject(handle);
    }

/**
Enumeration of the elements of the database, in no special order.
This method is not synchronized.
@return an Enumeration of the objects in the database */

public Enumeration elements()
   {
   return objectStore.elements();
   }

// The key field names and the trees are written after the default fields.
private void writeObject(ObjectOutputStream o) throws IOException
   {
   // Names and then trees follow the default fields. readObject reads them back in this same order
   // and counts them with fieldCount. The array lengths used here equal fieldCount as set by
   // initializeDatabase.
   o.defaultWriteObject();
   int i;
   for(i=0; i<keyFieldStrings.length; i++)
       {
       o.writeObject(keyFieldStrings[i]);
       }
   for(i=0; i<keyTree.length; i++)
       {
       o.writeObject(keyTree[i]);
       }
   }

private void readObject(ObjectInputStream o)
   throws IOException, ClassNotFoundException
   {
   o.defaultReadObject();
   super.objectStore = objectStore;
   // fieldCount and objectStore come from defaultReadObject. They must be restored before these
   // arrays can be sized and the key fields resolved.
   keyFieldStrings = new String[fieldCount];
   keyFields = new HierarchicalField[fieldCount];
   keyTree = new MemoryBTree[fieldCount];
   int i;
   for(i=0; i<fieldCount; i++)
       {
       keyFieldStrings[i] = (String)o.readObject();
       }
   // Key fields are rebuilt from the names against the class in the store, not read from the
   // stream.
   Class objectClass = objectStore.getClassInStore();
   for(i=0; i<fieldCount; i++)
       {
       try
           {
           keyFields[i] = new HierarchicalField(keyFieldStrings[i], objectClass );
           }
       catch(NoSuchFieldException e)
           {
           // an unknown field leaves its entry in keyFields null
           }
       }
   // Trees come last, matching the write order.
   for(i=0; i<fieldCount; i++)
       {
       keyTree[i] = (MemoryBTree)o.readObject();
       }
   }

/**
 * fieldCount is written by default serialization and sizes every array in readObject.
 */
int fieldCount = 0;
/**
 * The same store as the inherited objectStore, typed for the calls only MemoryObjectStore has.
 */
    MemoryObjectStore objectStore;
}
