package com.briridor.virtuososdk.exceptions;

/**
 * Thrown when input holds something the code does not support.
 */
public class UnsupportedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UnsupportedException(String message) {
		super(message);
	}
}
