package com.telbetix.gateway.hub.rabbitmq;

import com.google.gson.Gson;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.Consumer;
import com.telbetix.gateway.commons.message.MessageUtilities;
import com.telbetix.gateway.commons.microservices.MicroservicesUtilities;
import com.telbetix.gateway.commons.queue.QueueManager;
import com.telbetix.gateway.hub.service.HubService;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.GtwMessageDeliveryException;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import it.smea.loocup.connector.reader.TelbeTixMessage;
import it.smea.transformer.fbk.FBKData;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.ejb.EJB;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import net.jodah.lyra.ConnectionOptions;
import net.jodah.lyra.Connections;
import net.jodah.lyra.config.Config;
import net.jodah.lyra.config.RecoveryPolicies;
import net.jodah.lyra.config.RetryPolicy;
import net.jodah.lyra.util.Duration;

/**
 * Questa classe si occupa di creare help channel, exchange, queue e binding
 * necessarie per l'elaborazione dei messaggi
 */
@ApplicationScoped
public class RabbitMQQueueManager implements QueueManager {
	/* channel di default utilizzato per la scrittura */
	private final static String WRITE_MSG_CHANNEL = "write_msg_channel";
	/* queue per raccogliere i messaggi non inviabil */
	private final static String UNROUTED_EVT_QUEUE_NAME = "UNROUTED_EVT";
	/**
	 * Collects whatever the message exchange cannot route, through its alternate exchange bound
	 * with "#", so every unroutable message lands here.
	 */
	private final static String UNROUTED_MSG_QUEUE_NAME = "UNROUTED_MSG";
	/* quality of service di default */
	private final static int _DEFAULT_QOS = 100;
	/**
	 * Prefetch for the shared channel of the undelivered-event consumers. It is lower than
	 * _DEFAULT_QOS, so fewer unacked events are held per consumer.
	 */
	private final static int _UNDELIVERED_QOS = 10;
	/* dead letter queue e relativo routing */
	private final static String DEAD_LETTER_QUEUE = "DEAD_LETTER_QUEUE";
	/**
	 * Must stay equal in the binding made in createChannel and in the x-dead-letter-routing-key
	 * set in createQueue. If they differ, dead letters no longer reach DEAD_LETTER_QUEUE.
	 */
	private final static String DEAD_LETTER_ROUTING = "DL.in";
	/* Exchange di default */
	private final static String GTW_MSG_EXCHANGE_NAME = "telbetix_gateway_msg_exchange";

	/**
	 * Set as the "alternate-exchange" argument when the message exchange is declared. Messages
	 * that exchange cannot route are passed on here.
	 */
	private final static String ALTERNATE_MSG_EXCHANGE_NAME = "telbetix_gateway_msg_alternate_exchange";
	
	private final static String GTW_EVT_EXCHANGE_NAME = "telbetix_gateway_evt_exchange";
	
	private final static String ALTERNATE_EVT_EXCHANGE_NAME = "telbetix_gateway_evt_alternate_exchange";
	

	/**
	 * Direct exchange declared in init and again on every channel in createChannel. Each
	 * declaration must use the same type and durable flag, because the broker rejects a redeclare
	 * with different properties.
	 */
	private final static String DEAD_LETTER_EXCHANGE_NAME = "telbetix_gateway_dead_letter_exchange";

	/* moscodo JSON */
	private Gson gson = new Gson();

	/* L'oggetto RabbitMQQueueManagerAsync */
	@Inject
	@EJB
	private RabbitMQQueueManagerAsync managerAsync;

	/* L'oggetto gatewayService */
	@Inject
	private HubService gatewayService;

	/*
	 * la mappa contiene l'elenco di ogni singolo consumer registrato contenuto nella
	 * lista e viene visto dal consumers politicy, quindi dalla capacita stimata
	 * della coda
	 */
	private Map<String, List<String>> consumerRegistry = new HashMap<String, List<String>>();
	
	/**
	 * Consumer tags on UNROUTED_EVT, keyed by microservice uuid, so unregisterConsumer can cancel
	 * them on undeliverableEvtChannel.
	 */
	private Map<String, List<String>> undeliveredEvtConsumerRegistry = new HashMap<String, List<String>>();

	/* flag true la coda sopravvive al riavvio del broker */
	private boolean durableQueues = false;

