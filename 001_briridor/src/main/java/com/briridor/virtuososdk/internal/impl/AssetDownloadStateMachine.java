package com.briridor.virtuososdk.internal.impl;

import android.util.SparseArray;
import android.util.SparseIntArray;

/**
 * Helper class that implements the state machine for asset download states.
 */
public class AssetDownloadStateMachine {

	/*
	 * The constant used to indicate a state change is not allowed with the current state transition
	 */
	public static int DO_NOT_COMMIT_CHANGE = Integer.MIN_VALUE;
	
	// ########################
	// # Private Stuff
	// ########################
	private static SparseArray<SparseIntArray> updateRules;
	private static SparseArray<SparseIntArray> rejectRules;
	private static SparseArray<SparseIntArray> parserUpdateRules;
	
    private AssetDownloadStateMachine() 
    {
	}
	/*
	 * Verify that the proposed changes to a download state are legal.
	 */
	public static int verifyUpdate(int existing, int proposed)
	{
		// The rule tables are built on first use. verifyParserUpdate relies on this call having
		// run first.
		if (updateRules == null) initRules();
		
		// first check for invalid state changes: states with a list only accept the listed states
		int committed = proposed;
		// A state that has a reject list accepts only the proposals listed in it.
		// SparseIntArray.get returns 0 for a missing key, so listed entries are stored as 1. For
		// example, with existing -2, a proposal of 2 is not committed.
		SparseIntArray rejectRule = rejectRules.get(existing);
		if (rejectRule != null)
		{
			 if (rejectRule.get(proposed) == 0) committed = DO_NOT_COMMIT_CHANGE;
		}
		
		// Update rules run after the reject check and replace its result whenever a mapping
		// exists. For example, existing 1 with proposed -1 commits 2.
		SparseIntArray rule = updateRules.get(existing);
		if (rule != null)
		{
			// MAX_VALUE marks "no mapping" because DO_NOT_COMMIT_CHANGE (MIN_VALUE) is itself a
			// valid mapped result.
			int mapped = rule.get(proposed, Integer.MAX_VALUE);
			// if we find a valid mapping we now have a new value for the commit
			if (mapped != Integer.MAX_VALUE)
			{
				committed = mapped;
			}
		}
		
		return committed;	
	}
	
	/**
	 * Check to see if a parser update to an existing asset is allowed
	 * @param existing existing asset download state
	 * @param proposed state the parser wants to move to
	 * @return a value from the download state constants or {@link #DO_NOT_COMMIT_CHANGE}
	 */
	public static int verifyParserUpdate(int existing, int proposed)
	{ 
		int committed = verifyUpdate(existing, proposed);
		// Parser rules match on the proposed state, not on the general result. With existing 3,
		// proposed 1 is blocked, but proposed -1 still commits 2.
		SparseIntArray rule = parserUpdateRules.get(existing);
		if (rule != null)
		{
			int mapped = rule.get(proposed, Integer.MAX_VALUE);
			// if we find a valid mapping we now have a new value for the commit
			if (mapped != Integer.MAX_VALUE)
			{
				committed = mapped;
			}
		}
		
		return committed;
	}
	
	
	/**
	 * Several states share one SparseIntArray instance, so editing a shared rule changes every
	 * state that uses it.
	 */
	private static void initRules()
	{
		updateRules = new SparseArray<SparseIntArray>();
		rejectRules = new SparseArray<SparseIntArray>();
		parserUpdateRules = new SparseArray<SparseIntArray>();
	
		SparseIntArray rule = new SparseIntArray();
		// From -1, proposals of 10, 1 or 9 commit -2, and a direct proposal of -2 is refused.
		rule.put(10, -2);
		rule.put(1, -2);
		rule.put(9, -2);
		rule.put(-2, DO_NOT_COMMIT_CHANGE);
		updateRules.put(-1, rule);

		
		rule = new SparseIntArray();
		rule.put(-3, 1);
		rule.put(21, 1);
		rule.put(20, 1);
		rule.put(0, 1);
		rule.put(1, 1);
		rule.put(-1, 1);
		rule.put(13, 1);
		rule.put(14, 1);
		rule.put(17, 1);
		rule.put(16, 1);
		rule.put(12, 1);
		rule.put(19, 1);
		rule.put(15, 1);
		rejectRules.put(-2, rule);
		
		rule = new SparseIntArray();
		rule.put(-1, DO_NOT_COMMIT_CHANGE);
		rule.put(2, DO_NOT_COMMIT_CHANGE);
		updateRules.put(19, rule);
		
		// States 20 and 21 share this list and accept only -3, 20 and 21.
		rule = new SparseIntArray();
		rule.put(-3, 1);
		rule.put(20, 1);
		rule.put(21, 1);
		rejectRules.put(20, rule);
		rejectRules.put(21, rule);
		
		rule = new SparseIntArray();
		rule.put(-1, DO_NOT_COMMIT_CHANGE);
		rule.put(-2, DO_NOT_COMMIT_CHANGE);
		rule.put(21, DO_NOT_COMMIT_CHANGE);
		rule.put(20, DO_NOT_COMMIT_CHANGE);
		updateRules.put(2, rule);
		
		rule = new SparseIntArray();
		rule.put(-1, 2);
		rule.put(-2, DO_NOT_COMMIT_CHANGE);
		rule.put(-3, DO_NOT_COMMIT_CHANGE);
		updateRules.put(1, rule);
		
		rule = new SparseIntArray();
		rule.put(-1, 2);
		updateRules.put(3, rule);
		updateRules.put(4, rule);
		updateRules.put(5, rule);
		updateRules.put(6, rule);
		updateRules.put(7, rule);
		updateRules.put(15, rule);
		updateRules.put(9, rule);
		updateRules.put(16, rule);
		updateRules.put(18, rule);

		rule = new SparseIntArray();
		rule.put(1, DO_NOT_COMMIT_CHANGE);
		rule.put(2, DO_NOT_COMMIT_CHANGE);
		parserUpdateRules.put(3, rule);
		parserUpdateRules.put(4, rule);
		parserUpdateRules.put(5, rule);
		parserUpdateRules.put(6, rule);
		parserUpdateRules.put(7, rule);
		parserUpdateRules.put(11, rule);
		parserUpdateRules.put(12, rule);
		parserUpdateRules.put(13, rule);
		parserUpdateRules.put(14, rule);
		parserUpdateRules.put(15, rule);
		parserUpdateRules.put(17, rule);
		parserUpdateRules.put(16, rule);
		parserUpdateRules.put(18, rule);
		parserUpdateRules.put(19, rule);
	}
}
