/*
 * Stores event readings in InfluxDB over its HTTP API, writing one line-protocol point per
 * data-table entry. init reads the URL, database base name, credentials, duration and replication
 * from the microservice definition's extra values. It then creates a numeric and a string
 * database, each with its own retention policy, and sets the active flag that registerEvent checks
 * only if both succeed. Values that look numeric go to the numeric database as bare numbers and
 * all others to the string database as quoted strings. destroy closes and clears the shared HTTP
 * client, and a later init creates a new one.
 */
package com.telbetix.gateway.a37.influxdb.dispatcher.connector;

import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;
import Telbetix.smeui.iotspi.interaction.SPIIoTNotice;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telbetix.gateway.commons.a37.A37Connector;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.toilelibre.libe.curl.Curl;

public class InfluxDBConnectorImpl implements A37Connector {

    /**
     * The suffixes are appended to the base name to form the two database names and to
     * A37_RETENTION to form the policy names; base name t gives t_numeric and t_string.
     */
    private static final String STRING_SUFFIX = "_string";
    private static final String NUMERIC_SUFFIX = "_numeric";
    public static final String A37_RETENTION = "a37_retention";

    /**
     * Filled in by init; an empty user is turned into null, which leaves credentials out of every
     * request.
     */
    String influxDBUrl = null;
    String influxDBUsr = null;
    String influxDBPwd = null;
    String influxDBTable = null;
    String influxDBDuration = null;
    String influxDBReplication = null;
    /**
     * True only when init created both databases; while false, registerEvent writes nothing and
     * returns false.
     */
    private boolean active = false;
    /**
     * Used for line-protocol writes, while setup queries go through Curl; init recreates it if
     * destroy has cleared it.
     */
    private CloseableHttpClient httpClient = HttpClients.createDefault();

    private static final Logger LOGGER = LoggerFactory.getLogger(InfluxDBConnectorImpl.class);

    @Override
    public boolean registerNotice(SPIIoTNotice iotspiNotice)
    {
        throw new RuntimeException("Not implemented yet");
    }
    
    /**
     * Returns true if at least one entry was written and acknowledged, even if others failed, and
     * false when inactive or the data table is empty. Each entry is posted separately, and a
     * failure is logged without stopping the remaining entries.
     */
    @Override
    public boolean registerEvent(SPIIoTEvent iotspiEvent) {
        boolean result = false;
        
        if (active)
        {
            // With base name t this appends /write?db=t_numeric&rp=a37_retention_numeric to the
            // configured URL, adding u and p only when a user is set.
            String insertNumericUrl = influxDBUrl + "/write?db=" + influxDBTable + NUMERIC_SUFFIX + "&rp=" + A37_RETENTION + NUMERIC_SUFFIX;

            if (influxDBUsr != null)
                insertNumericUrl += "&u=" + influxDBUsr + "&p=" + influxDBPwd;

            String insertStringUrl = influxDBUrl + "/write?db=" + influxDBTable + STRING_SUFFIX + "&rp=" + A37_RETENTION + STRING_SUFFIX;

            if (influxDBUsr != null)
                insertStringUrl += "&u=" + influxDBUsr + "&p=" + influxDBPwd;

            // For sub-id S1 and quality 192, an entry temp room = 21.5 becomes
            // a37event,sub=S1,quality=192,var=temp\ room value=21.5.
            String linePrefix = "a37event,";
            linePrefix += "sub=" + escapeField(iotspiEvent.getSourceSubId()) + ",";
            linePrefix += "quality=" + escapeField(iotspiEvent.getQuality() + "");

            for (String key : iotspiEvent.getDataTable().keySet()) {
                String varPart = ",var=" + escapeField(key);

                try {
                    HttpResponse response = null;

                    // A value that is not a String throws ClassCastException, and the catch below
                    // logs it for that entry only. isNumeric chooses both the database and the
                    // encoding: 7 and -3.5 go as numbers, while 1e3, +5 or 12. go as quoted
                    // strings.
                    if (isNumeric((String) iotspiEvent.getDataTable().get(key)))
                        response = postLine(insertNumericUrl, linePrefix + varPart + " value=" + escapeNumericValue((String) iotspiEvent.getDataTable().get(key)));
                    else
                        response = postLine(insertStringUrl, linePrefix + varPart + " value=" + escapeStringValue((String) iotspiEvent.getDataTable().get(key)));

                    // A 2xx status is not enough on its own; manageResponse must also find no
                    // error in the body.
                    if (response.getStatusLine().getStatusCode() >= 200 && response.getStatusLine().getStatusCode() <= 299) {

                        if (manageResponse(response)) {
                            result = true;
                        } else {
                            LOGGER.error("Cannot register EVT message in InfluxDB");
                        }
                    } else {
                        LOGGER.error("Cannot register EVT message in influxDB : " + response.getStatusLine().getReasonPhrase());
                    }
                } catch (IOException | RuntimeException exc) {
                    LOGGER.error("Cannot register EVT message in InfluxDB", exc);
                }
            }
        }
        
        return result;
    }

