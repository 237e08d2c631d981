// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package com.telbetix.internalservices.file.commons.system;

import java.io.File;

/** The system the file services run on: its type follows the JVM's file separator. */
public class SystemEnv {

	private final OsType osType = "\\".equals(File.separator) ? OsType.WINDOWS_LIKE : OsType.UNIX_LIKE;

	public OsType getOsType() {
		return osType;
	}
}
