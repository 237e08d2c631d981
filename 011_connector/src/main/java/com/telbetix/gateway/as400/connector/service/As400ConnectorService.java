/*
 * Service behind the AS400 connector. Its init installs a JVM-wide default TLS context whose trust
 * manager is the JRE one, merged with a custom trust store when gtwMicroservice.ssl is true, and
 * then probes the AS400 with a metadata call. Gateway messages are dispatched by payload type. A
 * FUN payload's JSON map has its FUN.EXEC entry run through the connector, and the XML comes back
 * as a TXT payload. Liveness is taken from the connector's last-call flag.
 */
package com.telbetix.gateway.as400.connector.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telbetix.gateway.as400.connector.connector.AS400Connector;
import com.telbetix.gateway.as400.connector.ssl.CustomTrustStoreBuilder;
import com.telbetix.gateway.as400.connector.ssl.CustomX509TrustManagerFactory;
import com.telbetix.gateway.as400.connector.ssl.X509TrustManagerAgglomerator;
import com.telbetix.gateway.commons.microservice.impl.MicroserviceImpl;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.Map;

import javax.inject.Inject;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class As400ConnectorService extends MicroserviceImpl {

	@Inject
	AS400Connector as400Connector;
	private static final Logger LOGGER = LoggerFactory.getLogger(As400ConnectorService.class);

	/**
	 * Certificates and the trust store file are looked up under the running user's home directory.
	 * These locations and the store password are fixed in code and not read from configuration.
	 */
	private static final String _DEFAULT_CERTS_PATH = System.getProperty("user.home") + "/etc/gtw-workingdir/security/certs";
	private static final String _DEFAULT_KEYSTORE_PATH = System.getProperty("user.home") + "/etc/gtw-workingdir/security/";
	private static final String _DEFAULT_KEYSTORE_NAME = "trustStore.jks";
	private static final String _DEFAULT_KEYSTORE_PASSW = "gatewayPasswd";

	@Override
	public boolean init(final GtwMicroserviceDef microserviceDef) {
		// A failed base initialisation stops here, before any SSL setup or AS400 call.
		if (!super.init(microserviceDef)) {
			return false;
		}
		// The trust manager is installed before the metadata probe, so the probe happens after the
		// default SSL context is replaced. The probe's result is discarded; it only sets the
		// connector's active flag, which isActive later reports.
		try {
			// manage of SSL Connection
			createCustomTrustStore(microserviceDef.getOtherValues());

			// get the metadata fun call for the initialization of connection
			as400Connector.getMetadata();

			return true;
		} catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException | IllegalStateException | CertificateException | IOException e) {
			LOGGER.error("Error to initialize SSL Configuration", e);
			return false;
		}
	}

	/**
	 * Create the Custom Trust Store.<br>
	 * The unification of the JRE trust manager with the custom trust store, if enabled<br>
	 * 
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws IllegalStateException
	 * @throws CertificateException
	 * @throws IOException
	 */
	private void createCustomTrustStore(final Map<String, String> propertiesMap) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, IllegalStateException, CertificateException, IOException { // NOSONAR

		// Starts from the JRE's own trust manager, which stays in use unchanged when SSL is off or
		// the custom store is empty.
		X509TrustManager defaultTrustManager = CustomX509TrustManagerFactory.getJreTrustManager();
		KeyStore trustStore = null;

		// Boolean.valueOf is true only for the text "true", ignoring case. A missing key or any
		// other value leaves SSL disabled.
		if (Boolean.valueOf(propertiesMap.get("gtwMicroservice.ssl"))) {
			LOGGER.info("SSL Connection ENABLED"); // NO Sonar
			trustStore = CustomTrustStoreBuilder
					.getInstance()
					.setSelfSignedCertAllowed(Boolean.valueOf(propertiesMap.get("gtwMicroservice.ssl.accept.selfsigned")))
					.setCertsPath(Paths.get(_DEFAULT_CERTS_PATH))
					.setTrustStoreFilepath(Paths.get(_DEFAULT_KEYSTORE_PATH + _DEFAULT_KEYSTORE_NAME))
					.setPwdTrustStore(_DEFAULT_KEYSTORE_PASSW)
					.build();
		} else {
			LOGGER.info("SSL Connection DISABLED"); // NO Sonar
		}

		// A store with no entries adds nothing, so the merge is skipped.
		if (null != trustStore && trustStore.size() != 0) {
			X509TrustManager manager = CustomX509TrustManagerFactory.getTrustManagerFor(trustStore);
			// The custom store's manager is passed first and the JRE manager second to the
			// agglomerator.
			defaultTrustManager = new X509TrustManagerAgglomerator(manager, defaultTrustManager);
		}

		// Set the TrustManager to the system
		setSystemTrustManager(defaultTrustManager);
	}

	/**
	 * Set the given TrustManager as the system default.
	 * 
	 * @param mergedTrustManager
	 * @throws NoSuchAlgorithmException
	 * @throws KeyManagementException
	 */
	private void setSystemTrustManager(X509TrustManager mergedTrustManager) throws NoSuchAlgorithmException, KeyManagementException {

		LOGGER.info("Configuring SSLContext...");

		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Null key managers let the provider choose its defaults, so only the trust side is
		// customised. setDefault then replaces what SSLContext.getDefault returns for the whole
		// JVM, not just for this connector.
		sslContext.init(null, new TrustManager[] { mergedTrustManager }, new SecureRandom());

		// Sets default static SSLContext
		SSLContext.setDefault(sslContext);
	}


	@Override
	public boolean isActive() {
		return as400Connector.isActive();
	}

	@Override
	public GtwMessage manageInvokeRequest(GtwMessage requestMsg) {
		PayloadObject payload = requestMsg.getPayload();
		GtwMessage response = null;

		switch (payload.getType()) {
		case TXT:
			response = manageTxtRequest(requestMsg);
			break;
		case FUN:
			response = manageFunRequest(requestMsg);
			break;
		case EVT:
			response = manageEvtRequest(requestMsg);
			break;
		case NOT:
			response = manageNotRequest(requestMsg);
			break;
		case MAP:
			response = manageMapRequest(requestMsg);
			break;
		// Any payload type without a case gets a new, empty GtwMessage.
		default:
			response = new GtwMessage();
		}
		return response;
	}

	private GtwMessage manageTxtRequest(GtwMessage requestMsg) {
		GtwMessage response = new GtwMessage();

		return response;
	}

	private GtwMessage manageFunRequest(GtwMessage requestMsg) {
		GtwMessage response = new GtwMessage();

		Map<String, String> mapFun = null;
		// The value is read as a JSON object of string pairs, for example {"FUN.EXEC":"..."}. A
		// null or empty value skips parsing and yields an empty response.
		String mapAsJson = requestMsg.getPayload().getValue();

		if (mapAsJson != null && mapAsJson.length() > 0) {
			Type typeOfHashMap = new TypeToken<Map<String, String>>() {
			}.getType();
			mapFun = new Gson().fromJson(mapAsJson, typeOfHashMap);
		}

		// Also covers the JSON text null, which Gson turns into a null map.
		if (mapFun == null) {
			return response;
		}

		// A map without FUN.EXEC passes null to invoke. A failed call returns an empty string,
		// which is still wrapped as a TXT payload.
		String xml = as400Connector.invoke(mapFun.get("FUN.EXEC"));

		PayloadObject responsePayload = new PayloadObject(PayloadType.TXT, xml);
		response.setPayload(responsePayload);
		return response;
	}

	private GtwMessage manageEvtRequest(GtwMessage requestMsg) {
		GtwMessage response = new GtwMessage();

		return response;
	}

	private GtwMessage manageNotRequest(GtwMessage requestMsg) {
		GtwMessage response = new GtwMessage();

		return response;
	}

	private GtwMessage manageMapRequest(GtwMessage requestMsg) {
		GtwMessage response = new GtwMessage();

		return response;
	}

	@Override
	public Logger getLogger() {
		return LOGGER;
	}

}
