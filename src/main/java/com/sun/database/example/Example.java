package com.sun.database.example;

import com.sun.database.simpleadapter.memory.MemoryAdapter;
import com.sun.database.simpleadapter.ndbm.NDBMAdapter;
import com.sun.database.simpledatabase.SimpleDatabase;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;

/**
 * Stores a few parts in a MemoryAdapter and in an NDBMAdapter, finds them by
 * each key field, deletes one, lists the rest, and reopens the NDBM database.
 */
public class Example {

	/**
	 * The stored class: public fields and a no-argument constructor. NDBMAdapter
	 * refuses a stored class that is Serializable, so this one is not.
	 */
	public static class Part {
		public int id;
		public String name;
		public double weight;

		public Part() {}

		Part(int id, String name, double weight) {
			this.id = id;
			this.name = name;
			this.weight = weight;
		}

		public String toString() {
			return "Part " + id + " " + name + " " + weight + " kg";
		}
	}

	static final String[] KEYS = {"id", "name"};

	public static void main(String[] args) throws Exception {
		show("MemoryAdapter", new MemoryAdapter(Part.class, KEYS));

		File folder = Files.createTempDirectory("parts").toFile();
		URL url = new File(folder, "parts").toURI().toURL();
		SimpleDatabase db = new NDBMAdapter(url, Part.class, KEYS);
		show("NDBMAdapter at " + url, db);
		db.closeDatabase();

		db = new NDBMAdapter(url);
		System.out.println("reopened, by name \"nut\": " + db.findObject("name", "nut"));
		db.destroyDatabase();
		folder.delete();
		System.out.println("destroyed; files left: " + folder.exists());
	}

	static void show(String title, SimpleDatabase db) throws Exception {
		System.out.println(title + " of " + db.whatClass());
		db.addObject(new Part(1, "bolt", 0.5));
		int gear = db.addObject(new Part(2, "gear", 2.0));
		db.addObject(new Part(3, "nut", 0.1));
		System.out.println("  by id 2:        " + db.findObject("id", 2));
		System.out.println("  by name \"bolt\": " + db.findObject("name", "bolt"));
		db.deleteObject(gear);
		System.out.println("  deleted handle " + gear + "; the rest:");
		for (Enumeration e = db.elements(); e.hasMoreElements();) {
			Object part = e.nextElement();
			// A MemoryAdapter enumerates a deleted object's slot as null.
			if (part != null)
				System.out.println("    " + part);
		}
	}
}
