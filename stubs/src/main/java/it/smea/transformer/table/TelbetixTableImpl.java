// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package it.smea.transformer.table;

import com.telbetix.telbetix.connector.fun.FUN;

import it.smea.transformer.smeupobj.TelbetixObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TelbetixTableImpl implements TelbetixTable {

	private FUN fun;
	private final Map<String, Column> columns = new LinkedHashMap<String, Column>();
	private final RowList rows = new RowList();

	@Override
	public FUN getFun() { return fun; }

	@Override
	public void setFun(FUN fun) { this.fun = fun; }

	@Override
	public Map<String, Column> getColumnsMap() { return columns; }

	@Override
	public Collection<Column> getColumns() { return columns.values(); }

	@Override
	public Column getColumn(int i) {
		return new ArrayList<Column>(columns.values()).get(i);
	}

	@Override
	public RowList getRows() { return rows; }

	@Override
	public int getRowCount() { return rows.size(); }

	@Override
	public List<String> getColumnNames() {
		return new ArrayList<String>(columns.keySet());
	}

	@Override
	public List<TelbetixObject> getColumnValues(String code) {
		if (!columns.containsKey(code)) {
			return null;
		}
		List<TelbetixObject> values = new ArrayList<TelbetixObject>();
		for (Row row : rows) {
			Cell cell = row.get(code);
			values.add(cell == null ? null : cell.getTelbetixObject());
		}
		return values;
	}

	@Override
	public String toString() {
		return "TelbetixTable[columns=" + columns.keySet() + ", rows=" + rows.size() + "]";
	}
}
