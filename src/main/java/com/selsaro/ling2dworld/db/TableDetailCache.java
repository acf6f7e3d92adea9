/*
 * Holds the name of the detailcache table used by MyDBHelper and DetailCacheService.
 */
package com.selsaro.ling2dworld.db;

public class TableDetailCache {
	public static String TableName = "detailcache";
}
