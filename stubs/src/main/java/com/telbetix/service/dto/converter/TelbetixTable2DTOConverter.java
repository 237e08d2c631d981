// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md §8).
package com.telbetix.service.dto.converter;

import com.telbetix.service.dto.table.TelbetixTableDTO;

import it.smea.transformer.table.Cell;
import it.smea.transformer.table.Column;
import it.smea.transformer.table.Row;
import it.smea.transformer.table.TelbetixTable;

import java.util.LinkedHashMap;
import java.util.Map;

/** Turns a table into its DTO: the columns' codes and titles, and each row's cell texts. */
public class TelbetixTable2DTOConverter {

	public TelbetixTableDTO convert(TelbetixTable table) {
		TelbetixTableDTO dto = new TelbetixTableDTO();
		for (Column column : table.getColumns()) {
			dto.columns.put(column.getCode(), column.getText());
		}
		for (Row row : table.getRows()) {
			Map<String, String> values = new LinkedHashMap<String, String>();
			for (Map.Entry<String, Cell> cell : row.entrySet()) {
				values.put(cell.getKey(), cell.getValue().getTelbetixObject().getCodice());
			}
			dto.rows.add(values);
		}
		return dto;
	}
}
