/*
 * Receives each line Maven writes to its error stream during an invocation and logs it at error
 * level.
 */
package com.telbetix.gateway.template.creator.log;

import org.apache.maven.shared.invoker.InvocationOutputHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorHandlerImpl implements InvocationOutputHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(ErrorHandlerImpl.class);

	public void consumeLine(String line) {
		
		LOGGER.error(line);		
	}

}
