// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package it.smea.transformer.table;

/** Converter from a FUN answer to a table. The project only constructs it and calls nothing on it. */
public class FUNToTelbetixTable {
}
