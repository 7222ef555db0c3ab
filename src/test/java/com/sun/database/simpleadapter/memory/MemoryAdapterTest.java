/*
 * Exercises MemoryAdapter over Person objects keyed by a plain field, an accessor method and a
 * nested field path. It covers storing, finding by key name or key index, duplicate settings,
 * swapping in an access method, transfers between databases, serialization, and the
 * MemoryObjectStore that holds the objects. people() builds the three-person database that several
 * tests start from. The int handle returned by addObject is what getObject, deleteObject and
 * findObjectHandle use.
 */
package com.sun.database.simpleadapter.memory;

import static com.sun.database.simpleadapter.memory.MemoryBTreeTest.handles;
import static org.junit.Assert.*;

import com.sun.database.simpledatabase.AlreadyPopulatedException;
import com.sun.database.simpledatabase.DuplicateAlreadyStoredException;
import com.sun.database.simpledatabase.DuplicateEntryException;
import com.sun.database.simpledatabase.NoSuchObjectException;
import com.sun.database.simpledatabase.SimpleDatabase;
import com.sun.database.util.HierarchicalField;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Set;
import org.junit.Test;

public class MemoryAdapterTest {

	/**
	 * Both classes are Serializable so a MemoryAdapter holding them can be written whole with
	 * ObjectOutputStream in the serialization check.
	 */
	public static class Address implements Serializable {
		public String city;
	}

	public static class Person implements Serializable {
		public int id;
		public String name;
		/**
		 * home is created with each Person, so the constructor can set home.city directly and the
		 * nested key "home.city" has an object to read through.
		 */
		public Address home = new Address();
		public boolean active;
		public Person() {}
		Person(int id, String name, String city) { this.id = id; this.name = name; home.city = city; }
		public String getName() { return name; }
		public int getId() { return id; }
	}

	/**
	 * Key index follows array position: 0 is id, 1 is getName(), 2 is home.city. Calls such as
	 * findObject(2, "Oslo") and findObjectHandle(0, 4) rely on this order.
	 */
	private static final String[] KEYS = {"id", "getName()", "home.city"};

	private static MemoryAdapter people() throws Exception {
		MemoryAdapter db = new MemoryAdapter(Person.class, KEYS);
		db.addObject(new Person(1, "Ann", "Oslo"));
		db.addObject(new Person(2, "Bob", "Rome"));
		db.addObject(new Person(3, "Cy", "Lima"));
		return db;
	}

