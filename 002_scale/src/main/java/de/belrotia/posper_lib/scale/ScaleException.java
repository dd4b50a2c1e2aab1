/*
 * Checked exception that scale operations declare, built with or without a message.
 */
package de.belrotia.posper_lib.scale;

public class ScaleException extends Exception {

    public ScaleException() {}

    public ScaleException(String msg) {
        super(msg);
    }
}
