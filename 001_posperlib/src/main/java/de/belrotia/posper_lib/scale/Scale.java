package de.belrotia.posper_lib.scale;

import de.belrotia.posper_lib.scale.Exceptions.ScaleException;

public interface Scale {
	/**
	 * Liest das aktuelle Gewicht
	 *
	 * @return Gewicht
	 * @throws ScaleException
	 */
	public Double readWeight() throws ScaleException;

	public Double readPrecWeight() throws ScaleException;

	/**
	 * Setzt die Nulltara aud der Waage
	 */
	public void nullTare();

	/**
	 * Liefer den Namen des Gerätes
	 *
	 * @return Name
	 */
	public String getDeviceType();

	/**
	 * Beendet die Verbindung zur Waage und gibt sie frei
	 */
	public void close();

	/**
	 * @return String - die letzte Antwort der Waage
	 */
	public String getRawOutput();

}
