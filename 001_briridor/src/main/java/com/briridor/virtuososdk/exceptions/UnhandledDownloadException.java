package com.briridor.virtuososdk.exceptions;

/**
 * A download failed in a way the downloader has no handling for.
 */
public class UnhandledDownloadException extends RuntimeException {
    public UnhandledDownloadException(String message) {
        super(message);
    }

    public UnhandledDownloadException(String message, Throwable cause) {
        super(message, cause);
    }
}
