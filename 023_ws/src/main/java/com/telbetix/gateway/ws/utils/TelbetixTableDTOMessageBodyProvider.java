/*
 * Registers a JAX-RS provider for JSON request bodies that reuses the generic
 * TelbetixDataStructureDTOMessageBodyProvider, binding it to TelbetixTableDTO through getDTOClass.
 */
package com.telbetix.gateway.ws.utils;

import com.telbetix.service.dto.table.TelbetixTableDTO;

import javax.ws.rs.Consumes;
import javax.ws.rs.ext.Provider;

@Provider
@Consumes("application/json")
public class TelbetixTableDTOMessageBodyProvider extends TelbetixDataStructureDTOMessageBodyProvider<TelbetixTableDTO> {

	@Override
	public Class<TelbetixTableDTO> getDTOClass() {
		return TelbetixTableDTO.class;
	}
}
