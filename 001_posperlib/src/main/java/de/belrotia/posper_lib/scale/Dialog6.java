package de.belrotia.posper_lib.scale;

public interface Dialog6 extends Scale{
	/**
	 * Liest das aktuelle Gewicht
	 *
	 * @return Dialog6Result
	 */
	public Dialog6Result getWeight(Double pricePerUnit);

    /**
     * @param pricePerUnit
     * @param tare
     * @return 
     */
    public Dialog6Result getWeight(Double pricePerUnit, int tare);

	/**
	 * @param pricePerUnit
	 * @param tare
	 * @param text
	 * @return 
	 */
    public Dialog6Result getWeight(Double pricePerUnit,int tare, String text);

}
