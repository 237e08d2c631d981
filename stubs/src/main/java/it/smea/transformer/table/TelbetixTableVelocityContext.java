// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package it.smea.transformer.table;

import java.util.ArrayList;
import java.util.List;

import org.apache.velocity.VelocityContext;

/**
 * Velocity context for rendering a table (template /xmlDefaultGrid.vm). Keys:
 * <ul>
 * <li>{@code table}: the table itself;</li>
 * <li>{@code columns}: the columns in order ({@link Column} beans);</li>
 * <li>{@code rows}: one list per row with each column's cell text (codice), in column order, "" where
 * the row has no cell; the texts are not escaped;</li>
 * <li>{@code xml}: an {@link Escaper}, {@code $xml.attr(value)} escapes a value for an XML attribute;</li>
 * <li>{@code fun}, {@code programma}: the table's FUN text and program, when the table has a FUN
 * (callers may put their own).</li>
 * </ul>
 */
public class TelbetixTableVelocityContext extends VelocityContext {

	public static TelbetixTableVelocityContext createTelbetixTableVelocityContext(TelbetixTable table) {
		TelbetixTableVelocityContext context = new TelbetixTableVelocityContext();
		List<Column> columns = new ArrayList<Column>(table.getColumns());
		List<List<String>> rows = new ArrayList<List<String>>();
		for (Row row : table.getRows()) {
			List<String> values = new ArrayList<String>();
			for (Column column : columns) {
				Cell cell = row.get(column.getCode());
				values.add(cell == null ? "" : cell.getTelbetixObject().getCodice());
			}
			rows.add(values);
		}
		context.put("table", table);
		context.put("columns", columns);
		context.put("rows", rows);
		context.put("xml", new Escaper());
		if (table.getFun() != null) {
			context.put("fun", table.getFun().toString());
			context.put("programma", table.getFun().getProgramma());
		}
		return context;
	}

	/** XML attribute escaping for template values that are not escaped already. */
	public static class Escaper {
		public String attr(Object value) {
			if (value == null) {
				return "";
			}
			return value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
					.replace("\"", "&quot;").replace("'", "&apos;");
		}
	}
}
