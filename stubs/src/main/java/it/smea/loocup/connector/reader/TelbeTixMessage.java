// Stand-in for an outside library type, written from the project's callers (spec/outside-libs.md).
package it.smea.loocup.connector.reader;

/**
 * A message with level (0..90), type ("INFO"/"ERROR"), text, full text, mode and gravity. Mode starts
 * as TN and gravity follows the type (ERROR for "ERROR", else INFO) until set.
 */
public class TelbeTixMessage {

	public enum Mode { TN }

	public enum Gravity { INFO, ERROR }

	private final int livello;
	private final String tipo;
	private final String message;
	private String fullMessage;
	private Mode mode = Mode.TN;
	private Gravity gravity;

	public TelbeTixMessage(int livello, String tipo, String message, String fullMessage) {
		this.livello = livello;
		this.tipo = tipo == null ? "" : tipo;
		this.message = message == null ? "" : message;
		this.fullMessage = fullMessage == null ? "" : fullMessage;
		this.gravity = "ERROR".equalsIgnoreCase(this.tipo) ? Gravity.ERROR : Gravity.INFO;
	}

	public int getLivello() { return livello; }
	public String getTipo() { return tipo; }
	public String getMessage() { return message; }
	public String getFullMessage() { return fullMessage; }
	public void setFullMessage(String fullMessage) { this.fullMessage = fullMessage == null ? "" : fullMessage; }
	public Mode getMode() { return mode; }
	public void setMode(Mode mode) { this.mode = mode; }
	public Gravity getGravity() { return gravity; }
	public void setGravity(Gravity gravity) { this.gravity = gravity; }

	@Override
	public String toString() {
		return gravity + "(" + livello + ") " + message;
	}
}
