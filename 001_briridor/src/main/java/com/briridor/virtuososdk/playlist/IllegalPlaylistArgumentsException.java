/*
 * An unchecked IllegalArgumentException subtype that the playlist methods declare for bad
 * arguments.
 */
package com.briridor.virtuososdk.playlist;

public class IllegalPlaylistArgumentsException extends IllegalArgumentException {

    public IllegalPlaylistArgumentsException(String message) {
        super(message);
    }
}
