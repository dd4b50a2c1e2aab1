/*
 * Fingerprints a fixed list of scale classes by hashing their compiled class files. The
 * constructor refills a static list that all instances share. calculateChecksum loads each class's
 * bytes through its class loader, logs a per-class MD5, hashes the concatenation in list order,
 * and XORs that 16-byte digest with a 32-hex-digit constant. Reordering or editing the list, or
 * recompiling any listed class, changes the result.
 */
package de.belrotia.posper_lib.scale;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.xml.bind.DatatypeConverter;

import org.apache.log4j.Logger;

/**
 * This class calculates the checksum for the listed scale classes.
 *
 */
public class Checksum {

    private static final ArrayList<Class<?>> CLASSES_TO_CHECK = new ArrayList<>();
    private static final Logger logger = Logger.getLogger(Checksum.class.getName());

    public Checksum() {
        // Clearing first keeps repeated construction from adding duplicates to the shared static
        // list.
        CLASSES_TO_CHECK.clear();
        CLASSES_TO_CHECK.add(BzCRC.class);
        CLASSES_TO_CHECK.add(Dialog6Result.class);
        CLASSES_TO_CHECK.add(RxTx.class);
        CLASSES_TO_CHECK.add(ScaleDialog6.class);
        CLASSES_TO_CHECK.add(ScaleResult.class);
        CLASSES_TO_CHECK.add(ScaleState.class);
        CLASSES_TO_CHECK.add(Statemachine.class);
    }

    public String calculateChecksum() throws IOException {
        final String BELROTIA_VENDOR_SECRET = "00000000000000000000000000000000";
        ByteArrayOutputStream class_contents = new ByteArrayOutputStream();

        for (Class<?> clazz : CLASSES_TO_CHECK) {
            byte[] c_content = getClassContents(clazz);
            logger.info(clazz.getSimpleName() + ":\t" + getChecksum(c_content));
            class_contents.write(c_content);
        }

        // getChecksum gives 32 lowercase hex characters, the same length as the constant, so
        // toXorString takes its XOR branch; the result comes back uppercase from toHexString.
        String check_sum = getChecksum(class_contents.toByteArray());
        String overall_checksum = toXorString(check_sum, BELROTIA_VENDOR_SECRET);
        logger.info("Overall Checksum: " + overall_checksum);
        return overall_checksum;
    }

    /**
     * Loads the class file contents through the class loader
     *
     * @param myClass
     * @return the class file as a byte array
     * @throws IOException
     */
    private byte[] getClassContents(Class<?> myClass) throws IOException {
        // For RxTx this resolves to "de/belrotia/posper_lib/scale/RxTx.class", looked up through
        // that class's own loader.
        String path = myClass.getName().replace('.', '/');
        String fileName = new StringBuffer(path).append(".class").toString();
        URL url = myClass.getClassLoader().getResource(fileName);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        // try-with-resources closes the stream even when a read fails. Bytes are copied one at a
        // time until read returns -1.
        try (InputStream stream = url.openConnection().getInputStream()) {

            /**Read contents internally*/
            int datum = stream.read();
            while (datum != -1) {
                buffer.write(datum);
                datum = stream.read();
            }
        }

        /**copy byte array*/
        return buffer.toByteArray();
    }

    public static String toHexString(byte[] array) {
        return DatatypeConverter.printHexBinary(array);
    }

    public static byte[] toByteArray(String s) {
        return DatatypeConverter.parseHexBinary(s);
    }

    /**
     * Each pair of hex digits becomes a byte before the XOR, e.g. "0F" with "F0" gives "F0"-XOR
     * "FF". Mismatched or empty lengths return an error message rather than throwing, so the
     * caller then holds a string that is not hex.
     */
    public static String toXorString(String cs1, String cs2) throws IOException {
        /**XOR of two hex strings of equal, non-zero length*/

        if ((cs1.length() == cs2.length()) && (0 != cs1.length()) && (0 != cs2.length())) {
            byte[] baCs1 = toByteArray(cs1);
            byte[] baCs2 = toByteArray(cs2);
            byte[] byteFrame = new byte[baCs1.length];
            for (int i = 0; i < baCs1.length; i++) {
                byteFrame[i] = (byte) (baCs1[i] ^ baCs2[i]);
            }
            return toHexString(byteFrame);
        }
        return String.format("Error length invalid [%d] [%d]\n", cs1.length(), cs2.length());
    }

    /**
     * Returns the checksum of data
     *
     * @param file
     * @return
     */
    private String getChecksum(byte[] file) {
        StringBuilder sb = new StringBuilder();
        try {
            // The 16-byte digest becomes 32 characters. Masking with 0xff turns each byte into
            // 0..255, so every byte prints as exactly two hex digits.
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] b = md.digest(file);
            for (byte aB : b) {
                sb.append(String.format("%02x", aB & 0xff));
            }
        } catch (NoSuchAlgorithmException ex) {
            return "MD5 algorithm not found.";
        }
        return sb.toString();
    }
}
