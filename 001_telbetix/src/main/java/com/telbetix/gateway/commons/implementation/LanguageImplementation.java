/*
 * Builds a display string from a default text and parameters. It uses either positional %n
 * placeholders or String.format, and when there is no text it falls back to the key followed by
 * the parameters.
 */
package com.telbetix.gateway.commons.implementation;

import com.telbetix.service.commons.LanguageService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.enterprise.context.ApplicationScoped;

@ApplicationScoped
public class LanguageImplementation implements LanguageService {
	
	private static final long serialVersionUID = 1L;

	@Override
	public String getTranslation(String key, String defaultValue, Object... params) {
		
		StringBuilder b = new StringBuilder();
		String value = defaultValue;
		if (value != null) {
			if (params != null && params.length > 0) {
				
				// Matches a percent sign followed by one digit; a single match switches the text
				// to positional replacement.
				Pattern p = Pattern.compile("%\\d");
				Matcher m = p.matcher(value);
				
				// positional placeholders (%0, %1, ...) take precedence over String.format
				if (m.find()) {						
					for(int i=0;i<params.length;i++){   
						// For example, "Hi %0 and %1" with ("Ann", 2) becomes "Hi Ann and 2".
						value = value.replace("%" + i, params[i]+"");   
					}
				} else {
					value = String.format(value, params);
				}
			}
			b.append(value);
		} else {
			b.append(key);
			
			if (params != null && params.length > 0) {
				b.append(" with params: ");
				for (Object arg : params) {
					b.append(arg).append(" ");
				}
			}
		}
		
		// The trim drops the trailing space added after the last parameter in the key fallback.
		return b.toString().trim();
	}

}
