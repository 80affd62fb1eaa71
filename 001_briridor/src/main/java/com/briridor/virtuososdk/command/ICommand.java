package com.briridor.virtuososdk.command;

import android.content.Context;

/**
 * A command that is set up and then run.
 */
public interface ICommand {

	/**
	 * @param cxt the application context
	 * @param authority the database authority
	 * @return this command, for chaining
	 */
	ICommand init(Context cxt, String authority);

	void execute();
}
