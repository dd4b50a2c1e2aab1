package de.belrotia.posper_lib.scale;

// defines the contract to implement from the class needing comunication with the scale
public interface Scale {
    /**
     * Both weight reads report failures as ScaleException.
     */
    double readWeight() throws ScaleException;
    double readPrecWeight() throws ScaleException;
    String getRawOutput();
    void setPrice(float Price);
    float getPrice();
    void close();
}
