/*
 * Holds the name of the program table used by MyDBHelper and MyProgramProvider.
 */
package com.selsaro.ling2dworld.db;

public class TableProgram {
	public static String TableName = "program";
}
