/*
 * Renders a collection of RabbitMQJsonQueue records as a grid through a Velocity template: name,
 * state, ready, unacked and total message counts, and publish, deliver and ack rates. postInit
 * must run first, because it defines the eight columns and loads the template. getXml clears the
 * instance's single table, builds one row per queue in the collection's iteration order and merges
 * the table into the template, so calls on the same instance must not overlap.
 */
package com.telbetix.gateway.telbetix.adapter.xmlutils;

import com.telbetix.gateway.models.rabbitmq.RabbitMQJsonQueue;

import it.smea.transformer.smeupobj.TelbetixObject;
import it.smea.transformer.table.Column;
import it.smea.transformer.table.TelbetixTable;
import it.smea.transformer.table.TelbetixTableImpl;
import it.smea.transformer.table.TelbetixTableVelocityContext;

import java.io.StringWriter;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.velocity.Template;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class XmlQueueRabbit {
	
	/**
	 * Columns are fixed in postInit; rows are replaced on each getXml call.
	 */
	TelbetixTable table;
	Template  template;

	@PostConstruct
	public void postInit() {
		
		table = new TelbetixTableImpl();
		
		//Columns creation
		Column column = null;
		
		column = new Column();
		column.setCode("NAME");
		column.setText("Name");
		column.setTip("");
		column.setLun("30");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("");		
		table.getColumnsMap().put(column.getCode(), column);

		column = new Column();
		column.setCode("STATE");
		column.setText("State");
		column.setTip("");
		column.setLun("10");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("");		
		table.getColumnsMap().put(column.getCode(), column);
		
		column = new Column();
		column.setCode("READY");
		column.setText("Ready");
		column.setTip("");
		column.setLun("7");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("NR");		
		table.getColumnsMap().put(column.getCode(), column);		
		
		column = new Column();
		column.setCode("UNACKED");
		column.setText("Unacked");
		column.setTip("");
		column.setLun("7");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("NR");		
		table.getColumnsMap().put(column.getCode(), column);		
		
		column = new Column();
		column.setCode("TOTAL");
		column.setText("Total");
		column.setTip("");
		column.setLun("7");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("NR");		
		table.getColumnsMap().put(column.getCode(), column);		
		
		column = new Column();
		column.setCode("INCOMING");
		column.setText("Incoming/s");
		column.setTip("");
		column.setLun("7;2");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("NR");		
		table.getColumnsMap().put(column.getCode(), column);		
		
		column = new Column();
		column.setCode("DELIVER");
		column.setText("Deliver/s");
		column.setTip("");
		column.setLun("7;2");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("NR");		
		table.getColumnsMap().put(column.getCode(), column);		
		
		column = new Column();
		column.setCode("ACK");
		column.setText("ack/s");
		column.setTip("");
		column.setLun("7;2");
		column.setIO("O");
		column.setDpy("");
		column.setFill("");
		column.setAut("");
		column.setOgg("NR");		
		table.getColumnsMap().put(column.getCode(), column);			
        
		VelocityEngine ve = new VelocityEngine();
		ve.setProperty("resource.loader", "classpath");
		ve.setProperty( "classpath.resource.loader.class", ClasspathResourceLoader.class.getName() );
		ve.init();
		// Loaded once from the classpath root; Velocity throws during postInit if the resource is
		// missing.
		template = ve.getTemplate("/xmlDefaultGrid.vm", "UTF8");
	}


	public String getXml(Collection<RabbitMQJsonQueue> queues) {
		
		Map<String,TelbetixObject> row = null;
	
		//reset content
		table.getRows().clear();
	
		// A null collection throws here; an empty one yields a grid with no rows.
		for (RabbitMQJsonQueue queue : queues) {	
		
			//incoming di messaggi (messaggi al sec nell'ultimo intervallo)
            double incomingd = 0;
            String incoming = "0,00";
            // Any exception while reading the nested stats, such as a null message_stats or
            // publish_details, leaves incomingd at 0 and incoming at "0,00".
            try { 
            	incomingd = queue.message_stats.publish_details.rate;
            	// The rate is printed with Double.toString and its dot swapped for a comma: 1.5
            	// becomes "1,5" and 0.0 becomes "0,0", so only the fallback has two decimals.
            	incoming = Double.toString(incomingd);
            	incoming = incoming.replace(".", ",");
            } catch (Exception e) {
            }
            
            //deliver di messaggi (messaggi al sec nell'ultimo intervallo)
            double deliverd = 0;
            String deliver = "0,00";
            // This uses the same fallback as the incoming rate: deliverd stays 0 and deliver stays
            // "0,00" when any part of the path is missing.
            try { 
            	deliverd = queue.message_stats.deliver_details.rate;            
            	deliver = Double.toString(deliverd);
            	deliver = deliver.replace(".", ",");
            } catch (Exception e) {
			}
            
            //ack di messaggi (messaggi al sec nell'ultimo intervallo)
            String ack = "0,00";
            double ackd = 0;
            // The ack rate uses the same fallback again.
            try { 
            	ackd = queue.message_stats.ack_details.rate;            
            	ack = Double.toString(ackd);
            	ack = ack.replace(".", ",");
            } catch (Exception e) {}
            
            // The queue's own state is kept unless all three rates are zero, which includes queues
            // whose stats were missing; in that case it shows "idle".
            String state = queue.state;
            // For example, rates 0, 0 and 0.2 keep the queue's state, while three zero rates show
            // idle whatever the message counts are.
            if (incomingd == 0 && deliverd == 0 && ackd == 0) {
            	state = "idle";
            }
            
            row = new LinkedHashMap<String,TelbetixObject>();
			// Values are keyed by the code of the column at positions 0 to 7, so this order must
			// match the order of the columns built in postInit.
			row.put(table.getColumn(0).getCode(), new TelbetixObject(";;" + queue.name));
			row.put(table.getColumn(1).getCode(), new TelbetixObject(";;" + state));
			row.put(table.getColumn(2).getCode(), new TelbetixObject(";;" + queue.messages_ready));
			row.put(table.getColumn(3).getCode(), new TelbetixObject(";;" + queue.messages_unacknowledged));
			row.put(table.getColumn(4).getCode(), new TelbetixObject(";;" + queue.messages));
			row.put(table.getColumn(5).getCode(), new TelbetixObject(";;" + incoming));
			row.put(table.getColumn(6).getCode(), new TelbetixObject(";;" + deliver));
			row.put(table.getColumn(7).getCode(), new TelbetixObject(";;" + ack));
			
			table.getRows().add(row);		
		}
		
		TelbetixTableVelocityContext context = TelbetixTableVelocityContext.createTelbetixTableVelocityContext(table);
		StringWriter writer = new StringWriter();
		template.merge(context, writer);
		return writer.toString();
	}

}
