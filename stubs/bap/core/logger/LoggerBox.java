// Stand-in for the platform's loggers, writing through slf4j.
package bap.core.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum LoggerBox {
	EXCEPTION_LOGGER, DEBUG_LOGGER;

	private final Logger logger = LoggerFactory.getLogger(name());

	public void record(String msg) {
		logger.error(msg);
	}

	public void record(String msg, Throwable e) {
		logger.error(msg, e);
	}

	public void info(String msg) {
		logger.info(msg);
	}
}
