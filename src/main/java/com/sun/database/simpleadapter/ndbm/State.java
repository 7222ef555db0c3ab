/*
 * Holds the persistent metadata of a database and writes it in a fixed custom layout. Its fields
 * are package-private, so same-package code can read and change them directly.
 */
package com.sun.database.simpleadapter.ndbm;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class State implements Serializable {

	static final long serialVersionUID = -7234669653774459743L;
	String fieldDelimiter;
	int nextObjectHandle;
	Class classInStore;
	String [] keyFieldStrings;
	int databaseSize;
	int objectStoreState;
	int[] keyDbmState;


	private void writeObject(ObjectOutputStream out) throws IOException
	{
		int count;

		out.writeInt(nextObjectHandle);
		out.writeInt(databaseSize);
		out.writeInt(objectStoreState);
		out.writeObject(keyFieldStrings);
		// keyDbmState must have at least keyFieldStrings.length entries. With two keys, the stream
		// holds three ints, the name array, two ints, then the delimiter and class.
		for(count = 0; count < keyFieldStrings.length; count = count +1)
			out.writeInt(keyDbmState[count]);
		out.writeObject(fieldDelimiter);
		out.writeObject(classInStore);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		int count;

		// Reads must follow writeObject's exact order. keyDbmState's length is rebuilt from the
		// key-name array, which is why that array is written before the per-key ints.
		nextObjectHandle = in.readInt();
		databaseSize = in.readInt();
		objectStoreState = in.readInt();
		keyFieldStrings = (String[]) in.readObject();
		keyDbmState = new int[keyFieldStrings.length];
		for(count = 0; count < keyFieldStrings.length; count = count +1)
			keyDbmState[count] = in.readInt();
		fieldDelimiter = (String) in.readObject();
		classInStore = (Class) in.readObject();
	}
}
