package com.telbetix.gateway.ws.utils;

import com.telbetix.gateway.ws.rest.service.TelbetixWsResourceAsTelbetixCanonicalForm;

import it.smea.transformer.smeupobj.TelbetixObject;

public class ResourceTransformer {
	
	/**
	 * Maps a resource name to its canonical TelbetixObject. A null name throws NullPointerException
	 * at the switch, and an unrecognised name returns a new empty TelbetixObject.
	 */
	public static TelbetixObject decode(final String resource) {
		
		// This is the result for names that match no case.
		TelbetixObject telbetixObject = new TelbetixObject();
		switch (resource) {
			case "customers":
				telbetixObject = TelbetixWsResourceAsTelbetixCanonicalForm.CUSTOMERS.getTelbetixObject();
			break;
			
			case "colleagues":
				telbetixObject = TelbetixWsResourceAsTelbetixCanonicalForm.COLLEAGUES.getTelbetixObject();
			break;
			
			case "suppliers":
				telbetixObject = TelbetixWsResourceAsTelbetixCanonicalForm.SUPPLIERS.getTelbetixObject();
			break;
			
			case "users":
				telbetixObject = TelbetixWsResourceAsTelbetixCanonicalForm.USERS.getTelbetixObject();
			break;
				
			case "attributes":
				telbetixObject = TelbetixWsResourceAsTelbetixCanonicalForm.ATTRIBUTES.getTelbetixObject();
			break;

			default:
			break;
		}
		return telbetixObject;
	}
}
