package de.belrotia.posper_lib.scale.Exceptions;

/**
 * Lauched if something goes wrong communicating with the scales
 *
 */
public class ScaleException extends Exception {

    /**
     * Default DUMMY
     */
    private static final long serialVersionUID = 1L;

    public ScaleException() {

	}

	public ScaleException(String msg) {
		super(msg);
	}

	/**
	 * Protected, so only subclasses and classes in this package can attach a cause.
	 */
	protected ScaleException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
