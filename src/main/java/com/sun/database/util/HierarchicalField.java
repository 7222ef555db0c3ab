package com.sun.database.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;

/**
 * <p>
 * Title: Simple Database</p>
 * <p>
 * HierarchicalField was developed because searching for a file by field name doesn't
 * allow finding the
 * appropriate field if it is enclosed in a composite type. Thus a field specification
 * must include
 * the field names to be traversed in order before the final field identifier itself
 * is specified.
 * The field-name string contains elements separated by periods. Leading elements
 * are interpreted as
 * the local declared names for field class instances. The final element is a field
 * or method name
 * only, e.g. "State" or "getAddress()" and not "model.State" or "address.home.getState()".
 * The Field object corresponding to the partial field name is stored; its
 * hashcode and equals methods will not work with the final element stored as Field.
 * </p>
 * <p>
 * </p>
 *
 */
public class HierarchicalField implements Serializable
{

	public HierarchicalField()
	{
		super();
	}

	/**
	 * For "address.getState()" this resolves public field address, then no-argument method
	 * getState on that field's type; only public members are found.
	 */
	public HierarchicalField(String hField, Class hierarchy) throws NoSuchFieldException, SecurityException
	{
		super();
		hfield = hField;
		hclass = hierarchy;
		generateHierarchy(hField, hierarchy);
	}

	public Class getType()
	{
		return (fieldType);
	}

	public Object get(Object focusObject) throws IllegalAccessException
	{
		Object applicableObject = getApplicableObject(focusObject);

		if (fieldIsMethod)
		{
			try
			{
				return actualMethod.invoke(applicableObject, formalObjs);
			}
			catch (Exception e)
			{
				throw new IllegalAccessException(e.getMessage());
			}
		}
		else
		{
			return actualField.get(applicableObject);
		}
	}

	public long getLong(Object focusObject) throws IllegalAccessException
	{
		Object applicableObject = getApplicableObject(focusObject);

		if (fieldIsMethod)
		{
			try
			{
				// Any boxed number widens, as Field.getLong does for a field.
				return ((Number) actualMethod.invoke(applicableObject, formalObjs)).longValue();
			}
			catch (Exception e)
			{
				throw new IllegalAccessException(e.getMessage());
			}
		}
		else
		{
			// Field.getLong widens smaller primitive fields, so an int field holding 5 reads as
			// 5L.
			return actualField.getLong(applicableObject);
		}
	}

	public short getShort(Object focusObject) throws IllegalAccessException
	{
		Object applicableObject = getApplicableObject(focusObject);

		if (fieldIsMethod)
		{
			try
			{
				return ((Short) actualMethod.invoke(applicableObject, formalObjs)).shortValue();
			}
			catch (Exception e)
			{
				throw new IllegalAccessException(e.getMessage());
			}
		}
		else
		{
			return actualField.getShort(applicableObject);
		}
	}



	public int getInt(Object focusObject) throws IllegalAccessException
	{
		Object applicableObject = getApplicableObject(focusObject);

		if (fieldIsMethod)
		{
			try
			{
				return ((Integer) actualMethod.invoke(applicableObject, formalObjs)).intValue();
			}
			catch (Exception e)
			{
				throw new IllegalAccessException(e.getMessage());
			}
		}
		else
		{
			return actualField.getInt(applicableObject);
		}
	}

	public boolean getBoolean(Object focusObject) throws IllegalAccessException
	{
		Object applicableObject = getApplicableObject(focusObject);

		if (fieldIsMethod)
		{
			try
			{
				// A null result throws NullPointerException inside the try and is reported as
				// IllegalAccessException.
				return ((Boolean) actualMethod.invoke(applicableObject, formalObjs)).booleanValue();
			}
			catch (Exception e)
			{
				throw new IllegalAccessException(e.getMessage());
			}
		}
		else
		{
			return actualField.getBoolean(applicableObject);
		}
	}

	public double getDouble(Object focusObject) throws IllegalAccessException
	{
		Object applicableObject = getApplicableObject(focusObject);

		if (fieldIsMethod)
		{
			try
			{
				return ((Number) actualMethod.invoke(applicableObject, formalObjs)).doubleValue();
			}
			catch (Exception e)
			{
				throw new IllegalAccessException(e.getMessage());
			}
		}
		else
		{
			return actualField.getDouble(applicableObject);
		}
	}

