/*
 * Checks which log events GatewayAppender forwards to LOGGER.in. Each test points a
 * GatewayAppenderCheckLevel at an in-test hub that publishes a LOGGER definition with a level and
 * logger names, and waits until init has loaded the names. It then wires an appender to that
 * dispatcher, the check and a Utilities that always selects a fixed service. Sent messages are
 * recorded as routing key plus payload, which shows a three-letter level prefix before the text,
 * and the shared check is destroyed after each test.
 */
package com.telbetix.gateway.commons.logback;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.LoggingEvent;

import com.telbetix.gateway.commons.microservice.impl.MicroserviceImpl;
import com.telbetix.gateway.commons.utilities.Utilities;
import com.telbetix.gateway.models.dispatcher.DispatcherInterface;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/**
 * Which log lines a service forwards to LOGGER.in, by the level and logger names the LOGGER
 * definition publishes.
 */
class GatewayAppenderTest {

	/**
	 * sendMessage fills this with "routingKey payload" strings, for example "LOGGER.in DBGshown".
	 */
	final List<String> sent = new ArrayList<>();
	final GatewayAppenderCheckLevel checkLevel = new GatewayAppenderCheckLevel();

	/** The hub stand-in: publishes the LOGGER definition and records what is sent. */
	DispatcherInterface hub(String level, String names) {
		return new DispatcherInterface() {
			public boolean registerMicroservice(GtwMicroserviceDef def) { return true; }
			public boolean unregisterMicroservice(GtwMicroserviceDef def) { return true; }
			public boolean sendMessage(GtwMessage message) {
				sent.add(message.getRoutingKey() + " " + message.getPayload().getValue());
				return true;
			}
			// Whatever uuid is asked for, the definition carries only the level and the
			// space-separated logger names in its other values.
			public GtwMicroserviceDef getMicroserviceDefinition(String uuid) {
				GtwMicroserviceDef logger = new GtwMicroserviceDef();
				logger.getOtherValues().put("gtwMicroservice.level", level);
				logger.getOtherValues().put("gtwMicroservice.loggerNamesToLog", names);
				return logger;
			}
		};
	}

	GatewayAppender appender(String level, String names) throws InterruptedException {
		GtwMicroserviceDef def = new GtwMicroserviceDef();
		def.setUuid("SVC");
		// The service has uuid SVC, and the appender finds it through selectService.
		MicroserviceImpl svc = new MicroserviceImpl() {
			public org.slf4j.Logger getLogger() { return LoggerFactory.getLogger("test"); }
			public GtwMessage manageInvokeRequest(GtwMessage message) { return null; }
			@Override
			public GtwMicroserviceDef getMicroserviceDefinition() { return def; }
		};
		checkLevel.outputDispatcher = hub(level, names);
		// After init, getNames is polled up to 100 times at 20 ms, about two seconds in all. The
		// test carries on even if the names are still null.
		checkLevel.init("SVC");
		for (int i = 0; i < 100 && checkLevel.getNames() == null; i++) {
			Thread.sleep(20);
		}
		GatewayAppender appender = new GatewayAppender();
		appender.eventDispatcher = checkLevel.outputDispatcher;
		appender.checkLevel = checkLevel;
		appender.utilities = new Utilities() {
			@Override
			public MicroserviceImpl selectService() { return svc; }
		};
		// The flag is set directly, because the appender is not started through logback here.
		appender.initialized = true;
		return appender;
	}

	static LoggingEvent event(String loggerName, Level level, String text) {
		// Builds a logback event with no caller class, arguments or throwable. The cast to the
		// logback Logger needs logback as the SLF4J binding.
		return new LoggingEvent(null, (Logger) LoggerFactory.getLogger(loggerName), level, text, null, null);
	}

	@AfterEach
	void tearDown() {
		checkLevel.destroy();
	}

	@Test
	void debugIsForwardedOnlyForThePublishedLoggerNames() throws Exception {
		// Level 1 with two names: DEBUG passes only for loggers under a listed name, while INFO
		// passes for any logger.
		GatewayAppender appender = appender("1", "com.telbetix.gateway com.other");

		appender.append(event("com.telbetix.gateway.X", Level.DEBUG, "shown"));
		appender.append(event("org.library.Y", Level.DEBUG, "hidden"));
		appender.append(event("org.library.Y", Level.INFO, "info"));

		assertEquals(java.util.Arrays.asList("LOGGER.in DBGshown", "LOGGER.in INFinfo"), sent);
	}

	@Test
	void levelZeroForwardsNoDebug() throws Exception {
		// Level 0 drops DEBUG even for a listed logger, and WARN still passes with the WAR prefix.
		GatewayAppender appender = appender("0", "com.telbetix.gateway");

		appender.append(event("com.telbetix.gateway.X", Level.DEBUG, "hidden"));
		appender.append(event("com.telbetix.gateway.X", Level.WARN, "warning"));

		assertEquals(java.util.Arrays.asList("LOGGER.in WARwarning"), sent);
	}
}
