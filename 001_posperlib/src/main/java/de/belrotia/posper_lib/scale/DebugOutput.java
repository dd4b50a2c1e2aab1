/*
 * Logs byte data at TRACE level, writing one hex entry per byte and then one character entry per
 * byte. The buffer variant reads from a rewound duplicate, so the caller's position is not moved.
 */
package de.belrotia.posper_lib.scale;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public class DebugOutput {
	private final Logger logger = Logger.getLogger(getClass().getName());
	
	public void printByteArray(byte[] buf) {
		int len = buf.length;
		for (int i = 0; i < len; i++) {
			logger.trace(String.format("[%02x]",buf[i]));	
		}
		for (int i = 0; i < len; i++) {
			logger.trace(String.format("[%c]",(char)buf[i]));	
		}
		logger.trace(String.format(" >> Len[%02d]\n",len));
	}
	
	public void printByteBuffer(ByteBuffer bb) {
		byte[] ba = new byte[bb.capacity()];
		ByteBuffer bbc = bb.duplicate();
		bbc.rewind();
		bbc.get(ba);
		for (int i = 0; i < ba.length; i++) {
			logger.trace(String.format("[%02x]",ba[i]));	
		}
		for (int i = 0; i < ba.length; i++) {
			logger.trace(String.format("[%c]",(char)ba[i]));	
		}
	}
}