	@Test
	public void storeFindDescribeAndSerialize() throws Exception {
		MemoryAdapter db = people();
		int dora = db.addObject(new Person(4, "Dora", "Kiev"));
		assertEquals("Dora", ((Person) db.getObject(dora)).name);
		assertEquals("Bob", ((Person) db.findObject("id", 2)).name);
		assertEquals(3, ((Person) db.findObject("getName()", "Cy")).id);
		assertEquals(1, ((Person) db.findObject(2, "Oslo")).id);
		assertEquals(dora, db.findObjectHandle("home.city", "Kiev"));
		assertEquals(dora, db.findObjectHandle(0, 4));
		// findList enumerates Integer handles; handles() collects them into a set, so their order
		// does not matter.
		assertEquals(Set.of(dora), handles(db.findList("id", 4)));
		int count = 0;
		for (Enumeration e = db.elements(); e.hasMoreElements(); e.nextElement()) count++;
		assertEquals(4, count);
		try {
			// Eve's id and name are new, but "Oslo" is already on home.city, which refuses
			// duplicates by default.
			db.addObject(new Person(5, "Eve", "Oslo"));
			fail();
		} catch (DuplicateEntryException expected) {
		}
		try {
			db.findObject("getName()", "Eve");
			fail();
		} catch (NoSuchObjectException expected) {
		}
		assertEquals(4, ((Person) db.findObject("id", 4)).id);
		try {
			db.addObject(new Person(5, "Eve", null));	// a null city cannot be compared
			fail();
		} catch (NullPointerException expected) {
		}
		try {
			// The add refused over a null city must also leave id 5 out of the id key.
			db.findObject("id", 5);
			fail();
		} catch (NoSuchObjectException expected) {
		}
		assertEquals("class " + Person.class.getName(), db.whatClass());
		assertArrayEquals(KEYS, db.whatFields());
		try {
			new MemoryAdapter(Person.class, new String[] {"age"});
			fail();
		} catch (NoSuchFieldException expected) {
		}
		try {
			// An empty key list is refused with the same exception as an unknown field name.
			new MemoryAdapter(Person.class, new String[0]);
			fail();
		} catch (NoSuchFieldException expected) {
		}

		// Round trip through Java serialization. The copy must keep its keys and class, find by
		// nested key, keep Dora's handle, and still accept a new object.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(db);
		MemoryAdapter copy = (MemoryAdapter) new ObjectInputStream(
			new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("Bob", ((Person) copy.findObject("home.city", "Rome")).name);
		assertEquals(dora, copy.findObjectHandle("id", 4));
		assertEquals(db.whatClass(), copy.whatClass());
		copy.addObject(new Person(6, "Fay", "Bern"));
		assertEquals("Fay", ((Person) copy.findObject("id", 6)).name);
		// Flush, close and destroy are only run here, to show they complete on a memory database.
		db.flushDatabase();
		db.closeDatabase();
		db.destroyDatabase();
	}

	@Test
	public void methodKeyReturningIntWidensAsAFieldDoes() throws Exception {
		// findObjectHandle receives an Integer; the test expects a key read through the
		// int-returning getId() to match it just as the int field id would.
		MemoryAdapter db = new MemoryAdapter(Person.class, new String[] {"getId()"});
		db.addObject(new Person(30, "Ann", "Oslo"));
		int bob = db.addObject(new Person(40, "Bob", "Rome"));
		assertEquals(bob, db.findObjectHandle("getId()", 40));
		assertEquals("Ann", ((Person) db.findObject("getId()", 30)).name);
	}

	@Test
	public void duplicatesPerFieldAndTheirRefusals() throws Exception {
		MemoryAdapter db = people();
		// Duplicates are off for every key until allowDuplicates turns them on.
		assertFalse(db.areDuplicatesAllowed("home.city"));
		db.allowDuplicates("home.city", true);
		assertTrue(db.areDuplicatesAllowed("home.city"));
		int second = db.addObject(new Person(7, "Gil", "Oslo"));
		int first = db.findObjectHandle("id", 1);
		assertEquals(Set.of(first, second), handles(db.findList("home.city", "Oslo")));
		try {
			// With two "Oslo" entries stored, turning duplicates off again is refused.
			db.allowDuplicates("home.city", false);
			fail();
		} catch (DuplicateAlreadyStoredException expected) {
		}
		// Index 0 is id, which holds no equal values, so turning its duplicates off succeeds.
		db.allowDuplicates(0, false);
		try {
			db.allowDuplicates("age", true);
			fail();
		} catch (NoSuchFieldException expected) {
		}
		// useAccessMethod keeps the duplicate setting for the new method
		MemoryBTree fresh = new MemoryBTree(new MemoryObjectStore(Person.class),
			new HierarchicalField("home.city", Person.class));
		((SimpleDatabase) db).useAccessMethod("home.city", fresh);
		assertTrue(fresh.areDuplicatesAllowed());
		// idTree is filled through its own object store: insertObject returns a handle and
		// insertLink indexes it. With two objects sharing id 1 already in it, useAccessMethod
		// refuses the tree with AlreadyPopulatedException.
		MemoryBTree idTree = new MemoryBTree(new MemoryObjectStore(Person.class),
			new HierarchicalField("id", Person.class));
		idTree.allowDuplicates(true);
		idTree.insertLink(idTree.objectStore.insertObject(new Person(1, "A", "X")));
		idTree.insertLink(idTree.objectStore.insertObject(new Person(1, "B", "Y")));
		try {
			db.useAccessMethod("id", idTree);
			fail();
		} catch (AlreadyPopulatedException expected) {
		}
	}

	@Test
	public void transferContentsToAnotherDatabase() throws Exception {
		MemoryAdapter source = people();
		// Deleting Bob leaves an empty slot; the transfer must skip it, so id 2 is not found in
		// the target.
		source.deleteObject(source.findObjectHandle("id", 2));
		MemoryAdapter target = new MemoryAdapter(Person.class, KEYS);
		source.transferContentsTo(target);
		assertEquals("Cy", ((Person) target.findObject("id", 3)).name);
		try {
			target.findObject("id", 2);
			fail();
		} catch (NoSuchObjectException expected) {
		}
		// No two stored ids are equal, yet once the source allows duplicates on id the test
		// expects the transfer to a target with default settings to fail with
		// DuplicateEntryException.
		source.allowDuplicates("id", true);
		try {
			source.transferContentsTo(new MemoryAdapter(Person.class, KEYS));
			fail();
		} catch (DuplicateEntryException expected) {
		}
		try {
			// A target whose only key is id has a different key set from the source, and the test
			// expects IllegalAccessException.
			people().transferContentsTo(new MemoryAdapter(Person.class, new String[] {"id"}));
			fail();
		} catch (IllegalAccessException expected) {
		}
	}

	@Test
	public void objectStoreKeepsLiveObjectsAtTheirHandles() throws Exception {
		// Randomized check over 60 seeds of 600 steps each: about 55% of steps insert, and any
		// step on an empty store inserts. The other steps remove a random live handle. After every
		// step, each live handle must still return the very same object.
		for (long seed = 0; seed < 60; seed++) {
			Random random = new Random(seed);
			MemoryObjectStore store = new MemoryObjectStore(String.class);
			Map<Integer, String> live = new HashMap<>();
			for (int step = 0; step < 600; step++) {
				if (live.isEmpty() || random.nextInt(100) < 55) {
					String object = "o" + step;
					int handle = store.insertObject(object);
					// Map.put returns the value already under that key, so a non-null result means
					// the store handed out a handle that is still live. A handle may be reused
					// only after its removal.
					assertNull("seed " + seed + " handed out live " + handle, live.put(handle, object));
				} else {
					List<Integer> handles = new ArrayList<>(live.keySet());
					int handle = handles.get(random.nextInt(handles.size()));
					live.remove(handle);
					store.removeObject(handle);
				}
				for (Map.Entry<Integer, String> e : live.entrySet())
					assertSame(e.getValue(), store.getObject(e.getKey()));
			}
		}
	}

	@Test
	public void objectStoreWalkAndTypedReads() throws Exception {
		MemoryObjectStore store = new MemoryObjectStore(Person.class);
		int a = store.insertObject(new Person(1, "Ann", "Oslo"));
		store.insertObject(new Person(2, "Bob", "Rome"));
		assertEquals(1, store.getObjectFieldInt(new HierarchicalField("id", Person.class), a));
		assertEquals("Oslo", store.getObjectFieldValue(new HierarchicalField("home.city", Person.class), a));
		assertEquals("Ann", ((Person) store.getFirstObject()).name);
		assertTrue(store.hasMoreObjects());
		assertEquals("Bob", ((Person) store.getNextObject()).name);
		assertFalse(store.hasMoreObjects());
		// After hasMoreObjects turns false, getNextObject starts over and returns Ann, the first
		// object.
		assertEquals("Ann", ((Person) store.getNextObject()).name);
		store.removeObject(a);
		// With the first slot removed, getFirstObject returns null for it instead of skipping
		// ahead to Bob.
		assertNull(store.getFirstObject());
		try {
			// A store that never held an object throws NoSuchElementException instead of returning
			// null.
			new MemoryObjectStore(Person.class).getFirstObject();
			fail();
		} catch (NoSuchElementException expected) {
		}
	}

	@Test
	public void booleanKeyOrdersFalseBeforeTrue() throws Exception {
		MemoryAdapter db = new MemoryAdapter(Person.class, new String[] {"active", "id"});
		Person on = new Person(1, "On", "A");
		on.active = true;
		int onHandle = db.addObject(on);
		int offHandle = db.addObject(new Person(2, "Off", "B"));
		assertEquals(onHandle, db.findObjectHandle("active", true));
		assertEquals(offHandle, db.findObjectHandle("active", false));
		try {
			// Dup's active is false like Off's, and active refuses duplicates, so a boolean key
			// can hold at most two objects.
			db.addObject(new Person(3, "Dup", "C"));
			fail();
		} catch (DuplicateEntryException expected) {
		}
	}
}
