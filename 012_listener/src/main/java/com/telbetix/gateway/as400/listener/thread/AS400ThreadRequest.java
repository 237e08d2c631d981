/*
 * Polls an AS400 data queue in a long-running asynchronous loop and hands every complete request
 * to AS400ThreadResponse. execute stores the queue names, service and server in instance fields.
 * It then repeatedly waits for a connection, makes sure the queues exist and calls readFromQueue,
 * until the session context reports cancellation. readFromQueue reassembles a request that spans
 * several entries marked CONT, dispatches it with the keyed reply queue name and returns. Any
 * failure clears queueCreated, so the outer loop checks the queues again on the next pass.
 */
package com.telbetix.gateway.as400.listener.thread;

import com.ibm.as400.access.DataQueue;
import com.ibm.as400.access.DataQueueEntry;
import com.ibm.as400.access.ObjectDoesNotExistException;
import com.ibm.as400.access.QSYSObjectPathName;
import com.ibm.as400.access.Record;
import com.ibm.as400.access.RecordFormat;
import com.telbetix.as400.telbetix.connector.DataStructurProvider;
import com.telbetix.gateway.as400.listener.connector.AS400Server;
import com.telbetix.gateway.as400.listener.service.As400ListenerService;

import java.util.Arrays;
import java.util.concurrent.Future;

import javax.annotation.Resource;
import javax.ejb.AsyncResult;
import javax.ejb.Asynchronous;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;

@Stateless
public class AS400ThreadRequest {

	/**
	 * Milliseconds slept before retrying a lost connection or a failed queue creation; the log
	 * shows this as 30 seconds.
	 */
	private static final int TIMEOUT_ERROR_READING_COUNT = 30000;

	/**
	 * Wait passed to DataQueue.read for each entry; a value of -1 would block until an entry
	 * arrives.
	 */
	private static final int TIMEOUT_READING_QUEUE = 500;
	
	private String queueLibrary;
	
	private String queueName;
	
	private String keyedQueueName;
	
	private As400ListenerService service;
	
	private AS400Server as400Server;
	
	/**
	 * Cleared whenever the connection is lost or reading fails, which forces the queue check in
	 * execute to run again.
	 */
	private boolean queueCreated = false;
	
	@EJB
	private AS400ThreadResponse as400ThreadResponse;
	
	@Resource
	private SessionContext sessionContext;

	/* methods
	 * *****************************************************************************
	 */

	@Asynchronous
	public Future<String> execute(As400ListenerService service,AS400Server as400Server,
			String queueLibrary,String queueName,String keyedQueueName) {
		// init internal data
		this.queueLibrary = queueLibrary;
		this.queueName = queueName;
		this.keyedQueueName = keyedQueueName;
		this.service = service;
		this.as400Server = as400Server;
		// loop
		while (!sessionContext.wasCancelCalled()) {
			// check connection
			boolean check = true;
			// Sleeps 30 seconds per pass while the server has no AS400 object. Cancellation is
			// rechecked before each sleep.
			while (check && !sessionContext.wasCancelCalled()){
				if (as400Server.getAS400() == null) {
					try {
						queueCreated = false;
						service.logWarning("Connection lost (" + this.queueName + ") .... retry to "+TIMEOUT_ERROR_READING_COUNT/1000+" seconds");
						Thread.sleep(TIMEOUT_ERROR_READING_COUNT);
					} catch (InterruptedException e1) {
						service.logError(e1);
					}
				} else {
					check = false;
					break;
				}
			}
			// check and create queue
			if (!queueCreated || !as400Server.existQueues()) {
				// These test the parameters, not the fields. A queue name given by the caller is
				// kept, and only a missing one is taken from the server configuration.
				if (queueName == null) 
					this.queueName = as400Server.getStcQueue();
				if (keyedQueueName == null) 
					this.keyedQueueName = as400Server.getCtsQueue();
				queueCreated = as400Server.queueCreation();  		
				if (!queueCreated) {	  			 
					try {
						service.logWarning("Cannot create queues.... retry to "+TIMEOUT_ERROR_READING_COUNT/1000+" seconds");
						Thread.sleep(TIMEOUT_ERROR_READING_COUNT);
						// Skips reading and restarts the outer loop, which rechecks the connection
						// first.
						continue;
					} catch (InterruptedException e) {
						service.logError(e);
					}
				}  		
			}
			// read queue
			try {
				this.readFromQueue();
			} catch (Exception e) {
				if (e.getCause() instanceof ObjectDoesNotExistException) {
					service.logError("Coda inesistente " + e.getMessage());
				} else {
					service.logError("Error in read queue " + e.getMessage());
					service.logError(e);
				}
				// Forces the queue check on the next pass of the loop.
				queueCreated = false;
			}
		} 
		return new AsyncResult<>("ThreadRequest Finish run");
	}

