package com.telbetix.gateway.service.a38.plugin;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Qualifier;

/**
 * Qualifier marking the A38 plugin implementation
 */
@Qualifier
@Retention(RetentionPolicy.RUNTIME)
public @interface A38Plugin {

}
