package com.telbetix.gateway.hub.rabbitmq;

import com.google.gson.Gson;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.ReturnListener;
import com.telbetix.gateway.commons.message.MessageUtilities;
import com.telbetix.gateway.commons.queue.QueueManager;
import com.telbetix.gateway.hub.service.HubService;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.GtwMessageDeliveryException;
import com.telbetix.gateway.models.message.PayloadType;

import java.io.IOException;

import org.slf4j.Logger;

/**
 * Questa classe estend il ReturnListener della libreria di RabbitMQ Gestisce lo
 * scarto di un messaggio , il messaggio scartato quindi non arrivato a
 * destinazione.
 */
public class RabbitMQReturnListener implements ReturnListener {
	private QueueManager queueManager;
	private final Logger LOGGER;
	private HubService gatewayService;

	public RabbitMQReturnListener(QueueManager queueManager, Logger LOGGER, HubService gatewayService) {
		this.queueManager = queueManager;
		this.LOGGER = LOGGER;
		this.gatewayService = gatewayService;
	}

	/**
	 * The client calls this for mandatory publishes the broker could not route. The body is read
	 * as the UTF-8 JSON GtwMessage that writeMessage writes.
	 */
	@Override
	public void handleReturn(int replyCode, String replyText, String exchange, String routingKey,
			AMQP.BasicProperties properties, byte[] body) throws IOException {

		String message = new String(body, "UTF-8");
		Gson gson = new Gson();
		// oggetto resituitomi in quanto il client non e riuscito a recapitare il messaggio al destinatario
		GtwMessage undeliveredMessage = gson.fromJson(message, GtwMessage.class);

		// Built before the branch but published only for non-LOG payloads.
		GtwMessage errorMessage =MessageUtilities.buildUndeliverableErrorMessage(undeliveredMessage);
		// LOG payloads are only printed; substring(3) drops their three-letter level tag.
		try {
			//non scrivo eventi sul messaggio in maniera tale da non pesare sulle attivita dei client
			if (undeliveredMessage.getPayload() != null && PayloadType.LOG.equals(undeliveredMessage.getPayload().getType())) {
				System.out.println(undeliveredMessage.getFrom() + " Undelivered message from "
						+ undeliveredMessage.getFrom() + " with routingKey " + undeliveredMessage.getRoutingKey()
						+ " *** Original message: " + undeliveredMessage.getPayload().getValue().substring(3));
			} else {
				
				// Only events and notices bump the error counter and are logged, but every non-LOG
				// return publishes the error message.
				if(MessageUtilities.isEventOrNoticeMessage(undeliveredMessage)) {
					gatewayService.addErrorEvent();
					
					LOGGER.error(undeliveredMessage.getFrom() + " Undelivered message from "
							+ undeliveredMessage.getFrom() + " with routingKey " + undeliveredMessage.getRoutingKey()
							+ " *** Original message: " + undeliveredMessage.getPayload().getValue());
					}
				queueManager.writeMessage(errorMessage);
			}
		} catch (GtwMessageDeliveryException e) {
			// Only delivery failures of the error message are caught here.
			LOGGER.error(undeliveredMessage.getFrom(),e);
		}

	}

}
