/*
 * Checks that a PollScaleData runnable keeps its thread alive until stop is called. After that
 * call the thread ends within two seconds.
 */
package de.belrotia.posper_lib.scale;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PollScaleDataTest {

    @Test
    void pollThreadEndsAfterStop() throws InterruptedException {
        PollScaleData poll = new PollScaleData(new ScaleDialog6());
        Thread thread = new Thread(poll);
        thread.start();
        Thread.sleep(100);
        assertTrue(thread.isAlive());
        poll.stop();
        thread.join(2000);
        assertFalse(thread.isAlive());
    }
}
