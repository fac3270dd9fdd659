/*
 * Stand-in for the FAM (File Alteration Monitor) Java binding, which no registry serves. It keeps
 * the calls that file/FAMFileMonitor makes and does the watching with java.nio.file.WatchService.
 */
package com.arosii.io.fam;

public class FAM {
	public static final int Changed = 1;
	public static final int Deleted = 2;
	public static final int StartExecuting = 3;
	public static final int StopExecuting = 4;
	public static final int Created = 5;
	public static final int Moved = 6;
	public static final int Acknowledge = 7;
	/**
	 * This stub never sends Exists or EndExists, unlike FAM.
	 */
	public static final int Exists = 8;
	public static final int EndExists = 9;

	public static FAMConnection open(String appName) {
		return new FAMConnection(appName);
	}
}