    private HttpResponse postLine(String url, String body) throws IOException {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
        return httpClient.execute(post);
    }

    /**
     * Returns whether both databases were created and copies that to the active flag and the
     * microservice definition, so a missing URL or table name leaves everything inactive. The
     * string database is tried only after the numeric one succeeds.
     */
    @Override
    public boolean init(GtwMicroserviceDef microserviceDef) {
        boolean result = false;
        if (httpClient == null) {
            httpClient = HttpClients.createDefault();
        }
        
        influxDBUrl = microserviceDef.getOtherValues().get("gtwMicroservice.influxDbUrl");

        if (influxDBUrl != null && influxDBUrl.length() > 0) {

            influxDBTable = microserviceDef.getOtherValues().get("gtwMicroservice.influxDbTable");

            if (influxDBTable != null && influxDBTable.length() > 0)
            {
                influxDBUsr = microserviceDef.getOtherValues().get("gtwMicroservice.influxDbUsr");

                // An empty user counts as absent; the password is read regardless but is only sent
                // alongside a user.
                if (influxDBUsr != null && influxDBUsr.length() == 0)
                    influxDBUsr = null;

                influxDBPwd = microserviceDef.getOtherValues().get("gtwMicroservice.influxDbPwd");
                influxDBDuration = microserviceDef.getOtherValues().get("gtwMicroservice.influxDbDuration");
                influxDBReplication = microserviceDef.getOtherValues().get("gtwMicroservice.influxDbReplication");

                result = createTable(influxDBTable, true);
                
                if (result)
                {
                    result = createTable(influxDBTable, false);
                    
                    if (!result)
                        LOGGER.error("Cannot create influxdb table " + influxDBTable + STRING_SUFFIX);
                }
                else
                    LOGGER.error("Cannot create influxdb table " + influxDBTable + NUMERIC_SUFFIX);
            }
        }

        active = result;
        
        microserviceDef.setActive(result);

        return result;
    }

