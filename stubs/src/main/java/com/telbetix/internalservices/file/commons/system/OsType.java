// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package com.telbetix.internalservices.file.commons.system;

/** The two families of file systems, with their path separators. */
public enum OsType {

	UNIX_LIKE("/"), WINDOWS_LIKE("\\");

	private final String separator;

	OsType(String separator) {
		this.separator = separator;
	}

	public String getSeparator() {
		return separator;
	}
}
