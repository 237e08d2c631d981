// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md §5.3).
package it.smea.transformer.table;

import it.smea.transformer.smeupobj.TelbetixObject;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Reads a grid as /xmlDefaultGrid.vm writes it: {@code <Colonna Cod=.. Txt=.. ../>} columns and
 * {@code <Riga Fld="v1|v2|.."/>} rows whose values follow the column order (missing ones are "").
 */
public class XMLToTelbetixTable {

	public static TelbetixTable toTelbetixTable(XMLEventReader reader) throws XMLStreamException {
		TelbetixTableImpl table = new TelbetixTableImpl();
		while (reader.hasNext()) {
			XMLEvent event = reader.nextEvent();
			if (!event.isStartElement()) {
				continue;
			}
			StartElement element = event.asStartElement();
			String name = element.getName().getLocalPart();
			if (name.equals("Colonna")) {
				Column column = new Column();
				column.setCode(attribute(element, "Cod"));
				column.setText(attribute(element, "Txt"));
				column.setTip(attribute(element, "Tip"));
				column.setLun(attribute(element, "Lun"));
				column.setIO(attribute(element, "IO"));
				column.setOgg(attribute(element, "Ogg"));
				column.setDpy(attribute(element, "Dpy"));
				column.setFill(attribute(element, "Fill"));
				column.setAut(attribute(element, "Aut"));
				table.getColumnsMap().put(column.getCode(), column);
			} else if (name.equals("Riga")) {
				String[] values = attribute(element, "Fld").split("\\|", -1);
				Map<String, TelbetixObject> row = new LinkedHashMap<String, TelbetixObject>();
				int i = 0;
				for (String code : table.getColumnsMap().keySet()) {
					row.put(code, new TelbetixObject("", "", i < values.length ? values[i] : ""));
					i++;
				}
				table.getRows().add(row);
			}
		}
		return table;
	}

	static String attribute(StartElement element, String name) {
		Attribute attribute = element.getAttributeByName(new javax.xml.namespace.QName(name));
		return attribute == null ? "" : attribute.getValue();
	}
}
