package de.belrotia.posper_lib.scale.Exceptions;

/**
 * Lauched if Scales can't be initialized.
 *
 */
public class ScaleFatalException extends ScaleException {

    /**
     * Default DUMMY
     */
    private static final long serialVersionUID = 1L;

    public ScaleFatalException() {

	}

	public ScaleFatalException(String msg) {
		super(msg);
	}
	
	/**
	 * Public here, so any caller can wrap the underlying failure as fatal.
	 */
	public ScaleFatalException(String msg, Throwable cause) {
		super(msg,cause);
	}
}
