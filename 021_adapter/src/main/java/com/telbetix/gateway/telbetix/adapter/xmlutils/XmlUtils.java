/*
 * Builds small result tables for the host and XML helper strings. getSimpleGrid and getSubGrid
 * turn a map into a two-column key/value table, and getErrorGrid wraps one message in a one-cell
 * table. All three pass cell text through escapeString and store the new table in the table field
 * before returning it. checkError opens a StAX reader on a message and logs an XMLStreamException
 * through the given service, and getXmlNull produces an empty answer document.
 */
package com.telbetix.gateway.telbetix.adapter.xmlutils;

import com.telbetix.gateway.commons.microservice.impl.MicroserviceImpl;

import it.smea.transformer.smeupobj.TelbetixObject;
import it.smea.transformer.table.Column;
import it.smea.transformer.table.FUNToTelbetixTable;
import it.smea.transformer.table.Row;
import it.smea.transformer.table.TelbetixTable;
import it.smea.transformer.table.TelbetixTableImpl;

import java.io.Reader;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

public class XmlUtils 
{	
	/** Encoding of the XML documents answered to the host */
	public String ENCODING = "ISO-8859-1";

	/**
	 * Replaced by a new table on every grid call, so tables returned earlier keep their own rows.
	 */
	private TelbetixTable table;
		
    /**
     * Adds one row per map entry, in the map's iteration order, with a KEY column (Lun "30") and a
     * VAL column (Lun "999"). For example, {"a<b"="1"} gives the cells ";;a&lt;b" and ";;1". A
     * null key or value makes escapeString throw after the field already points at the partly
     * filled table.
     */
    public TelbetixTable getSimpleGrid (Map<String,String> values)
    {   	    	
    	/*
    	 * Creiiamo la tabella
    	 */
		table = new TelbetixTableImpl();
		
		Column column = null;
		
		column = new Column();
		column.setCode("KEY");
		column.setText("Key");
		column.setTip("");
		column.setLun("30");
		column.setIO("");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("");
		table.getColumnsMap().put(column.getCode(), column);
		
		column = new Column();
		column.setCode("VAL");
		column.setText("Value");
		column.setTip("");
		column.setLun("999");
		column.setIO("");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg(""); 
		table.getColumnsMap().put(column.getCode(), column);
		
		/*
		 * componiamo le celle
		 */
    	Map<String,TelbetixObject> row = null;

		table.getRows().clear();
		
		for (Map.Entry<String, String> entry : values.entrySet()) 
		{
			row = new LinkedHashMap<String, TelbetixObject>();
		
			row.put(table.getColumn(0).getCode(), new TelbetixObject(";;"+escapeString(entry.getKey())));
			row.put(table.getColumn(1).getCode(), new TelbetixObject(";;"+escapeString(entry.getValue())));
			
			table.getRows().add(new Row(row));		
		}
		
		return table;
    }
       
    /**
     * Same shape as getSimpleGrid, except the first column is COD with Lun "15" instead of KEY
     * with "30", so callers reading cells by code must use COD.
     */
    public TelbetixTable getSubGrid (Map<String,String> values)
    {   	    	
    	/*
    	 * Creiiamo la tabella
    	 */
		table = new TelbetixTableImpl();
		
		Column column = null;
		
		column = new Column();
		column.setCode("COD");
		column.setText("Cod");
		column.setTip("");
		column.setLun("15");
		column.setIO("");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("");
		table.getColumnsMap().put(column.getCode(), column);
		
		column = new Column();
		column.setCode("VAL");
		column.setText("Value");
		column.setTip("");
		column.setLun("999");
		column.setIO("");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg(""); 
		table.getColumnsMap().put(column.getCode(), column);
		
		/*
		 * componiamo le celle
		 */
    	Map<String,TelbetixObject> row = null;

		table.getRows().clear();
		
		for (Map.Entry<String, String> entry : values.entrySet()) 
		{
			row = new LinkedHashMap<String, TelbetixObject>();
		
			row.put(table.getColumn(0).getCode(), new TelbetixObject(";;"+escapeString(entry.getKey())));
			row.put(table.getColumn(1).getCode(), new TelbetixObject(";;"+escapeString(entry.getValue())));
			
			table.getRows().add(new Row(row));		
		}
		
		return table;
    }
       
