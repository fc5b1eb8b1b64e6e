/*
 * Keeps lists and their items in a two-table SQLite database. Each list row holds a title, a
 * cached item count and a last-modified time in seconds, and each item row points at its list by
 * id and also stores its source JSON. Item inserts and deletes go through incrementCount, so the
 * cached count and timestamp follow every change made through these methods. The overloads that
 * take an SQLiteDatabase reuse the caller's handle, which lets onCreate seed three lists from the
 * bundled sample JSON while the helper is still opening.
 */
package com.lordelio.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListDatabase extends SQLiteOpenHelper {
	public static final String DB_NAME = "lists";
	/**
	 * Raising this number makes onUpgrade drop and recreate both tables, which discards every
	 * stored list and item.
	 */
	public static final int DB_VERSION = 6;
	
	public static final String TABLE_LISTS = "lists";
	public static final String FIELD_LIST_TITLE = "listtitle";
	public static final String FIELD_LIST_ITEMCOUNT = "listitemcount";
	public static final String FIELD_LIST_MODIFIED = "listmodified";

	public static final String TABLE_ITEMS = "items";
	public static final String FIELD_ITEM_LISTID = "listid";
	public static final String FIELD_ITEM_EAN = "itemean";
	public static final String FIELD_ITEM_TITLE = "itemtitle";
	public static final String FIELD_ITEM_CAPTION = "itemcaption";
	public static final String FIELD_ITEM_IMAGE = "itemimage";
	public static final String FIELD_ITEM_CROSSED = "itemcrossed";
	public static final String FIELD_ITEM_JSON = "itemjson";
	
	/**
	 * A JSON array of five objects with the ean, title, caption and thumb keys that insertItem
	 * reads; onCreate uses it only as seed data.
	 */
	public static String SEARCH_RESULT = 		// sample search result 
			"[{\"ean\": \"2002720715\", \"caption\": \"Eureka\", \"thumb\": \"http://f5c.yahoofs.com/shopping/3071139/simg_t_t20027207152002720715jpg110?rm_____DnqEn2eU6\", \"title\": \"Eureka 6282249 Tetragon 5\"}, " +
			"{\"ean\": \"2002837725\", \"caption\": \"Coleman\", \"thumb\": \"http://f5c.yahoofs.com/shopping/3074238/simg_t_t20028377252002837725jpg110?rm_____DTg2xPpaK\", \"title\": \"Coleman 8041-844 Harbor Sleeping Bag\"}," +
			"{\"ean\": \"1922087506\", \"caption\": \"Artist: David Crowder Band.\", \"thumb\": \"http://f5c.yahoofs.com/shopping/3031263/simg_t_tg65520d4337jpg110?rm_____Dnuc99qLl\", \"title\": \"Sunsets & Sushi (Enh)\"}," +
			"{\"ean\": \"1800066240\", \"caption\": \"Directed by: Randal Kleiser.\", \"thumb\": \"http://ia.media-imdb.com/images/M/MV5BMjEwMTcwNzU5Nl5BMl5BanBnXkFtZTcwMDM5OTUyMQ@@._V1._SX98_SY140_.jpg\", \"title\": \"Flight of the  Navigator\"}," +
			"{\"ean\": \"1922438838\", \"caption\": \"Artist: Red.\", \"thumb\": \"http://f5c.yahoofs.com/shopping/3107783/simg_t_tj95352er0apjpg110?rm_____DYuj7njVi\", \"title\": \"End of Silence\"}]";
	
	public ListDatabase(Context context) {
		// A null cursor factory gives the default cursors, and the database file is only opened on
		// the first get*Database call.
		super(context, DB_NAME, null, DB_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// create the 'lists' table
		db.execSQL("CREATE TABLE " + TABLE_LISTS + " (_id INTEGER PRIMARY KEY, " +
				FIELD_LIST_TITLE + " TEXT, " + FIELD_LIST_ITEMCOUNT + " INTEGER, " +
				FIELD_LIST_MODIFIED + " INTEGER)");
		
		// create the 'items' table
		db.execSQL("CREATE TABLE " + TABLE_ITEMS + " (_id INTEGER PRIMARY KEY, " +
				FIELD_ITEM_LISTID + " INTEGER, " + FIELD_ITEM_EAN + " TEXT, " + 
				FIELD_ITEM_TITLE + " TEXT, " + FIELD_ITEM_CAPTION + " TEXT, " +
				FIELD_ITEM_IMAGE + " TEXT, " + FIELD_ITEM_CROSSED + " INTEGER, " +
				FIELD_ITEM_JSON + " TEXT)");
		
		// pre-populate the default lists with sample items
		JSONArray results;
		// One try covers the parsing and every insert, and the exception is swallowed, so onCreate
		// still returns normally and keeps whatever rows were written before a failure.
		try {
			results = new JSONArray(SEARCH_RESULT);
			// The first list's id is not kept because that list starts empty; the other two ids
			// decide where the samples go.
			createList("Shopping list", db);
			int list2 = createList("Wish list", db);
			int list3 = createList("Gift ideas", db);
			
			// Objects 0 and 1 go to the third list and objects 2 to 4 go to the second. Each
			// insertItem raises its list's count by one, so the seeded counts end as 0, 3 and 2.
			insertItem(results.optJSONObject(0), list3, db);
			insertItem(results.optJSONObject(1), list3, db);
			
			insertItem(results.optJSONObject(2), list2, db);
			insertItem(results.optJSONObject(3), list2, db);
			insertItem(results.optJSONObject(4), list2, db);
			
		} catch (Exception e) {
			e.printStackTrace();
		} 

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every upgrade drops both tables whatever oldVersion is, and onCreate then rebuilds and
		// reseeds them.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LISTS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ITEMS);
		onCreate(db);
	}
	
	/**
	 * Takes the handle from the caller so onCreate can use it during creation. The new list starts
	 * with a count of 0 and the current Unix time in seconds.
	 */
	public int createList(String listtitle, SQLiteDatabase db) {
		ContentValues saved = new ContentValues();
		long curTimeS = (System.currentTimeMillis()/1000);
		
		saved.put(FIELD_LIST_TITLE, listtitle);
		saved.put(FIELD_LIST_ITEMCOUNT, 0);
		saved.put(FIELD_LIST_MODIFIED, curTimeS);
		
		// SQLiteDatabase.insert returns the new row id, or -1 if the insert fails, and that value
		// is narrowed to int here.
		int listid = (int) db.insert(TABLE_LISTS, null, saved);
		return listid;
	}
	
	/**
	 * Overload for callers outside the helper; it opens the writable database itself.
	 */
	public int createList(String listtitle) {
		SQLiteDatabase db = this.getWritableDatabase();
		return createList(listtitle, db);
	}
	
	/**
	 * Items are deleted before the list row, so no item is left pointing at a list id that no
	 * longer exists.
	 */
	public void deleteList(int listid) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.execSQL("DELETE FROM " + TABLE_ITEMS +
				" WHERE " + FIELD_ITEM_LISTID + " = ?",
				new String[] { Integer.toString(listid) });
		
		db.execSQL("DELETE FROM " + TABLE_LISTS +
				" WHERE _id = ?",
				new String[] { Integer.toString(listid) });
	}
	
	/**
	 * Counts crossed items by fetching only their ids and reading the cursor's row count. An
	 * existing list with no crossed items gives 0 rather than the exception.
	 */
	public int crossedCount(int listid) throws Exception {
		SQLiteDatabase db = this.getReadableDatabase();
		int numCrossed;
		
		Cursor c = db.query(TABLE_ITEMS, new String[] { "_id" }, 
				FIELD_ITEM_LISTID + " = ? AND " + FIELD_ITEM_CROSSED + " = 1",
				new String[] { Integer.toString(listid) }, null, null, null);
		
		if (c == null) {
			throw new Exception("No list items found");
		}
		
		numCrossed = c.getCount();
		c.close();
		return numCrossed;
	}
	
	/**
	 * Deletes only the items whose crossed column is 1, then subtracts the number removed from the
	 * cached count; for example, a list of 5 with 2 crossed ends at 3.
	 */
	public void deleteCrossed(int listid) throws Exception {
		SQLiteDatabase db = this.getReadableDatabase();
		
		int numDeleted = db.delete(TABLE_ITEMS, FIELD_ITEM_LISTID + " = ? AND " + FIELD_ITEM_CROSSED + " = 1",
				new String[] { Integer.toString(listid) });
		
		incrementCount(listid, -numDeleted, db);
	}
	
	/**
	 * Changes only the title and leaves the count and modified time as they were. An unknown id
	 * updates no rows and raises nothing.
	 */
	public void renameList(int listid, String newtitle) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues saved = new ContentValues();
		saved.put(FIELD_LIST_TITLE, newtitle);
		
		db.update(TABLE_LISTS, saved, "_id = ?", new String[] { Integer.toString(listid) });
	}
	
	/* Finds the specified list, increments the item count by the given delta, and updates the last modified timestamp */
	protected void incrementCount(int listid, int increment, SQLiteDatabase db) throws Exception {
		// Read-modify-write: the count is read here and written back below as the old value plus
		// the delta, so 4 with a delta of -1 becomes 3.
		Cursor c = db.query(TABLE_LISTS, new String[] { "_id", FIELD_LIST_ITEMCOUNT, FIELD_LIST_MODIFIED }, 
				"_id = ?", new String[] { Integer.toString(listid) },
				null, null, null);
		// The cursor is closed before throwing so it doesn't leak when the list id is missing.
		if (c == null || !c.moveToFirst()) {
			if (c != null) c.close();
			throw new Exception("List not found");
		}
		
		int COL_ITEMCOUNT = c.getColumnIndexOrThrow(FIELD_LIST_ITEMCOUNT);
		// Seconds since the epoch cast to int, in the same unit createList stores.
		int curTimeS = (int) (System.currentTimeMillis()/1000);

		ContentValues saved = new ContentValues();
		saved.put(FIELD_LIST_ITEMCOUNT, c.getInt(COL_ITEMCOUNT) + increment);
		saved.put(FIELD_LIST_MODIFIED, curTimeS);
		
		c.close();
		db.update(TABLE_LISTS, saved, "_id = ?", new String[] { Integer.toString(listid) });
	}

	/**
	 * A null handle makes this method open the writable database itself. ean and title are
	 * required: getString throws if either is missing, before anything is written. caption and
	 * thumb fall back to empty strings, and the item starts uncrossed.
	 */
	public int insertItem(JSONObject row, int listid, SQLiteDatabase db) throws Exception {
		if (db == null) {
			db = this.getWritableDatabase();
		}
		
		ContentValues vals = new ContentValues();
		vals.put(FIELD_ITEM_LISTID, listid);
		vals.put(FIELD_ITEM_EAN, row.getString("ean"));
		vals.put(FIELD_ITEM_TITLE, row.getString("title"));
		vals.put(FIELD_ITEM_CAPTION, row.optString("caption", ""));
		vals.put(FIELD_ITEM_IMAGE, row.optString("thumb", ""));
		vals.put(FIELD_ITEM_CROSSED, 0);
		vals.put(FIELD_ITEM_JSON, row.toString());
		
		// The item row is written before the count update, so if incrementCount throws for a
		// missing list the item stays stored and the exception still reaches the caller.
		int newid = (int) db.insert(TABLE_ITEMS, null, vals);
		incrementCount(listid, 1, db);
		return newid;
	}
	
	/**
	 * Resolves the list by its exact title, and findList throws if no title matches.
	 */
	public int insertItem(JSONObject row, String listname) throws Exception {
		int listid = findList(listname);
		return insertItem(row, listid, null);
	}
	
	/**
	 * The delete matches only the item id, while the count is lowered on listid, so the caller
	 * must pass the item's own list. The count drops by one even when no row matched.
	 */
	public void deleteItem(int itemid, int listid) throws Exception {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DELETE FROM " + TABLE_ITEMS + " WHERE _id = ?",
				new String[] { Integer.toString(itemid) });
		incrementCount(listid, -1, db);
	}
	
	public int findList(String title) throws Exception {
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor c = db.query(TABLE_LISTS, new String[] { "_id" },
				"listtitle = ?", new String[] { title }, null, null, null);
		
		if (c == null || !c.moveToFirst()) {
			if (c != null) c.close();
			throw new Exception("Couldn't find requested list");
		}
		
		// Column 0 is _id, the only column in the projection.
		int listid = c.getInt(0);
		c.close();
		return listid;
	}
	
	/**
	 * Returns an open cursor over one list's items, and the caller must close it.
	 * ShareHelper.sendList looks up its columns by these names.
	 */
	public Cursor listCursor(int listid) {
		SQLiteDatabase db = this.getReadableDatabase();
		return db.query(TABLE_ITEMS, new String[] { "_id", FIELD_ITEM_LISTID, FIELD_ITEM_EAN, 
				FIELD_ITEM_TITLE, FIELD_ITEM_CAPTION, FIELD_ITEM_IMAGE,
				FIELD_ITEM_CROSSED, FIELD_ITEM_JSON }, "listid = ?",
					new String[] { Integer.toString(listid) }, null, null, null);
	}
	
	// retrieves all lists with their item counts and modification times
	public Cursor listsCursor() {
		// Returns an open cursor with no ordering or filter, and the caller must close it.
		SQLiteDatabase db = this.getReadableDatabase();
		return db.query(TABLE_LISTS, new String[] { "_id", FIELD_LIST_TITLE, 
				FIELD_LIST_ITEMCOUNT, FIELD_LIST_MODIFIED }, null, null, null, null, null);
	}
	
	/** Retrieve the titles of all lists */
	public String[] findLists() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.query(TABLE_LISTS, new String[] { FIELD_LIST_TITLE }, null, null, null, null, null);
		
		List<String> lists = new LinkedList<String>();
		// The cursor starts before the first row, so moveToNext visits each row; an empty table
		// gives an empty array.
		while (c.moveToNext()) {
			lists.add(c.getString(0));
		}
		
		c.close();
		return lists.toArray(new String[0]);
	}
}