	/* connessione singola con rabbitmq */
	private Connection connection;
	/* la lista dei canali aperti */
	private Hashtable<String, Channel> channelList = new Hashtable<String, Channel>();
	/* il canale di scrittura dei messaggi per una connessione */
	private Channel writeChannel;

	/**
	 * Gives RabbitMQQueueManagerAsync the live map. It looks channels up by queue name, which
	 * matches because each channel is stored under the uuid that also names its queue.
	 */
	protected Hashtable<String, Channel> getChannelList() {
		return channelList;
	}

	/**
	 * @return the durableQueues
	 */
	public boolean isDurableQueues() {
		return durableQueues;
	}

	/**
	 * @param durableQueues the durableQueues to set
	 */
	@Override
	public void setDurableQueues(boolean durableQueues) {
		// Read at every declaration, so it must be set before init. Objects already declared keep
		// their flag, and redeclaring them with the other flag is refused by the broker.
		this.durableQueues = durableQueues;
	}
	
	/**
	 * One channel shared by all undelivered-event consumers. It is not stored in channelList;
	 * dispose closes it with the connection.
	 */
	private Channel undeliverableEvtChannel;

	/**
	 * Connection retries up to 20 times, 1 s apart, within 5 minutes. Any failure is logged and
	 * returns false, but fields assigned before the failure stay set.
	 */
	/**
	 * Broker host given to init; the management API and the async manager use it too.
	 */
	private String host;

	public String getHost() {
		return host;
	}

	@Override
	public boolean init(String host) {
		boolean result = false;
		this.host = host;
		try {
			/*
			 * RecoveryPolicies specifying if/when broker connections and channels should be
			 * recovered
			 */
			Config config = new Config().withRecoveryPolicy(RecoveryPolicies.recoverAlways())
					.withRetryPolicy(new RetryPolicy().withMaxAttempts(20).withInterval(Duration.seconds(1))
							.withMaxDuration(Duration.minutes(5)));

			// Only the host is given; port and credentials are the library defaults.
			ConnectionOptions options = new ConnectionOptions().withHost(host);
			// creo una connessione con il broker host
			connection = Connections.create(options, config);

			// creo un canale per creare l'exchange di morte, tutte le code che moriranno
			// andranno in questo exchange routando
			// le lettere mortee sulla coda di errore
			Channel deadLetterChannel = connection.createChannel();
			deadLetterChannel.exchangeDeclare(DEAD_LETTER_EXCHANGE_NAME, "direct", durableQueues);
			deadLetterChannel.close();

			/*
			 * : creo un canale ad hoc per la scrittura dei messaggi . tutti gli errori
			 * andranno sulla coda di errore per essere localizzati e capiti
			 * 
			 * in fase di inizializzazione instaura il canale write_msg_channel
			 */
			writeChannel = createChannel(WRITE_MSG_CHANNEL, _DEFAULT_QOS);
			writeChannel.addReturnListener(new RabbitMQReturnListener(this, gatewayService.getLogger(), gatewayService));

			// creo la mappa che contiene gli argomenti per creare l'exchange, gli argomenti
			// sono quelli opzionali di queste intestazioni
			Map<String, Object> args = new HashMap<String, Object>();
			// The alternate exchange must be passed at declaration time. A later redeclare with
			// different arguments is rejected by the broker.
			args.put("alternate-exchange", ALTERNATE_MSG_EXCHANGE_NAME);
			/*
			 * creo l'exchange gtw_exchange di tipo topic di default servira per suddividere
			 * il traffico i topic provengono dal messaggio
			 */
			writeChannel.exchangeDeclare(GTW_MSG_EXCHANGE_NAME, "topic", durableQueues, false, args);
			// creo in generale un exchange per che contenga i non routati
			writeChannel.exchangeDeclare(ALTERNATE_MSG_EXCHANGE_NAME, "topic", durableQueues, false, null);
			
			// creo la mappa che contiene gli argomenti per creare l'exchange, gli argomenti
			// sono quelli opzionali di queste intestazioni
			args = new HashMap<String, Object>();
			args.put("alternate-exchange", ALTERNATE_EVT_EXCHANGE_NAME);
			/*
			 * creo l'exchange gtw_exchange di tipo topic di default servira per suddividere
			 * il traffico i topic provengono dal messaggio
			 */
			writeChannel.exchangeDeclare(GTW_EVT_EXCHANGE_NAME, "topic", durableQueues, false, args);
			// creo in generale un exchange per che contenga i non routati
			writeChannel.exchangeDeclare(ALTERNATE_EVT_EXCHANGE_NAME, "topic", durableQueues, false, null);
			
			// UNROUTED_EVT is bound with "#.a37", so the event alternate exchange keeps only keys
			// whose last word is "a37". With mandatory set, other unroutable events are returned
			// to the publisher.
			undeliverableEvtChannel = connection.createChannel();
			// setto il quality of service globale della collezione di consumatori di event che
			// hanno uguale capacita elaborari
			undeliverableEvtChannel.basicQos(_UNDELIVERED_QOS, false);
			
			//creo la coda dei messaggi di tipo evento non inviabili
			undeliverableEvtChannel.queueDeclare(UNROUTED_EVT_QUEUE_NAME, durableQueues, false, false, null);
			// effettuo il binding tra exchange alternativo ed UNROUTED coda 
			undeliverableEvtChannel.queueBind(UNROUTED_EVT_QUEUE_NAME,ALTERNATE_EVT_EXCHANGE_NAME, "#.a37");
			// e' satta creata per contenere i perdenti
			writeChannel.queueDeclare(UNROUTED_MSG_QUEUE_NAME, durableQueues, false, false, null);
			// effettuo il binding tra exchange alternativo dei messaggi e la coda UNROUTED
			writeChannel.queueBind(UNROUTED_MSG_QUEUE_NAME, ALTERNATE_MSG_EXCHANGE_NAME, "#");
			// consumer dei messaggi non routati
			RabbitMQUndeliverableMessageConsumer unroutedConsumer = new RabbitMQUndeliverableMessageConsumer(writeChannel,
					this);
			// Auto-ack removes each unrouted message on delivery, even if the consumer then fails.
			writeChannel.basicConsume(UNROUTED_MSG_QUEUE_NAME, true, unroutedConsumer);
		
			result=true;

		} catch (Exception exc) {
			// effettuo il log dell'errore
			gatewayService.logError(exc);
			result = false;
		}

		return result;

	}

