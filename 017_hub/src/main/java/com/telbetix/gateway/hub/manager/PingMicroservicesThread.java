package com.telbetix.gateway.hub.manager;

import com.telbetix.gateway.hub.service.HubService;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import java.util.Iterator;

import javax.annotation.Resource;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.SessionContext;
import javax.ejb.Singleton;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.inject.Inject;

/**
 * No container lock: destroy must not wait for a running round (each ping can take 30 s). Rounds
 * still do not overlap, because the container schedules the next expiration only after execute
 * returns.
 */
@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class PingMicroservicesThread  {

	@Inject
	MicroserviceManager microserviceManager;

	@Inject
	HubService gatewayService;

	@Resource
	SessionContext context;

	private Timer timer;

	/**
	 * Cleared by destroy, so a round in progress stops after its current ping.
	 */
	private volatile boolean running;

	public void init() {
		running = true;
        // First fires after gtwMicroservice.pingdelay ms, then repeats every
        // gtwMicroservice.pingsleep ms. Both must be numeric strings, or parsing throws and no
        // timer is created.
        timer = context.getTimerService().createTimer(Long.parseLong(gatewayService.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.pingdelay"))
                		, Long.parseLong(gatewayService.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.pingsleep"))
                		, "PingMicroservicesThread_Timeout");
    }

	public void destroy() {
		running = false;
    	for (final Object obj : context.getTimerService().getTimers()) {
    		Timer t = (Timer) obj;
    		// Must match the info string set in init, so only this timer is cancelled.
    		if ("PingMicroservicesThread_Timeout".equals(t.getInfo())) {
        		t.cancel();
    		}
    	}
    }

	@Timeout
    private void execute(Timer timer) {
		Iterator<String> keyIterator = microserviceManager.getMicroservicesMap().keySet().iterator();
		GtwMicroserviceDef microserviceDef = null;
		while (running && keyIterator.hasNext()) {
			microserviceDef = microserviceManager.getMicroservicesMap().get(keyIterator.next()).getMicroserviceDef();
			boolean pingResult = false;
			// The gateway's own entry is marked active without being pinged.
			if (microserviceDef.getUuid().equalsIgnoreCase(gatewayService.getMicroserviceDefinition().getUuid())) {
				pingResult = true;
			}
			else {
				pingResult = gatewayService.pingService(microserviceDef.getUuid());
			}
			if (pingResult) {
				microserviceDef.setActive(true);
			}
			else {
				microserviceDef.setActive(false);
			}
		}
    }
}
