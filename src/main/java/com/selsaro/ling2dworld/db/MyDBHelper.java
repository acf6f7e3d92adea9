/*
 * Creates and versions the one SQLite file that backs the download, program, basecache and
 * detailcache tables. The cache services and both content providers each build their own instance
 * over this same file. onCreate builds all four tables from the string builders below. Any version
 * change drops them all and rebuilds them, so cached and download data do not survive an upgrade.
 */
package com.selsaro.ling2dworld.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDBHelper extends SQLiteOpenHelper {
	
	public MyDBHelper(Context context) { 
		// The version argument is 20. Opening a file created under a different version makes
		// SQLiteOpenHelper call onUpgrade.
		super(context, "vrmk.db", null, 20);
	}
	
	@Override 
	public void onCreate(SQLiteDatabase db) { 
		db.execSQL(getCreateTableStr());
		db.execSQL(getCreateProgramTableStr());
		db.execSQL(getCreateBaseCacheTableStr());
		db.execSQL(getCreateDetailCacheTableStr());
	}
	
	@Override 
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { 
		// Drops each table if it exists, then recreates all of them with onCreate, so every row is
		// lost whatever the old and new versions are.
		db.execSQL("DROP TABLE IF EXISTS " + Table.TableName); 
		db.execSQL("DROP TABLE IF EXISTS " + TableProgram.TableName);
		db.execSQL("DROP TABLE IF EXISTS " + TableBaseCache.TableName);
		db.execSQL("DROP TABLE IF EXISTS " + TableDetailCache.TableName);
		this.onCreate(db); 
	}

	private String getCreateTableStr() {
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE ").append(Table.TableName);
		sb.append(" (");
		sb.append("_id").append(" INTEGER PRIMARY KEY,");
		// app_id has no declared type. UNIQUE ON CONFLICT REPLACE makes an insert with an existing
		// app_id delete the old row and write the new one.
		sb.append("app_id").append(" UNIQUE ON CONFLICT REPLACE,");
		sb.append("name").append(" TEXT,");
		sb.append("size").append(" TEXT,");
		sb.append("version").append(" TEXT,");
		sb.append("logo_url").append(" TEXT,");
		sb.append("download_url").append(" TEXT,");
		sb.append("pkg_name").append(" TEXT,");
		sb.append("act_name").append(" TEXT,");
		sb.append("file_path").append(" TEXT,");
		sb.append("file_ext").append(" TEXT,");
		sb.append("download_type").append(" INTEGER,");
		sb.append("d_version").append(" TEXT,");
		sb.append("logo_local").append(" TEXT,");
		sb.append("speed").append(" TEXT,");
		sb.append("is_update").append(" TEXT,");
		sb.append("is_install").append(" TEXT,");
		// total and current default to 0 when an insert leaves them out.
		sb.append("total").append(" INTEGER default(0),");
		sb.append("current").append(" INTEGER default(0))");

		return sb.toString();
	}
	
	private String getCreateProgramTableStr() {
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE ").append(TableProgram.TableName);
		sb.append(" (");
		sb.append("_id").append(" INTEGER PRIMARY KEY,");
		sb.append("app_id").append(" UNIQUE ON CONFLICT REPLACE,");
		sb.append("name").append(" TEXT,");
		sb.append("pkg_name").append(" TEXT,");
		sb.append("logo_local").append(" TEXT)");
		
		return sb.toString();
	}
	
	private String getCreateBaseCacheTableStr() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("CREATE TABLE ").append(TableBaseCache.TableName);
		sb.append(" (");
		sb.append("_id").append(" INTEGER PRIMARY KEY,");
		// Here too, a repeated app_id replaces the row, which is why BaseCacheService.save works
		// as an upsert.
		sb.append("app_id").append(" UNIQUE ON CONFLICT REPLACE,");
		sb.append("cate_id").append(" INTEGER default(0),");
		sb.append("logo_url").append(" TEXT,");
		sb.append("sort_id").append(" INTEGER default(0),");
		sb.append("score").append(" INTEGER default(0),");
		sb.append("name").append(" TEXT,");
		sb.append("pack").append(" TEXT,");
		sb.append("cache_time").append(" TEXT)");

		return sb.toString();
	}
	
	private String getCreateDetailCacheTableStr() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("CREATE TABLE ").append(TableDetailCache.TableName);
		sb.append(" (");
		sb.append("_id").append(" INTEGER PRIMARY KEY,");
		// The same replace-on-conflict rule lets DetailCacheService.save overwrite an earlier
		// record for the app.
		sb.append("app_id").append(" UNIQUE ON CONFLICT REPLACE,");
		sb.append("version_code").append(" TEXT,");
		sb.append("logo_url").append(" TEXT,");
		sb.append("score").append(" TEXT,");
		sb.append("name").append(" TEXT,");
		sb.append("cache_time").append(" TEXT,");
		sb.append("pack").append(" TEXT,");
		sb.append("developer").append(" TEXT,");
		sb.append("update_time").append(" TEXT,");
		sb.append("size").append(" TEXT,");
		sb.append("file_ext").append(" TEXT,");
		sb.append("download_count").append(" TEXT,");
		sb.append("download_log_url").append(" TEXT,");
		sb.append("version").append(" TEXT,");
		sb.append("download_url").append(" TEXT,");
		sb.append("desc").append(" TEXT,");
		sb.append("big_pic").append(" TEXT)");

		return sb.toString();
	}
}
