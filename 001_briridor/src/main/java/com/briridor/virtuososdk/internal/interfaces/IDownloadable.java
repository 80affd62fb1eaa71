package com.briridor.virtuososdk.internal.interfaces;

/**
 * Something whose download progress the engine updates.
 */
public interface IDownloadable {

	void setDownloadStatus(int status);

	void setStatusCode(int statusCode);

	void setCurrentSize(double currentSize);

	void setContentLength(double contentLength);

	void setExpectedSize(double expectedSize);
}
