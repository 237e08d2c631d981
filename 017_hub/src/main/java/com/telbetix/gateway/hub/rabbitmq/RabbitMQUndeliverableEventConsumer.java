package com.telbetix.gateway.hub.rabbitmq;

import com.google.gson.Gson;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.telbetix.gateway.hub.messageDispatcher.MessageHttpDispatcher;
import com.telbetix.gateway.hub.service.HubService;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gestisce la coda del microservizio serve per implementare il sistema a pull.
 * Prende per primo messaggio della fila , effettuando il pop ed infine lo passa
 * al thread per elaborare la richiesta.
 */
public class RabbitMQUndeliverableEventConsumer extends DefaultConsumer {

	private GtwMicroserviceDef gtwMicroserviceDef;
	MessageHttpDispatcher messageDispatcher;
	HubService gatewayService = null;
	private Channel channel;
	/**
	 * Set after a failed dispatch so the next delivery waits 100 ms first, and cleared after a
	 * success.
	 */
	private boolean delay = false;
	private final static Logger LOGGER = LoggerFactory.getLogger(RabbitMQUndeliverableEventConsumer.class);

	public RabbitMQUndeliverableEventConsumer(HubService gatewayService, GtwMicroserviceDef gtwMicroserviceDef,
			Channel channel) {
		super(channel);
		this.gatewayService = gatewayService;
		this.gtwMicroserviceDef = gtwMicroserviceDef;
		this.messageDispatcher = new MessageHttpDispatcher();
		this.channel = channel;

	}

	/**
	 * Registered with autoAck false, so every path must ack or nack.
	 */
	public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body)
			throws IOException {
		// opero in un try per recepire ogni tipo di errore
		try {
			// wait releases the monitor and returns after up to 100 ms. An interrupt falls into
			// the catch and nacks without requeue.
			if (delay) {
				synchronized (this) {
					this.wait(100);				
				}
			}
			// conversione del messaggio in GtwMessage
			String message = new String(body, "UTF-8");
			Gson gson = new Gson();
			// Quality is fixed to 50 before dispatch.
			GtwMessage gtwMessage = gson.fromJson(message, GtwMessage.class);
			// quality
			gtwMessage.setQuality(50);
			// imposto il destinatario del messaggio con il microservizio dal quale ho
			// prelevato il messaggio dalla sua queue
			boolean result = messageDispatcher.invokeEventMicroservice(gtwMicroserviceDef, (GtwMessage) gtwMessage);
			if (result) {
				delay = false;
				channel.basicAck(envelope.getDeliveryTag(), false);
			} else {
				// Requeued to UNROUTED_EVT, where any consumer on that queue, including another
				// microservice's, may receive it next.
				if(channel.isOpen()) {
					delay = true;
					channel.basicNack(envelope.getDeliveryTag(), false, true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			RabbitMQUndeliverableEventConsumer.LOGGER.error("",e);
			try {
				// Reached also on unparsable JSON. UNROUTED_EVT has no dead-letter arguments, so
				// the broker discards the message.
				channel.basicNack(envelope.getDeliveryTag(), false, false);
			} catch (IOException e1) {
				RabbitMQUndeliverableEventConsumer.LOGGER.error("",e1);
			}

		}

	}

	/**
	 * Only delegates to DefaultConsumer.
	 */
	@Override
	public void handleCancel(String consumerTag) throws IOException {
		super.handleCancel(consumerTag);

	}

}
