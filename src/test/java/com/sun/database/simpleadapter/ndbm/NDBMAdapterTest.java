/*
 * Exercises NDBMAdapter, a SimpleDatabase kept in files. It creates databases at a file URL with a
 * class and keys, then finds, deletes, closes, reopens by URL alone and destroys them. It also
 * covers refusals and error paths, transfers to and from MemoryAdapter, and a database opened by
 * plain name under /var/tmp with a lock file while open. The URL tests use a fresh temporary
 * directory and check it is empty at the end.
 */
package com.sun.database.simpleadapter.ndbm;

import static org.junit.Assert.*;

import com.sun.database.simpleadapter.memory.MemoryAdapter;
import com.sun.database.simpledatabase.AlreadyPopulatedException;
import com.sun.database.simpledatabase.DatabaseExistsException;
import com.sun.database.simpledatabase.DuplicateAlreadyStoredException;
import com.sun.database.simpledatabase.DuplicateEntryException;
import com.sun.database.simpledatabase.NoSuchDatabaseException;
import com.sun.database.simpledatabase.NoSuchObjectException;
import com.sun.database.simpledatabase.SimpleDatabase;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

public class NDBMAdapterTest {

	public static class Part {
		public int id;
		public String name;
		public double weight;
		public Part() {}
		Part(int id, String name, double weight) { this.id = id; this.name = name; this.weight = weight; }
	}

	private static final String[] KEYS = {"id", "name"};

	private static URL freshUrl(File dir) throws Exception {
		// The database is named "parts" in the directory; its files take that name as prefix, as
		// the "parts.sta" file written later shows.
		return new File(dir, "parts").toURI().toURL();
	}

	private static Set<String> names(Enumeration objects) {
		Set<String> found = new HashSet<>();
		while (objects.hasMoreElements()) found.add(((Part) objects.nextElement()).name);
		return found;
	}

	@Test
	public void storeFindDeleteReopenAndDestroyByUrl() throws Exception {
		File dir = Files.createTempDirectory("ndbm").toFile();
		URL url = freshUrl(dir);
		NDBMAdapter db = new NDBMAdapter(url, Part.class, KEYS);
		int bolt = db.addObject(new Part(1, "bolt", 0.5));
		int gear = db.addObject(new Part(2, "gear", 2.0));
		int nut = db.addObject(new Part(3, "nut", 0.1));
		assertEquals("bolt", ((Part) db.getObject(bolt)).name);
		assertEquals("gear", ((Part) db.getObject(gear)).name);
		// A delta of 0.0 requires the double to come back exactly.
		assertEquals(0.1, ((Part) db.getObject(nut)).weight, 0.0);
		assertEquals("gear", ((Part) db.findObject("id", 2)).name);
		assertEquals(3, ((Part) db.findObject("name", "nut")).id);
		assertEquals(1, ((Part) db.findObject(1, "bolt")).id);
		assertEquals(gear, db.findObjectHandle("name", "gear"));
		assertEquals(nut, db.findObjectHandle(0, 3));
		assertEquals(Integer.valueOf(bolt), db.findList("id", 1).nextElement());
		assertEquals(Set.of("bolt", "gear", "nut"), names(db.elements()));
		try {
			db.addObject(new Part(4, "gear", 9.0));
			fail();
		} catch (DuplicateEntryException expected) {
		}
		try {
			db.findObject("id", 4);
			fail();
		} catch (NoSuchObjectException expected) {
		}
		db.deleteObject(gear);
		try {
			// Reading a deleted handle throws NoSuchObjectException.
			db.getObject(gear);
			fail();
		} catch (NoSuchObjectException expected) {
		}
		db.flushDatabase();
		db.closeDatabase();

		// Reopening takes only the URL; the class and keys come back from the stored files, as the
		// next test confirms with whatFields and whatClass.
		db = new NDBMAdapter(url);
		// A second Ndbm database stays open in the same directory while the reopened one is used;
		// it is destroyed separately at the end.
		Ndbm other = new Ndbm(new File(dir, "other").getPath(), "|", 1, true);
		assertEquals(bolt, db.findObjectHandle("name", "bolt"));
		assertEquals("nut", ((Part) db.findObject("id", 3)).name);
		assertEquals(Set.of("bolt", "nut"), names(db.elements()));
		int washer = db.addObject(new Part(4, "washer", 0.2));
		assertEquals("washer", ((Part) db.getObject(washer)).name);
		assertEquals(washer, db.findObjectHandle("id", 4));
		// A name containing '<' must be stored and read back intact.
		int lt = db.addObject(new Part(5, "x<", 1.0));
		assertEquals("x<", ((Part) db.getObject(lt)).name);
		assertEquals(lt, db.findObjectHandle("id", 5));
		db.destroyDatabase();
		other.destroyNdbm();
		// Destroying both databases must remove every file they created.
		assertEquals(0, dir.list().length);
	}

