/*
 * Connects a set of configured subs to a KepMan tag manager and translates each sub's variable
 * names to manager tags and back. postInit must run first: it fills the sub map, reads the Grouped
 * flag, creates the manager and registers this object for its events and log lines. invoke serves
 * one sub per request, sending all writes to the manager in one batch and then all reads in one
 * batch, and returns the results under variable names. fireKepEvent goes the other way: it turns
 * each buffered manager change into events for every sub that knows the key, optionally reading
 * linked return variables and either firing them separately or folding them into one event. A main
 * method drives the plugin standalone by calling invoke in an endless loop.
 */
package com.telbetix.iotspi.kepwareplugin;

import Telbetix.smeui.iotspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubConfInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorInput;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorResponse;
import Telbetix.smeui.iotspi.interaction.HTTPSPIIoTConnectorAdapter;
import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;
import Telbetix.smeui.iotspi.interaction.SPIIoTNotice;

import com.telbetix.iotspi.kepman.KepMan;
import com.telbetix.iotspi.kepman.KepVar;
import com.telbetix.iotspi.kepman.listener.KepManEvent;
import com.telbetix.iotspi.kepman.listener.KepManListener;
import com.telbetix.iotspi.kepman.listener.LogReceiverInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The Class KepwarePlugin.
 */
public class KepwarePlugin extends HTTPSPIIoTConnectorAdapter implements KepManListener, LogReceiverInterface {
    /**
     * Manager that owns the tag connection; it is created in postInit, and every read, write and
     * HTTP call goes through it.
     */
    private KepMan iManager = null;
    /**
     * Maps sub id to KepSub; each KepSub holds the name-to-tag mapping that invoke and
     * fireKepEvent use in both directions.
     */
    private HashMap<String, KepSub> subs = null;
    /**
     * Host Sez given to postInit. It may be null, as in main, and then logging falls back to
     * standard output and Grouped is read from the connector conf.
     */
    private SezInterface aSez = null;

    @Override
    public SezInterface getSez() {
        return aSez;
    }

    /**
     * When true, a tag change and the values read for its return variables go out as one event.
     * When false, each goes out as its own event, with the change first.
     */
    private boolean iGrouped = false;

    @Override
    public boolean ping() {
        // True once postInit has created the manager, even if the manager's init then failed.
        return iManager != null;
    }

    @Override
    public boolean unplug() {
        // Reports success without closing the manager or clearing the sub map.
        return true;
    }

    @Override
    public void logForward(String aText) {
        // Receives the manager's log lines through the listener registered in postInit and sends
        // them to the same sink as the plugin's own messages.
        log(aText);
    }

    public void log(String aText) {
        // Messages go to the Sez log when a Sez was supplied, and to standard output otherwise.
        if (getSez() != null) {
            getSez().log(aText);
        }
        else {
            System.out.println(aText);
        }
    }

    @Override
    public boolean postInit(SezInterface iSez, IoTConnectorConf aConnectorConf) {
        aSez = iSez;
        boolean vReturnValue = false;
        try {
            // The map is rebuilt on each call, so subs from an earlier postInit are dropped.
            subs = new HashMap<String, KepSub>();

            // Grouped
            if (aSez != null) {
                // Only the exact string "1" turns grouping on; null, "0" or any other value leaves
                // it false. The Sez conf is used instead of the connector conf whenever a Sez is
                // present.
                String value = aSez.getConf().getValue("Grouped");
                if (value != null && "1".equals(value)) iGrouped = true;
            }
            else {
                String groupedAsStr = aConnectorConf.getData("Grouped");
                if ("1".equals(groupedAsStr)) iGrouped = true;
            }

            // creo e inizializzo il manager
            iManager = new KepMan();
            // Registering before init lets the manager send change events to fireKepEvent and log
            // lines to logForward as soon as it starts.
            iManager.addKepwareManagerListener(this);
            iManager.addLogListener(this);

            // aggiungo le sub
            ArrayList<SubInterface> vSubList = aConnectorConf.getSubList();
            log("Sub da aggiungere: " + vSubList.size());

            // A repeated sub id replaces the earlier KepSub, since the map keeps one entry per id.
            for (SubInterface vSub : vSubList) {

                SubConfInterface vSubConf = vSub.getConf();

                KepSub ks = new KepSub();
                ks.setConf(vSubConf);
                subs.put(vSub.getId(), ks);
                log("Aggiunta sub: " + vSub.getId());
            }

            // init
            if (iManager.init(new HashMap<String, String>(aConnectorConf.getPropertyTable()))) {
                // Success depends only on the manager's init, which gets a copy of the connector's
                // property table. An exception anywhere above lands in the catch and leaves the
                // result false.
                vReturnValue = true;
            }

        }
        catch (Exception e) {
            log("Error postInit: " + e.getMessage());
            e.printStackTrace();
        }

        return vReturnValue;
    }

