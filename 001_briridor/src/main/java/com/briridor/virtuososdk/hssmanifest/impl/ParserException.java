package com.briridor.virtuososdk.hssmanifest.impl;

/**
 * Thrown when a Smooth Streaming manifest cannot be parsed.
 */
public class ParserException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParserException(String message, Throwable cause) {
		super(message, cause);
	}
}
