/*
 * Turns one request record read from the AS400 into a FUN object, forwards it to the adapter over
 * the gateway and writes the answer back to a keyed data queue on the same system. execute runs
 * asynchronously for each request. setFun maps the fixed record fields into the FUN, and getObject
 * pulls bracketed object values out of the request text held in the instance field input. The
 * reply from service.request is then written under the key taken from the sixth object. The keyed
 * queue and its path are created lazily and cached in instance fields.
 */
package com.telbetix.gateway.as400.listener.thread;

import com.google.gson.Gson;
import com.ibm.as400.access.AS400;
import com.ibm.as400.access.KeyedDataQueue;
import com.ibm.as400.access.QSYSObjectPathName;
import com.ibm.as400.access.Record;
import com.telbetix.gateway.as400.listener.service.As400ListenerService;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.telbetix.connector.fun.FUN;

import it.smea.transformer.smeupobj.TelbetixObject;

import javax.ejb.Asynchronous;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class AS400ThreadResponse {

	// message properties
	// ****************************************************************************

	// constants ... limite scrittura su AS400 !!!!
	private int MAX_LEN_QUEUE = 24996;

	// services
	// ****************************************************************************

	private QSYSObjectPathName vQueuePath = null;
	/**
	 * Built on first use from the arguments of that call and reused afterwards by this instance,
	 * even if later calls pass another system or queue.
	 */
	private KeyedDataQueue keyedDataQueue = null;
	/**
	 * Request text that getObject edits while setFun runs; every execute call overwrites it.
	 */
	private String input = "";

	private static final Logger LOGGER = LoggerFactory.getLogger(AS400ThreadResponse.class);

	// methods
	// ****************************************************************************

	// ogni transazione viene eseguita in modo asincrono in modo da poter
	// eseguire piu' transazioni contemporaneamente.
	@Asynchronous
	public void execute(As400ListenerService service,AS400 as400, Record record, String input, String queueLibrary, String keyedQueueName, long timeToRequest) {
		// Must be set before setFun runs. getObject reads and shortens this copy, and setFun then
		// stores the shortened text as the FUN input.
		this.input = input; // per poter sistemare le [K1]
		long i1 = System.currentTimeMillis();
		long i1_2 = System.currentTimeMillis();
		try {
			// create fun properties
			FUN fun = setFun(service,record);
			String funString = fun.toString();

			// add outgoing
			if (fun.getFunzione().trim().equals("JA_00_51") && fun.getMetodo().trim().equals("SND.OUT")) {
				service.addOutgoing();
			}

			// variables
			String xml = "";
			// The sixth object's code is the reply key on the keyed queue; clearing the object
			// keeps it out of the FUN sent to the adapter.
			String keyId = fun.getTelbetixObjs(5).getCodice();
			fun.setTelbetixObjs(5, null);

			// set message
			GtwMessage gtwMessage = new GtwMessage();
			gtwMessage.setFrom(service.getMicroserviceDefinition().getUuid());
			gtwMessage.setRoutingKey("TELBETIX-ADAPTER"+".in");
			// The FUN text is sent as a JSON string, so quotes and special characters in it are
			// escaped.
			PayloadObject responsePayload = new PayloadObject(PayloadType.FUN, new Gson().toJson(fun.toString()));
			gtwMessage.setPayload(responsePayload);	

			// request
			long i2_2 = System.currentTimeMillis();
			long i1_1 = System.currentTimeMillis();
			GtwMessage response = service.request(gtwMessage,300000L);
			long i2_1 = System.currentTimeMillis();
			long i1_3 = System.currentTimeMillis();
			// With a null response xml stays empty, so a single FINE entry with no text is written
			// back.
			if (response != null) {
				xml = response.getPayload().getValue();
			}
			
			String line = " ";
			int length = xml.length();
			// write response to queue
			if (length > MAX_LEN_QUEUE) {

				// Splits the reply into MAX_LEN_QUEUE pieces, all prefixed CONT except the last,
				// which is prefixed FINE. For example, 60000 characters give pieces starting at 0,
				// 24996 and 49992, and the last piece is 10008 long. An exact multiple such as
				// 49992 still ends with FINE, because end then equals length.
				for (int a = 0; a < xml.length(); a = a + MAX_LEN_QUEUE) {

					int end = a + MAX_LEN_QUEUE;
					if (end > length) {
						line = xml.substring(a);
					} else {
						line = xml.substring(a, end);
					}
					if (end >= length) {
						LOGGER.debug("(AS400ThreadResponse) write to AS queue (FINE): " + line);
						getKeyedDataQueue(as400, queueLibrary, keyedQueueName).write(keyId, "FINE" + line);
					} else {
						LOGGER.debug("(AS400ThreadResponse) write to AS queue (CONT): " + line);
						getKeyedDataQueue(as400, queueLibrary, keyedQueueName).write(keyId, "CONT" + line);
					}
				}
			} else {

				LOGGER.debug("(AS400ThreadResponse) write to AS queue (FINE): " + line);
				getKeyedDataQueue(as400, queueLibrary, keyedQueueName).write(keyId, "FINE" + xml);
			}
			long i2_3 = System.currentTimeMillis();
			long i2 = System.currentTimeMillis();
			// log transaction
			String debugString = funString;
			// Caps the logged FUN text at 500 characters.
			if (funString.length() > 500){
				debugString = debugString.substring(0, 500).trim();
			}
			LOGGER.debug("(AS400ThreadResponse) Time to request from requestQueue: " + debugString + " --> " + timeToRequest);
			LOGGER.debug("(AS400ThreadResponse) Time request before telbetix adapter: " + debugString + " --> " + (i2_2 - i1_2));
			LOGGER.debug("(AS400ThreadResponse) Time request to telbetix adapter: " + debugString + " --> " + (i2_1 - i1_1));
			LOGGER.debug("(AS400ThreadResponse) Time request after telbetix adapter: " + debugString + " --> " + (i2_3 - i1_3));
			// Total time adds the request-side time reported by the reader to the time spent in
			// this method.
			LOGGER.info("(AS400ThreadResponse) Time to execute: " + debugString + " --> " + (i2 - i1 + timeToRequest));
			LOGGER.debug("Send response to AS400 queue with key " + keyId);
		} catch (Exception e) {
			// Any failure, including in the adapter call or a queue write, is only logged, and no
			// further entries are written for that key.
			LOGGER.error("Write to keyed queue " + e.getMessage());
			LOGGER.error("", e);
		}
	}

	private QSYSObjectPathName getQueuePath(String queueLibrary, String keyedQueueName) {

		if (vQueuePath == null) {
			vQueuePath = new QSYSObjectPathName(queueLibrary, keyedQueueName, "DTAQ");
		}
		return vQueuePath;
	}

	private KeyedDataQueue getKeyedDataQueue(AS400 as400,String queueLibrary, String keyedQueueName) {

		if (keyedDataQueue == null)
			keyedDataQueue = new KeyedDataQueue(as400, getQueuePath(queueLibrary, keyedQueueName).getPath());
		return keyedDataQueue;

	}

	/**
	 * Fields are read by fixed index. Field 1 holds the message and fields 2 to 4 the program,
	 * function and method. The six object triples sit at 5-13 and 20-28, then field 14 is the
	 * parameter, 29 the server and 33 the setup.
	 */
	private FUN setFun(As400ListenerService service,Record record) {

		FUN fun = new FUN();
		try {
			// log fields
			int i = 0;
			for (Object field : record.getFields()) {
				service.logDebug("Field (trim) from queue: Field" + i + " " + ((String) field).trim());//$NON-NLS-1$
				i++;
			}
			// messaggio richiesta
			String messaggio = ((String)record.getField(1)).trim();
			// An empty message field defaults to FUN.
			if ( messaggio.isEmpty() ) 
				fun.setMessaggio("FUN"); //$NON-NLS-1$
			else	
				fun.setMessaggio(messaggio);
			// funzione
			fun.setProgramma(((String)record.getField(2)).trim());
			fun.setFunzione(((String)record.getField(3)).trim());
			fun.setMetodo(((String)record.getField(4)).trim());
			// k1
			TelbetixObject telbetixObject = null;
			telbetixObject = new TelbetixObject(((String)record.getField(5)).trim(), ((String)record.getField(6)).trim(), 
					getObject(((String)record.getField(7)).trim(),record,"K1"));
			fun.setTelbetixObjs(0, telbetixObject);
			// k2
			telbetixObject = new TelbetixObject(((String)record.getField(8)).trim(), ((String)record.getField(9)).trim(), 
					getObject(((String)record.getField(10)).trim(),record,"K2"));
			fun.setTelbetixObjs(1, telbetixObject);
			// k3
			telbetixObject = new TelbetixObject(((String)record.getField(11)).trim(), ((String)record.getField(12)).trim(), 
					getObject(((String)record.getField(13)).trim(),record,"K3"));
			fun.setTelbetixObjs(2, telbetixObject);	
			// k4
			telbetixObject = new TelbetixObject(((String)record.getField(20)).trim(), ((String)record.getField(21)).trim(), 
					getObject(((String)record.getField(22)).trim(),record,"K4"));
			fun.setTelbetixObjs(3, telbetixObject);
			// k5
			telbetixObject = new TelbetixObject(((String)record.getField(23)).trim(), ((String)record.getField(24)).trim(), 
					getObject(((String)record.getField(25)).trim(),record,"K5"));
			fun.setTelbetixObjs(4, telbetixObject);
			// k6
			telbetixObject = new TelbetixObject(((String)record.getField(26)).trim(), ((String)record.getField(27)).trim(), 
					getObject(((String)record.getField(28)).trim(),record,"K6"));
			fun.setTelbetixObjs(5, telbetixObject);
			// parametri
			fun.setParametro(((String)record.getField(14)).trim());
			// setup
			fun.setServer(((String)record.getField(29)).trim());	
			fun.setSetupSetup(((String)record.getField(33)).trim());
			// valori
			fun.setInput(input.toString());
			// log
			String debugString = fun.toString();
			if (debugString.length() > 500)
				debugString = debugString.substring(0,500);
			service.logDebug("(AS400ThreadResponse) FUN: " + debugString);
		} catch (Exception e) {
			// On error the partly filled FUN is still returned to execute.
			LOGGER.error("Error in generate FUN object " + e.getMessage()); //$NON-NLS-1$
			LOGGER.error("", e); //$NON-NLS-1$
		}
		return fun;
	}

	private String getObject(String field,Record record, String id) {

		String object = ""; //$NON-NLS-1$
		try {

			// A field equal to a bracketed id such as [K1] means the value sits in the request
			// text as K1(...), and it is cut out of input. For example, input "ABC K1(123) XYZ"
			// gives beg 4, end 10, object 123 and input "ABC  XYZ". The +3 skips the two-character
			// id and its parenthesis.
			if (field.trim().equals("[" + id + "]")) {					 //$NON-NLS-1$ //$NON-NLS-2$
				int beg = input.indexOf(id + "("); //$NON-NLS-1$
				int end = input.indexOf(")", beg); //$NON-NLS-1$
				object = input.substring(beg + 3, end);
				String newValue = input.substring(0, beg) + new StringBuffer(end - beg).toString() + input.substring(end + 1);
				input = newValue;
			} else {
				object = field;
			}
		} catch (Exception e) {
			// Errors are logged, and the value stays empty unless it was already extracted.
			LOGGER.error("Error in generate " + id + " object " + e.getMessage()); //$NON-NLS-1$
			LOGGER.error("", e); //$NON-NLS-1$
		}
		return object;
	}

}
