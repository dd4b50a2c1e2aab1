package de.belrotia.posper_lib.scale;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Driver that reports its version and the MD5 of its own class file as loaded.
 */
public class ScaleDialog6 implements Scale {
    /**
     * Static, so every constructor call overwrites the port shared by all instances.
     */
    private static String m_sPortScale;
    private static final String version = "0.98";

    /**
     * Creates a new instance of ScaleDialog6
     * @param sPortScale The name of the scale port.
     * @throws de.belrotia.posper_lib.scale.ScaleException On error
     */
    public ScaleDialog6(String sPortScale) throws ScaleException {
        m_sPortScale = sPortScale;
    }

    /**
     * Main method, prints the checksum and the version of this driver.
     * @param args The command line arguments, the first one being the
     *             scale port.
     */
    public static void main(String[] args) {
        try {
            ScaleDialog6 instance = new ScaleDialog6(args[0]);
            // The checksum covers the class file bytes as the class loader finds them.
            byte[] class_file = instance.getClassContents(ScaleDialog6.class);
            System.out.println(instance.getChecksum(class_file));
            System.out.println("Version: " + instance.getVersion());
        } catch (IOException | ScaleException ex) {
            System.out.println("Error processing checksum");
        }
        System.exit(0);
    }

    /**
     * Returns the version of this driver.
     * @return The version as a string.
     */
    public String getVersion() {
        return version;
    }

    /**
     * Returns the MD5 sum of this driver.
     * @return The MD5 sum as a string.
     */
    public String getMD5sum() {
        try {
            byte[] this_file = getClassContents(ScaleDialog6.class);
            return getChecksum(this_file);
        } catch (IOException ex) {
            return "Error calculating checksum.";
        }
    }

    @Override
    public double readWeight() throws ScaleException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public double readPrecWeight() throws ScaleException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getRawOutput() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void close() {

    }

    @Override
    public void setPrice(float price) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public float getPrice() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Open the file with the current contents of this class file and reads those
     * contents as a byte array.
     * @param myClass The class whose class file is read
     * @return The contents as a byte array
     * @throws IOException On file access errors
     */
    private byte[] getClassContents(Class<?> myClass)
        throws IOException {
        // Maps the class name to its resource path, e.g.
        // "de.belrotia.posper_lib.scale.ScaleDialog6" becomes
        // "de/belrotia/posper_lib/scale/ScaleDialog6" before ".class" is appended.
        String path = myClass.getName().replace('.', '/');
        String fileName = new StringBuffer(path).append(".class").toString();
        URL url = myClass.getClassLoader().getResource(fileName);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        // The stream is closed even if a read throws.
        try (InputStream stream = url.openConnection().getInputStream()) {
            // Reads one byte at a time until read() returns -1 at end of stream.
            for (int datum = stream.read(); datum != -1; datum = stream.read()) {
                buffer.write(datum);
            }
        }
        return buffer.toByteArray();
    }

    /**
     * Returns the MD5 checksum of the given file.
     * @param file The file as a byte array
     * @return The MD5 checksum as a lowercase hex string
     */
    private String getChecksum(byte[] file) {
        StringBuilder sb = new StringBuilder();

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] hash = md.digest(file);
            for (byte b : hash) {
                // Masking turns a signed byte into 0..255, so -1 prints "ff"; "%02x" pads 10 to
                // "0a", giving 32 hex characters for the 16-byte digest.
                sb.append(String.format("%02x", b & 0xff));
            }
        } catch (NoSuchAlgorithmException ex) {
            // An error message is returned in place of the digest, so callers always receive a
            // string.
            return "MD5 algorithm not found.";
        }

        return sb.toString();
    }
}
