/*
 * Formats the current settings of a SerialPort as newline-prefixed label and value lines, in the
 * same layout as RxTxOptions.printSerialPortParams but without the port line.
 */
package de.belrotia.posper_lib.utils;

import gnu.io.SerialPort;

public class ScaleUtils {
	private ScaleUtils() {}
	
	
	public static String printSerialPortParams(SerialPort serialPort) {
		StringBuilder params = new StringBuilder();
		params.append("\nBaudRate: ");
		params.append(serialPort.getBaudRate());
		params.append("\nDataBIts: ");
		params.append(serialPort.getDataBits());
		params.append("\nStopBits: ");
		params.append(serialPort.getStopBits());
		params.append("\nParity: ");
		params.append(serialPort.getParity());
		params.append("\nFlowControl: ");
		params.append(serialPort.getFlowControlMode());
		return params.toString();
	}
}
