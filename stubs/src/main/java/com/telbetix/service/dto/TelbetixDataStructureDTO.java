// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md §8).
package com.telbetix.service.dto;

import java.io.Serializable;

/** A data structure as it is handed to web clients (serialized to JSON). */
public abstract class TelbetixDataStructureDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The kind of structure, e.g. "table". */
	public abstract String getType();
}
