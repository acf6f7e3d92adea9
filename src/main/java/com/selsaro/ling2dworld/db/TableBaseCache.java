/*
 * Holds the name of the basecache table used by MyDBHelper and BaseCacheService.
 */
package com.selsaro.ling2dworld.db;

public class TableBaseCache {
	public static String TableName = "basecache";
}
