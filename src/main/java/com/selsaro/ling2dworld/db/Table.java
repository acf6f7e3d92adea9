/*
 * Holds the name of the download table used by MyDBHelper and MyDownloadProvider.
 */
package com.selsaro.ling2dworld.db;

public class Table { 
    public static String TableName = "download";
}
