/*
 * Gathers hub traffic counters periodically through the EJB timer service and logs them. init
 * schedules a repeating timer from the gtwMicroservice.statisticsdelay and
 * gtwMicroservice.statisticssleep values of the service definition. Each tick reads the counters,
 * clears several and starts a new interval, then records and logs a snapshot only when traffic
 * occurred. destroy cancels the timer that init created, so init must run first.
 */
package com.telbetix.gateway.hub.manager;

import com.telbetix.gateway.hub.service.HubService;

import java.sql.Timestamp;

import javax.annotation.Resource;
import javax.ejb.SessionContext;
import javax.ejb.Singleton;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

@Singleton
public class StatisticsMicroservicesThread {

	@Inject HubService service;

	@Resource
	SessionContext context;

	private Timer timer;
	private final static Logger LOGGER = LoggerFactory.getLogger(StatisticsMicroservicesThread.class);

	public void init() {
		// First value is the initial delay and second the repeat interval, both in milliseconds; a
		// missing key makes Long.parseLong throw NumberFormatException and no timer is created.
		timer = context.getTimerService().createTimer(Long.parseLong(service.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.statisticsdelay")), Long.parseLong(service.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.statisticssleep")), "StatisticsMicroservicesThread_Timeout");
	}
	
	public void destroy() {
		//cancel timer
		for (Timer t : context.getTimerService().getTimers()) {
			// Only the timer stored by init is cancelled; any other timer of this bean keeps
			// running.
			if (t.equals(timer)) {
				t.cancel();
			}
		}
	}

	@Timeout
	private void execute(Timer timer)
	{
		// Every counter is read before any clear call, so one snapshot covers one interval.
		long consumed = service.getConsumed(true);
		long outgoing = service.getOutgoing(true);
		long queueCount = service.getQueueCount();
		long incomingEvent = service.getIncomingEvent();
		long errorEvent = service.getErrorEvent();
		long as400Time = service.getCounterAS(true);
		Timestamp timestamp = service.getTime();
		service.clearErrorEvent();
		service.clearIncomingEvent();
		service.clearQueueCount();
		service.getNewTime();
		// An interval with only errors or queued items and no incoming, consumed or outgoing
		// events is neither recorded nor logged, yet its error count was already cleared.
		if (incomingEvent > 0 || outgoing > 0 || consumed > 0) {
			service.addStatisticsMap(timestamp.toString(), incomingEvent, consumed, outgoing, errorEvent, as400Time, queueCount);
			Marker statistic = MarkerFactory.getMarker("_STATISTIC");
			String logStat = "Statistic log:\n ";
			logStat += "Timestamp: " + timestamp.toString() + "\n ";
			logStat += "Event incoming: " + incomingEvent + "\n ";
			logStat += "Event consumed: " + consumed + "\n ";
			logStat += "Event outgoing: " + outgoing + "\n ";
			logStat += "Event in error: " + errorEvent + "\n ";
			logStat += "Actual dimension queue: " + queueCount + "\n ";
			logStat += "Max server time: " + as400Time + "\n";
			LOGGER.info(statistic, logStat);
		}
	}	
}
