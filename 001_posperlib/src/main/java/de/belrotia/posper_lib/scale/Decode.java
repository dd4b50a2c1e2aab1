/*
 * Pulls frames out of a byte stream that are bounded by a leader and a trailer, using a two-state
 * machine. The state, the match counter and the frame buffer are kept between calls, so a frame
 * may arrive in pieces. HUNT matches the leader. LOCK stores bytes until the trailer matches, then
 * returns the stored bytes without the trailer and wipes the buffer.
 */
package de.belrotia.posper_lib.scale;

import java.nio.ByteBuffer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Decode {
	
	private final int HUNT = 1; 
	private final int LOCK = 2; 
	private final DebugOutput debugOutput;
	private int state = HUNT;
	private int seqCount = 0;
	private final int BUFFER_SIZE = 128;
	private final ByteBuffer frameBuffer = ByteBuffer.allocate(BUFFER_SIZE);
	private final byte ACK = 0x06; 
	private final byte NAK = 0x15;
	private final Logger logger = Logger.getLogger(getClass().getName()); 	

    public Decode() {
    	this.debugOutput = new DebugOutput();
    }
	
	/**
	 * Returns an empty array unless a frame completes during this call. For example, with lead
	 * {0x02}, trail {'\r','\n'} and input 02 '1' '2' '\r' '\n', the 02 moves the state to LOCK,
	 * four bytes are stored, the position steps back two and "12" is returned.
	 */
	public byte[] decodeProtocol(byte[] lead, byte[] trail, byte[] seq) {
		byte[] out = new byte[0];
				
		for (int i = 0; i < seq.length; i++) {
			switch (state) {
			case HUNT: 
				// A lone ACK or NAK byte seen in HUNT is answered with the ASCII text "06" or
				// "15", not with the raw byte.
				if ((1 == seq.length) && (ACK == seq[0])) {					
					logger.debug("ACK detected");
					out = "06".getBytes();
					return out;
				}
				if ((1 == seq.length) && (NAK == seq[0])) {					
					logger.debug("NAK detected");
					out = "15".getBytes();
					return out;
				}
				if (0 != lead.length) { 
					if (seq[i] != lead[seqCount]) { 
						seqCount = (seq[i] == lead[0]) ? 1 : 0; //Start Over, the byte may begin the leader
						logger.debug(String.format("HUNT seqCount %02d seq[i] %c",
								seqCount,(char)seq[i]));
						continue;
					}
				}
				seqCount++; //Found	
				logger.debug(String.format("HUNT seqCount %02d seq[i] %c\n",
						seqCount,(char)seq[i]));
				// With an empty leader, the first byte of each frame only switches the state to
				// LOCK and is not stored.
				if ((0 == lead.length) || (lead.length == seqCount)) {
					state = LOCK;
					seqCount = 0; //Start Over for Lock State				
				}
				break;
			case LOCK:
				if (0 != trail.length) {
					if (seq[i] != trail[seqCount]) {
						seqCount = (seq[i] == trail[0]) ? 1 : 0; //Start Over, the byte may begin the trailer
						writeByteBuf(frameBuffer,seq[i]); //Write Found byte to buffer
						logger.debug(String.format("LOCK seqCount %02d seq[i] %c\n",
								seqCount,(char)seq[i]));
						continue;
					}
				}
				seqCount++; //Found	
				writeByteBuf(frameBuffer,seq[i]); //Write byte to buffer				
				logger.debug(String.format("LOCK seqCount %02d seq[i] %c\n",
						seqCount,(char)seq[i]));
				if ((0 == trail.length) || (trail.length == seqCount)) {				
					logger.debug("Sequence Decoded");
					//Discard the Sequence from the Trailer 
					int pos = frameBuffer.position();
					// The step back is skipped when the buffer wrapped during the trailer and now
					// holds fewer bytes than were matched.
					if (seqCount <= pos) {						
						frameBuffer.position(pos-seqCount); //Step back to Discard Sequence
					}
					if (logger.getEffectiveLevel() == Level.TRACE) { 						
						debugOutput.printByteBuffer(frameBuffer); 
					}
					out = new byte[frameBuffer.position()];
					frameBuffer.rewind();
					frameBuffer.get(out);
					clearByteBuf(frameBuffer);					
					
					seqCount = 0; //Start Over HUNT
					state = HUNT;
				}
				break;
			}
		}		
		return out;
	}
	
	void clearByteBuf(ByteBuffer buf) {
		//Clear ByteBuffer and set Position to 0
		buf.position(0);
		buf.clear();
		for (int j = 0; j < buf.capacity(); j++) {
			buf.put((byte)0x00);
		}
		buf.position(0);
		buf.clear();	
	}
	
	void writeByteBuf(ByteBuffer buf, byte b) {
		// A full buffer is zeroed and restarted, so a frame longer than 128 bytes loses its
		// earlier bytes.
		if (buf.position() == buf.capacity()) { //Buffer is Full	
			clearByteBuf(buf);
		}		
		buf.put(b); //Add Character	
	}
}