    /**
     * Drops the chosen retention policy, then issues CREATE DATABASE with that policy as its named
     * default, using the current duration and replication. A failed drop is only logged, so the
     * result reflects the create query alone. For name t and numeric true, the statements target
     * t_numeric with a37_retention_numeric.
     */
    private boolean createTable(String name, boolean numeric)
    {
        boolean result = false;
        String tableName = null;
        String retentionName = null;
 
        if (numeric)
        {
            tableName = name + NUMERIC_SUFFIX;
            retentionName = A37_RETENTION + NUMERIC_SUFFIX;
        }
        else
        {
            tableName = name + STRING_SUFFIX;
            retentionName = A37_RETENTION + STRING_SUFFIX; 
        }
        
        // The request is built as a curl command line for the Curl library. Credentials go in the
        // query string, and the InfluxQL statement is form-encoded as q.
        String dropRetentionCurl = "-X POST " + influxDBUrl + "/query";

        if (influxDBUsr != null) {
            dropRetentionCurl += "?u=" + influxDBUsr + "&p=" + influxDBPwd;
        }
        
        dropRetentionCurl += " --data-urlencode \"q=" + "DROP RETENTION POLICY " + retentionName + " ON " + tableName + "\"";
        
        HttpResponse response = Curl.curl(dropRetentionCurl);
        
        if (response.getStatusLine().getStatusCode() >= 200 && response.getStatusLine().getStatusCode() <= 299)
        {
            if (!manageResponse(response))
                LOGGER.error("ERROR ON DROP RETENTION");
        }
        else
            LOGGER.error("ERROR ON DROP RETENTION: " + response.getStatusLine().getReasonPhrase());
        
        // Empty settings become INF and 1. These assignments overwrite the fields, so the second
        // createTable call sees the defaults too.
        if (influxDBDuration != null && influxDBDuration.length() == 0)
            influxDBDuration = "INF";

        if (influxDBReplication != null && influxDBReplication.length() == 0)
            influxDBReplication = "1";
        
        String createTableCurl = "-X POST " + influxDBUrl + "/query";

        if (influxDBUsr != null) {
            createTableCurl += "?u=" + influxDBUsr + "&p=" + influxDBPwd;
        }

        createTableCurl += " --data-urlencode \"q=" + "CREATE DATABASE " + tableName +"";

        createTableCurl += " WITH DURATION " + influxDBDuration + " REPLICATION " + influxDBReplication + " NAME " + retentionName + "\"";
        
        response = Curl.curl(createTableCurl);
        
        if (response.getStatusLine().getStatusCode() >= 200 && response.getStatusLine().getStatusCode() <= 299)
            result = manageResponse(response);
        else
            LOGGER.error("ERROR ON CREATE DATABASE: " + response.getStatusLine().getReasonPhrase());
        
        return result;
    }
    
    /**
     * Counts a response as successful when it has no body, or when the first element of its JSON
     * results array has no error key; an InfluxQL error is logged. A read failure yields false.
     */
    private boolean manageResponse(HttpResponse response) {
        boolean result = false;
        JsonObject jsonObj;

        try {
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                String responseString = EntityUtils.toString(entity, "UTF-8");

                jsonObj = new Gson().fromJson(responseString, JsonObject.class);

                JsonArray resultsArray = jsonObj.getAsJsonArray("results");

                if (!resultsArray.get(0).getAsJsonObject().has("error")) {
                    result = true;
                }
                else
                    LOGGER.error("InfluxDB SQL error: " + resultsArray.get(0).getAsJsonObject().get("error").getAsString());
            } else {
                result = true;
            }
        } catch (IOException e) {
        }

        return result;
    }

    /**
     * Always returns true; init must run again before further writes, since it recreates the
     * client.
     */
    public boolean destroy() {
        try {
            httpClient.close();
        } catch (IOException e) {
            LOGGER.error("Cannot close InfluxDB HTTP client", e);
        }
        httpClient = null;
        return true;
    }

    private boolean isNumeric(String strNum) {
        return strNum.matches("-?\\d+(\\.\\d+)?");
    }

    // Escapes tag keys and values for the InfluxDB line protocol
    private String escapeField(String field) {
        // replaceEach makes a single pass, so inserted backslashes are not escaped again; a b=c
        // becomes a\ b\=c.
        String[] searchList = {",", "=", " "};
        String[] replacementList = {"\\,", "\\=", "\\ "};
        return StringUtils.replaceEach(field, searchList, replacementList);
    }

    private String escapeNumericValue(String field) {
        String[] searchList = {",", " "};
        String[] replacementList = {"\\,", "\" "};
        return StringUtils.replaceEach(field, searchList, replacementList);
    }

    /**
     * Quotes the value as a line-protocol string field and escapes embedded double quotes, so say
     * "hi" becomes "say \"hi\"".
     */
    private String escapeStringValue(String field) {
        String[] searchList = {"\""};
        String[] replacementList = {"\\\""};
        return "\"" + StringUtils.replaceEach(field, searchList, replacementList) + "\"";
    }
}