	public char getChar(Object focusObject) throws IllegalAccessException
	{
		Object applicableObject = getApplicableObject(focusObject);

		if (fieldIsMethod)
		{
			try
			{
				return ((Character) actualMethod.invoke(applicableObject, formalObjs)).charValue();
			}
			catch (Exception e)
			{
				throw new IllegalAccessException(e.getMessage());
			}
		}
		else
		{
			return actualField.getChar(applicableObject);
		}
	}

	private Object getApplicableObject(Object focusObject) throws IllegalAccessException
	{
		Object applicableObject = focusObject;
		// After deserialization this flag starts false, which is harmless: an empty fieldHierarchy
		// leaves the focus object unchanged.
		if (fieldIsSimple == false)
		{
			Enumeration elems = fieldHierarchy.elements();
			while (elems.hasMoreElements())
			{
				// A null intermediate value makes the next Field.get throw NullPointerException.
				applicableObject = ((Field) elems.nextElement()).get(applicableObject);
			}
		}
		return applicableObject;
	}

	private void generateHierarchy(String hField, Class hierarchy) throws NoSuchFieldException, SecurityException
	{
		// Set up parsed elements for field access.

		Class fieldHost = hierarchy, hostClass;
		String elementName;
		Field intermediateField;
		int start = 0, period, openParen = -1, closeParen = -1;
		// Empty parameter list, so only no-argument methods can be named.
		Class[] inputParams = new Class[0];

		// Field initializers do not run when an instance is deserialized, so these are null on the
		// readObject path and are created here.
		if (classHierarchy == null)
		{
			classHierarchy = new Vector();
		}

		if (fieldHierarchy == null)
		{
			fieldHierarchy = new Vector();
		}

		// Each period closes one intermediate field name; for "a.b.c" fields a and b are added and
		// c is the final element.
		while ((period = hField.indexOf('.', start)) > -1)
		{
			fieldIsSimple = false; // Switch field type now known
			intermediateField = fieldHost.getField(hField.substring(start, period));
			hostClass = intermediateField.getType();
			classHierarchy.addElement(hostClass);
			fieldHierarchy.addElement(intermediateField);
			fieldHost = hostClass;
			start = period + 1;
		}

		// A "(" at index 0 is not above 0, so "(x)" is looked up as a plain field; "getState()"
		// has "(" at 8 and names method getState.
		if ((openParen = (elementName = hField.substring(start)).indexOf("(")) > 0)
		{
			// Only the presence of ")" is checked; anything between the parentheses is ignored.
			if ((closeParen = elementName.indexOf(")")) < 1)
			{
				throw new NoSuchFieldException("Method field declaration is malformed.");
			}
			else
			{
				try
				{
					actualMethod = fieldHost.getMethod(elementName.substring(0, openParen), inputParams);
					fieldType = actualMethod.getReturnType();
				}
//				Will be thrown by getMethod() first, it fails to find method
				catch (NoSuchMethodException e)
				{
					throw new NoSuchFieldException("Specified method is not part of this class.");
				}
			}
			fieldIsMethod = true;
		}
		else
		{
			actualField = fieldHost.getField(elementName);
			fieldType = actualField.getType();
		}

	}

//	Only the field specification and class are serialized; the rest is rebuilt on read.
	private void writeObject(ObjectOutputStream s) throws IOException
	{
		s.writeObject(hfield);
		s.writeObject(hclass);
	}

	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
	{
		hfield = (String) (s.readObject());
		hclass = (Class) (s.readObject());

		try
		{
			generateHierarchy(hfield, hclass);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Transient and not reinitialized on deserialization, so it becomes null; Method.invoke
	 * accepts null as no arguments.
	 */
	transient Object formalObjs[] = new Object[0];
	String hfield;
	Class hclass;

	Vector classHierarchy = null;
	Vector fieldHierarchy;
	transient Field actualField;
	transient Method actualMethod;
	/**
	 * Type of the final field, or the return type when the final element is a method.
	 */
	Class fieldType;

	// Flags indicating the type of object
	boolean fieldIsSimple = true;
	/**
	 * Set only when the final element has "(" after its first character.
	 */
	boolean fieldIsMethod = false;
}// end class HierarchicalField
