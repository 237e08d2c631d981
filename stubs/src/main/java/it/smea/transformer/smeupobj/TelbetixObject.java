// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package it.smea.transformer.smeupobj;

/**
 * An object reference "tipo;parametro;codice". The canonical constructor splits on the first two
 * ';' only, so ";;VO;COD_AGG;000011" has codice "VO;COD_AGG;000011". Getters never return null.
 */
public class TelbetixObject {

	private String tipo = "";
	private String parametro = "";
	private String codice = "";
	private String testo = "";
	private String exec = "";
	private String leaf = "";

	public TelbetixObject() {
	}

	public TelbetixObject(String canonicalForm) {
		if (canonicalForm != null) {
			String[] parts = canonicalForm.split(";", 3);
			tipo = parts[0];
			parametro = parts.length > 1 ? parts[1] : "";
			codice = parts.length > 2 ? parts[2] : "";
		}
	}

	public TelbetixObject(String tipo, String parametro, String codice) {
		setTipo(tipo);
		setParametro(parametro);
		setCodice(codice);
	}

	private static String nn(String s) {
		return s == null ? "" : s;
	}

	public String getTipo() { return tipo; }
	public void setTipo(String tipo) { this.tipo = nn(tipo); }
	public String getParametro() { return parametro; }
	public void setParametro(String parametro) { this.parametro = nn(parametro); }
	public String getCodice() { return codice; }
	public void setCodice(String codice) { this.codice = nn(codice); }
	public String getTesto() { return testo; }
	public void setTesto(String testo) { this.testo = nn(testo); }
	public String getExec() { return exec; }
	public void setExec(String exec) { this.exec = nn(exec); }
	public String getLeaf() { return leaf; }
	public void setLeaf(String leaf) { this.leaf = nn(leaf); }

	public String getCanonicalForm() {
		return tipo + ";" + parametro + ";" + codice;
	}

	@Override
	public String toString() {
		return getCanonicalForm();
	}
}
