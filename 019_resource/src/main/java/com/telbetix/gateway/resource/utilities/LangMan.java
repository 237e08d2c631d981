/*
 * Supplies an application-scoped LanguageService that returns each request's default text
 * unchanged.
 */
package com.telbetix.gateway.resource.utilities;

import com.telbetix.service.commons.LanguageService;

import javax.enterprise.context.ApplicationScoped;

@ApplicationScoped
public class LangMan implements LanguageService {
	
	private static final long serialVersionUID =1L;
	
	@Override
	public String getTranslation(String key, String defaultValue, Object... params) {
		// Key and params are ignored, so any placeholders in defaultValue are never filled.
		return defaultValue;
	}

}
