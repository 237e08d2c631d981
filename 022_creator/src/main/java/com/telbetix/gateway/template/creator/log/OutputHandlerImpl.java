/*
 * Receives each line of Maven's standard output during an invocation and logs it at info level,
 * one entry per line.
 */
package com.telbetix.gateway.template.creator.log;

import org.apache.maven.shared.invoker.InvocationOutputHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputHandlerImpl implements InvocationOutputHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(OutputHandlerImpl.class);

	public void consumeLine(String line) {
		
		LOGGER.info(line);		
	}

}
