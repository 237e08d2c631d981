// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package com.telbetix.service.commons;

import java.io.Serializable;

/** Translation of user-facing texts; the project provides the implementation as a CDI bean. */
public interface LanguageService extends Serializable {

	/** The text for key, from defaultValue filled with params. */
	String getTranslation(String key, String defaultValue, Object... params);
}
