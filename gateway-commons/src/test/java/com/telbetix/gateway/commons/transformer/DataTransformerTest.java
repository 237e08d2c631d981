/*
 * Checks DataTransformer's conversions of a two-column table and of a feedback object to XML and
 * JSON, and back from JSON. The table has a visible NAME column and a hidden ACTIVE column (IO H)
 * whose cell holds a VO object. The function string is parsed once and supplies the XML Funzione
 * and Servizio attributes, and the method that is read back from the feedback JSON.
 */
package com.telbetix.gateway.commons.transformer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.telbetix.telbetix.connector.fun.FUN;
import com.telbetix.telbetix.connector.fun.FUNParser;

import it.smea.loocup.connector.reader.TelbeTixMessage;
import it.smea.transformer.fbk.FBKData;
import it.smea.transformer.smeupobj.TelbetixObject;
import it.smea.transformer.table.Column;
import it.smea.transformer.table.Row;
import it.smea.transformer.table.TelbetixTable;
import it.smea.transformer.table.TelbetixTableImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DataTransformerTest {

	DataTransformer transformer = new DataTransformer();
	/**
	 * Its service EXB and method GTW.RABBIT appear in the XML attributes and in the feedback read
	 * back from JSON.
	 */
	FUN fun = new FUNParser().parse("F(EXB;JC_00_00;GTW.RABBIT) 1(;;Q1)");

	/**
	 * Only the code, text and IO vary. The other column fields are set to empty strings and a
	 * width of 30, so none of them is null.
	 */
	private static Column column(String code, String text, String io) {
		Column col = new Column();
		col.setCode(code);
		col.setText(text);
		col.setTip("");
		col.setLun("30");
		col.setIO(io);
		col.setDpy("");
		col.setFill("");
		col.setAut("");
		col.setOgg("");
		return col;
	}

	private static TelbetixTable table() {
		TelbetixTable table = new TelbetixTableImpl();
		table.getColumnsMap().put("NAME", column("NAME", "Name", "O"));
		table.getColumnsMap().put("ACTIVE", column("ACTIVE", "Active", "H"));
		Map<String, TelbetixObject> row = new LinkedHashMap<>();
		// The NAME cell's object gives the code HUB, which is what the XML and the JSON show for
		// it.
		row.put("NAME", new TelbetixObject(";;HUB"));
		row.put("ACTIVE", new TelbetixObject(";;VO;COD_AGG;000012"));
		table.getRows().add(new Row(row));
		return table;
	}

	@Test
	void tableRendersAsGridXml() {
		String xml = transformer.TelbetixTableToXml(table(), fun);

		assertTrue(xml.contains("Funzione=\"F(EXB;JC_00_00;GTW.RABBIT) 1(;;Q1)\""), xml);
		assertTrue(xml.contains("Servizio=\"EXB\""), xml);
		assertTrue(xml.contains("<Colonna Cod=\"NAME\" Txt=\"Name\""), xml);
		// A row renders as a single Fld attribute with the cell values joined by |, in column
		// order.
		assertTrue(xml.contains("<Riga Fld=\"HUB|VO;COD_AGG;000012\"/>"), xml);
	}

	@Test
	void tableJsonShowsIconsAsBooleansAndHiddenColumns() {
		// false gives the external form, where the VO cell shows as true. true gives the internal
		// form, which keeps the raw value and marks the H column as not visible.
		JsonObject external = transformer.TelbetixTableToJson(table(), false);
		JsonObject internal = transformer.TelbetixTableToJson(table(), true);

		JsonObject cells = external.getAsJsonArray("rows").get(0).getAsJsonObject().getAsJsonObject("cells");
		assertEquals("HUB", cells.getAsJsonObject("NAME").get("value").getAsString());
		assertEquals("true", cells.getAsJsonObject("ACTIVE").get("value").getAsString());
		assertEquals("VO;COD_AGG;000012", internal.getAsJsonArray("rows").get(0).getAsJsonObject()
				.getAsJsonObject("cells").getAsJsonObject("ACTIVE").get("value").getAsString());
		assertEquals(false, internal.getAsJsonArray("columns").get(1).getAsJsonObject().get("visible").getAsBoolean());
	}

	@Test
	void internalTableJsonReadsBackToTheSameTable() {
		// This round-trips the internal form: the column order, the IO flag and the cell code all
		// survive the trip back to a table.
		TelbetixTable copy = transformer.JsonToTelbetixTable(transformer.TelbetixTableToJson(table(), true));

		assertEquals("ACTIVE", copy.getColumn(1).getCode());
		assertEquals("H", copy.getColumn(1).getIO());
		assertEquals("HUB", ((TelbetixObject) copy.getColumnValues("NAME").get(0)).getCodice());
	}

	@Test
	void fbkRendersAsJsonAndXml() {
		FBKData fbk = new FBKData();
		fbk.setFun(fun);
		List<TelbeTixMessage> messages = new ArrayList<>();
		// A level-30 message whose text holds angle brackets.
		messages.add(new TelbeTixMessage(30, "INFO", "Queue <Q1> purged", "Queue <Q1> purged"));
		fbk.setMessages(messages);

		JsonObject json = transformer.FBKToJson(fbk);
		FBKData back = transformer.JsonToFBK(json);
		String xml = transformer.FBKToXml(fbk, fun);

		assertEquals("Queue <Q1> purged", json.getAsJsonArray("messages").get(0).getAsJsonObject().get("text").getAsString());
		assertEquals(30, back.getMessages().get(0).getLivello());
		assertEquals("GTW.RABBIT", back.getFun().getMetodo());
		// The XML escapes the brackets to &lt; and &gt;, while the JSON keeps them unescaped.
		assertTrue(xml.contains("<Messaggio Testo=\"Queue &lt;Q1&gt; purged\""), xml);
	}
}
