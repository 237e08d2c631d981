package com.telbetix.iotspi.kepman;

/**
 * One tag as the Kepware server reads it back: its id, its value and its timestamp ("t").
 */
public class KepVar {

	private String nome;
	private String valore;
	private long timestamp;

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getValore() {
		return valore;
	}

	public void setValore(String valore) {
		this.valore = valore;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
