/*
 * Checks that RxTxOptions.setPortOptions reads a comma-separated string. A token without "=" is
 * the port, and key=value tokens set speed, parity, stop bits, data bits and flow control by their
 * SerialPort constant names.
 */
package de.belrotia.posper_lib.utils;

import static org.junit.jupiter.api.Assertions.*;

import gnu.io.SerialPort;

import org.junit.jupiter.api.Test;

class RxTxOptionsTest {

    @Test
    void portAndOptionsAreTakenFromTheTokens() {
        RxTxOptions options = new RxTxOptions();
        options.setPortOptions("/dev/ttyS1,speed=19200,parity=EVEN,stopbits=STOP_2,databits=DATA_7,flowcontrol=RTSCTS");
        assertEquals("/dev/ttyS1", options.getPort());
        assertEquals(19200, options.getSpeed());
        assertEquals(SerialPort.PARITY_EVEN, options.getParity());
        assertEquals(SerialPort.STOPBITS_2, options.getStopbits());
        assertEquals(SerialPort.DATABITS_7, options.getDatabits());
        // RTSCTS sets both the input and the output RTS/CTS flags.
        assertEquals(SerialPort.FLOWCONTROL_RTSCTS_IN | SerialPort.FLOWCONTROL_RTSCTS_OUT, options.getFlowControl());
        assertTrue(options.printSerialPortParams().contains("\nScalePort: /dev/ttyS1\nBaudRate: 19200\n"));
    }

    @Test
    void badOrUnknownValuesKeepTheCurrentSetting() {
        RxTxOptions options = new RxTxOptions();
        // "fast" is not a number, "ODDISH" is no parity name, and the empty token and the unknown
        // key "baud" change nothing, so port /dev/ttyUSB0, speed 9600 and no parity remain.
        options.setPortOptions("speed=fast,parity=ODDISH,,baud=1200");
        assertEquals("/dev/ttyUSB0", options.getPort());
        assertEquals(9600, options.getSpeed());
        assertEquals(SerialPort.PARITY_NONE, options.getParity());
    }
}
