/*
 * Tests the B-tree index behind MemoryAdapter. It deletes keys in random orders, deletes among
 * duplicate keys, and refuses adds on a second key. After each change, every remaining key must
 * still lead to its own handle and object. handles() is shared with MemoryAdapterTest.
 */
package com.sun.database.simpleadapter.memory;

import static org.junit.Assert.*;

import com.sun.database.simpledatabase.DuplicateEntryException;
import com.sun.database.simpledatabase.NoSuchObjectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import org.junit.Test;

public class MemoryBTreeTest {

	public static class Item {
		public int id;
		public String tag;
		public Item() {}
		Item(int id, String tag) { this.id = id; this.tag = tag; }
	}

	/**
	 * Looks the key up through key index 0 and passes only if NoSuchObjectException is thrown.
	 */
	private static void assertGone(MemoryAdapter db, int key) {
		try {
			db.findObjectHandle(0, key);
			fail("still found " + key);
		} catch (NoSuchObjectException expected) {
		}
	}

	@Test
	public void deletingInAnyOrderKeepsEveryOtherKeyFindable() throws Exception {
		for (long seed = 1; seed <= 6; seed++) {
			Random random = new Random(seed);
			// The cast binds before %, so the step is size * 2 + seed % 3. For seed 1 the sizes
			// run 2, 5, 11, 23, 47; for seed 2 they run 2, 6, 14, 30, 62; for seed 3 they run 2,
			// 4, 8, 16, 32, 64. Several tree shapes get covered this way.
			for (int size = 2; size <= 64; size = size * 2 + (int) seed % 3) {
				MemoryAdapter db = new MemoryAdapter(Item.class, new String[] {"id"});
				List<Integer> ids = new ArrayList<>();
				for (int i = 0; i < size; i++) ids.add(i);
				// The second round refills the same database after the first round emptied it, so
				// the tree must stay usable after being drained.
				for (int round = 0; round < 2; round++) {
					Collections.shuffle(ids, random);
					Map<Integer, Integer> handles = new HashMap<>();
					for (int id : ids) handles.put(id, db.addObject(new Item(id, "t")));
					Collections.shuffle(ids, random);
					for (int gone : ids) {
						db.deleteObject(handles.remove(gone));
						assertGone(db, gone);
						// Every remaining id is checked after each single deletion, so the first
						// step that loses a key is the one that fails.
						for (Map.Entry<Integer, Integer> left : handles.entrySet()) {
							assertEquals("seed " + seed + " size " + size, (int) left.getValue(), db.findObjectHandle(0, left.getKey()));
							assertEquals((int) left.getKey(), ((Item) db.getObject(left.getValue())).id);
						}
					}
					try {
						// Every id was deleted in the loop above, so ids.get(0) must be gone too.
						db.findObject("id", ids.get(0));
						fail();
					} catch (NoSuchObjectException expected) {
					}
				}
			}
		}
	}

	static Set<Integer> handles(Enumeration list) {
		Set<Integer> found = new HashSet<>();
		while (list.hasMoreElements()) found.add((Integer) list.nextElement());
		return found;
	}

	@Test
	public void deletingAmongDuplicatesKeepsTheOthers() throws Exception {
		// tag allows duplicates: items 0 to 3 share "same", while 4 and 5 get the unique tags
		// "other4" and "other5".
		MemoryAdapter db = new MemoryAdapter(Item.class, new String[] {"tag", "id"});
		db.allowDuplicates("tag", true);
		int[] h = new int[6];
		for (int i = 0; i < 6; i++) h[i] = db.addObject(new Item(i, i < 4 ? "same" : "other" + i));
		db.deleteObject(h[0]);
		assertEquals(Set.of(h[1], h[2], h[3]), handles(db.findList("tag", "same")));
		db.deleteObject(h[2]);
		assertEquals(Set.of(h[1], h[3]), handles(db.findList("tag", "same")));
		// With a duplicated key, findObjectHandle may return any one of the matching handles.
		assertTrue(Set.of(h[1], h[3]).contains(db.findObjectHandle("tag", "same")));
		// A new "same" added after deletions must join the duplicates that are left.
		int again = db.addObject(new Item(9, "same"));
		assertEquals(Set.of(h[1], h[3], again), handles(db.findList("tag", "same")));
		db.deleteObject(h[3]);
		db.deleteObject(h[1]);
		assertEquals(again, db.findObjectHandle("tag", "same"));
		assertEquals(Set.of(again), handles(db.findList("tag", "same")));
		// A unique key stored next to a run of duplicates must stay findable after that run is
		// reduced to one entry.
		assertEquals(h[4], db.findObjectHandle("tag", "other4"));
		assertEquals(9, ((Item) db.findObject("id", 9)).id);
	}

	@Test
	public void refusedAddOnSecondKeyLeavesEarlierObjectsFindable() throws Exception {
		MemoryAdapter db = new MemoryAdapter(Item.class, new String[] {"id", "tag"});
		Map<Integer, Integer> handles = new HashMap<>();
		for (int i = 0; i < 12; i++) handles.put(i, db.addObject(new Item(i, "t" + i)));
		for (int i = 12; i < 20; i++) {
			try {
				// Ids 12 to 19 are new, but their tags repeat t0 to t7, so the add is refused on
				// the second key, tag. assertGone then shows the id entry made first was taken
				// back out.
				db.addObject(new Item(i, "t" + (i - 12)));
				fail();
			} catch (DuplicateEntryException expected) {
			}
			assertGone(db, i);
		}
		for (Map.Entry<Integer, Integer> e : handles.entrySet()) {
			assertEquals((int) e.getValue(), db.findObjectHandle("id", e.getKey()));
			assertEquals((int) e.getValue(), db.findObjectHandle("tag", "t" + e.getKey()));
		}
		// After the refusals, id 12 with the unused tag t12 can still be added and read back.
		assertEquals(12, ((Item) db.getObject(db.addObject(new Item(12, "t12")))).id);
	}
}
