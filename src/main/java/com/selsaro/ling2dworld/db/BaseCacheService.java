/*
 * Caches app list entries in the basecache table, reached through a MyDBHelper made for the given
 * Context. save and update stamp cache_time with the current epoch milliseconds. Because app_id is
 * declared UNIQUE ON CONFLICT REPLACE, saving an app_id that already exists replaces the old row.
 * The query methods turn each row back into an ItemModel, rendering the integer columns as decimal
 * strings, and clearBaseCache empties the table.
 */
package com.selsaro.ling2dworld.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selsaro.ling2dworld.model.ItemModel;

import java.util.ArrayList;
import java.util.List;

public class BaseCacheService {
	/**
	 * Each method asks this helper for a writable database. The helper opens the database and,
	 * when needed, creates or upgrades it.
	 */
	private MyDBHelper mHelper;
	
	public BaseCacheService(Context context) {
		mHelper = new MyDBHelper(context);
	}
	
	/**
	 * Binds the eight values in the order the column list gives them. The cache_time slot takes
	 * System.currentTimeMillis(), not a field of the model.
	 */
	public void save(ItemModel im) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		
		db.execSQL("insert into basecache (cate_id, app_id, logo_url, sort_id, score, name, cache_time, pack)" +
				" values(?,?,?,?,?,?,?,?)", 
				new Object[] {im.cate_id, im.app_id, im.logo_url, im.sort_id, im.score, im.name, 
		              System.currentTimeMillis(), im.pack });
	}
	
	/**
	 * Rewrites every column but app_id. app_id is bound last to fill the WHERE placeholder, so the
	 * array order must match the SET list and then the key. If no row has that app_id, nothing
	 * changes and no row is added.
	 */
	public void update(ItemModel im) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		 
		db.execSQL("update basecache set cate_id=?,logo_url=?,sort_id=?,score=?,name=?,cache_time=?,pack=?" +
				" where app_id=?", 
				new Object[] {im.cate_id, im.logo_url, im.sort_id, im.score, im.name, 
				System.currentTimeMillis(), im.pack, im.app_id });
	}
	
	/**
	 * Reads app_id with getInt and returns it as a string for each row. A stored app_id of 42
	 * comes back as "42". An empty table gives an empty list.
	 */
	public List<String> queryAllAppId() {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		List<String> mAppIdLists = new ArrayList<String>();
		
		Cursor cursor = db.rawQuery("select * from " + TableBaseCache.TableName, null);

		while (cursor.moveToNext()) { 
			int app_id = cursor.getInt(cursor.getColumnIndex("app_id"));
			mAppIdLists.add(String.valueOf(app_id));
		} 
		cursor.close(); 
		return mAppIdLists;
	}
	
	public List<ItemModel> queryAllByCateId(String cate_id) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		List<ItemModel> mAllLists = new ArrayList<ItemModel>();
		
		// The argument is bound as text. Because cate_id has INTEGER affinity, the value stored
		// for a save of "3" is the integer 3, which a lookup of "3" still finds.
		Cursor cursor = db.rawQuery("select * from basecache where cate_id=?", new String[] {cate_id});
		if (cursor != null) {
			// Moving to the first row before the getCount check means the do-while only runs when
			// there is a row to read. An empty result returns an empty list.
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				do {
					String app_id, logo_url, sort_id, score, name, cache_time, pack;
					ItemModel im = new ItemModel();
					
					// The integer columns are read with getInt, and SQLite converts the stored
					// values. A text value that is not numeric would read as 0, giving "0" in the
					// model.
					int cate_idInt = cursor.getInt(cursor.getColumnIndex("cate_id"));
					int app_idInt = cursor.getInt(cursor.getColumnIndex("app_id"));
					logo_url = cursor.getString(cursor.getColumnIndex("logo_url"));
					int sort_idInt = cursor.getInt(cursor.getColumnIndex("sort_id"));
					int scoreInt = cursor.getInt(cursor.getColumnIndex("score"));
					name = cursor.getString(cursor.getColumnIndex("name"));
					cache_time = cursor.getString(cursor.getColumnIndex("cache_time"));
					pack = cursor.getString(cursor.getColumnIndex("pack"));
					
					cate_id = String.valueOf(cate_idInt);
					app_id = String.valueOf(app_idInt);
					sort_id = String.valueOf(sort_idInt);
					score = String.valueOf(scoreInt);
					im.cate_id = cate_id;
					im.app_id = app_id;
					im.logo_url = logo_url;
					im.sort_id = sort_id;
					im.score = score;
					im.name = name;
					im.cache_time = cache_time;
					im.pack = pack;
					mAllLists.add(im);
				} while (cursor.moveToNext());
			}
		}
		cursor.close();
		return mAllLists;
	}	  
	
	public List<ItemModel> queryAllBanner() {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		List<ItemModel> mAllLists = new ArrayList<ItemModel>();
		
		// The same row mapping as queryAllByCateId, but the category is fixed at 1 in the SQL, so
		// no arguments are bound.
		Cursor cursor = db.rawQuery("select * from basecache where cate_id=1", null);
		
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				do {
					String app_id, cate_id, logo_url, sort_id, score, name, cache_time, pack;
					ItemModel im = new ItemModel();
					
					int cate_idInt = cursor.getInt(cursor.getColumnIndex("cate_id"));
					int app_idInt = cursor.getInt(cursor.getColumnIndex("app_id"));
					logo_url = cursor.getString(cursor.getColumnIndex("logo_url"));
					int sort_idInt = cursor.getInt(cursor.getColumnIndex("sort_id"));
					int scoreInt = cursor.getInt(cursor.getColumnIndex("score"));
					name = cursor.getString(cursor.getColumnIndex("name"));
					cache_time = cursor.getString(cursor.getColumnIndex("cache_time"));
					pack = cursor.getString(cursor.getColumnIndex("pack"));
					
					cate_id = String.valueOf(cate_idInt);
					app_id = String.valueOf(app_idInt);
					sort_id = String.valueOf(sort_idInt);
					score = String.valueOf(scoreInt);
					im.cate_id = cate_id;
					im.app_id = app_id;
					im.logo_url = logo_url;
					im.sort_id = sort_id;
					im.score = score;
					im.name = name;
					im.cache_time = cache_time;
					im.pack = pack;
					mAllLists.add(im);
				} while (cursor.moveToNext());
			}
		}
		cursor.close();
		return mAllLists;
	}	 
	
	/**
	 * Deletes every row without dropping the table, so save can be called again right away.
	 */
	public void clearBaseCache() {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.execSQL("delete from " + TableBaseCache.TableName);
	}
}