    /**
     * Returns a one-row, one-column ERROR table whose cell is ";;" followed by the escaped
     * message; a null error fails inside escapeString.
     */
    public TelbetixTable getErrorGrid (String error)
    {
		table = new TelbetixTableImpl();
		
		Column column = null;
		
		column = new Column();
		column.setCode("ERROR");
		column.setText("Error");
		column.setTip("");
		column.setLun("100");
		column.setIO("");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("");
		table.getColumnsMap().put(column.getCode(), column);
		
    	Map<String,TelbetixObject> row = null;
    	
		table.getRows().clear();

		row = new LinkedHashMap<String, TelbetixObject>();
	
		row.put(table.getColumn(0).getCode(), new TelbetixObject(";;"+escapeString(error)));
		
		table.getRows().add(new Row(row));	
	
	    return table;
    }
    
    /*
     * Controlla messaggio di risposta
     * 
     * Restituisce sempre 'false'; gli errori di parsing vengono registrati nel log
     * 
     * Parametri
     * 
     * msg -> Messaggio ricevuto
     */
	public boolean checkError(MicroserviceImpl svc, String msg)
	{	
		Reader r = null;
		
		try 
		{
			r = new StringReader(msg);
			
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// Set before the reader is created so that the factory does not resolve external
			// entities declared in the message.
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			
			factory.createXMLEventReader(r);
			
			new FUNToTelbetixTable();
		}
		catch (XMLStreamException e) 
		{
			// Only XMLStreamException is caught here; a null msg makes the StringReader
			// constructor throw NullPointerException, which reaches the caller.
			svc.logError(e);	
		
			return false;
		}
		
    	return false;
	}
    
    /**
     * An empty answer document: the header and an empty UiTelbetix root.
     */
    public String getXmlNull(String encoding)
    {
    	// The encoding is inserted as given, so getXmlNull(ENCODING) yields a header with
    	// encoding="ISO-8859-1" followed by an empty UiTelbetix element.
    	return "<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n<UiTelbetix Testo=\"\">\n</UiTelbetix>\n";
    }

    /**
     * Escapes the five XML special characters and writes every char above 0x7E, DEL included, as a
     * decimal reference. For example, "a<é" becomes "a&lt;&#233;". Control characters below 0x20
     * pass unchanged. A null t throws NullPointerException.
     */
    public String escapeString (String t)
    {
    	StringBuilder sb;
    	char c;
    	
    	sb = new StringBuilder();
    	
    	// An empty input skips the loop and returns an empty string.
    	for (int i=0; i<t.length(); i++)
    	{
    		c = t.charAt(i);
   		
    		// The default branch joins a valid surrogate pair into one code point reference and
    		// advances i past the low half, so U+1F600 becomes "&#128512;". A lone surrogate is
    		// above 0x7E and is written as its own char value, e.g. "&#55357;".
    		switch (c)
    		{
    			case '<' : sb.append("&lt;");
    							break;
    			
    			case '>' : sb.append("&gt;");
    							break;
    			
    			case '&' : sb.append("&amp;");
    							break;
    			
    			case '"' : sb.append("&quot;");
    							break;
    			
    			case '\'' : sb.append("&apos;");
    							break;
    			
    			// caratteri oltre l'ASCII stampabile come riferimenti numerici
    			default : if (Character.isHighSurrogate(c) && i + 1 < t.length() && Character.isLowSurrogate(t.charAt(i + 1)))
    						{ sb.append("&#" + t.codePointAt(i) + ";"); i++; }
    					 else if (c > 0x7E)
    						sb.append("&#" + ((int)c) + ";");
    					 else
    						sb.append(c);
    		}
    	}
    	
    	return sb.toString();
    	
    }
}
