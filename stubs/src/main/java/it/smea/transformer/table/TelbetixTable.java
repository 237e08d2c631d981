// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package it.smea.transformer.table;

import com.telbetix.telbetix.connector.fun.FUN;

import it.smea.transformer.TelbetixDataStructure;
import it.smea.transformer.smeupobj.TelbetixObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/** A grid: columns keyed by code in insertion order, and rows mapping column codes to cells. */
public interface TelbetixTable extends TelbetixDataStructure {

	FUN getFun();

	void setFun(FUN fun);

	/** The live, insertion-ordered column map. */
	Map<String, Column> getColumnsMap();

	Collection<Column> getColumns();

	/** The i-th column in insertion order. */
	Column getColumn(int i);

	/** The live row list. */
	RowList getRows();

	int getRowCount();

	List<String> getColumnNames();

	/** One element per row (the cell's object, or null where the row has no cell); null for an unknown column. */
	List<TelbetixObject> getColumnValues(String code);
}
