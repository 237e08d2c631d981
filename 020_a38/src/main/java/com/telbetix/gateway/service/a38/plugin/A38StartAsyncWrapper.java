/*
 * Runs the A38 plugin start on an EJB asynchronous thread so the wrapper's init does not block. It
 * waits for the microservice definition to become ready, then copies the wrapper's configuration
 * settings and subs into a connector conf. It initialises the plugin with both, registers the
 * wrapper as its event listener and marks it alive. Without a plugin it marks the wrapper not
 * alive, and the Future result always mirrors the alive flag.
 */
package com.telbetix.gateway.service.a38.plugin;

import Telbetix.smeui.wscspi.datastructure.interfaces.SubInterface;
import Telbetix.smeui.wscspi.datastructure.wscconnector.SPIWsCConnectorConf;

import java.util.Iterator;
import java.util.concurrent.Future;

import javax.ejb.AsyncResult;
import javax.ejb.Asynchronous;
import javax.ejb.Stateless;

@Stateless
public class A38StartAsyncWrapper {
  
  @Asynchronous
  public Future<Boolean> startWrapper(A38PluginWrapper wrapper) {
    
    boolean result=false;
    wrapper.logInfo("Starting A38 wrapper for section "
        + wrapper.getMicroserviceDefinition().getUuid());

    if (wrapper.plugin!=null) {
      // The configuration is asked through the hub, which the wrapper reaches only once its
      // registration thread has registered it (up to 60 s).
      for (int i = 0; i < 600 && !wrapper.getMicroserviceDefinition().isReady(); i++) {
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          // An interrupt ends the wait early, and the start goes on without the definition being
          // ready.
          break;
        }
      }
      SPIWsCConnectorConf connectorConf = new SPIWsCConnectorConf();
      // This first getConfiguration call reads and caches the configuration for the calls that
      // follow.
      for (String key : wrapper.getConfiguration().getConf().getKeys()) {
        connectorConf.addData(key, wrapper.getConfiguration().getConf().getValue(key));
      }
      Iterator<String> subTableIterator=wrapper.getConfiguration().getSubTable().keySet().iterator();
      while(subTableIterator.hasNext()) {
        // Each sub table entry is cast to SubInterface before being added to the connector conf.
        connectorConf.addSub((SubInterface) wrapper.getConfiguration().getSubTable().get(subTableIterator.next()));
      }

      wrapper.plugin.init(wrapper.getConfiguration(), connectorConf);
      // Registering the wrapper routes the plugin's events to its fieldEventPerformed.
      wrapper.plugin.addEventListener(wrapper);

      wrapper.setAlive(true);
      result=true;
    } else {
      wrapper.logInfo("A38 plugin external instance not connected");
      wrapper.setAlive(false);
      result=false;
    }
    return new AsyncResult<Boolean>(result);
   
  }
}
