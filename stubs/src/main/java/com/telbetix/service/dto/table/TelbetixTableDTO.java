// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md §8).
package com.telbetix.service.dto.table;

import com.telbetix.service.dto.TelbetixDataStructureDTO;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A table for web clients: {@code columns} maps each column code to its title, {@code rows} holds
 * one map of column code to cell text a row, both in the table's order.
 */
public class TelbetixTableDTO extends TelbetixDataStructureDTO {

	private static final long serialVersionUID = 1L;

	public final Map<String, String> columns = new LinkedHashMap<String, String>();
	public final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();

	@Override
	public String getType() {
		return "table";
	}
}
