// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package it.smea.transformer;

/** Common supertype of the data structures a FUN can return (table, tree, feedback, htm, form). */
public interface TelbetixDataStructure {
}