	// e' eseguito alla fine della vita del gateway
	@Override
	public void dispose() {
		// Each channel in channelList is handled, and a failure on one is logged before the loop
		// moves on to the next. Closing the connection then closes the other channels too.
		Channel currentChannel = null;
		Iterator<String> iterator = channelList.keySet().iterator();
		while (iterator.hasNext()) {
			String uuid = iterator.next();
			currentChannel = channelList.get(uuid);
			try {
				// cancello l'exchange di dead letter queue
				currentChannel.exchangeDelete(DEAD_LETTER_EXCHANGE_NAME);
				//cancello l'exchange di messaggi
				currentChannel.exchangeDelete(GTW_MSG_EXCHANGE_NAME);
				//cancello l'exchange degli eventi
				currentChannel.exchangeDelete(GTW_EVT_EXCHANGE_NAME);
				//chiudo il canale di lavoro
				currentChannel.close();
			} catch (IOException e) {
				gatewayService.logError(e);
			} catch (TimeoutException e) {
				gatewayService.logError(e);
			}
		}
		if (connection != null) {
			try {
				// chiudo la connessione, e con essa il canale degli eventi non consegnati
				connection.close();
			} catch (IOException e) {
				gatewayService.logError(e);
			}
		}
	}

	/*
	 * viene chiamata per colleare la coda al consumatore di messaggi
	 */
	@Override
	public void registerConsumer(GtwMicroserviceDef microserviceDef) throws IOException {
		// The queue named by the uuid must already exist (see createQueue), or queueBind fails and
		// the broker closes the channel.
		Consumer consumer=null;
		// Manual ack: the consumers acknowledge or reject each delivery themselves.
		boolean autoAck = false;
		// recupero la lista dei routing keys
		LinkedList<String> bindingKeys = microserviceDef.getBindingKeys();
		Channel currentChannel = null;
		// recupero il canale annesso alla queue che identifica il microservizio
		if (channelList.containsKey(microserviceDef.getUuid())) {
			currentChannel = channelList.get(microserviceDef.getUuid());
		} else {
			currentChannel = createChannel(microserviceDef.getUuid(), _DEFAULT_QOS);
		}
		// controllo di avere dei routing keys sul microservizio , quindi controllo se
		// ha la lista piena o no
		if (bindingKeys.size() > 0) {
			// tag restituito dal consumer restituito dall'operazione di bind
			String consumerTag = "";
			// recupero l'iter
			Iterator<String> iterator = bindingKeys.iterator();
			// The exchange is chosen by isA37EventConsumer. unregisterConsumer repeats the same
			// test, so the flag must not change between the two calls.
			while (iterator.hasNext()) {
				if(microserviceDef.isA37EventConsumer()) {
					currentChannel.queueBind(microserviceDef.getUuid(), GTW_EVT_EXCHANGE_NAME, iterator.next());
				}else {
					currentChannel.queueBind(microserviceDef.getUuid(), GTW_MSG_EXCHANGE_NAME, iterator.next());
				}
				
			}
			// The consumer class is picked by MicroservicesUtilities.isA37Listener, a separate
			// test from the one used for the bindings.
			if(MicroservicesUtilities.isA37Listener(microserviceDef)) {
				consumer = new RabbitMQEventConsumer(gatewayService,microserviceDef,currentChannel); 
			}else {
				consumer = new RabbitMQMessageConsumer(gatewayService,microserviceDef,currentChannel);
			}
			// Each call adds one more consumer, so registering twice leaves two tags in the list,
			// and both are cancelled together on unregister.
			consumerTag = currentChannel.basicConsume(microserviceDef.getUuid(), autoAck, consumer);
			List<String> consumerList = null;
			if (consumerRegistry.containsKey(microserviceDef.getUuid())) {
				consumerList = consumerRegistry.get(microserviceDef.getUuid());
				consumerList.add(consumerTag);
			} else {
				consumerList = new ArrayList<String>();
				consumerList.add(consumerTag);
				// imposto la lista dei consumatori sulla coda del microservizio
				consumerRegistry.put(microserviceDef.getUuid(), consumerList);
			}
		}
		// Runs even when bindingKeys is empty, so an event consumer always gets a consumer on
		// UNROUTED_EVT.
		if(microserviceDef.isA37EventConsumer()) {
			//creo un consumer per gli event non inviati ed ad esso associati
			RabbitMQUndeliverableEventConsumer undeliveredEvtConsumer = new RabbitMQUndeliverableEventConsumer(gatewayService, microserviceDef, undeliverableEvtChannel);
			//lo associo al canale relativo ai messaggi non inviati
			String consumerTag = undeliverableEvtChannel.basicConsume(UNROUTED_EVT_QUEUE_NAME, autoAck, undeliveredEvtConsumer);
			
			List<String> oldEvtConsumerList = null;
			if(undeliveredEvtConsumerRegistry.containsKey(microserviceDef.getUuid())) {
				oldEvtConsumerList = undeliveredEvtConsumerRegistry.get(microserviceDef.getUuid());
				oldEvtConsumerList.add(consumerTag);
			}else {
				oldEvtConsumerList = new ArrayList<String>();
				oldEvtConsumerList.add(consumerTag);
				//imposto la lista dei consumatori sulla coda del microservizio
				undeliveredEvtConsumerRegistry.put(microserviceDef.getUuid(), oldEvtConsumerList);
			}
		}

	}

