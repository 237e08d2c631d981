/*
 * Runs a supervising loop for one AS400Server on an asynchronous EJB thread until the caller's
 * session context reports cancellation. Every 30 seconds it checks reachability, the disconnect
 * work file and the connected flag, and it forces a disconnect when needed. It restarts the queue
 * listener whenever the server is not running. stopListen disconnects and deletes both queues.
 */
package com.telbetix.gateway.as400.listener.connector;

import java.util.concurrent.Future;

import javax.ejb.AsyncResult;
import javax.ejb.Asynchronous;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class AS400Listener {
	private static final Logger LOGGER = LoggerFactory.getLogger(AS400Listener.class);
	
	@Asynchronous
	public Future<Boolean> startListen(SessionContext sessionContext,AS400Server as400Server, String id) {
		LOGGER.info("Start queue listener");

		while (!sessionContext.wasCancelCalled()) {
        	if(as400Server.getAS400()==null){
        		// AS400 unreachable while running: mark as disconnected
        		if(as400Server.isRunning()) as400Server.setConnected(false);
    			LOGGER.error("As400 is down!!!");
        	}
        	else if(as400Server.isDisconnectCondition()){
				as400Server.setConnected(true);
				as400Server.removeDisconnectCondition();
        	}
			else if(!as400Server.isConnected()){
				as400Server.disconnect(true);
				as400Server.setConnected(true);
			}
			
			if(!as400Server.isRunning()) as400Server.runListen();
			
			
		    // every 30 seconds check the work file
            try {
                Thread.sleep(30000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before leaving the loop, and the result is still
                // true.
                Thread.currentThread().interrupt();
                break;
            } 
		}
		
		return new AsyncResult<>(true);
	}

	@Asynchronous
	public Future<Boolean> stopListen(AS400Server as400Server, String id) {
		LOGGER.info("Stop queue listener");
		as400Server.disconnect(true);
		return new AsyncResult<>(true);
	}
}