    @Override
    public IoTConnectorResponse invoke(IoTConnectorInput request) {
        IoTConnectorResponse response = new IoTConnectorResponse();
        String vVarName;
        String vVarValue;
        String subId = request.getSubId();
        // Each key is a variable name, and its value is either the marker *READ or the value to
        // write.
        Set<String> commands = request.getKeys();

        log("Arrivata richiesta da K10: " + subId);

        // An unknown sub id yields an empty response and only a log line.
        KepSub sub = subs.get(subId);
        if (null != sub) {
            ArrayList<String> vValReadList = new ArrayList<String>();
            HashMap<String, String> valuesToWrite = new HashMap<String, String>();
            String indTag;
            for (Iterator<String> it = commands.iterator(); it.hasNext();) {
                vVarName = it.next();
                vVarValue = request.getData(vVarName);

                // Names are resolved to tags first. A name the sub cannot map adds an *Error entry
                // and is skipped, and the remaining names are still processed.
                if (vVarValue.equals("*READ")) {
                    try {
                        indTag = sub.getInd(vVarName);
                        if (indTag == null) {
                            response.addData("*Error", "Nome non valido");
                            continue;
                        }
                        vValReadList.add(indTag);
                    }
                    catch (Exception e) {
                        response.addData("*Error", e.getMessage().toString());
                        e.printStackTrace();
                        continue;
                    }
                }
                else {
                    // mi preparo per scrivere tutti i dati insieme al KepMan
                    try {
                        indTag = sub.getInd(vVarName);
                        if (indTag != null) {
                            // Writes are keyed by tag, so if two names map to the same tag, only
                            // the later value is kept.
                            valuesToWrite.put(indTag, vVarValue);
                        }
                        else {
                            response.addData("*Error", "Nome non valido");
                        }
                    }
                    catch (Exception e) {
                        response.addData("*Error", e.getMessage().toString());
                        log(e.getMessage().toString());
                        e.printStackTrace();
                    }
                }
            }

            // scrivo i dati con il KepMan
            if (valuesToWrite.size() > 0) {
                HashMap<String, String> responseWrite = new HashMap<String, String>();

                try {
                    responseWrite = iManager.setValues(valuesToWrite);

                    Iterator<Map.Entry<String, String>> writeResults = responseWrite.entrySet().iterator();
                    while (writeResults.hasNext()) {
                        Map.Entry<String, String> pairs = writeResults.next();
                        response.addData(sub.getName(pairs.getKey()), pairs.getValue());
                    }
                }
                catch (Exception e) {
                    // String.valueOf turns a null exception message into the text "null" instead
                    // of failing.
                    response.addData("*Error", String.valueOf(e.getMessage()));
                    log(e.getMessage().toString());
                    e.printStackTrace();
                }
            }

            // leggo i dati con il KepMan
            if (vValReadList.size() > 0) {
                Hashtable<String, KepVar> vReadResHash = null;
                try {
                    // A failed read is only logged, so the response carries neither the requested
                    // values nor an *Error entry for them.
                    vReadResHash = iManager.getValues(vValReadList);
                }
                catch (Exception e) {
                    log("Errore: " + e.getMessage());
                    e.printStackTrace();
                }

                if (vReadResHash != null) {
                    Set<String> myKeySet = vReadResHash.keySet();
                    String vNomeVar;
                    for (String key : myKeySet) {
                        KepVar tmpKepVar = vReadResHash.get(key);
                        // The manager answers by tag and getName maps the tag back to a name; a
                        // tag with no name in this sub is logged and left out of the response.
                        vNomeVar = sub.getName(tmpKepVar.getNome());
                        if (vNomeVar != null && vNomeVar.length() > 0) {
                            response.addData(vNomeVar, tmpKepVar.getValore());
                        }
                        else {
                            log("Errore: chiave dopo lettura sconosciuta: " + tmpKepVar.getNome());
                        }
                    }
                }
            }
        }
        else {
            log("Errore sub non trovata: " + subId);
        }

        return response;
    }

