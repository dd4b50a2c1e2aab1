/*
 * Checks that Dialog6Config takes its settings from the Properties object given to createInstance,
 * and how it turns text values into bytes, numbers and flags. Each test builds a fresh instance
 * through the config helper, after which getInstance returns that instance. A missing key reads as
 * an empty string and an unparsable number reads as zero.
 */
package de.belrotia.posper_lib.resources;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class Dialog6ConfigTest {

    /**
     * Takes keys and values in turn, so "a","x","b","y" sets a=x and b=y; an odd count fails on
     * the missing last value.
     */
    private static Dialog6Config config(String... keysAndValues) {
        Properties props = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            props.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return Dialog6Config.createInstance(props);
    }

    @Test
    void settingsAreReadFromTheCallersProperties() {
        Dialog6Config config = config("scaleSecret", "bytes:18,-52", "scalePollPrice", "2.49",
                "scaleServerMode", "poll", "scaleDialog6UseRec71", "true");
        assertSame(config, Dialog6Config.getInstance());
        assertEquals("true", config.getProperty("scaleDialog6UseRec71"));
        assertEquals("", config.getProperty("missing"));
        assertArrayEquals(new byte[] {18, -52}, config.getScaleSecret());
        assertEquals(2.49, config.getPollPrice());
        assertTrue(config.isPollMode());
    }

    @Test
    void bytesValuesAndTextValues() {
        Dialog6Config config = config("a", "bytes:1,2,3", "b", "AB");
        // A value with the "bytes:" prefix is read as comma-separated decimal bytes.
        assertArrayEquals(new byte[] {1, 2, 3}, config.getPropertyAsBytes("a"));
        // A value without the prefix gives the bytes of its text, so "AB" gives 65 and 66.
        assertArrayEquals(new byte[] {'A', 'B'}, config.getPropertyAsBytes("b"));
    }

    @Test
    void secretThatIsNotTwoBytesFallsBackToTheDefault() {
        // "bytes:1,2,3" holds three bytes, so it gives the same default as a missing key.
        assertArrayEquals(new byte[] {0, 0}, config("scaleSecret", "bytes:1,2,3").getScaleSecret());
        assertArrayEquals(new byte[] {0, 0}, config().getScaleSecret());
    }

    @Test
    void missingOrBadNumbersGiveZero() {
        // "1,5" uses a comma as decimal point and does not parse, so it reads as 0.0, like the
        // empty price.
        Dialog6Config config = config("zeroThreshold", "1,5", "scalePollPrice", "");
        assertEquals(0.0, config.getZeroThreshold());
        assertEquals(0.0, config.getPollPrice());
        assertEquals(0.5, config("zeroThreshold", "0.5").getZeroThreshold());
        // Mode "push" is not poll mode.
        assertFalse(config("scaleServerMode", "push").isPollMode());
    }
}
