package de.belrotia.posper_lib.scale;

/**
 * ScaleResult holds the results from communication with the scale
 */
public class ScaleResult {

    /**
     * Last received weight
     */
    private double scaleWeight = 0;
    /**
     * Last received total scale price
     */
    private double scalePrice = 0;
    /**
     * Price per unit
     */
    private double scalePricePerUnit = 0;
    /**
     * Tare
     */
    private double scaleTare = 0;
    /**
     * Scale error code
     */
    private String errorCode = "00";

    /**
     * Each instance also serves as the lock and wait/notify monitor shared by ScaleDialog6 and
     * Statemachine.
     */
    public ScaleResult() {
    }

    public double getScaleWeight() {
        return scaleWeight;
    }

    public void setScaleWeight(double scaleWeight) {
        this.scaleWeight = scaleWeight;
    }

    public double getScalePrice() {
        return scalePrice;
    }

    public void setScalePrice(double scalePrice) {
        this.scalePrice = scalePrice;
    }

    public double getScalePricePerUnit() {
        return scalePricePerUnit;
    }

    public void setScalePricePerUnit(double scalePricePerUnit) {
        this.scalePricePerUnit = scalePricePerUnit;
    }

    public double getScaleTare() {
        return scaleTare;
    }

    public void setScaleTare(double scaleTare) {
        this.scaleTare = scaleTare;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Zero all objects
     */
    public void zero() {
        // Statemachine calls this before handling every frame, and ScaleDialog6 before each weight
        // request. Fields a frame does not set therefore read as zero, and the error code reads as
        // "00", which the driver treats as no error.
        scaleWeight = 0;
        scalePrice = 0;
        scalePricePerUnit = 0;
        scaleTare = 0;
        errorCode = "00";
    }
}
