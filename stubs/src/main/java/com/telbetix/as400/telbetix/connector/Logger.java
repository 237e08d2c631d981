// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md §7a).
package com.telbetix.as400.telbetix.connector;

/** Logger of the connection library; every service answers null, so nothing is called on it. */
public interface Logger {
}
