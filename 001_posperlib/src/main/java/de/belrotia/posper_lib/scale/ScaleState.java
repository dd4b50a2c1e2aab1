package de.belrotia.posper_lib.scale;

/**
 * Scale states for Dialog 6 protocol
 */
public enum ScaleState {

    /**
     * Authorisation requested
     */
    AUTH_REQ,
    /**
     * Authorisation in progress
     */
    AUTH_WAIT,
    /**
     * Authorisation confirmed
     */
    AUTH_CONFIRM,
    /**
     * Scale ready
     */
    RDY,
    /**
     * Scale error
     */
    SCALE_ERROR
}
