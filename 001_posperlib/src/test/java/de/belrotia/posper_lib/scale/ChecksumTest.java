/*
 * Checks that Checksum.calculateChecksum returns the upper-case hex MD5 of the seven listed class
 * files, read from the classpath and joined in the listed order. Also checks that toXorString XORs
 * two equal-length hex strings digit by digit, or returns an error text naming both lengths.
 */
package de.belrotia.posper_lib.scale;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class ChecksumTest {

    @Test
    void overallChecksumIsTheMd5OfTheListedClasses() throws Exception {
        ByteArrayOutputStream classes = new ByteArrayOutputStream();
        // The files are joined in this order, and any other order gives a different digest.
        for (Class<?> clazz : new Class<?>[] {BzCRC.class, Dialog6Result.class, RxTx.class,
                ScaleDialog6.class, ScaleResult.class, ScaleState.class, Statemachine.class}) {
            // The simple name plus ".class" resolves relative to the class's own package, so each
            // file is found beside its class.
            try (InputStream in = clazz.getResourceAsStream(clazz.getSimpleName() + ".class")) {
                classes.write(in.readAllBytes());
            }
        }
        String md5 = HexFormat.of().withUpperCase()
                .formatHex(MessageDigest.getInstance("MD5").digest(classes.toByteArray()));
        assertEquals(md5, new Checksum().calculateChecksum());
    }

    @Test
    void xorOfHexStrings() throws IOException {
        // Digit by digit: F^0=F, F^F=0, 0^0=0, 0^F=F, giving F00F.
        assertEquals("F00F", Checksum.toXorString("FF00", "0F0F"));
        assertEquals("Error length invalid [4] [2]\n", Checksum.toXorString("FF00", "0F"));
        // Two empty strings are also rejected, even though their lengths match.
        assertEquals("Error length invalid [0] [0]\n", Checksum.toXorString("", ""));
    }
}
