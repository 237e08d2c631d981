package com.telbetix.stubs.host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.List;
import java.util.function.UnaryOperator;

/** The host system stand-in's XML answers to FUN texts, from its data lines, without its HTTP server. */
public final class HostAnswers {

	private HostAnswers() {
	}

	public static UnaryOperator<String> of(List<String> data, Path received) {
		HostSystem host = new HostSystem(data, received);
		return fun -> {
			try {
				return host.answer(fun);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		};
	}
}
