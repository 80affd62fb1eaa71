package com.briridor.virtuososdk.utility.logger;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.LogRecord;

/**
 * File handler of the log that tells its observer when the log folder has been deleted, so that
 * the logger can make a new handler.
 */
public class LogHandler extends FileHandler {

	/** Told when the log folder is gone. */
	public interface ILogHandlerObserver {
		void logDirDeleted();
	}

	private final File logDir;
	private ILogHandlerObserver observer;

	public LogHandler(String pattern, int limit, int count, boolean append) throws IOException {
		super(pattern, limit, count, append);
		logDir = new File(pattern).getParentFile();
	}

	public void setObserver(ILogHandlerObserver observer) {
		this.observer = observer;
	}

	@Override
	public synchronized void publish(LogRecord record) {
		ILogHandlerObserver o = observer;
		if (o != null && logDir != null && !logDir.exists()) {
			observer = null;
			o.logDirDeleted();
			return;
		}
		super.publish(record);
	}
}
