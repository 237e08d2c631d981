// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md §8).
package com.telbetix.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks the service code of a class (a FUN's funzione, e.g. JA_00_51); read at run time. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Service {
	String value();
}
