// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package Telbetix.smeui.wscspi.datastructure.interfaces;

import Telbetix.smeui.wscspi.interfaces.SPIWsCFrameworkInterface;

import java.util.HashMap;

/** A web-service connector section: endpoint, HTTP settings, configuration and subsections. */
public interface SezInterface {

	boolean init(SPIWsCFrameworkInterface framework, String id, String name);

	String getId();

	String getName();

	String getPluginClass();

	int getType();

	String getTOgg();

	String getPgm();

	String getOgg();

	String getUrl();

	String getHttpMode();

	String getHttpAuthMode();

	String getHttpAuthUser();

	String getHttpAuthPassword();

	int getTimeout();

	SezConfInterface getConf();

	/** Subsections by id. */
	HashMap<String, SubInterface> getSubTable();

	void log(String text);
}
