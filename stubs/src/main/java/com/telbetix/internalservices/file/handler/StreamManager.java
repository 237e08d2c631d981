// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package com.telbetix.internalservices.file.handler;

import com.telbetix.internalservices.file.commons.system.SystemEnv;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import javax.enterprise.context.ApplicationScoped;

/**
 * Writes streams to files (CDI bean). sendStream stores the whole stream as dir/fileName, creating
 * the folder when it is missing; an existing file is not overwritten (IOException). The stream is
 * closed.
 */
@ApplicationScoped
public class StreamManager {

	public void sendStream(SystemEnv env, InputStream in, String dir, String fileName) throws IOException {
		try (InputStream stream = in) {
			File folder = new File(dir);
			if (!folder.isDirectory() && !folder.mkdirs()) {
				throw new IOException("Cannot create folder " + dir);
			}
			Files.copy(stream, new File(folder, fileName).toPath());
		}
	}
}
