/*
 * Checks HierarchicalField, which reads a value from an object through a dotted path of public
 * fields or through a no-argument method written with "()". The test also covers its typed reads,
 * its serialization and its rejection of bad names, then checks that AvailableRecord sorts by
 * bytes available.
 */
package com.sun.database.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

public class UtilTest {

	public static class Address {
		public String city;
		public int zip;
	}

	public static class Person {
		public Address home = new Address();
		public String name;
		public String getName() { return name; }
	}

	@Test
	public void hierarchicalFieldReadsNestedFieldAndMethodAfterSerialization() throws Exception {
		Person p = new Person();
		p.name = "Ann";
		p.home.city = "Oslo";
		p.home.zip = 150;
		// The path is checked against Person.class when the field is built, so bad names fail
		// there, as the next test shows.
		HierarchicalField city = new HierarchicalField("home.city", Person.class);
		HierarchicalField zip = new HierarchicalField("home.zip", Person.class);
		HierarchicalField name = new HierarchicalField("getName()", Person.class);
		assertEquals("Oslo", city.get(p));
		assertEquals(150, zip.getInt(p));
		// getLong reads the same int field as getInt and widens it to long.
		assertEquals(150L, zip.getLong(p));
		assertEquals("Ann", name.get(p));
		// For a method key, getType is the method's return type.
		assertEquals(String.class, name.getType());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Only the HierarchicalField is serialized; the copy must still read the city from the
		// original Person.
		new ObjectOutputStream(bytes).writeObject(city);
		HierarchicalField copy = (HierarchicalField) new ObjectInputStream(
			new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("Oslo", copy.get(p));
	}

	@Test
	public void hierarchicalFieldRejectsUnknownNames() {
		// Rejected alike: an unknown top-level field, an unknown nested field, an unknown method,
		// and a method name missing its closing parenthesis.
		for (String bad : new String[] {"age", "home.street", "getAge()", "getName("}) {
			try {
				new HierarchicalField(bad, Person.class);
				fail(bad);
			} catch (NoSuchFieldException expected) {
			}
		}
	}

	@Test
	public void availableRecordsSortByBytesAvailable() {
		List<AvailableRecord> records = new ArrayList<>();
		records.add(new AvailableRecord((short) 300, 0L));
		records.add(new AvailableRecord((short) 10, 1L));
		records.add(new AvailableRecord((short) 42, 2L));
		// Added as 300, 10, 42, the records must come out ascending by bytes available: 10, 42,
		// 300.
		Collections.sort(records);
		assertEquals(10, records.get(0).getBytesAvailable());
		assertEquals(42, records.get(1).getBytesAvailable());
		assertEquals(300, records.get(2).getBytesAvailable());
	}
}
