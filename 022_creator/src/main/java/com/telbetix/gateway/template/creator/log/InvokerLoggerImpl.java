/*
 * Routes the Maven invoker's log calls to one SLF4J logger, filtered by a threshold that
 * setThreshold can change at any time. Each one-argument method forwards to its two-argument form
 * with a null throwable, so the level check sits only in the two-argument forms.
 */
package com.telbetix.gateway.template.creator.log;

import org.apache.maven.shared.invoker.InvokerLogger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The invoker's own messages, to SLF4J like the output and error lines of ErrorHandlerImpl and
 * OutputHandlerImpl; levels above the threshold are dropped (fatal errors go out as errors).
 */
public class InvokerLoggerImpl implements InvokerLogger {

	private static final Logger LOGGER = LoggerFactory.getLogger(InvokerLoggerImpl.class);

	/**
	 * Starts at INFO, so debug messages are dropped until setThreshold raises it.
	 */
	private int threshold = INFO;

	public void debug(String message) {
		debug(message, null);
	}

	public void debug(String message, Throwable throwable) {
		if (isDebugEnabled())
			LOGGER.debug(message, throwable);
	}

	public boolean isDebugEnabled() {
		return threshold >= DEBUG;
	}

	public void info(String message) {
		info(message, null);
	}

	public void info(String message, Throwable throwable) {
		if (isInfoEnabled())
			LOGGER.info(message, throwable);
	}

	public boolean isInfoEnabled() {
		return threshold >= INFO;
	}

	public void warn(String message) {
		warn(message, null);
	}

	public void warn(String message, Throwable throwable) {
		if (isWarnEnabled())
			LOGGER.warn(message, throwable);
	}

	public boolean isWarnEnabled() {
		return threshold >= WARN;
	}

	public void error(String message) {
		error(message, null);
	}

	public void error(String message, Throwable throwable) {
		if (isErrorEnabled())
			LOGGER.error(message, throwable);
	}

	public boolean isErrorEnabled() {
		return threshold >= ERROR;
	}

	public void fatalError(String message) {
		fatalError(message, null);
	}

	/**
	 * Not gated by the threshold: fatal errors are always written, at SLF4J error level, which
	 * matches isFatalErrorEnabled returning true.
	 */
	public void fatalError(String message, Throwable throwable) {
		LOGGER.error(message, throwable);
	}

	public boolean isFatalErrorEnabled() {
		return true;
	}

	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}

	public int getThreshold() {
		return threshold;
	}

}
