package com.telbetix.iotspi.kepman;

import com.telbetix.iotspi.kepman.listener.KepManEvent;
import com.telbetix.iotspi.kepman.listener.KepManListener;
import com.telbetix.iotspi.kepman.listener.LogReceiverInterface;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client for a gateway's HTTP read and write paths, and receiver of JSON packets pushed to a
 * servlet, which are passed on as KepManEvent objects to the registered listeners.
 */
public class KepMan {

    private String indirizzoKep;
    private String writePath = "/iotgateway/write";
    private String readPath = "/iotgateway/read";

    private final ArrayList<KepManListener> iListenerList = new ArrayList<KepManListener>();	
	private ArrayList<LogReceiverInterface> iLoggerList = new ArrayList<LogReceiverInterface>();

	private int contaLista = 0;
	private final ArrayList<String> myList = new ArrayList<String>();


	/**
	 * Metodo init per inizializzare la classe KepMan.
	 * 
	 * E' possibile inizializzare il manager utilizzando un oggetto di tipo Hashmap<String,String> 
	 * il quale può contenere al suo interno i seguenti parametri: 
	 *         Indirizzo: [obbligatorio]il DNS o l'indirizzo IP del Server Kepware
	 *         PortaOut: [facoltativo]la porta web, non necessaria se inclusa nell'indirizzo DNS
	 *         writePath: [facoltativo]il percorso di scrittura
	 *         readPath: [facoltativo]il percorso di lettura
	 *   
	 * @param mappa La mappa per inizializzare il manager
	 * 
	 */
	public boolean init(HashMap<String,String> mappa) throws Exception {
		log("Inizializzazione metodo init...");
		indirizzoKep = "";
		Integer portaOut;

		String indirizzo = (String)mappa.get("Indirizzo");
		if (null == indirizzo) {
			log("Init: Indirizzo nullo!");
			return false;
		}
		if (!indirizzo.toLowerCase().startsWith("http")){
			indirizzoKep = "http://"+indirizzo;
		} else indirizzoKep = indirizzo;

		// Una porta dopo lo schema ("http://") fa superare la posizione 6
		if (indirizzoKep.lastIndexOf(":")<6) {
			// An absent or empty PortaOut leaves the address without a port. A non-numeric
			// PortaOut clears the address and makes init return false.
			if (null != (String)mappa.get("PortaOut") && !"".equals((String)mappa.get("PortaOut"))) {
				try {
					portaOut = Integer.parseInt((String)mappa.get("PortaOut"));
					indirizzoKep = indirizzoKep + ":" + portaOut;
				} catch (Exception e) {
					log("Init: Error in PortaOut --> "+(String)mappa.get("PortaOut"));
					log("    "+e.getMessage());
					indirizzoKep="";
					return false;
				}
			}
		} else log("Init: found ':' in Indirizzo --> PortaOut ignored");

		
		// A missing or empty writePath or readPath keeps the default set on the field.
		if ((String)mappa.get("writePath")==null || ((String)mappa.get("writePath")).length()<=0)
			log("Init: writePath not found!");
		else {
			writePath = (String)mappa.get("writePath");
			log("Init: found writePath : "+ this.writePath);
		}
		if ((String)mappa.get("readPath")==null || ((String)mappa.get("readPath")).length()<=0)
			log("Init: readPath not found!");
		else {
			readPath = (String)mappa.get("readPath");
			log("Init: found readPath : "+ this.readPath);
		}

		
		log("Init: "+ indirizzoKep);
		return true;
	}


	/**
     * Restituisce l'array di listeners dell'oggetto.
     * 
     * @return La lista dei listeners.
     */
    public ArrayList<KepManListener> getListenerList() { 
    	// The live list is returned, so adding to it registers a listener directly.
    	return this.iListenerList; 
    }

	/**
     * Aggiunge il listener passato come parametro all'array di listeners dell'oggetto.
     * 
     * @param aKepwareManagerListener Il listener da aggiungere alla lista.
     */
    public void addKepwareManagerListener(KepManListener aKepwareManagerListener){
    	this.getListenerList().add(aKepwareManagerListener);
    }


