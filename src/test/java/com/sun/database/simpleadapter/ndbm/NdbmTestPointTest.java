/*
 * Drives the native operations directly through NdbmTestPoint on a database in a temporary
 * directory: create, open, store, fetch, key walk, delete, close and destroy. Each call takes the
 * int handle returned by openDatabase.
 */
package com.sun.database.simpleadapter.ndbm;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Set;
import org.junit.Test;

public class NdbmTestPointTest {

	@Test
	public void nativeCallsStoreFetchWalkDeleteAndDestroy() throws Exception {
		File dir = Files.createTempDirectory("ndbm").toFile();
		String name = dir + "/points";
		NdbmTestPoint tp = new NdbmTestPoint();
		assertNotEquals(-1, tp.createDatabase(name));
		// Creating a database that already exists returns -1.
		assertEquals(-1, tp.createDatabase(name));
		int h = tp.openDatabase(name);
		assertTrue(h > 0);
		// A value containing "<!>" and a non-ASCII character must come back unchanged.
		tp.dbmStore(h, "k1", "one<!>é");
		tp.dbmStore(h, "k2", "two");
		assertEquals("one<!>é", tp.dbmFetch(h, "k1"));
		assertEquals("two", tp.dbmFetch(h, "k2"));
		// Fetching a missing key returns an empty string, not null or an exception.
		assertEquals("", tp.dbmFetch(h, "k3"));
		Set<String> keys = new HashSet<>();
		// The order of the key walk is not fixed, so the two keys are collected into a set; one
		// more dbmNextKey past the end throws NoSuchElementException.
		keys.add(tp.dbmFirstKey(h));
		keys.add(tp.dbmNextKey(h));
		assertEquals(Set.of("k1", "k2"), keys);
		try {
			tp.dbmNextKey(h);
			fail();
		} catch (NoSuchElementException expected) {
		}
		tp.dbmDelete(h, "k1");
		assertEquals("", tp.dbmFetch(h, "k1"));
		tp.dbmClose(h);
		tp.destroyDatabase(name);
		assertEquals(0, dir.list().length);
	}
}
