/*
 * Checks that Decode keeps bytes across calls until a frame from lead to trail is complete. It
 * then returns the frame body without lead and trail.
 */
package de.belrotia.posper_lib.scale;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DecodeTest {

    private static final byte[] LEAD = {0x02};
    private static final byte[] TRAIL = {0x03};

    @Test
    void frameArrivingOverTwoCallsIsDecodedWithoutLeadAndTrail() {
        Decode decode = new Decode();
        // The 'x' before the lead is dropped, and the half frame yields nothing yet.
        assertEquals(0, decode.decodeProtocol(LEAD, TRAIL, new byte[] {'x', 0x02, '7', '2'}).length);
        assertArrayEquals("7200".getBytes(), decode.decodeProtocol(LEAD, TRAIL, new byte[] {'0', '0', 0x03}));
    }

    @Test
    void loneAckAndNakGiveTheirHexText() {
        Decode decode = new Decode();
        // An ACK or NAK byte on its own comes back as its two hex digits in text.
        assertArrayEquals("06".getBytes(), decode.decodeProtocol(LEAD, TRAIL, new byte[] {0x06}));
        assertArrayEquals("15".getBytes(), decode.decodeProtocol(LEAD, TRAIL, new byte[] {0x15}));
    }
}
