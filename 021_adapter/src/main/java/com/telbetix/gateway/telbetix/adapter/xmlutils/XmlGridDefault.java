/*
 * Converts a Gson JsonObject into a TelbetixTable by handing it to the injected DataTransformer;
 * getListFile returns the transformer's result directly.
 */
package com.telbetix.gateway.telbetix.adapter.xmlutils;

import com.google.gson.JsonObject;
import com.telbetix.gateway.commons.transformer.DataTransformer;

import it.smea.transformer.table.TelbetixTable;
import it.smea.transformer.table.TelbetixTableImpl;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

public class XmlGridDefault {

	TelbetixTable table; 

	@Inject
	private DataTransformer transformer;

	@PostConstruct
	public void postInit() {

		this.table = new TelbetixTableImpl();

	}

	public TelbetixTable getListFile(JsonObject jsonData) {

		return transformer.JsonToTelbetixTable(jsonData);

	}

}