  	/**
     * Restituisce l'array di listeners dei log dell'oggetto.
     * 
     * @return La lista dei listeners.
     */
    public ArrayList<LogReceiverInterface> getLogListenerList() { 
    	return this.iLoggerList; 
    }

	/**
     * Aggiunge il listener di log passato come parametro all'array di loggers dell'oggetto.
     * 
     * @param aLogger Il logger da aggiungere alla lista.
     */
    public void addLogListener(LogReceiverInterface aLogger) {
    	this.getLogListenerList().add(aLogger);
    }    


    /**
     * Inoltra ai listeners l'evento passato come parametro.
     * 
     * @param aEvent L'evento da inoltrare.
     */
    public void forwardEvent(KepManEvent aEvent) {
        
        // Listeners run on the caller's thread in the order added. An exception from one skips the
        // rest and reaches the caller.
        KepManListener vListener;
        ArrayList<KepManListener> vList = this.getListenerList();            
        Iterator<KepManListener> vIterator = vList.iterator();
        while (vIterator.hasNext()) {
            vListener = vIterator.next();
            vListener.fireKepEvent(aEvent);
        }
    }

    /**
     * Logging generico su listener impostati o stdout.
     * 
     * @param aText Messaggio da logggare.
     */
    public void log(String aText) {
    	// Stdout is used only while no log listener is registered.
    	if (null!=this.getLogListenerList() && this.getLogListenerList().size() > 0) {            
            Iterator<LogReceiverInterface> iterator = this.getLogListenerList().iterator();
            while (iterator.hasNext()) {
                LogReceiverInterface vLogger = iterator.next();
                vLogger.logForward(aText);
            }
        } else {
            System.out.println(aText);
        }
    }


	/**
	 * Adds str at position indice while the list holds under 100 entries, so indice must not
	 * exceed the current size. Returns the next index, wrapping from 99 to 0.
	 */
	private int setMyList(ArrayList<String> myList, int indice,String str) {
		// Gestisco la lista dei pacchetti ricevuti: uso una lista circolare di 100 entry
		if (myList.size()<100) myList.add(indice,str);
		if (myList.size()==100) {
			ArrayList<String> myList2 = new ArrayList<String>();
			for (int i=0; i<myList.size()-1; i++) myList2.add(i,myList.get(i+1));
			myList2.add(99,str);
			myList.clear();
			myList.addAll(myList2);
		}
		if (indice==99) indice=0; else indice++;
		return indice;
	}
   
 
    /**
     * Escapes the five HTML-special characters, e.g. "a<b" becomes "a&lt;b", so packet text shows
     * as text in the debug page. A null aText throws.
     */
    private static String escapeHtml(String aText) {
    	StringBuilder sb = new StringBuilder(aText.length());
    	for (char c : aText.toCharArray()) {
    		switch (c) {
    			case '&': sb.append("&amp;"); break;
    			case '<': sb.append("&lt;"); break;
    			case '>': sb.append("&gt;"); break;
    			case '"': sb.append("&quot;"); break;
    			case '\'': sb.append("&#39;"); break;
    			default: sb.append(c);
    		}
    	}
    	return sb.toString();
    }

