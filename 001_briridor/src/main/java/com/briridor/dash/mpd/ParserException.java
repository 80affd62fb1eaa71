package com.briridor.dash.mpd;

import java.io.IOException;

/**
 * Thrown when a media presentation description cannot be parsed.
 */
public class ParserException extends IOException {

	private static final long serialVersionUID = 1L;

	public ParserException(String message) {
		super(message);
	}

	public ParserException(Throwable cause) {
		super(cause);
	}
}
