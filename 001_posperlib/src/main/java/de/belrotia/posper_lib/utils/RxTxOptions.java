/*
 * Holds serial-port settings for the RXTX library, starting from the constructor defaults
 * (/dev/ttyUSB0, 9600 baud, 8 data bits, no parity, 1 stop bit, no flow control). setPortOptions
 * lays a comma-separated option string over those values, and the getters and
 * printSerialPortParams read the result. A second call to setPortOptions changes only the options
 * it names.
 */
package de.belrotia.posper_lib.utils;

import gnu.io.SerialPort;

/**
 * SerialPort Optionen fuer die Verwendung der RXTX-Bibliothek
 * 
 *
 */
public class RxTxOptions {
	private String port;
	private int speed;
	private int flowControl;
	private int parity;
	private int stopbits;
	private int databits;

	//init defaults
	public RxTxOptions() {
		port = "/dev/ttyUSB0";
		speed = 9600;
		flowControl = SerialPort.FLOWCONTROL_NONE;
		parity = SerialPort.PARITY_NONE;
		stopbits = SerialPort.STOPBITS_1;
		databits = SerialPort.DATABITS_8;
	}

	public void setPortOptions(String sPortScale)
	{
			
		// Example: "/dev/ttyS1,speed=19200,parity=EVEN" sets the port to /dev/ttyS1, the speed to
		// 19200 and the parity to EVEN, and every other field keeps its current value.
		String[] portopts = sPortScale.split(",");
		for (String opt : portopts) {
			
			String[] arg = opt.split("=");		
			// A token without '=' is taken as the port name. An empty token, as from ",,", goes to
			// the switch, matches no case and is ignored.
			if (arg.length == 1 && !arg[0].isEmpty()) {
				port = arg[0];
			} else {
				switch (arg[0]) {
				case "speed":
					try {
						speed = Integer.valueOf(arg[1]);
					} catch (NumberFormatException e) {
						// invalid value: keep current speed
					} catch (IndexOutOfBoundsException e) {
						// missing value: keep current speed
					}
					break;
				case "flowcontrol":
					// A key without a value, such as "parity", makes arg[1] throw
					// ArrayIndexOutOfBoundsException here. An unrecognised value leaves the field
					// unchanged.
					switch (arg[1]) {
					case "NONE":
						flowControl = SerialPort.FLOWCONTROL_NONE;
						break;
					case "RTSCTS":
						// The IN and OUT flags are combined with bitwise OR so the handshake
						// applies in both directions.
						flowControl = SerialPort.FLOWCONTROL_RTSCTS_IN
								| SerialPort.FLOWCONTROL_RTSCTS_OUT;
						break;
					case "XONXOFF":
						flowControl = SerialPort.FLOWCONTROL_XONXOFF_IN
								| SerialPort.FLOWCONTROL_XONXOFF_OUT;
						break;
					}
					break;
				case "stopbits":
					switch (arg[1]) {
					case "STOP_1":
						stopbits = SerialPort.STOPBITS_1;
						break;
					case "STOP_1_5":
						stopbits = SerialPort.STOPBITS_1_5;
						break;
					case "STOP_2":
						stopbits = SerialPort.STOPBITS_2;
						break;
					}
					break;
				case "databits":
					switch (arg[1]) {
					case "DATA_5":
						databits = SerialPort.DATABITS_5;
						break;
					case "DATA_6":
						databits = SerialPort.DATABITS_6;
						break;
					case "DATA_7":
						databits = SerialPort.DATABITS_7;
						break;
					case "DATA_8":
						databits = SerialPort.DATABITS_8;
						break;
					}
					break;
				case "parity":
					switch (arg[1]) {
					case "NONE":
						parity = SerialPort.PARITY_NONE;
						break;
					case "EVEN":
						parity = SerialPort.PARITY_EVEN;
						break;
					case "MARK":
						parity = SerialPort.PARITY_MARK;
						break;
					case "ODD":
						parity = SerialPort.PARITY_ODD;
						break;
					case "SPACE":
						parity = SerialPort.PARITY_SPACE;
						break;
					}
					break;
				}
			}
			
		}
	}

	public String getPort() {
		return this.port;
	}
	
	public int getSpeed() {
		return this.speed;
	}
	
	public int getFlowControl() {
		return this.flowControl;
	}
	
	public int getParity() {
		return this.parity;
	}

	public int getStopbits() {
		return this.stopbits;
	}

	public int getDatabits() {
		return this.databits;
	}
	
	
	/**
	 * Data bits, stop bits, parity and flow control are printed as raw RXTX integer constants, not
	 * as names.
	 */
	public String printSerialPortParams() {
		StringBuilder params = new StringBuilder();
		params.append("\nScalePort: ");
		params.append(getPort());
		params.append("\nBaudRate: ");
		params.append(getSpeed());
		params.append("\nDataBIts: ");
		params.append(getDatabits());
		params.append("\nStopBits: ");
		params.append(getStopbits());
		params.append("\nParity: ");
		params.append(getParity());
		params.append("\nFlowControl: ");
		params.append(getFlowControl());
		return params.toString();
	}
}