	/*
	 * e' chiamato per scollegare la coda al consumatore dei messaggi
	 */
	@Override
	public void unregisterConsumer(GtwMicroserviceDef microserviceDef) throws IOException {
		// recupero la lista dei routing keys
		LinkedList<String> bindingKeys = microserviceDef.getBindingKeys();
		// recupero il rispettivo canale
		Iterator<String> iterator = bindingKeys.iterator();
		// recupero il rispettivo canale

		Channel currentChannel = channelList.get(microserviceDef.getUuid());
		// All tags are cancelled before unbinding, so no consumer of this uuid receives further
		// deliveries. The channel stays open and in channelList.
		List<String> consumerList = consumerRegistry.get(microserviceDef.getUuid());
		if ((consumerList != null) && (consumerList.size() > 0)) {
			Iterator<String> iteratorConsumers = consumerList.iterator();
			while (iteratorConsumers.hasNext()) {
				currentChannel.basicCancel(iteratorConsumers.next());
			}
		}
		
		List<String> undeliveredEvtConsumerList = undeliveredEvtConsumerRegistry.get(microserviceDef.getUuid());
		if((undeliveredEvtConsumerList!=null)&&(undeliveredEvtConsumerList.size()>0)) {
			Iterator<String> iteratorEvtUndeliveredConsumers = undeliveredEvtConsumerList.iterator();
			while (iteratorEvtUndeliveredConsumers.hasNext()) {
				undeliverableEvtChannel.basicCancel(iteratorEvtUndeliveredConsumers.next());
			}
		}

		// Uses the current binding keys, which must match those used at registration, or the old
		// bindings stay on the broker.
		while (iterator.hasNext()) {
			if(microserviceDef.isA37EventConsumer()) {
				currentChannel.queueUnbind(microserviceDef.getUuid(), GTW_EVT_EXCHANGE_NAME, iterator.next());
			}else {
				currentChannel.queueUnbind(microserviceDef.getUuid(), GTW_MSG_EXCHANGE_NAME, iterator.next());
			}
		}
		// dato che e' stata fatta l'unbind del consumatore rimuovo la lista di
		// quest'ultimo
		consumerRegistry.remove(microserviceDef.getUuid());
		
		undeliveredEvtConsumerRegistry.remove(microserviceDef.getUuid());

	}

