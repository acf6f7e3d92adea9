/*
 * Caches one detail record per app in the detailcache table, using a MyDBHelper made for the given
 * Context. save and update write the seventeen detail columns and stamp cache_time with the
 * current epoch milliseconds. Because app_id is UNIQUE ON CONFLICT REPLACE, a second save for the
 * same app replaces the first row. queryAllByAppId rebuilds a DetailModel and splits the stored
 * big_pic text back into a list of strings. clearDetailCache empties the table.
 */
package com.selsaro.ling2dworld.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selsaro.ling2dworld.model.DetailModel;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class DetailCacheService {
	private MyDBHelper mHelper;
	
	public DetailCacheService(Context context) {
		mHelper = new MyDBHelper(context);
	}
	
	/**
	 * The column list and the value array are in the same order: seventeen names and seventeen
	 * placeholders. The sixth value is the current time, not a model field.
	 */
	public void save(DetailModel im) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		
		db.execSQL("insert into detailcache (app_id, version_code, logo_url, score, name, cache_time, pack," +
				" file_ext, developer, update_time, size, download_count, download_log_url, version, download_url," + 
				" desc, big_pic)" +
				" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", 
				new Object[] {im.app_id, im.version_code, im.logo_url, im.score, im.name, 
		             System.currentTimeMillis(), im.pack, im.file_ext, im.developer,
		             im.update_time, im.size, im.download_count, im.download_log_url, im.version,
		             im.download_url, im.desc, im.big_pic });
	}

	/**
	 * app_id comes last in the array because it fills the WHERE placeholder after the sixteen SET
	 * values.
	 */
	public void update(DetailModel im) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		 
		db.execSQL("update detailcache set version_code=?,logo_url=?,score=?,name=?,cache_time=?,pack=?," +
				"file_ext=?,developer=?,update_time=?,size=?,download_count=?,download_log_url=?,version=?,download_url=?," +
				"desc=?,big_pic=?" +
				" where app_id=?", 
				new Object[] {im.version_code, im.logo_url, im.score, im.name, 
				             System.currentTimeMillis(), im.pack, im.file_ext, im.developer,
				             im.update_time, im.size, im.download_count, im.download_log_url, im.version,
				             im.download_url, im.desc, im.big_pic, im.app_id });
	}
	
	/**
	 * Returns each stored app_id as a decimal string, read with getInt. An empty table gives an
	 * empty list.
	 */
	public List<String> queryAllAppId() {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		List<String> mAppIdLists = new ArrayList<String>();
		
		Cursor cursor = db.rawQuery("select * from " + TableDetailCache.TableName, null);
		if (cursor != null) {
			while (cursor.moveToNext()) { 
				int app_id = cursor.getInt(cursor.getColumnIndex("app_id"));
				mAppIdLists.add(String.valueOf(app_id));
			} 
			cursor.close(); 
			return mAppIdLists;
		}
		
		return mAppIdLists;
	}
	
	/**
	 * Returns null when no row has this app_id. Because app_id is unique, at most one row matches,
	 * so only the first row is read.
	 */
	public DetailModel queryAllByAppId(String id) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		DetailModel im = null;
		
		Cursor cursor = db.rawQuery("select * from detailcache where app_id=?", new String[] {id});
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				im = new DetailModel();
				List<String> mPic = new ArrayList<String>();
								
				String app_id, version_code, logo_url, score, name, cache_time, pack, 
				         developer, update_time, size, file_ext, download_count, download_log_url,
				         version, download_url, desc, big_pic;
				         
				app_id = cursor.getString(cursor.getColumnIndex("app_id"));
				version_code = cursor.getString(cursor.getColumnIndex("version_code"));
				logo_url = cursor.getString(cursor.getColumnIndex("logo_url"));
				score = cursor.getString(cursor.getColumnIndex("score"));
				name = cursor.getString(cursor.getColumnIndex("name"));
				cache_time = cursor.getString(cursor.getColumnIndex("cache_time"));
				pack = cursor.getString(cursor.getColumnIndex("pack"));
				developer = cursor.getString(cursor.getColumnIndex("developer"));
				update_time = cursor.getString(cursor.getColumnIndex("update_time"));
				size = cursor.getString(cursor.getColumnIndex("size"));
				file_ext = cursor.getString(cursor.getColumnIndex("file_ext"));
				download_count = cursor.getString(cursor.getColumnIndex("download_count"));
				download_log_url = cursor.getString(cursor.getColumnIndex("download_log_url"));
				version = cursor.getString(cursor.getColumnIndex("version"));
				download_url = cursor.getString(cursor.getColumnIndex("download_url"));
				desc = cursor.getString(cursor.getColumnIndex("desc"));
				big_pic = cursor.getString(cursor.getColumnIndex("big_pic"));

				// stored as a list string "[a, b, ...]"; drop the surrounding brackets
				if (big_pic.length() > 0) {
					// Removes the first and last characters. "[x.png, y.png]" becomes "x.png,
					// y.png".
					big_pic = big_pic.substring(1, big_pic.length() - 1);
				}

				// Splits on commas and trims each piece, so "x.png, y.png" gives ["x.png",
				// "y.png"]. An empty big_pic yields no tokens and an empty list.
				StringTokenizer st = new StringTokenizer(big_pic, ",");    
	            while (st.hasMoreTokens()) {    
	            	mPic.add(st.nextToken().trim());   
	            }   
	            
	            im.app_id = app_id;
				im.version_code = version_code;
				im.logo_url = logo_url;
				im.score = score;
				im.name = name;
				im.cache_time = cache_time;
				im.pack = pack;
				im.developer = developer;
				im.update_time = update_time;
				im.size = size;
				im.file_ext = file_ext;
				im.download_count = download_count;
				im.download_log_url = download_log_url;
				im.version = version;
				im.download_url = download_url;
				im.desc = desc;
				im.big_pic = mPic;
			}
		}
		
		cursor.close();
		return im;
	}	  
	
	public void clearDetailCache() {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.execSQL("delete from " + TableDetailCache.TableName);
	}
}
