/*
 * Sends A37 events and notices to one remote HTTP endpoint as JSON. init reads the endpoint URL
 * from the definition's gtwMicroservice.http.remoteUrl value and builds a single JAX-RS client and
 * target. The register calls then reuse that target, and destroy closes the client, so init must
 * run first and destroy last. Both register methods serialise through A37Utilities.evtToJson and
 * differ only in the X-A37-Message-Type header, which is EVT or NOT.
 */
package com.telbetix.gateway.a37.http.dispatcher.connector;

import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;
import Telbetix.smeui.iotspi.interaction.SPIIoTNotice;

import com.telbetix.gateway.commons.a37.A37Connector;
import com.telbetix.gateway.commons.a37.A37Utilities;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpConnectorImpl implements A37Connector {

  private Client client;
  private WebTarget webTarget;
  private static final Logger LOGGER = LoggerFactory.getLogger(HttpConnectorImpl.class);
  private static final String NOT_TYPE = "NOT";
  private static final String EVT_TYPE = "EVT";
  private static final String EVT_TYPE_HEADER = "X-A37-Message-Type";

  @Override
  public boolean init(GtwMicroserviceDef microserviceDef) {

    String url = microserviceDef.getOtherValues().get("gtwMicroservice.http.remoteUrl");
    client = ClientBuilder.newClient();
    webTarget = client.target(url);

    return true;
  }

  @Override
  public boolean registerEvent(SPIIoTEvent iotspiEvent) {
    String jsonEvent = A37Utilities.evtToJson(iotspiEvent);
    return isSuccessfulWebTargetCall(jsonEvent, EVT_TYPE);
  }

  @Override
  public boolean registerNotice(SPIIoTNotice iotspiNotice) {
    String jsonNoticeEvent = A37Utilities.evtToJson(iotspiNotice);
    return isSuccessfulWebTargetCall(jsonNoticeEvent, NOT_TYPE);
  }

  // Posts the JSON to the remote URL with the message type header; true only on HTTP 200
  private boolean isSuccessfulWebTargetCall(String json, String evtType) {
    Response response = null;
    try {
      response = webTarget.request(MediaType.APPLICATION_JSON)
          .header(EVT_TYPE_HEADER, evtType)
          .post(Entity.json(json));
      // Any status other than exactly 200 counts as failure; for example, a 201 or a 204 reply
      // returns false.
      if (Response.Status.OK.getStatusCode() != response.getStatus()) {
        return false;
      } else {
        return true;
      }
    } catch (Exception e) {
      LOGGER.error("Cannot register event with HTTP call", e);
      return false;
    } finally {
      // response stays null when post threw, so it is closed only when a reply arrived; the
      // finally also runs on both return paths above.
      if (response != null) {
        response.close();
      }
    }

  }

  @Override
  public boolean destroy() {
    client.close();
    return true;
  }

}
