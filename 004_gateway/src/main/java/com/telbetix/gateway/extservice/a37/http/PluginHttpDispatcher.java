/*
 * Talks to the gateway hub over HTTP. Registration, unregistration and message sending each
 * serialize their argument with Gson and POST it through sendPostRequest, while
 * getMicroserviceDefinition fetches a definition by uuid with a GET. All calls share the hub URL
 * from getGatewayUrl, which comes from setGatewayUrl or is looked up from the current
 * microservice's definition. Network, status and parse failures become false or null rather than
 * being thrown.
 */
package com.telbetix.gateway.extservice.a37.http;

import com.google.gson.Gson;
import com.telbetix.gateway.commons.microservice.impl.MicroserviceImpl;
import com.telbetix.gateway.commons.utilities.Utilities;
import com.telbetix.gateway.models.dispatcher.DispatcherInterface;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.spi.CDI;

@ApplicationScoped
public class PluginHttpDispatcher implements DispatcherInterface {

    /**
     * Cached hub URL; while it is null, each getGatewayUrl call repeats the lookup.
     */
    private String gatewayUrl = null;

    public void setGatewayUrl(String url) {
        gatewayUrl = url;
    }

    /**
     * The hub URL set by the caller or, inside a microservice WAR, the gtwMicroservice.hub.URL of
     * the microservice's own definition.
     */
    private String getGatewayUrl() {
        if (gatewayUrl == null) {
            // Resolves the Utilities bean from the current CDI container at call time, so this
            // lookup needs a running CDI container.
            MicroserviceImpl service = CDI.current().select(Utilities.class).get().selectService();
            if (service != null && service.getMicroserviceDefinition() != null) {
                gatewayUrl = service.getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.hub.URL");
            }
        }
        return gatewayUrl;
    }

    @Override
    public boolean registerMicroservice(GtwMicroserviceDef microserviceDef) {
        return sendPostRequest(getGatewayUrl() + "/api/services/registerservice/", new Gson().toJson(microserviceDef));
    }

    @Override
    public boolean unregisterMicroservice(GtwMicroserviceDef microserviceDef) throws IOException {
        // Although IOException is declared, sendPostRequest catches every exception, so a failure
        // shows up as a false return.
        return sendPostRequest(getGatewayUrl() + "/api/services/unregisterservice/", new Gson().toJson(microserviceDef));
    }

    @Override
    public boolean sendMessage(final GtwMessage message) throws IOException {
        return sendPostRequest(getGatewayUrl() + "/api/services/sendmessage/", new Gson().toJson(message));
    }

    @Override
    public GtwMicroserviceDef getMicroserviceDefinition(String uuid) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(getGatewayUrl() + "/api/services/getConfig/" + uuid).openConnection();
            // No request method is set, so this is a default GET; getResponseCode sends the
            // request, and any status other than 200 yields null.
            if (connection.getResponseCode() != 200) {
                return null;
            }
            try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                return new Gson().fromJson(reader, GtwMicroserviceDef.class);
            }
        } catch (Exception exc) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean sendPostRequest(String destination, String json) {
        boolean result = false;

        HttpURLConnection connection = null;

        try {
            URL urlPost = new URL(destination);
            connection = (HttpURLConnection) urlPost.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // The length is the UTF-8 byte count, not the character count: for "é", json.length()
            // is 1 but this header says 2.
            connection.setRequestProperty("Content-Length", Integer.toString(json.getBytes("UTF8").length));

            connection.setDoOutput(true);

            DataOutputStream requestBody = new DataOutputStream(connection.getOutputStream());
            // The bytes are encoded with the same UTF-8 charset used for Content-Length, so the
            // header and body agree.
            connection.getOutputStream().write(json.getBytes("UTF8"));

            requestBody.flush();
            requestBody.close();

            int responseCode = connection.getResponseCode();
            // Only 200 and 201 count as success. The body is read to the end and then discarded,
            // so its content does not affect the result.
            if (responseCode == 200 || responseCode == 201) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuffer responseBuf = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    responseBuf.append(line);
                }
                reader.close();
                result = true;
            }
        } catch (Exception exc) {

            // Any failure, such as an unreachable host or a bad URL, makes the call report false.
            result = false;

        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception ex) {

                }
            }
        }

        return result;
    }

}
