/*
 * Gives each table DAO a writable handle to one SQLite database file, opened through DBHelper in
 * the constructor. It adds delete, count, insert, update, query and transaction helpers, and each
 * acts on the table named at construction. Subclasses create their table in setUp, which runs last
 * in the constructor, once the handle exists. Transactions follow the platform pattern: open one,
 * then call closeSuccessTransaction to commit or rollbackTransaction to end without marking
 * success.
 */
package com.cysalia.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cysalia.domain.IDomainObject;
import com.cysalia.utils.DBHelper;

import java.io.Serializable;

public abstract class BaseDao<I extends IDomainObject<? extends Serializable>> {
	private static final String BASE_NAME = "itva_talkie";

	public static final String ID = "_id";

	protected String TABLE_NAME;

	protected DBHelper dbHelper;

	private final SQLiteDatabase DB;

	public BaseDao(Context context, String tableName) {
		TABLE_NAME = tableName;
		dbHelper = new DBHelper(context, BASE_NAME);
		DB = dbHelper.getWritableDatabase();
		// setUp runs before the subclass constructor body, so a subclass's setUp can rely only on
		// static fields and not on its own instance fields.
		setUp();
	}

	public void close() {
		DB.close();
	}

	public void closeSuccessTransaction() {
		DB.setTransactionSuccessful();
		DB.endTransaction();
	}

	public void delete(I object) {
		// Matches the _id column against the string form of the object's id, passed as a bound
		// parameter.
		DB.delete(TABLE_NAME, ID + "=?", new String[] { String.valueOf(object.getId()) });
	}

	public void delete(String filter) {
		DB.delete(TABLE_NAME, filter, null);
	}

	public void deleteAll() {
		DB.delete(TABLE_NAME, null, null);
	}

	public int getCount() {
		// Counts rows by opening a cursor over every row of the table.
		Cursor c = DB.query(TABLE_NAME, null, null, null, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	public void openNonExclusiveTransaction() {
		DB.beginTransactionNonExclusive();
	}

	public void openTransaction() {
		DB.beginTransaction();
	}

	public void rollbackTransaction() {
		// Ending without setTransactionSuccessful discards the changes made inside the
		// transaction.
		DB.endTransaction();
	}

	protected abstract void setUp();

	protected void executeSQL(String query) {
		DB.execSQL(query);
	}

	protected Cursor getCursor(String[] columns, String filter, String order) {
		return DB.query(TABLE_NAME, columns, filter, null, null, null, order);
	}

	// Filter with "?" placeholders bound to filterArgs
	protected Cursor getCursor(String[] columns, String filter, String[] filterArgs, String order) {
		return DB.query(TABLE_NAME, columns, filter, filterArgs, null, null, order);
	}

	protected Cursor rawQuery(String query) {
		return DB.rawQuery(query, null);
	}

	protected long save(ContentValues cv) {
		return DB.insert(TABLE_NAME, null, cv);
	}

	protected long update(ContentValues cv, String filter) {
		return DB.update(TABLE_NAME, cv, filter, null);
	}

	// Filter with "?" placeholders bound to filterArgs
	protected long update(ContentValues cv, String filter, String[] filterArgs) {
		return DB.update(TABLE_NAME, cv, filter, filterArgs);
	}
}
