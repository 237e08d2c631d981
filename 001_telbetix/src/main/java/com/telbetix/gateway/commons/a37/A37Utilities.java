package com.telbetix.gateway.commons.a37;

import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;
import Telbetix.smeui.iotspi.interaction.SPIIoTNotice;

import com.google.gson.Gson;
import com.telbetix.gateway.models.config.Sez;
import com.telbetix.gateway.models.config.Sub;

/**
 * Helpers on A37 events and notices.
 */
public class A37Utilities {

	public static String evtToJson(SPIIoTEvent event) {
		return new Gson().toJson(event);
	}

	public static String evtToJson(SPIIoTNotice notice) {
		return new Gson().toJson(notice);
	}

	/**
	 * Time to live of an event of a sub-section: the most specific level that sets an event policy
	 * (the sub-section, then the section, then the defaults) gives the TTL in milliseconds. Null
	 * when that TTL is not a number, so the sender's default applies.
	 */
	public static Long calculateTTL(Sez sez, String subId, String defaultEvtPolicy, String defaultEvtTTL) {
		String ttl = defaultEvtTTL;
		Sub sub = (sez == null || subId == null) ? null : sez.getSubTable().get(subId);
		if (sub != null && !isEmpty(sub.getEvtPol())) {
			ttl = sub.getEvtTTL();
		} else if (sez != null && !isEmpty(sez.getEvtPol())) {
			ttl = sez.getEvtTTL();
		} else if (isEmpty(defaultEvtPolicy)) {
			ttl = null;
		}
		try {
			return ttl == null ? null : Long.valueOf(ttl.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static boolean isEmpty(String value) {
		return value == null || value.trim().isEmpty();
	}
}
