/*
 * Exposes the download table to other components as a ContentProvider under the com.vrmk2
 * authority. Three paths, download, downloadtype and downloadid, all read and write the same
 * table. They differ only in the notification URI placed on a query cursor and in which URIs are
 * notified after a write. The database is opened once in onCreate and kept for every later call.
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

public class MyDownloadProvider extends ContentProvider {        
    
    /**
     * The matcher maps the three paths to codes 10, 11 and 12. The switch statements below rely on
     * those numbers.
     */
    public static Uri URI_DOWNLOAD = Uri.parse("content://com.vrmk2/download");
	public static Uri URI_DOWNLOAD_ID = Uri.parse("content://com.vrmk2/downloadid");
	public static Uri URI_DOWNLOAD_TYPE = Uri.parse("content://com.vrmk2/downloadtype");
	/**
	 * match returns NO_MATCH for an unknown URI. No case takes it, so such a query returns null.
	 */
	private static final UriMatcher sURLMatcher = new UriMatcher(UriMatcher.NO_MATCH);  
    
	/**
	 * Opened in onCreate. It is used without reopening by query, insert, delete and update.
	 */
	private SQLiteDatabase db;

	static{
        sURLMatcher.addURI("com.vrmk2", "download", 10);        
        sURLMatcher.addURI("com.vrmk2", "downloadtype", 11);
        sURLMatcher.addURI("com.vrmk2", "downloadid", 12);
    }
    
    @Override
    public boolean onCreate() { 
    	MyDBHelper dbHelper = new MyDBHelper(getContext());
		this.db = dbHelper.getWritableDatabase();
		return true; 
    }
    
    @Override 
    public Cursor query(Uri uri, String[] columns, String where, String[] whereArgs, String sortOrder) {         
    	Cursor c = null;
    	int match = sURLMatcher.match(uri);
    	SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    	// Every match queries the download table. The matched code only decides which URI the
    	// cursor listens on.
    	qb.setTables(Table.TableName);
    	
        switch (match){
        case 10:
        	// Only this case catches errors. A failed query prints the stack trace and returns
        	// null.
        	try {	    
            	c = qb.query(db, columns, where, whereArgs, null, null, sortOrder);
            	c.setNotificationUri(getContext().getContentResolver(), URI_DOWNLOAD);
    		} catch(Exception ex){
    			ex.printStackTrace();
    		}
            break;
            
        case 11:
        	c = qb.query(db, columns, where, whereArgs, null, null, sortOrder);
        	c.setNotificationUri(getContext().getContentResolver(), URI_DOWNLOAD_TYPE);
            break;
            
        case 12:
        	c = qb.query(db, columns, where, whereArgs, null, null, sortOrder);
        	c.setNotificationUri(getContext().getContentResolver(), URI_DOWNLOAD_ID);
            break;
        }

        return c;
    }     
    
    @Override        
    public String getType(Uri uri)  { 
        // Returns the same directory type for any URI, matched or not.
        return "vnd.android.cursor.dir/app";
    }

	private void notifyDownloadChange() {
		ContentResolver cr = getContext().getContentResolver();
		cr.notifyChange(URI_DOWNLOAD, null);
	}
	
	private void notifyDownloadIdChange() {
		ContentResolver cr = getContext().getContentResolver();
		cr.notifyChange(URI_DOWNLOAD_ID, null);
	}
	
	private void notifyDownloadTypeChange() {
		ContentResolver cr = getContext().getContentResolver();
		cr.notifyChange(URI_DOWNLOAD_TYPE, null);
	}

    @Override    
    public Uri insert(Uri uri, ContentValues values) {
    	Uri uri1 = null;
    	int match = sURLMatcher.match(uri);
    	
    	// The insert runs whatever the URI. SQLiteDatabase.insert returns -1 on failure, so the
    	// check below skips notification and returns null.
    	long rowID = db.insert(Table.TableName, null, values); 
    	     
    	if (rowID>0) { 

    		switch (match){
            case 10:
            	notifyDownloadChange();
                break;
                
            case 11:
            	notifyDownloadTypeChange();
                break;
                
            case 12:
            	notifyDownloadIdChange();
            	break;
            }
            uri1 = ContentUris.withAppendedId(uri, rowID); 
    	}  
    	return uri1;
    } 
    
    @Override  
    public int delete(Uri uri, String where, String[] whereArgs)  {  
    	// The URI is not matched here. Any delete that removes at least one row notifies only
    	// URI_DOWNLOAD.
    	int rowID = db.delete(Table.TableName, where, whereArgs)  ;
    	if (rowID > 0) {
            notifyDownloadChange();
    	}

        return rowID;  
    }     

    @Override        
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
    	int match = sURLMatcher.match(uri);
    	int rowID = db.update(Table.TableName, values, where, whereArgs);  
    	  
    	if (rowID>0) {
    		// Code 10 notifies download, code 11 notifies download and downloadtype, and code 12
    		// notifies downloadtype. After the switch, downloadid is notified for any update that
    		// changed a row. Updating one row through the downloadid URI therefore notifies
    		// downloadtype and downloadid.
    		switch (match){
            case 10:
            	notifyDownloadChange();
                break;
                
            case 11:
            	notifyDownloadChange();
            	notifyDownloadTypeChange();
                break;
                
            case 12:
            	notifyDownloadTypeChange();
            	break;
            }
        	notifyDownloadIdChange();
    	}
    	
    	return rowID;
    }
}
