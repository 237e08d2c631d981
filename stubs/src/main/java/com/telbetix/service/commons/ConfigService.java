// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package com.telbetix.service.commons;

import java.io.Serializable;

/**
 * Configuration of the services; the project provides the implementation as a CDI bean. The file
 * services read "PROVIDER_PATHS": the folders they may use, separated by '|', each a path or
 * "WIN(windows path) LIN(unix path)".
 */
public interface ConfigService extends Serializable {

	/** The configured value of code; defaultValue and params are what the caller offers as a fallback. */
	String getConfigValue(String code, String defaultValue, Object... params);
}
