// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package it.smea.transformer.table;

import it.smea.transformer.smeupobj.TelbetixObject;

/** One grid cell, holding an object whose codice is the cell text. */
public class Cell {

	private final TelbetixObject telbetixObject;

	public Cell(TelbetixObject telbetixObject) {
		this.telbetixObject = telbetixObject == null ? new TelbetixObject() : telbetixObject;
	}

	public TelbetixObject getTelbetixObject() {
		return telbetixObject;
	}

	@Override
	public String toString() {
		return telbetixObject.getCodice();
	}
}