    /**
     * A query containing "mode=debug" gets an HTML table of myList, newest first. Any other
     * request body is parsed as JSON with a "values" array of objects carrying id, v, q and t.
     */
    public void manageRequest(HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
    	
		try {
		    Map<String, Object> parameters = new HashMap<String, Object>();

		    InputStreamReader isr =  new InputStreamReader(servletRequest.getInputStream(),"utf-8");
		    BufferedReader br = new BufferedReader(isr);
		    
			String queryString = servletRequest.getQueryString(); 
			// This is a substring test, so "mode=debugX" or the text anywhere in the query also
			// matches.
			if (queryString!=null && queryString.contains("mode=debug")) {
				// Gestisce richiesta modalità debugging
				StringBuilder sb = new StringBuilder();
				for (int i=0; i < myList.size(); i++) {
		            // Reading index size-i-1 lists the last added entry first.
		            try {sb = sb.append("<tr><td>"+escapeHtml(myList.get(myList.size()-i-1).toString())+"</td></tr>");} catch (Exception exx) {log("Eccezione: " + exx.getMessage());}
				}
				// The meta refresh reloads the same URL every second.
				String response="<HTML><meta http-equiv=\"refresh\" content=\"1; URL="+escapeHtml(String.valueOf(servletRequest.getRequestURL()))+"\"><body><table>"+sb.toString()+"</table></HTML>";		

				// This method never fills parameters, so nothing is appended here and the
				// non-debug reply body is empty.
				for (String key : parameters.keySet())  response +=  (key + " = " + parameters.get(key) + "\n");
				OutputStream os = servletResponse.getOutputStream();
				os.write(response.getBytes());
				os.close();
			} else {
		    
				String line = null;
				StringBuilder b = new StringBuilder();
				while ((line = br.readLine()) != null) {b.append(line + "\n");};

				StringBuilder stringBuilder = new StringBuilder(1000);
				Scanner scanner = new Scanner(servletRequest.getInputStream());
				while (scanner.hasNextLine()) {
				  stringBuilder.append(scanner.nextLine());
				}
				scanner.close();
				String body = stringBuilder.toString();
								
				// body is only logged; the parsed JSON comes from b.
				log("body: " + body);
		
	
			    // Elabora il pacchetto in arrivo
					try {

						String JSON_DATA = b.toString();
						log("JSON_DATA: " + JSON_DATA);
						JSONObject obj = new JSONObject(JSON_DATA);
				        JSONArray jsonValues = obj.getJSONArray("values");
				        int n = jsonValues.length();
				        HashMap<String, HashMap<String,String>> httpData = new HashMap<String, HashMap<String,String>>();
					 
				        for (int i = 0; i < n; ++i) {
				        	JSONObject valueEntry = jsonValues.getJSONObject(i);
				        	HashMap<String,String> httpDet = new HashMap<String,String>();
				        	httpDet.put("value", valueEntry.get("v").toString());
				        	String iQuality = valueEntry.get("q").toString();
				        	String oQuality = "";
				        	// Quality becomes "1" when the q text contains "true" and "0"
				        	// otherwise; q=false gives "0".
				        	if(iQuality.contains("true"))
				        		oQuality = "1";
				        	else
				        		oQuality = "0";
				        	httpDet.put("quality", oQuality);
				        	httpDet.put("timestamp", valueEntry.get("t").toString());
				        	// A repeated id keeps the last entry. A missing id, v, q or t throws,
				        	// which drops the whole packet: no event is fired.
				        	httpData.put(valueEntry.getString("id"), httpDet);
				        }				

						log("Response: "+ httpData.toString());
						// Gestisco la lista dei pacchetti ricevuti: uso una lista circolare di 100 entry
						contaLista = setMyList(myList , contaLista,httpData.toString());
						
						// Genero l'evento per le regole di business
						forwardEvent(new KepManEvent(httpData));
				        
					} catch (Exception e1) {
						// Parse and listener errors are only logged; the reply is still written
						// below.
						log("Exception managing http request: " + e1.getMessage());
					}
				
					String response = "";
				    for (String key : parameters.keySet())  response +=  key + " = " + parameters.get(key) + "\n";
				    OutputStream os = servletResponse.getOutputStream();
				    os.write(response.getBytes());
				    os.close();
			}
		} catch (IOException e) {
			log("Exception managing http request: " + e.getMessage());
		}
    }