	@Test
	public void refusalsErrorPathsAndJoins() throws Exception {
		File dir = Files.createTempDirectory("ndbm").toFile();
		URL url = freshUrl(dir);
		try {
			// Opening by URL alone fails when no database exists there.
			new NDBMAdapter(url);
			fail();
		} catch (NoSuchDatabaseException expected) {
		}
		try {
			new NDBMAdapter(url, Part.class, new String[] {"id", "colour"});
			fail();
		} catch (NoSuchFieldException expected) {
		}
		// A create refused for an unknown key field leaves no files behind.
		assertEquals(0, dir.list().length);
		try {
			new NDBMAdapter(url, Part.class, new String[0]);
			fail();
		} catch (NoSuchFieldException expected) {
		}
		NDBMAdapter db = new NDBMAdapter(url, Part.class, KEYS);
		db.addObject(new Part(1, "bolt", 0.5));
		db.closeDatabase();
		try {
			// Creating again at a URL that already holds a database is refused.
			new NDBMAdapter(url, Part.class, KEYS);
			fail();
		} catch (DatabaseExistsException expected) {
		}
		SimpleDatabase open = new NDBMAdapter(url);
		assertArrayEquals(KEYS, ((NDBMAdapter) open).whatFields());
		assertEquals("class " + Part.class.getName(), open.whatClass());
		assertFalse(open.areDuplicatesAllowed("name"));
		try {
			// useAccessMethod on a database already holding an object is refused with
			// AlreadyPopulatedException before null is ever used.
			open.useAccessMethod("name", null);
			fail();
		} catch (AlreadyPopulatedException expected) {
		}
		try {
			// On this reopened database, which holds one object, the test expects allowDuplicates
			// to be refused with DuplicateAlreadyStoredException whether it turns duplicates off
			// or on.
			open.allowDuplicates("name", false);
			fail();
		} catch (DuplicateAlreadyStoredException expected) {
		}
		try {
			open.allowDuplicates(0, true);
			fail();
		} catch (DuplicateAlreadyStoredException expected) {
		}

		MemoryAdapter memory = new MemoryAdapter(Part.class, KEYS);
		memory.addObject(new Part(7, "cog", 1.0));
		// memory holds cog plus the empty slot left by deleting pin. The transfer back must skip
		// that slot, so back ends with only bolt and cog.
		memory.deleteObject(memory.addObject(new Part(8, "pin", 1.0)));
		open.transferContentsTo(memory);
		assertEquals(1, ((Part) memory.findObject("name", "bolt")).id);
		open.destroyDatabase();
		NDBMAdapter back = new NDBMAdapter(new File(dir, "back").toURI().toURL(), Part.class, KEYS);
		memory.transferContentsTo(back);
		assertEquals(Set.of("bolt", "cog"), names(back.elements()));
		back.destroyDatabase();
		assertEquals(0, dir.list().length);
		new NDBMAdapter(url, Part.class, KEYS).closeDatabase();
		Files.write(new File(dir, "parts.sta").toPath(), new byte[0]);	// a state file cut short
		// The open is tried twice and must fail with the same exception both times, so the first
		// failure must leave nothing behind that changes the second.
		for (int i = 0; i < 2; i++) {
			try {
				new NDBMAdapter(url);
				fail();
			} catch (NoSuchDatabaseException expected) {
			}
		}
	}

	@Test
	public void byNameUnderVarTmpAndLockedWhileOpen() throws Exception {
		// The process id keeps the name apart from other runs in the shared /var/tmp.
		String name = "ndbmtest" + ProcessHandle.current().pid();
		NDBMAdapter db = new NDBMAdapter(name, Part.class, KEYS);
		int bolt = db.addObject(new Part(1, "bolt", 0.5));
		assertTrue(new File("/var/tmp/" + name + ".lock").exists());
		try {
			// While the first handle is open, a second open of the same name is refused with
			// SecurityException.
			new NDBMAdapter(name);
			fail();
		} catch (SecurityException expected) {
		}
		db.closeDatabase();
		db = new NDBMAdapter(name);
		assertEquals(bolt, db.findObjectHandle("name", "bolt"));
		db.destroyDatabase();
		// Counts files in /var/tmp that start with the name; destroyDatabase must have removed
		// them all.
		assertEquals(0, new File("/var/tmp").list((d, n) -> n.startsWith(name)).length);
	}
}
