package com.briridor.virtuososdk.client;

/**
 * Thrown when a backplane request can't be made.
 */
public class BackplaneException extends Exception {

	private static final long serialVersionUID = 1L;

	public BackplaneException(String message) {
		super(message);
	}

	public BackplaneException(String message, Throwable cause) {
		super(message, cause);
	}
}
