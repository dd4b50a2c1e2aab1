package de.belrotia.posper_lib.scale;

/**
 * Dialog6Result holds the result of one weighing, as returned by Dialog6.getWeight
 */
public class Dialog6Result {

    /**
     * Weight
     */
    private double weight = 0;
    /**
     * Total price
     */
    private double totalPrice = 0;
    /**
     * Scale error code
     */
    private String errorCode = "00";

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public double getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(double totalPrice) {
        this.totalPrice = totalPrice;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
