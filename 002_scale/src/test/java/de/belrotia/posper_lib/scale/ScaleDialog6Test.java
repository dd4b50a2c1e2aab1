/*
 * Runs ScaleDialog6's main in a separate JVM on the compiled classes and checks three things: it
 * prints the lower-case hex MD5 of its own class file and then its version, it exits with 0, and
 * getMD5sum gives the same digest.
 */
package de.belrotia.posper_lib.scale;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class ScaleDialog6Test {

    @Test
    void mainPrintsTheMd5OfItsClassFileAndItsVersion() throws Exception {
        Path classes = Paths.get("target", "classes");
        // Uses the running JVM's java binary and target/classes, so the classes must be compiled
        // before this test runs.
        Process main = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classes.toString(), ScaleDialog6.class.getName(), "/dev/ttyUSB0")
                .redirectErrorStream(true).start();
        // Error output is merged in, so any message on it breaks the exact comparison; reading to
        // the end before waitFor keeps the child from blocking on a full pipe.
        String output = new String(main.getInputStream().readAllBytes());
        assertEquals(0, main.waitFor());
        byte[] classFile = Files.readAllBytes(classes.resolve("de/belrotia/posper_lib/scale/ScaleDialog6.class"));
        String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(classFile));
        assertEquals(md5 + "\nVersion: 0.98\n", output);
        assertEquals(md5, new ScaleDialog6("/dev/ttyUSB0").getMD5sum());
    }
}
