/*
 * Lists the broker's queues through the RabbitMQ management HTTP API and returns the raw JSON
 * response body as a String. Each call builds a Basic authorization header from the configured
 * user and password. It then opens a new JAX-RS client against the host taken from
 * RabbitMQQueueManager and closes both the response and the client before returning.
 */
package com.telbetix.gateway.hub.rabbitmq;

import com.telbetix.gateway.commons.queue.HttpQueueInterface;

import java.util.Base64;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.eclipse.microprofile.config.inject.ConfigProperty;

@Singleton
public class RabbitMQHttpApiManager implements HttpQueueInterface {

	@Inject
	RabbitMQQueueManager manager;

	/** The management API's account, from the settings (META-INF/microprofile-config.properties). */
	@Inject
	@ConfigProperty(name = "gtwMicroservice.queueServerUser")
	String user;

	@Inject
	@ConfigProperty(name = "gtwMicroservice.queueServerPassword")
	String password;

	@Override
	public String httpListQueue() {
		// The header value is "Basic " plus the Base64 of "user:password"; for example, user a and
		// password b give "Basic YTpi".
		String usernameAndPassword = user + ":" + password;
		String authorizationHeaderValue = "Basic "
				+ Base64.getEncoder().encodeToString(usernameAndPassword.getBytes());
		Client client = ClientBuilder.newClient();
		WebTarget webTarget = null;
		// 15672 is the management plugin's default port and is fixed here rather than read from
		// configuration.
		webTarget = client.target("http://" + manager.getHost() + ":15672/api/queues");

		String bean = null;
		Response response = null;
		try {
			response = webTarget.request(new String[] { MediaType.APPLICATION_JSON })
					.header("Authorization", authorizationHeaderValue).get();

			bean = response.readEntity(String.class);
		}

		finally {
			// Because this runs in a finally block, the connection is freed even if the request or
			// readEntity throws, and that exception still propagates to the caller.
			if (response != null) {
				response.close();
			}
			client.close();
		}
		return bean;
	}

}
