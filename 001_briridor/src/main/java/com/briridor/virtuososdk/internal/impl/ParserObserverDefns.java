/*
 * Declares constant string keys and integer message codes, with no behaviour of its own.
 */
package com.briridor.virtuososdk.internal.impl;

public class ParserObserverDefns 
{
	static final public String ERROR_CODE="code";
	static final public String UUID_KEY = "uuid";
	static final public String ASSET_KEY = "asset";
	static final public String QUEUED_KEY = "queued";
	static final public String PERMITTED_KEY = "permitted";
	static final public int MSG_REGISTER_CLIENT = 1;
	static final public int MSG_UNREGISTER_CLIENT = 2;
	
	static final public int MSG_REGISTER_PERMISSION = 3;
	
	/**
	 * These two reuse the values 2 and 3 of MSG_UNREGISTER_CLIENT and MSG_REGISTER_PERMISSION.
	 */
	public static final int MSG_PARSER_OBSERVER = 2;
	public static final int MSG_PERMISSION_OBSERVER = 3;
}
