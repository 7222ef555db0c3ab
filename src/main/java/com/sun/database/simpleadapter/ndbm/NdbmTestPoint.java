/*
 * Exposes each native NDBM call of Ndbm directly, with caller-supplied handles, so the native
 * layer can be exercised without the key and record logic. It works because it shares Ndbm's
 * package and can reach the protected methods.
 */
package com.sun.database.simpleadapter.ndbm;

import java.util.NoSuchElementException;

public class NdbmTestPoint {

		Ndbm ndbm;

		public NdbmTestPoint() {
			// The no-argument constructor opens no database, but loading Ndbm still loads the
			// native library.
			ndbm = new Ndbm();
		}

		public int createDatabase(String databaseName) {
			return ndbm.createDatabase(databaseName);
			 }

		public void destroyDatabase(String databaseName) {
			ndbm.destroyDatabase(databaseName); }

		public int openDatabase(String databaseName) {
			return ndbm.openDatabase(databaseName); }

		public void dbmStore(int handle, String key, String value) {
			ndbm.dbmStore(handle, key, value); }

		public String dbmFetch(int handle, String key) {
			return ndbm.dbmFetch(handle, key); }

		public void dbmClose(int handle) {
			ndbm.dbmClose(handle); }

		public String dbmFirstKey(int handle) throws NoSuchElementException {
			return ndbm.dbmFirstKey(handle); }

		public String dbmNextKey(int handle) throws NoSuchElementException {
			return ndbm.dbmNextKey(handle); }

		public void dbmDelete(int handle, String key) {
			ndbm.dbmDelete(handle, key); }
}
