/*
 * Keeps one process-wide Properties set and offers typed readers for scale settings.
 * createInstance must run first, because getInstance only logs a fatal message and returns null
 * when no instance exists. Each later createInstance also replaces the static Properties that
 * earlier instances read. Missing or malformed values become defaults ("" or 0.0) instead of
 * exceptions, except the "bytes:" form.
 */
package de.belrotia.posper_lib.resources;

import java.util.Properties;

import org.apache.log4j.Logger;

public class Dialog6Config {

    private static Dialog6Config instance;
    private static final byte[] BZ_SECRET = {0x00, 0x00};

    public static Dialog6Config createInstance(Properties props) {
        instance = new Dialog6Config(props);
        return instance;
    }

    public static Dialog6Config getInstance() {
        if (instance == null) {
            logger.fatal("Configuration not instantiated");
        }
        return instance;
    }

    private static Properties m_config;
    private static Logger logger = Logger.getLogger(Dialog6Config.class.getName());
    
    /**
     * Stores the given configuration properties.
     */
    private Dialog6Config(Properties configProps) {
        logger = Logger.getLogger(Dialog6Config.class.getName());
        m_config = configProps;

    }

    public String getProperty(String sKey) {
        return m_config.getProperty(sKey) == null ? "" : m_config.getProperty(sKey);
    }
    
    /**
     * Without the "bytes:" prefix the text is encoded in the platform default charset. With it,
     * the rest is comma-separated decimal bytes, e.g. "bytes:1,-2,127" gives {1, -2, 127}. Values
     * outside -128..127, non-numbers, or nothing after the prefix throw NumberFormatException.
     */
    public byte[] getPropertyAsBytes(String sKey) {
        String value = getProperty(sKey);
        
        if(!value.startsWith("bytes:")) {
            return value.getBytes();
        }
        
        byte[] ret = new byte[0];
        
        String[] bytes = value.substring(6).split(",");
        for(String byte1 : bytes) {
            byte b = new Byte(byte1);
            ret = addByteToArray(b, ret);
        }
        
        return ret;
    }
    /**
     * Accepts only exactly two bytes, the 16-bit width makeCrc in BzCRC walks. A missing key
     * (empty string, zero bytes) or any other length falls back to BZ_SECRET.
     */
    public byte[] getScaleSecret(){
         byte[] secret = getPropertyAsBytes("scaleSecret");
         return secret.length == 2 ? secret : BZ_SECRET;
    }
    
    public Double getPollPrice() {
        String price = m_config.getProperty("scalePollPrice");
        if(null == price || price.isEmpty()) {return 0.0;}
        try{
            return Double.parseDouble(price);
        } catch (NumberFormatException numberFormatException) {
            return 0.0;
        }
    }

    /**
     * Exact, case-sensitive match; "Poll" or a missing key gives false.
     */
    public boolean isPollMode() {
        return "poll".equals(m_config.getProperty("scaleServerMode"));
    }
    
    private byte[] addByteToArray(byte b, byte[] array) {
        byte[] result = new byte[array.length + 1];
        System.arraycopy(array, 0, result, 0, array.length);
        result[array.length] = b;
        return result;
    }
    
    /**
     * Missing, empty or unparseable values all yield 0.0, as in getPollPrice.
     */
    public Double getZeroThreshold(){
        String theshold_string = m_config.getProperty("zeroThreshold");
        if(null == theshold_string || theshold_string.isEmpty()) {return 0.0;}
        try{
            return Double.parseDouble(theshold_string);
        } catch (NumberFormatException numberFormatException) {
            return 0.0;
        }
    }
}
