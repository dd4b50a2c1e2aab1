/*
 * Checks BzCRC's answer to a record 11 challenge: a 14-byte record 10 frame of EOT, STX, "10",
 * ESC, four hex digits shaped by the rotation characters, four more hex digits and ETX. Frames
 * that are not challenges give an empty array.
 */
package de.belrotia.posper_lib.scale;

import static org.junit.jupiter.api.Assertions.*;

import de.belrotia.posper_lib.resources.Dialog6Config;

import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BzCRCTest {

    @BeforeAll
    static void configure() {
        // Creates an empty Dialog6Config once, so that a configuration instance exists before
        // BzCRC is used.
        Dialog6Config.createInstance(new Properties());
    }

    /** A record 11 challenge as Statemachine.processFrame11 hands it on: without STX and ETX. */
    private static byte[] challenge(char rotateChallenge, char rotateKey) {
        // Layout: record number "11", ESC, "2", then the challenge rotation character and the key
        // rotation character.
        return new byte[] {'1', '1', 0x1B, '2', (byte) rotateChallenge, (byte) rotateKey};
    }

    @Test
    void challengeIsAnsweredAsRecord10() throws InterruptedException {
        byte[] out = new BzCRC().getCRC(challenge('A', '3'));
        assertEquals(14, out.length);
        assertArrayEquals(new byte[] {0x04, 0x02, '1', '0', 0x1B}, Arrays.copyOfRange(out, 0, 5));
        // AFFE rotated left by 10 bits
        assertEquals("FABF", new String(out, 5, 4));
        assertTrue(new String(out, 9, 4).matches("[0-9A-F]{4}"));
        assertEquals(0x03, out[13]);
        // With '0' as the challenge rotation the four digits stay AFFE, while 'A' turned them by
        // 10 bits.
        assertEquals("AFFE", new String(new BzCRC().getCRC(challenge('0', '3')), 5, 4));
    }

    @Test
    void frameThatIsNoChallengeGetsNoAnswer() throws InterruptedException {
        // The first frame lacks the ESC after "11" and the second has "1" instead of "2" after it,
        // so neither counts as a challenge.
        assertEquals(0, new BzCRC().getCRC(new byte[] {'1', '1', '2', '2', '0', '0'}).length);
        assertEquals(0, new BzCRC().getCRC(new byte[] {'1', '1', 0x1B, '1', '0', '0'}).length);
    }
}