    /**
     * Metodo getValues per ottenere i valori delle variabili passate in input.
     * 
     * E' sufficiente richiamare il metodo getValues passando il nome completo della variabile da leggere.
     * 
     * @param varList Lista delle variabili di cui ottenere il valore.
     * 
     * @return vResult una tabella contenente il valore di ogni variabile richiesta.
     * 
     */
    public Hashtable<String, KepVar> getValues(ArrayList<String> varList) {
        // Failures never throw from here: they are logged and leave the table empty or partly
        // filled.
        Hashtable<String, KepVar> vResult = new Hashtable<String, KepVar>();
        // The address is null only before init runs, since init starts by setting it to "".
        if (null == this.indirizzoKep) {
            log("Indirizzo nullo!");
            return vResult;
        }
        // An empty list returns an empty table without contacting the server.
        if (varList.size() > 0) {                       
        	String vComando = new String();
        	for (String var : varList) {
                vComando += "ids="+var+"&";
            }
        	log("Richiesta variabili: " + vComando);
        	// Drops the trailing '&'. Then only '<', '>' and space are percent-encoded, e.g. ["a
        	// b"] gives "ids=a%20b".
        	vComando = vComando.substring(0, vComando.length() - 1);
        	vComando = vComando.replace("<", "%3c");
        	vComando = vComando.replace(">", "%3e");
        	vComando = vComando.replace(" ", "%20");

        	String USER_AGENT = "Mozilla/5.0";

        	String urlString = this.indirizzoKep + this.readPath + "?" + vComando;
        	URL url = null;
        	HttpURLConnection con = null;
        	StringBuffer urlResponse = null;
        	BufferedReader in = null;
        	try {
				url = new URL(urlString);
				con = (HttpURLConnection) url.openConnection();

				con.setRequestMethod("GET");
				//add request header
				con.setRequestProperty("User-Agent", USER_AGENT);
				log("Sending get request : " + url);
	
				// For an error status, getInputStream throws an IOException, which is caught below
				// and yields an empty table.
				int responseCode = con.getResponseCode();
				log("Response code : " + responseCode);
				in = new BufferedReader(new InputStreamReader(con.getInputStream()));
				String output;
				urlResponse = new StringBuffer();
				while ((output = in.readLine()) != null) {
					urlResponse.append(output);
				}
				in.close();
			} catch (MalformedURLException exc) {
				log("Malformed Kepware url: " + exc.getMessage());
				urlResponse = null;
			} catch (IOException exc) {
				log("IOException calling kepware: " + exc.getMessage());
				urlResponse = null;
			} finally {
				if (in != null) {
					try { in.close(); } catch (IOException exc) { log("IOException closing kepware reader: " + exc.getMessage()); }
				}
				if (con != null) con.disconnect();
			}
			if (urlResponse!=null) {
				log("urlResponse: "+ urlResponse.toString());
				String jsonResponse = urlResponse.toString();
				if (jsonResponse!=null && jsonResponse.length()>0) {
					try {
						JSONObject jsonObj = new JSONObject(jsonResponse);
						JSONArray readResults = jsonObj.getJSONArray("readResults");
						int nn = readResults.length();
						for (int i = 0; i < nn; ++i) {
							JSONObject readResult = readResults.getJSONObject(i);
							String var = readResult.get("id").toString();
							String value = readResult.get("v").toString();
							// A non-numeric t throws. Results already put stay in the table, and
							// the rest are skipped.
							long timestamp = Long.parseLong(readResult.get("t").toString());
							if (var != null) {
								KepVar kepVar = new KepVar();
								kepVar.setNome(var);
								kepVar.setValore(value);
								kepVar.setTimestamp(timestamp);
								vResult.put(var, kepVar);
							}
						}
					} catch (Exception e11) {
						log("Error: "+ e11.getMessage());
						e11.printStackTrace();
					}
				}
			}
		}
        return vResult;
    }

  
   