    @Override
    public void fireKepEvent(KepManEvent aEvt) {
        String vSubId = null;
        String vRetVars = null;
        String indRetVar = null;

        // The buffer maps each changed key to its timestamp, quality and value fields, which are
        // parsed below. A non-numeric timestamp or quality throws out of this method, and the rest
        // of the buffer is not processed.
        HashMap<String, HashMap<String, String>> coppia = aEvt.getBuffer();
        for (Map.Entry<String, HashMap<String, String>> entry : coppia.entrySet()) {
            String vInd = entry.getKey();
            boolean foundSub = false;
            boolean foundInd = false;
            // cerco subid
            for (Map.Entry<String, KepSub> sub : subs.entrySet()) {

                if (sub.getValue().containsName(vInd)) {
                    foundInd = true;
                    vSubId = sub.getKey();
                    if (vSubId != null) {
                        foundSub = true;
                        HashMap<String, String> vValue = entry.getValue();
                        Long ts = Long.parseLong(vValue.get("timestamp"));
                        Integer qu = Integer.parseInt(vValue.get("quality"));

                        SPIIoTEvent vMainEvt = new SPIIoTEvent(vSubId, ts, qu);
                        vMainEvt.setData(sub.getValue().getName(vInd), vValue.get("value").toString());

                        // controllo retVal
                        vRetVars = sub.getValue().getRet(vInd);
                        // A non-null return list names variables whose current values are read
                        // from the manager and sent along with this change.
                        if (vRetVars != null) {

                            // faccio la fire dell'evento "padre" solo se rispetto
                            // ai tag di ritorno non e' richiesta la trama comune
                            if (!iGrouped) {
                                // Without grouping, the change itself goes out first, ahead of the
                                // return values.
                                fireEventToTelbetix(vMainEvt);
                            }

                            // controllo i vari nomi
                            String[] vVarRet = vRetVars.split(";");

                            // The list holds semicolon-separated variable names; for "A;B" both
                            // names are mapped to tags. A name the sub does not know is logged and
                            // skipped, so only known tags are read.
                            ArrayList<String> vRetVarList = new ArrayList<String>();
                            for (int i = 0; i < vVarRet.length; i++) {

                                if ((sub.getValue()).containsInd(vVarRet[i])) {
                                    indRetVar = (sub.getValue()).getInd(vVarRet[i]);
                                    vRetVarList.add(indRetVar);
                                    log("OK: chiave retVal: " + vVarRet[i] + " " + indRetVar);
                                }
                                else {
                                    log("Errore: chiave retVal sconosciuta: " + vVarRet[i]);
                                }
                            }
                            // This read is not caught here: a failure leaves the method, and the
                            // events not yet built for the buffer are not fired.
                            Hashtable<String, KepVar> values = iManager.getValues(vRetVarList);

                            Set<String> myKeySet = values.keySet();
                            String vVarName;
                            for (String key : myKeySet) {
                                KepVar tmpKepVar = values.get(key);
                                vVarName = sub.getValue().getName(tmpKepVar.getNome());
                                if (vVarName != null && vVarName.length() > 0) {
                                    if (!iGrouped) {
                                        // Without grouping, each return value goes out as a
                                        // separate event that carries the timestamp from its read
                                        // and no quality.
                                        SPIIoTEvent vRetEvent = new SPIIoTEvent(vSubId,
                                                Long.valueOf(tmpKepVar.getTimestamp()));
                                        vRetEvent.setData(vVarName, tmpKepVar.getValore());
                                        fireEventToTelbetix(vRetEvent);
                                    }
                                    else {
                                        // With grouping, the change event collects every return
                                        // value. For "A;B" it ends up with three entries (the
                                        // changed variable, A and B) and is fired once below.
                                        vMainEvt.setData(vVarName, tmpKepVar.getValore());
                                    }
                                }
                                else {
                                    log("Errore: chiave retVal sconosciuta: " + tmpKepVar.getNome());
                                }
                            }

                            if (iGrouped) {
                                // faccio la fire dell'evento "padre" dopo che ho aggiunto
                                // i valori letti dai retVal se rispetto
                                // ai tag di ritorno e' richiesta la trama comune
                                fireEventToTelbetix(vMainEvt);
                            }

                        }
                        else {
                            // non c'e' retVal
                            fireEventToTelbetix(vMainEvt);
                        }
                    }
                }
            }
            // foundInd means some sub knows the key, and foundSub also requires a non-null sub id.
            if (!foundInd) {
                log("Errore: evento KepMan con chiave sconosciuta: " + vInd);
            }
            else if (!foundSub) {
                log("Errore: evento KepMan con SubId non trovata ");
            }

        }// for piu' generale: analizza l'intero buffer di coppie
    }

