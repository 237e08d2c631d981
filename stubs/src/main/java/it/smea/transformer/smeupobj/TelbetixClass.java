// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package it.smea.transformer.smeupobj;

/** An object class (tipo and parametro without a code); its canonical form is "tipo;parametro;". */
public class TelbetixClass {

	private String tipo = "";
	private String parametro = "";

	public String getTipo() { return tipo; }
	public void setTipo(String tipo) { this.tipo = tipo == null ? "" : tipo; }
	public String getParametro() { return parametro; }
	public void setParametro(String parametro) { this.parametro = parametro == null ? "" : parametro; }

	public String getCanonicalForm() {
		return tipo + ";" + parametro + ";";
	}

	@Override
	public String toString() {
		return getCanonicalForm();
	}
}
