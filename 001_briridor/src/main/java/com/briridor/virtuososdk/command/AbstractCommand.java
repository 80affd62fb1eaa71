package com.briridor.virtuososdk.command;

import android.content.Context;

/**
 * Abstract command base.  All commands should be derived from this.
 */
public abstract class AbstractCommand implements ICommand {
	
	/**
	 * Initializes a command for execution.
	 * @param cxt The current application context
	 * @param authority The database authority
	 * @return This command for chaining purposes
	 */
	@Override
	public ICommand init(Context cxt, String authority) {
		// cxt must not be null. Keeping the application context rather than the caller's means a
		// command held after an activity ends does not keep that activity alive.
		mContext = cxt.getApplicationContext();
		mAuthority = authority;
		return this;
	}
	
	/**
	 * Executes the command
	 */
	@Override
	public abstract void execute();
	
	/**
	 * Application context.
	 */
	protected Context mContext;
	
	/**
	 * Database authority.
	 */
	protected String mAuthority;
	
}
