/*
 * Declares two file-removal methods, one with no arguments and one taking a reason code, shared
 * directory, asset id, path and flags.
 */
package com.briridor.virtuososdk.internal.interfaces;

public interface IFileManager {
	static final int DELETION_REASON_USER = 0;
	static final int DELETION_REASON_REMOTE = 1;
	static final int DELETION_REASON_INTERNAL = 2;
	
	public boolean remove();
	public boolean remove(int reason, String sharedDir, String assetId, String filepath, int flags);
}