    /**
     * Metodo setValues per impostare il valore di una o più variabili.
     * 
     * @param valuesToWrite set composto da nome variabile e relativo valore.
     * 
     * @return Variabili aggiornate con relativo risultato dell'operazione di scrittura.
     */    
	public HashMap<String, String> setValues(HashMap<String, String> valuesToWrite) throws Exception {

		// Unlike getValues, this method goes on after the null check. URL and connection errors
		// propagate to the caller.
		if (null == indirizzoKep) {
			log("Indirizzo nullo!");
		}

		URL url;
		HttpURLConnection con = null;
		String urlString;

		urlString = indirizzoKep + writePath;
		url = new URL(urlString);
		con = (HttpURLConnection) url.openConnection();

		con.setRequestMethod("POST");
		String USER_AGENT = "Mozilla/5.0";

		//add request header
		con.setRequestProperty("User-Agent", USER_AGENT);
		con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		String urlBody = new String();
		urlBody = urlBody + "[";
		for (Map.Entry<String, String> entry : valuesToWrite.entrySet()) {
			// JSONObject.quote escapes quotes and backslashes. {"a":"1"} becomes [{"id": "a","v":
			// "1"}], in HashMap iteration order.
			urlBody += "{\"id\": "+ JSONObject.quote(entry.getKey())+",\"v\": "+ JSONObject.quote(entry.getValue())+"},";
		}
		// sostituisco l'ultima virgola con una ]
		urlBody = (urlBody.endsWith(",") ? urlBody.substring(0, urlBody.length()-1) : urlBody) + "]";
		con.setRequestProperty("Content-Length", Integer.toString(urlBody.length()));
		con.setDoOutput(true);

		DataOutputStream wr = new DataOutputStream(con.getOutputStream());
		log("Sending post request : " + url );
		// wr wraps this same stream, so flushing and closing wr at 423 ends the body before the
		// status is read.
		con.getOutputStream().write(urlBody.getBytes("UTF8"));

		wr.flush(); 
		wr.close(); 
		// An error status makes getInputStream throw here, out to the caller.
		int responseCode = con.getResponseCode(); 
		log("Response code : " + responseCode);
		BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream())); 
		String output; 
		StringBuffer response = new StringBuffer();
		while ((output = in.readLine()) != null) {
			response.append(output);
		}
		
		in.close();

		log("Response: " + response.toString());

		HashMap<String,String> strOut = new HashMap<String,String>();


		try {

			String JSON_DATA = response.toString();
			JSONObject obj = new JSONObject(JSON_DATA);
			JSONArray jsonWriteRes = obj.getJSONArray("writeResults");
			int nn = jsonWriteRes.length();
			
			for (int i = 0; i < nn; ++i) {
				JSONObject dataRes = jsonWriteRes.getJSONObject(i);
				// Maps each written id to its "s" status text.
				strOut.put(dataRes.get("id").toString(),dataRes.get("s").toString());

			}
		
		} catch (Exception e11) {
			log("Eccezione: " + e11.getMessage());
			e11.printStackTrace();
		}

		// The caller always gets a non-empty map; "*Error" marks that no write result was parsed.
		if (strOut.size() == 0) strOut.put("*Error", "NO DATA");
		return	strOut;
    }


    // ************************************************************************
    // ************ TEST **************
    // ************ MAIN per test locale
    // *************************************************************************

    public static void main(String[] args) throws Exception {
    	//  Le variabili impostate nel main permettono di effettuare test rapidi sul Metodo direttamente dal ambiente di sviluppo

		final KepMan vKepwareManager;
		vKepwareManager = new KepMan();
		final HashMap<String,String> mappa = new HashMap<String,String>();
		try {
			// Arguments are address, port, readPath, writePath. VAR and VAL reuse the third and
			// fourth. Missing arguments are logged and leave the map partly filled.
			mappa.put("Indirizzo", args[0].toString());
			mappa.put("PortaOut", args[1].toString());
			mappa.put("readPath", args[2].toString());
			mappa.put("writePath", args[3].toString());
			mappa.put("VAR", args[2].toString());
			mappa.put("VAL", args[3].toString());

		} catch (Exception e) {
			vKepwareManager.log(e.getMessage());
		}

		vKepwareManager.log(mappa.toString());

		if (vKepwareManager.init(mappa)) {
			vKepwareManager.log("Richiedente avviato correttamente.");
			// lancia thread per richieste sincrone
			Thread writingTrd = new Thread() {
				
				KepMan sPass = vKepwareManager;
				final String trdVar = (String)mappa.get("VAR");
				final String trdVal = (String)mappa.get("VAL");
				ArrayList<String> vValList = new ArrayList<String>();
				
				@Override
				public void run() {
						
					// Polling starts only when VAL is "*READ" and VAR is not empty. The loop then
					// reads every 5 seconds without end.
					if (!"".equals(trdVar) && "*READ".equals(trdVal)) {
						vValList.add(trdVar);
					}
					
					while (true) {
						if (vValList.size()>0) {
								try {
									Hashtable<String, KepVar> vReadResHash = sPass.getValues(vValList);			
									sPass.log(vReadResHash.toString());
								} catch (Exception E) {sPass.log(E.getMessage());}
						}
						try {Thread.sleep(5000);} catch (InterruptedException ex) {sPass.log(ex.getMessage());} 						
					}

				}
				
			}; 
			writingTrd.start();

		} else {
			vKepwareManager.log("Richiedente NON avviato.");
		}
    }
}