	/*
	 * e' chiamata quando viene creata una queue
	 */
	@Override
	public void createQueue(GtwMicroserviceDef microservice) throws IOException {
		// Messages rejected without requeue, or expired by TTL, are dead-lettered with key DL.in
		// and so reach DEAD_LETTER_QUEUE.
		Map<String, Object> args = new HashMap<String, Object>();

		args.put("x-dead-letter-exchange", DEAD_LETTER_EXCHANGE_NAME);
		args.put("x-dead-letter-routing-key", DEAD_LETTER_ROUTING);
		Channel currentChannel = null;
		if (channelList.containsKey(microservice.getUuid())) {
			currentChannel = channelList.get(microservice.getUuid());
		} else {
			currentChannel = createChannel(microservice.getUuid(), _DEFAULT_QOS);
		}
		// Redeclaring an existing queue with different durability or arguments makes the broker
		// close this channel.
		currentChannel.queueDeclare(microservice.getUuid(), durableQueues, false, false, args);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.telbetix.gateway.commons.queue.QueueManager#removeQueue(java.lang.String)
	 */
	@Override
	public FBKData removeQueue(String queue) throws IOException {
		// Refuses while the name is a key of the microservice map, i.e. a queue still in use.
		// Otherwise the result only reports that deletion started.
		FBKData fbk = new FBKData();
		List<TelbeTixMessage> messages = new ArrayList<>();
		TelbeTixMessage message = null;
		Map<String, GtwMicroserviceDef> mdMap = gatewayService.buildMicroservicesDefMap();
		// The map is taken to be keyed by queue name, which is the microservice uuid.
		GtwMicroserviceDef serviceQueue = mdMap.get(queue);
		if (serviceQueue != null) {
			message = new TelbeTixMessage(90, "INFO", "Attention!!! Queue " + queue + " in use!!!", "");
			message.setMode(TelbeTixMessage.Mode.TN);
			message.setGravity(TelbeTixMessage.Gravity.ERROR);
			messages.add(message);
			fbk.setMessages(messages);
			return fbk;
		}
		// Runs asynchronously, so a failed delete is not reflected in the returned feedback.
		managerAsync.removeQueue(queue);
		message = new TelbeTixMessage(50, "INFO", "Deleting queue " + queue, "");
		message.setMode(TelbeTixMessage.Mode.TN);
		message.setGravity(TelbeTixMessage.Gravity.INFO);
		messages.add(message);
		fbk.setMessages(messages);
		return fbk;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.telbetix.gateway.commons.queue.QueueManager#purgeQueue(java.lang.String)
	 */
	@Override
	public FBKData purgeQueue(String queue) throws IOException {
		// Asynchronous: the feedback is built before the purge has run.
		managerAsync.purgeQueue(queue);
		FBKData fbk = new FBKData();
		List<TelbeTixMessage> messages = new ArrayList<>();
		TelbeTixMessage message = new TelbeTixMessage(50, "INFO", "Purging queue " + queue, "");
		message.setMode(TelbeTixMessage.Mode.TN);
		message.setGravity(TelbeTixMessage.Gravity.INFO);
		messages.add(message);
		fbk.setMessages(messages);
		return fbk;
	}

	/*
	 * (non-Javadoc) scrive un messaggio sul caneale di write_channel con routing
	 * key indicata dal client
	 * 
	 * @see
	 * com.telbetix.gateway.commons.queue.QueueManager#writeMessage(com.telbetix.gateway.models
	 * .message.GtwMessage)
	 */
	@Override
	public void writeMessage(GtwMessage gtwMessage) throws IOException, GtwMessageDeliveryException {
		// A null message is ignored. TTL becomes the expiration in milliseconds, and delivery mode
		// 2 is persistent but only survives a restart on a durable queue. Event or notice messages
		// are published twice, to the event and the message exchange, with the same body.
		if (gtwMessage != null) {

			// creo il builder delle proprieta' per configurare il messaggio
			com.rabbitmq.client.AMQP.BasicProperties.Builder basicPropertiesBuilder = new com.rabbitmq.client.AMQP.BasicProperties.Builder();
			// aggiungo al messaggio la scadenza
			basicPropertiesBuilder.expiration(gtwMessage.getTTL().toString());
			// I messaggi vengono salvati su disco fisso
			basicPropertiesBuilder.deliveryMode(2);
			//se è un messaggio di tipo evento va scritto sia sull'exchange di eventi che messagi
			if(MessageUtilities.isEventOrNoticeMessage(gtwMessage)) {
				//penso sia da scrivere anche sull'exchange degli eventi
				writeChannel.basicPublish(GTW_EVT_EXCHANGE_NAME, gtwMessage.getRoutingKey(), gtwMessage.isMandatory(), false,
						basicPropertiesBuilder.build(), gson.toJson(gtwMessage).getBytes("UTF-8"));
			}
			// pubblico il messaggio
			writeChannel.basicPublish(GTW_MSG_EXCHANGE_NAME, gtwMessage.getRoutingKey(), gtwMessage.isMandatory(), false,
					basicPropertiesBuilder.build(), gson.toJson(gtwMessage).getBytes("UTF-8"));
			
		}
	}

	/**
	 * Creo un nuovo channel e serializzo il dead letter consumer che ci andrà ad
	 * annessare nel momento della sua creazione
	 * 
	 * @param uuid identificativo del consumer
	 * @param QOS  sia globale che per consumer
	 * @return @Channel
	 */
	private Channel createChannel(String uuid, int QOS) {
		// Each channel declares the dead-letter exchange and a non-durable DEAD_LETTER_QUEUE, and
		// attaches its own auto-ack consumer. N channels therefore compete, and each dead letter
		// goes to one of them.
		Channel channel = null;
		try {
			channel = connection.createChannel();
			// setto il quality of service globale della collezione di consumatori che
			// hanno uguale capacita elaborari
			channel.basicQos(QOS, false);
			// creo l'exchange di dead letter di tipo direct
			channel.exchangeDeclare(DEAD_LETTER_EXCHANGE_NAME, "direct", durableQueues);
			// la coda e' quella che comunica le informazioni sugli errori di consegna di un
			// suo messaggio , tale messaggio deve essere tolto dalla coda di messaggi pena
			// del problema
			channel.queueDeclare(DEAD_LETTER_QUEUE, false, false, false, null);
			// all'exchange di routing delle dead letter collego la coda di dead letter
			channel.queueBind(DEAD_LETTER_QUEUE, DEAD_LETTER_EXCHANGE_NAME, DEAD_LETTER_ROUTING);

			// creo il consumer se necessario a gestire i messaggi appartenenti all'exchange
			// di lettere morte
			RabbitMQDeadLetterConsumer errorConsumer = new RabbitMQDeadLetterConsumer(channel, this);
			// collego il consumer con la coda definita
			channel.basicConsume(DEAD_LETTER_QUEUE, true, errorConsumer);
			// creo il channel e al tempo stesso il consumer di ritorno
			channelList.put(uuid, channel);

		} catch (IOException e) {
			// TODO gestire l errore
			e.printStackTrace();
			throw new UncheckedIOException(e);
		}
		// On IOException an unchecked exception is thrown, and nothing is stored in channelList.
		return channel;

	}
}
