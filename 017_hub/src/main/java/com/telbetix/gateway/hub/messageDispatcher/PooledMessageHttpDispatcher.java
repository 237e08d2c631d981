/*
 * Posts gateway messages as UTF-8 JSON to a destination's /api/services/invoke using a pooled
 * Apache HttpClient. Any reply other than 201 Created, and any serialization or I/O failure,
 * becomes a GtwMessageDeliveryException; I/O failures are first reported through the given
 * MicroserviceImpl.
 */
package com.telbetix.gateway.hub.messageDispatcher;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.gateway.commons.microservice.impl.MicroserviceImpl;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.GtwMessageDeliveryException;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class PooledMessageHttpDispatcher {
	private CloseableHttpClient client;
	private ObjectMapper mapper;
	private static String apiPath = "/api/services";

	public PooledMessageHttpDispatcher() {
		PoolingHttpClientConnectionManager pool = new PoolingHttpClientConnectionManager();
		// A route is one scheme, host and port, so a third concurrent call to the same destination
		// waits for a free connection; ten is the cap across all destinations.
		pool.setDefaultMaxPerRoute(2);
		pool.setMaxTotal(10);
    client = HttpClients.custom().setConnectionManager(pool)
            .build();		
    mapper = new ObjectMapper();
	}
	
	public void invokeMicroservice(MicroserviceImpl service, GtwMicroserviceDef destination, GtwMessage gtwMessage) throws GtwMessageDeliveryException {		
		String url = destination.getUrl() + apiPath + "/invoke";
		HttpPost postMethod = new HttpPost(url);
		try {
			String json = mapper.writeValueAsString(gtwMessage);
			StringEntity requestEntity = new StringEntity(
					json,
				    "UTF-8");  
			requestEntity.setContentType("application/json");  
			postMethod.setEntity(requestEntity); 
			try {
				HttpResponse rawResponse = client.execute(postMethod);
				// Only 201 counts as delivered, unlike MessageHttpDispatcher, which accepts only
				// 200.
				if (rawResponse.getStatusLine().getStatusCode() != 201) {
					throw new GtwMessageDeliveryException(gtwMessage);
				}
			} finally {
				// give the connection back to the pool
				postMethod.releaseConnection();
			}
		} catch (IOException e) {
			// Jackson's JsonProcessingException is an IOException, so serialization failures also
			// land here and are reported before being converted.
			service.logError(e);
			throw new GtwMessageDeliveryException(gtwMessage);
		}
	}
}
