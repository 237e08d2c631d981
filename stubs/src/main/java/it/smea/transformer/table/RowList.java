// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package it.smea.transformer.table;

import it.smea.transformer.smeupobj.TelbetixObject;

import java.util.ArrayList;
import java.util.Map;

/** The rows of a table. A plain map of objects added to it becomes a Row. */
public class RowList extends ArrayList<Row> {

	private static final long serialVersionUID = 1L;

	public boolean add(Map<String, TelbetixObject> values) {
		return add(new Row(values));
	}
}
