/*
 * Exposes the program table as a ContentProvider under its own authority, with a single program
 * path matched as code 10. query puts URI_PROGRAM on the cursor. Each write that changes at least
 * one row notifies that URI, and results are logged through LogUtil. The database comes from a
 * MyDBHelper opened once in onCreate, so it shares a file with the download and cache tables.
 */
package com.selsaro.ling2dworld.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.selsaro.ling2dworld.util.LogUtil;

public class MyProgramProvider extends ContentProvider {        
    
    public static Uri URI_PROGRAM = Uri.parse("content://com.wasd.vrmk2/program");
    private static final UriMatcher sURLMatcher = new UriMatcher(UriMatcher.NO_MATCH);  
    
	/**
	 * Opened in onCreate and reused by every later call.
	 */
	private SQLiteDatabase db;

	static{
		sURLMatcher.addURI("com.wasd.vrmk2", "program", 10);
    }
    
    @Override
    public boolean onCreate() { 
    	MyDBHelper dbHelper = new MyDBHelper(getContext());
		this.db = dbHelper.getWritableDatabase();
		return true; 
    }
    
    @Override 
    public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) {         
    	Cursor c = null;
    	int match = sURLMatcher.match(uri);
    	SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    	// An unmatched URI skips the switch, so query returns null instead of a cursor.
    	qb.setTables(TableProgram.TableName);
    	
        switch (match){
        case 10:
        	c = qb.query(db, projection, where, whereArgs, null, null, sortOrder);
        	c.setNotificationUri(getContext().getContentResolver(), URI_PROGRAM);
            break;
        }
        
        return c;
    }     
    
    @Override        
    public String getType(Uri uri)  { 
        return "vnd.android.cursor.dir/app";
    }
    
	private void notifyProgramChange() {
		ContentResolver cr = getContext().getContentResolver();
		cr.notifyChange(URI_PROGRAM, null);
	}
	
    @Override    
    public Uri insert(Uri uri, ContentValues values) {
    	Uri uri1 = null;
    	int match = sURLMatcher.match(uri);
    	
    	// The insert happens before the match is checked, so a row is written even for an
    	// unmatched URI. In that case it is only logged, not notified.
    	long rowID = db.insert(TableProgram.TableName, null, values); 
    	     
    	if (rowID>0) { 
    		LogUtil.i("MyProgramProvider", "insert: ok " + uri.toString());
    		switch (match){
            case 10:
            	notifyProgramChange();
                break;
            }
            // Returns the caller's URI with the new row id appended. A failed insert returns null.
            uri1 = ContentUris.withAppendedId(uri, rowID); 
    	} else {
    		LogUtil.w("MyProgramProvider", "insert: failed " + uri.toString());
    	}

    	return uri1;
    } 
    
    @Override  
    public int delete(Uri uri, String where, String[] whereArgs)  {  
    	// Deletes from the program table whatever the URI. Removing nothing is logged as a
    	// failure, even when the WHERE simply matched no rows.
    	int rowID = db.delete(TableProgram.TableName, where, whereArgs);
    	if (rowID > 0) {
            notifyProgramChange();
    	} else {
    		LogUtil.w("MyProgramProvider", "delete: failed " + uri.toString());
    	}

        return rowID;  
    }     

    @Override        
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
    	int match = sURLMatcher.match(uri);
    	// Returns the number of rows changed. Zero is logged as a failure and sends no
    	// notification.
    	int rowID = db.update(TableProgram.TableName, values, where, whereArgs);  
    	  
    	if (rowID>0) {
    		LogUtil.i("MyProgramProvider", "update: ok " + uri.toString());
    		switch (match){
            case 10:
            	notifyProgramChange();
                break;
            }
    	} else {
    		LogUtil.w("MyProgramProvider", "update: failed " + uri.toString());
    	}
    	
    	return rowID;
    }
}
