package com.sun.database.simpleadapter.ndbm;

import com.sun.database.simpleadapter.common.PracticalTokenizer;

import java.lang.reflect.Field;

/**
 * <P>This class translates an object instance, converting the fields in the
 * instance into a delimited String record. The fields written are those
 * specified in the classFields private data member, in the same order as in
 * the classFields array. Since this is for a specific class, the number of
 * fields is known so we use an array.
 * <P><B>Important! Note</B></br>
 * This class captures the 'flattening' scheme for any class it is used upon and
 * should be regarded as that one, immutable scheme. If you use this object against
 * a System or Application class, the text you write into the text database may
 * not be re-constitutable into a new instance of the flattened object's class
 * data members.
 * <P><B>Dependencies</B></br>
 * <BLOCKQUOTE>
 *	Java Reflection classes
 * </BLOCKQUOTE>
 */

public class ClassXlator {

/**
 * Constructor; sets up the object instance for the class to be translated.
 * <B>Preconditions</B><br>
 * fields must not be null
 */

	public ClassXlator(String delimiter, Class cls, Field[] fields) { 
		
		classInStore = cls;
		classFields = fields;
		fieldCount = fields.length;
		fieldDelimiter = delimiter;

	}

	public int getFieldNumber(Field fld) {

		// Positions are 1-based because token 0 of a record holds the object handle. -1 means the
		// field is not in this scheme.
		for (int i=0; i< fieldCount; i++) 
			if (fld.equals(classFields[i])) { return i+1; }; 
		return -1; 

	}

	public String getRecordFromObject(
		Object obj, 
		int which
	) throws IllegalAccessException { 

		StringBuffer record = new StringBuffer();
		// Example: handle 7, delimiter "|" and fields 3 and "ab" give "7|3|ab|". Every value, the
		// last included, is followed by the delimiter.
		record.append(which + fieldDelimiter);
		for (int i=0, max = classFields.length; i<max; i++) {
			// A null field value throws NullPointerException here.
			record.append( classFields[i].get(obj).toString() + fieldDelimiter );
		}
		return (record.toString()); 

	}


/** 
 * Method to create an object from its String representation.
 * <B>Preconditions</B><br>
 * None
 * <B>Postconditions</B><br>
 * Returns an Object of the type specified by this class; it is up to the programmer
 * to cast it into the Class that is returned by getClass().  record must hold the
 * object handle followed by each field, separated by the field delimiter.
 * @excep	IllegalAccessException
 * @excep	InstantiationException
 * @excep	NoSuchFieldException
 */
	
	public Object getObjectFromRecord( String record ) 
		throws IllegalAccessException, InstantiationException, NoSuchFieldException {

		PracticalTokenizer pt = new PracticalTokenizer(fieldDelimiter, record);
		try { 
			pt.nextToken(); 
		} 
		catch(Exception e) { throw new NoSuchFieldException("Could not acquire the object handle."); }
		// The first token must parse as an int, or NumberFormatException is thrown.
		currentObjectHandle = new Integer(pt.sval).intValue();
		// This needs a no-argument constructor; fields outside classFields keep their constructed
		// values.
		Object outObject = classInStore.newInstance();
		String aString;
		String type;
		for (int i=0, max = classFields.length; i<max; i++) {
			// Fields are read in classFields order, the order getRecordFromObject writes them.
			Field aField = classFields[i];
			try { pt.nextToken(); }
			catch(Exception e) { throw new NoSuchFieldException("Could not acquire field number "+i+"."); }
			aString = pt.sval;
			type = (aField.getType()).getName();		
			try {
				// Only these primitive types and String can be read back; any other type, boolean
				// included, throws NoSuchFieldException. A char keeps only the first character,
				// and an empty token throws StringIndexOutOfBoundsException. An
				// IllegalAccessException leaves that field unchanged and reading continues.
				if ( type.compareTo("byte") == 0 )
					aField.setByte(outObject, new java.lang.Byte(aString).byteValue());
				else if ( type.compareTo("char") == 0 )
					aField.setChar(outObject, aString.charAt(0));
				else if ( type.compareTo("double") == 0 )
					aField.setDouble( outObject, new java.lang.Double(aString).doubleValue());
				else if ( type.compareTo("float") == 0 )
					aField.setFloat( outObject, new java.lang.Float(aString).floatValue());
				else if ( type.compareTo("int") == 0 )
					aField.setInt( outObject, new java.lang.Integer(aString).intValue());
				else if ( type.compareTo("long") == 0 )
					aField.setLong( outObject, new java.lang.Long(aString).longValue());
				else if ( type.compareTo("short") == 0 )
					aField.setShort( outObject,  new java.lang.Short(aString).shortValue());
				else if ( type.compareTo("java.lang.String") == 0 )
					aField.set(outObject, aString);
				else
					throw new NoSuchFieldException("Could not type field"+type+".");
			} catch (IllegalAccessException e) { } ;
		}

		return outObject;

	}

	private Class		classInStore;
	private Field[]		classFields;
	private int			fieldCount;
	private String		fieldDelimiter;
	private int			currentObjectHandle = -1;

}
