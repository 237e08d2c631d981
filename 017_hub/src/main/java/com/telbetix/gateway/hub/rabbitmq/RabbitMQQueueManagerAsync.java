/*
 * Deletes or purges a broker queue through container-managed asynchronous calls, so the caller
 * gets control back before the broker work ends. Each operation first reuses the channel the
 * manager stores under the queue's name. If there is none, it opens a channel on this bean's own
 * lazily built connection and closes it afterwards. The manager's init must have set the host
 * before that first fallback connection is built.
 */
package com.telbetix.gateway.hub.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.IOException;
import java.util.concurrent.Future;

import javax.ejb.AsyncResult;
import javax.ejb.Asynchronous;
import javax.ejb.Stateless;
import javax.inject.Inject;

import net.jodah.lyra.ConnectionOptions;
import net.jodah.lyra.Connections;
import net.jodah.lyra.config.Config;
import net.jodah.lyra.config.RecoveryPolicies;
import net.jodah.lyra.config.RetryPolicy;
import net.jodah.lyra.util.Duration;

@Stateless
public class RabbitMQQueueManagerAsync {

	Connection connection;
	
	@Inject
	RabbitMQQueueManager manager;
	
	@Asynchronous
	public Future<String> removeQueue(String queue) throws IOException {
		// Queues the manager creates are named by the microservice uuid, which is also their
		// channel key, so this lookup finds that channel.
		Channel channel = manager.getChannelList().get(queue);
		boolean opened = false;
		if(channel == null) {
			Connection conn = getConnection();
			if(conn != null) {
				channel = conn.createChannel();
				// Marks the channel as owned by this call, so only it is closed and the manager's
				// shared channels stay open.
				opened = true;
			}
		}
		if(channel != null) {
			try {
				AMQP.Queue.DeleteOk  removeOk = channel.queueDelete(queue);
				removeOk.getMessageCount();
			} finally {
				if(opened) {
					closeChannel(channel);
				}
			}
		}
		return new AsyncResult<>("RabbitMQQueueManagerAsync removeQueue finish run");
	}
	
	@Asynchronous
	public Future<String> purgeQueue(String queue) throws IOException {
		Channel channel = manager.getChannelList().get(queue);
		boolean opened = false;
		if(channel == null) {
			Connection conn = getConnection();
			if(conn != null) {
				channel = conn.createChannel();
				opened = true;
			}
		}
		if(channel != null) {
			try {
				AMQP.Queue.PurgeOk purgeOk = channel.queuePurge(queue);	
				purgeOk.getMessageCount();
			} finally {
				if(opened) {
					closeChannel(channel);
				}
			}
		}
		return new AsyncResult<>("RabbitMQQueueManagerAsync purgeQueue finish run");
	}
	
	
	/**
	 * Close failures are only printed, so they cannot replace an exception from the delete or
	 * purge in the finally block.
	 */
	private void closeChannel(Channel channel) {
		try {
			channel.close();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}
	
	private Connection getConnection() {
		// The connection is built once and kept; if creation fails, null comes back and the
		// operation skips the broker but still returns its result.
		if (connection == null) {
			try {
				/*RecoveryPolicies specifying iIf/when broker
				connections and channels should be recovered*/
				Config config = new Config()
						.withRecoveryPolicy(RecoveryPolicies.recoverAlways())
						.withRetryPolicy(new RetryPolicy()
						  .withMaxAttempts(20)
						  .withInterval(Duration.seconds(1))
						  .withMaxDuration(Duration.minutes(5)));
	
				// The broker host the manager was initialised with.
				ConnectionOptions options = new ConnectionOptions()
						.withHost(manager.getHost());
				connection = Connections.create(options, config);

			} catch (Exception exc) {
				exc.printStackTrace();
			} 
			
		}

		return connection;
	}
}
