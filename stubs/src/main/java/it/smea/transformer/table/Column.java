// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package it.smea.transformer.table;

/**
 * A grid column: code, title, type, width, IO ("O" output, "H" hidden), display, fill, auto and
 * object type (first two characters the type, the rest the parameter). Attributes are never null.
 */
public class Column {

	private String code = "";
	private String text = "";
	private String tip = "";
	private String lun = "";
	private String IO = "";
	private String dpy = "";
	private String fill = "";
	private String aut = "";
	private String ogg = "";

	private static String nn(String s) {
		return s == null ? "" : s;
	}

	public String getCode() { return code; }
	public void setCode(String code) { this.code = nn(code); }
	public String getText() { return text; }
	public void setText(String text) { this.text = nn(text); }
	public String getTip() { return tip; }
	public void setTip(String tip) { this.tip = nn(tip); }
	public String getLun() { return lun; }
	public void setLun(String lun) { this.lun = nn(lun); }
	public String getIO() { return IO; }
	public void setIO(String io) { this.IO = nn(io); }
	public String getDpy() { return dpy; }
	public void setDpy(String dpy) { this.dpy = nn(dpy); }
	public String getFill() { return fill; }
	public void setFill(String fill) { this.fill = nn(fill); }
	public String getAut() { return aut; }
	public void setAut(String aut) { this.aut = nn(aut); }
	public String getOgg() { return ogg; }
	public void setOgg(String ogg) { this.ogg = nn(ogg); }

	@Override
	public String toString() {
		return "Column[" + code + "]";
	}
}
