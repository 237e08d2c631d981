// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package it.smea.transformer.table;

import it.smea.transformer.smeupobj.TelbetixObject;

import java.util.LinkedHashMap;
import java.util.Map;

/** A grid row: column code to cell, in insertion order. Objects put in are wrapped in cells. */
public class Row extends LinkedHashMap<String, Cell> {

	private static final long serialVersionUID = 1L;

	public Row() {
	}

	public Row(Map<String, TelbetixObject> values) {
		for (Map.Entry<String, TelbetixObject> e : values.entrySet()) {
			put(e.getKey(), e.getValue());
		}
	}

	public Cell put(String code, TelbetixObject value) {
		return put(code, new Cell(value));
	}
}
