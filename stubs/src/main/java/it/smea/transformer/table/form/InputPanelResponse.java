// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package it.smea.transformer.table.form;

import it.smea.transformer.TelbetixDataStructure;

/** The answer of an input panel (form). */
public class InputPanelResponse implements TelbetixDataStructure {
}
