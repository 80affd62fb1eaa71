package com.briridor.virtuososdk.client;

/**
 * Control of the download service.
 */
public interface IService {

	/** Told when the service connection comes up or goes down. */
	interface IConnectionObserver {
		void connected();
		void disconnected();
	}

	/** @return true if the bind request was made */
	boolean bind();

	void unbind();

	boolean isBound();

	/** @return the engine status */
	int getStatus() throws ServiceException;

	void pauseDownloads() throws ServiceException;

	void resumeDownloads() throws ServiceException;

	double getOverallThroughput() throws ServiceException;

	double getWindowedThroughput() throws ServiceException;

	double getCurrentThroughput() throws ServiceException;

	void setConnectionObserver(IConnectionObserver observer);
}
