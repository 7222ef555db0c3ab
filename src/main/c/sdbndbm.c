/*
 * sdbndbm: the native side of com.sun.database.simpleadapter.ndbm.Ndbm.
 * Each Ndbm call is passed on to the ndbm API. Open databases are kept in
 * a table, and the Java side holds the table position plus one as its handle.
 */

#include <jni.h>
#include <ndbm.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include "com_sun_database_simpleadapter_ndbm_Ndbm.h"

#define MAXOPEN 256

static DBM *openDbm[MAXOPEN];

static DBM *dbmOf(jint dbH)
	{
	return (dbH > 0 && dbH <= MAXOPEN) ? openDbm[dbH - 1] : NULL;
	}

/* Names a file of the database: the base name plus ".dir" or ".pag". */
static void fileName(JNIEnv *env, jstring base, const char *suffix, char *out, size_t size)
	{
	const char *name = (*env)->GetStringUTFChars(env, base, NULL);
	snprintf(out, size, "%s%s", name, suffix);
	(*env)->ReleaseStringUTFChars(env, base, name);
	}

static datum datumOf(JNIEnv *env, jstring s)
	{
	datum d;
	d.dptr = (char *) (*env)->GetStringUTFChars(env, s, NULL);
	d.dsize = strlen(d.dptr);
	return d;
	}

static jstring stringOf(JNIEnv *env, datum d)
	{
	char *text = malloc(d.dsize + 1);
	jstring result;
	memcpy(text, d.dptr, d.dsize);
	text[d.dsize] = '\0';
	result = (*env)->NewStringUTF(env, text);
	free(text);
	return result;
	}

static jstring keyOrThrow(JNIEnv *env, datum key)
	{
	if (key.dptr == NULL) {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/util/NoSuchElementException"),
			"No more keys in the database.");
		return NULL;
		}
	return stringOf(env, key);
	}

JNIEXPORT void JNICALL Java_com_sun_database_simpleadapter_ndbm_Ndbm_destroyDatabase
	(JNIEnv *env, jobject self, jstring databaseName)
	{
	char path[4096];
	fileName(env, databaseName, ".pag", path, sizeof path);
	unlink(path);
	fileName(env, databaseName, ".dir", path, sizeof path);
	unlink(path);
	}

JNIEXPORT jint JNICALL Java_com_sun_database_simpleadapter_ndbm_Ndbm_createDatabase
	(JNIEnv *env, jobject self, jstring databaseName)
	{
	char path[4096];
	const char *name;
	DBM *db;
	fileName(env, databaseName, ".pag", path, sizeof path);
	if (access(path, F_OK) == 0)
		return -1;
	name = (*env)->GetStringUTFChars(env, databaseName, NULL);
	db = dbm_open((char *) name, O_RDWR | O_CREAT, 0644);
	(*env)->ReleaseStringUTFChars(env, databaseName, name);
	if (db == NULL)
		return -1;
	dbm_close(db);
	return 0;
	}

JNIEXPORT jint JNICALL Java_com_sun_database_simpleadapter_ndbm_Ndbm_openDatabase
	(JNIEnv *env, jobject self, jstring databaseName)
	{
	int slot;
	const char *name;
	for (slot = 0; slot < MAXOPEN && openDbm[slot] != NULL; slot++)
		;
	if (slot == MAXOPEN)
		return -1;
	name = (*env)->GetStringUTFChars(env, databaseName, NULL);
	openDbm[slot] = dbm_open((char *) name, O_RDWR, 0644);
	(*env)->ReleaseStringUTFChars(env, databaseName, name);
	return openDbm[slot] == NULL ? 0 : slot + 1;
	}

JNIEXPORT void JNICALL Java_com_sun_database_simpleadapter_ndbm_Ndbm_dbmStore
	(JNIEnv *env, jobject self, jint dbH, jstring key, jstring record)
	{
	datum k = datumOf(env, key), r = datumOf(env, record);
	if (dbmOf(dbH) != NULL)
		dbm_store(dbmOf(dbH), k, r, DBM_REPLACE);
	(*env)->ReleaseStringUTFChars(env, key, k.dptr);
	(*env)->ReleaseStringUTFChars(env, record, r.dptr);
	}

JNIEXPORT jstring JNICALL Java_com_sun_database_simpleadapter_ndbm_Ndbm_dbmFetch
	(JNIEnv *env, jobject self, jint dbH, jstring key)
	{
	datum k = datumOf(env, key), r = {NULL, 0};
	if (dbmOf(dbH) != NULL)
		r = dbm_fetch(dbmOf(dbH), k);
	(*env)->ReleaseStringUTFChars(env, key, k.dptr);
	return r.dptr == NULL ? (*env)->NewStringUTF(env, "") : stringOf(env, r);
	}

JNIEXPORT void JNICALL Java_com_sun_database_simpleadapter_ndbm_Ndbm_dbmClose
	(JNIEnv *env, jobject self, jint dbH)
	{
	if (dbmOf(dbH) != NULL) {
		dbm_close(dbmOf(dbH));
		openDbm[dbH - 1] = NULL;
		}
	}

JNIEXPORT jstring JNICALL Java_com_sun_database_simpleadapter_ndbm_Ndbm_dbmFirstKey
	(JNIEnv *env, jobject self, jint dbH)
	{
	datum none = {NULL, 0};
	return keyOrThrow(env, dbmOf(dbH) != NULL ? dbm_firstkey(dbmOf(dbH)) : none);
	}

JNIEXPORT jstring JNICALL Java_com_sun_database_simpleadapter_ndbm_Ndbm_dbmNextKey
	(JNIEnv *env, jobject self, jint dbH)
	{
	datum none = {NULL, 0};
	return keyOrThrow(env, dbmOf(dbH) != NULL ? dbm_nextkey(dbmOf(dbH)) : none);
	}

JNIEXPORT void JNICALL Java_com_sun_database_simpleadapter_ndbm_Ndbm_dbmDelete
	(JNIEnv *env, jobject self, jint dbH, jstring key)
	{
	datum k = datumOf(env, key);
	if (dbmOf(dbH) != NULL)
		dbm_delete(dbmOf(dbH), k);
	(*env)->ReleaseStringUTFChars(env, key, k.dptr);
	}
