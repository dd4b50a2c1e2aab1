package de.belrotia.posper_lib.scale;

public interface Dialog6 extends Scale{
	/**
	 * Liest das aktuelle Gewicht
	 *
	 * @return DialogResult
	 */
	public Dialog6Result getWeight(Double maxGewicht);

    /**
     * @param maxGewicht
     * @param timeout
     * @return 
     */
    public Dialog6Result getWeight(Double maxGewicht, int timeout);

	/**
	 * @param maxGewicht
	 * @param timeout
	 * @param dataLength
	 * @return 
	 */
    public Dialog6Result getWeight(Double maxGewicht,int timeout, String dataLength);

}
