package com.briridor.virtuososdk.hlsm3u8.impl;

/**
 * Thrown when a line of an HLS playlist cannot be parsed.
 */
public class ParseException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ParseException(String line, int lineNumber, String message)
	{
		super(message + " (line " + lineNumber + ": " + line + ")");
	}

	public ParseException(String line, int lineNumber, Throwable cause)
	{
		super("parse error (line " + lineNumber + ": " + line + ")", cause);
	}
}
