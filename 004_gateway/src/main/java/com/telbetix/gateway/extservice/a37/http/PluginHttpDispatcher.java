package com.telbetix.gateway.extservice.a37.http;

import com.google.gson.Gson;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;
import com.telbetix.gateway.models.microservice.GtwMicroserviceOutputInterface;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.enterprise.context.ApplicationScoped;

@ApplicationScoped
public class PluginHttpDispatcher implements GtwMicroserviceOutputInterface {

    private String gatewayUrl = null;

    public void setGatewayUrl(String url) {
        gatewayUrl = url;
    }

    @Override
    public boolean registerMicroservice(GtwMicroserviceDef microserviceDef) {
        return sendPostRequest(gatewayUrl + "/api/registerservice", new Gson().toJson(microserviceDef));
    }

    @Override
    public boolean unregisterMicroservice(GtwMicroserviceDef microserviceDef) throws IOException {
        return sendPostRequest(gatewayUrl + "/api/unregisterservice", new Gson().toJson(microserviceDef));
    }

    @Override
    public boolean sendMessage(final GtwMessage message) throws IOException {
        return sendPostRequest(gatewayUrl + "/api/sendmessage", new Gson().toJson(message));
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
            connection.setRequestProperty("Content-Length", Integer.toString(json.length()));

            connection.setDoOutput(true);

            DataOutputStream requestBody = new DataOutputStream(connection.getOutputStream());
            connection.getOutputStream().write(json.getBytes("UTF8"));

            requestBody.flush();
            requestBody.close();

            int responseCode = connection.getResponseCode();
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
