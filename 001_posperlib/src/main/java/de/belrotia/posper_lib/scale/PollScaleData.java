/*
 * Loops, sleeping 300 ms per pass, until stop() sets the volatile flag from another thread. An
 * interrupt during the sleep is logged and the loop carries on.
 */
package de.belrotia.posper_lib.scale;

import org.apache.log4j.Logger;

public class PollScaleData implements Runnable {
	private volatile boolean stop = false;
	private final ScaleDialog6 m_scale;
	private final Logger logger = Logger.getLogger(getClass().getName());

	public PollScaleData(ScaleDialog6 scale) {
		this.m_scale = scale;
	}

	public void stop() {
		this.stop = true;
	}

	@Override
	public void run() {
		while (!this.stop) {
	 		try {
				Thread.sleep(300);
			} catch (InterruptedException ex) {
				logger.error("Interrupted", ex);
			}
		}
	}
}