	private void readFromQueue() {
		// The library and queue name come from the fields set by execute, so this must only run
		// after them.
		this.readFromQueue(queueLibrary,queueName,TIMEOUT_READING_QUEUE);
	}


	private void readFromQueue(String aLib, String aQueueName, int aWait) {
		QSYSObjectPathName vQueuePath = new QSYSObjectPathName(aLib, aQueueName, "DTAQ");
		DataQueue vQueue = new DataQueue(as400Server.getAS400(), vQueuePath.getPath());
		DataQueueEntry vRead = null;
		Record record = null;
		StringBuffer input = new StringBuffer();
		try {
			while (true) {
				// check connection
				as400Server.queueCreation();
				// read queue 
				if (aWait == -1) {
					// With a wait of -1 the read is retried until an entry is returned. With the
					// configured 500, a null result only logs an error and the outer while reads
					// again.
					do {
						vRead = vQueue.read(-1);
					} while (vRead == null);
				} else {
					vRead = vQueue.read(aWait);
				}
				// check
				if(vRead!=null) {

					// Number of field 35 characters kept for a CONT entry: the entry length minus
					// 1000. For example, a 1500-byte entry keeps the first 500 characters of field
					// 35.
					int offsetRecord35 = vRead.getData().length - 1000;
					// Start time for this entry; its difference to i2 is passed on as the time
					// spent before dispatch.
					long i1 = System.currentTimeMillis();

					as400Server.setDisconnectCondition();
					DataStructurProvider dataStructurProvider = new DataStructurProvider();
					dataStructurProvider.setCCSID(as400Server.getCcsid());
					RecordFormat recordFormat = dataStructurProvider.createRecordFormatForInQueue();
					record = recordFormat.getNewRecord();
					// mette la stringa data nel record senza cut and paste dei campi
					// che per definizione hanno delle posizioni fisse (rischio di buco)
					if (vRead.getString().length() < record.getRecordLength()) {
						// A short entry is copied into a buffer of the full record length whose
						// remaining bytes stay 64, so every fixed-position field can be read. For
						// example, a 900-byte entry in a 1200-byte record leaves bytes 900 to 1199
						// filled.
						byte[] data = new byte[record.getRecordLength()];
						Arrays.fill(data, (byte) 64);
						int i = 0;
						for (byte b : vRead.getData()) {
							data[i] = b;
							i++;
						}
						record.setContents(data);
					} else {
						record.setContents(vRead.getData());
					}


					String inputString = "";
					// Field 17 marks the entry. CONT means more entries follow, so the partial
					// text is appended untrimmed and reading continues; any other value ends the
					// request.
					if (((String) record.getField(17)).trim().equalsIgnoreCase("CONT")) {
						// partial record: keep reading the following entries
						inputString = ((String) record.getField(35)).substring(0, offsetRecord35);
						input.append(inputString);
						service.logDebug("(As400ThreadRequest) read record(35 trim): len " + inputString.length() + " ---> " + inputString.trim()); 
					} else { 

						inputString = (String) record.getField(35);
						// The last piece is trimmed before joining, so the full request text is
						// all CONT pieces followed by this one.
						input.append(inputString.trim());
						service.logDebug("(As400ThreadRequest) read record(35 trim): len " + inputString.length() + " ---> " + inputString.trim()); 
						long i2 = System.currentTimeMillis();
						// The request is only dispatched when field 0 has a value. Either way the
						// method returns, so execute checks connection and queues before the next
						// request.
						if (!record.isNullField(0)) {
							// execute
							as400ThreadResponse.execute(service,as400Server.getAS400(),record, input.toString(),queueLibrary,keyedQueueName,i2 - i1);
						}
						return;
					}
					continue;
				}
				service.logError("Read from queue is null (timeout "+aWait+" sec)");
			}


		} catch (Exception exc) {// NOSONAR
			// Any error ends this read and drops the text collected so far. The queue check is
			// forced, and the thread pauses ten seconds before execute loops again.
			queueCreated = false;
			service.logError("Exception reading from queue " + aQueueName + ": " + exc.getMessage());
			service.logError(exc);
			try{ 
				Thread.sleep(10000);
			} catch (InterruptedException e) {
			}
		}
	}


}