    /**
     * Notices are dropped, because the override does nothing.
     */
    @Override
    public void fireNoticeToTelbetix(SPIIoTNotice aNotice) {
    }

    /**
     * Ciclo la richiesta fino al finire dei tempi.
     */
    public static void main(String[] args) {
        // Runs the plugin standalone with the Sez left null, so all logging goes to standard
        // output.
        final KepwarePlugin vPlugin = new KepwarePlugin();

        // conf variabili
        IoTConnectorConf vConf = new IoTConnectorConf();
        try {
            // The arguments are address, out port, Grouped, variable and value, in that order. A
            // missing argument throws, the error is logged, and the keys after it are not added.
            vConf.addData("Indirizzo", args[0].toString());
            vConf.addData("PortaOut", args[1].toString());
            vConf.addData("Grouped", args[2].toString());
            vConf.addData("VAR", args[3].toString());
            vConf.addData("VAL", args[4].toString());
        }
        catch (Exception e) {
            vPlugin.log(e.getMessage());
        }

        // init comes from the adapter. A true result starts the looping thread; otherwise only a
        // message is printed.
        if (vPlugin.init(null, vConf)) {

            Thread writingTrd = new Thread() {
                KepwarePlugin sPass = vPlugin;
                final String trdVar = vConf.getData("VAR");
                final String trdVal = vConf.getData("VAL");

                @Override
                public void run() {
                    while (true) {
                        // With an empty variable name the loop only sleeps. Otherwise it passes
                        // the configured variable and value to invoke every five seconds.
                        if (!"".equals(trdVar)) {
                            IoTConnectorInput c = new IoTConnectorInput();
                            c.addData(trdVar, trdVal);
                            vPlugin.invoke(c);
                        }
                        try {
                            Thread.sleep(5000L);
                        }
                        catch (InterruptedException ex) {
                            // An interrupt is logged and the loop continues, since nothing inside
                            // it ever breaks out.
                            sPass.log(ex.getMessage());
                        }
                    }
                }
            };
            writingTrd.start();
        }
        else {
            System.out.println("Plugin non inizializzato.");
        }

    }

    @Override
    public void manageRequest(HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
        // Servlet requests are handed straight to the manager, so postInit must have created it
        // first.
        iManager.manageRequest(servletRequest, servletResponse);
    }
}
