package de.belrotia.posper_lib.scale;

import de.belrotia.posper_lib.resources.Dialog6Config;

import java.nio.ByteBuffer;

/**
 * Answers a scale's challenge frame with a response built from a fixed 16-bit challenge and the
 * 16-bit secret from Dialog6Config. getCRC checks the frame header and runs makeCrc over the
 * challenge, using the secret as feedback taps. It rotates the challenge left and that result
 * right by counts read from two ASCII hex digits in the frame, then writes both as uppercase hex
 * text between control bytes. The secret is read once in the constructor, so
 * Dialog6Config.createInstance must have run before a BzCRC is built.
 */
public class BzCRC {
    private final byte[] m_secret;

    public BzCRC(){
        m_secret = Dialog6Config.getInstance().getScaleSecret();
    }

    /**
     * Builds the response frame to a scale challenge frame.
     * Returns an empty array if the frame is not a valid challenge.
     */
    public byte[] getCRC(byte[] frame) throws InterruptedException {

        final byte STX = 0x02;
        final byte ETX = 0x03;
        final byte EOT = 0x04;
        final byte ESC = 0x1B;
        byte[] out = new byte[0];
        // Indices 2 to 5 of frame are read, so it must hold at least six bytes. Byte 4 gives the
        // left-rotation count and byte 5 the right-rotation count.
        if(ESC != frame[2]){ return out;} //Failure: No ESC received
        if('2' != frame[3]){return out;} //Failure: no dialog6 command received
        byte[] cs = {(byte) 0xaf, (byte) 0xfe};
        byte[] kw = makeCrc(cs,m_secret);
        // Only '0'-'9' and 'A'-'F' count; any other byte, lowercase hex included, means a rotation
        // of 0.
        int rotLcs = asciiHex2Int(frame[4]);
        int rotRkw = asciiHex2Int(frame[5]);
        byte[] cs_left = shiftLeft(cs,rotLcs);
        byte[] kw_right = shiftRight(kw,rotRkw);
        // Layout is 14 bytes: EOT, STX, '1', '0', ESC, four hex characters of the rotated
        // challenge, four of the rotated result, ETX.
        out = new byte[14];
        out[0] = EOT;
        out[1] = STX;
        out[2] = '1';
        out[3] = '0';
        out[4] = ESC;
        String s;
        s = String.format("%02X%02X", cs_left[0], cs_left[1]);
        out[5] = (byte) s.charAt(0);
        out[6] = (byte) s.charAt(1);
        out[7] = (byte) s.charAt(2);
        out[8] = (byte) s.charAt(3);
        s = String.format("%02X%02X", kw_right[0], kw_right[1]);
        out[9] = (byte) s.charAt(0);
        out[10] = (byte) s.charAt(1);
        out[11] = (byte) s.charAt(2);
        out[12] = (byte) s.charAt(3);
        out[13] = ETX;
        return out;
    }

    private byte[] makeCrc(byte[] challenge, byte[] secret) {

        byte[] makeCrcOut = new byte[2];
        byte[] crc = new byte[16];

        StringBuilder secretBitStringBuilder = new StringBuilder();

        for (int i = 0; i < secret.length; i++) {
            secretBitStringBuilder.append(getByteBinaryString(secret[i]));
        }

        String secretBitString = secretBitStringBuilder.toString();

        StringBuilder bitStringBuilder = new StringBuilder();
        for (int i = 0; i < challenge.length; i++) {
            bitStringBuilder.append(getByteBinaryString(challenge[i]));
        }

        String bitString = bitStringBuilder.toString();

        // Feeds the 16 challenge bits, most significant first, into a 16-cell shift register. The
        // incoming bit XOR the last cell crc[15] is the feedback. It enters cell 0 and is XORed
        // into each cell j whose secret bit j, counted from the top bit of secret[0], is 1.
        for (int i = 0; i < bitString.length(); i++) {
            byte doInvert = (byte) (('1' == bitString.charAt(i) ? 1 : 0) ^ crc[15]);
            for (int j = crc.length-1; j > 0; j--) {
                crc[j] = ('1' == secretBitString.charAt(j)) ? (byte) (crc[j - 1] ^ doInvert) : crc[j - 1];
            }
            crc[0] = doInvert;
        }

        /**Invert order for int conversion*/
        char[] res = new char[16];
        // Cell 15 becomes the most significant bit, so the two output bytes read crc[15] down to
        // crc[0].
        for (int i = 0; i < 16; i++) {
            res[15 - i] = (crc[i] != 0) ? '1' : '0';
        }

        String res_str = String.valueOf(res);
        String hiByteStr = res_str.substring(0, 8);
        String loByteStr = res_str.substring(8, 16);
        int b = Integer.parseInt(hiByteStr, 2);
        makeCrcOut[0] = (byte) b;
        b = Integer.parseInt(loByteStr, 2);
        makeCrcOut[1] = (byte) b;
        return makeCrcOut;
    }

    /**
     * 'A' (0x41) maps to 0x41 - 0x37 = 10, and '7' maps to 7.
     */
    private int asciiHex2Int(byte in_byte) {

        int in_int = in_byte;

        // ASCII range for integers '0' = 0x30 = 48 .. '9' = 0x39 = 57
        if ((0x30 <= in_int) && (0x39 >= in_int)) {

            return in_int - 0x30;

            // ASCII range for Hex A-F 'A' = 0x41 = 65 .. 'F' = 0x46 = 70
        } else if ((0x41 <= in_int) && (0x46 >= in_int)) {

            return in_int - (0x41 - 0xA);
        }

        return 0;
    }

    /**
     * Rotates the big-endian 16-bit value left. Masking with 0xFFFF keeps sign extension out of
     * the wrapped-in bits, e.g. 0x8001 by 1 gives 0x0002 | 0x0001 = 0x0003. A count of 0 shifts
     * the low part by 16 to zero and returns the input unchanged.
     */
    private byte[] shiftLeft(byte[] in, int positions) {
        short chk_short = ByteBuffer.wrap(in).getShort();
        short chk_short_high = (short) (chk_short << positions);
        short chk_short_low = (short) ((chk_short & 0xFFFF) >>> (16 - positions));
        short chk_short_out = (short) (chk_short_high | chk_short_low);
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.putShort(chk_short_out);
        return buffer.array();
    }

    /**
     * Mirror of shiftLeft: 0x8001 rotated right by 1 gives 0x4000 | 0x8000 = 0xC000.
     */
    private byte[] shiftRight(byte[] in, int positions) {
        short chk_short = ByteBuffer.wrap(in).getShort();
        short chk_short_low = (short) ((chk_short & 0xFFFF) >>> positions);
        short chk_short_high = (short) (chk_short << (16 - positions));
        short chk_short_out = (short) (chk_short_high | chk_short_low);
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.putShort(chk_short_out);
        return buffer.array();
    }

    /**
     * Emits the most significant bit first, e.g. 0x05 gives "00000101". Only the low eight bits of
     * the sign-extended int are read, so negative bytes still give eight digits.
     */
    private String getByteBinaryString(byte b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 7; i >= 0; --i) {
            sb.append(b >>> i & 1);
        }
        return sb.toString();
    }

}
