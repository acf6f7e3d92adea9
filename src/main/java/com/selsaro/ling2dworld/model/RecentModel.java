/*
 * Record of a recent program, filled from broadcast extras by RecentProgramReceiver.
 */
package com.selsaro.ling2dworld.model;

public class RecentModel {

	public int appId;
	public String name;
	public String pkgName;
	public String logoLocal;

}
