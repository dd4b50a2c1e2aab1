package de.belrotia.posper_lib.scale;

import de.belrotia.posper_lib.resources.Dialog6Config;
import de.belrotia.posper_lib.scale.Exceptions.ScaleFatalException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.bouncycastle.util.Arrays;

/**
 * Dialog6 scale for use with posper
 */
public class ScaleDialog6 implements Scale, Dialog6 {

    private final static String VERSION = "1.0";
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final byte EOT = 0x04;

    private static final byte ENQ = 0x05;
    private static final byte ESC = 0x1B;

    /**
     * Max wait interval in ms
     */
    private long WAIT_INTERVAL = 1500;
    /**
     * Pause in ms after every write, spent in wait() on m_scaleResult. initialize replaces it with
     * the scaleDialog6WaitWriteInterval setting when that setting parses as an integer.
     */
    private long WAIT_WRITE_INTERVAL = 150;
    /**
     * Self test wait interval in ms
     */
    private final long SELF_TEST_INTERVAL = 400;

    /**
     * Set price rec.1
     */
    private static final byte[] REC01_SET_PRICE = { EOT, STX, 0x30, 0x31, ESC, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30,
            ETX };
    /**
     * Set price and tare rec. 3
     */
    private static final byte[] REC03_SET_PRICE_TARE = { EOT, STX, 0x30, 0x33, ESC, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30,
            ESC, 0x30, 0x30, 0x30, 0x30, ETX };
    /**
     * Request scale status rec. 38
     */
    private static final byte[] REC38_REQ_SCALE_STATUS = { EOT, STX, 0x33, 0x38, ESC, 0x31, 0x30, ETX };
    /**
     * Enquiry (&lt;EOT&gt;&lt;ENQ&gt;)
     */
    private final byte[] ENQUIRY = { EOT, ENQ };
    /**
     * Enquire weight
     */
    private static final byte[] REC71_REQ_WEIGHT = { EOT, STX, 0x37, 0x31, ETX };
    private RxTx m_rxtx;
    private final Logger logger = Logger.getLogger(this.getClass().getName());
    /**
     * Object to hold result data from the scale
     */
    private final ScaleResult m_scaleResult = new ScaleResult();
    private Statemachine m_stateMachine;
    private boolean useRec71;
    private boolean allowZeroPrice;

    /**
     * Steps run in this order. Settings are read first because the sends below use the intervals.
     * The statemachine thread is started before the first enquiry so the scale's ACK or NAK
     * replies are processed. A ScaleFatalException comes only from checkUnits, after the self test
     * has already run.
     */
    public void initialize(String sScalePort) throws ScaleFatalException {
        /*
         * Get the configuration values Maybe NumberFormatException, but then the
         * value was damaged
         */
        useRec71 = "true".equals(Dialog6Config.getInstance().getProperty("scaleDialog6UseRec71"));
        {
            // A missing property makes Integer.parseInt(null) throw NumberFormatException, so the
            // 1500 ms default stays.
            String wait_interval = Dialog6Config.getInstance().getProperty("scaleDialog6WaitInterval");
            try {
                WAIT_INTERVAL = Integer.parseInt(wait_interval);
            } catch (NumberFormatException e) {
                // Do nothing, use default
            }
        }
        {
            String wait_write_interval = Dialog6Config.getInstance().getProperty("scaleDialog6WaitWriteInterval");
            try {
                WAIT_WRITE_INTERVAL = Integer.parseInt(wait_write_interval);
            } catch (NumberFormatException e) {
                // Do nothing, use default
            }
        }
        // Zero prices are allowed unless the setting is exactly "false". A missing setting allows
        // them.
        allowZeroPrice = !"false".equals(Dialog6Config.getInstance().getProperty("allowZeroPrice"));
        // Setup serial port
        m_rxtx = new RxTx(sScalePort);
        // Instantiate the statemachine class
        m_stateMachine = new Statemachine(this);
        // Start the statemachine thread
        Thread statemachine = new Thread(m_stateMachine, "Statemachine");
        // From here the statemachine thread and the caller share m_scaleResult as a lock and
        // wait/notify monitor.
        statemachine.start();
        // Send enquiry to check authorization
        sendEnquiry();
        // Perform self test
        selfTest();
        // Check the unit settings of the scale
        checkUnits();
        // Set up price and tare values
        sendRecord(ScaleDialog6.REC01_SET_PRICE);
    }

    /**
     * Get frame buffer
     *
     * @return input frame buffer
     */
    public ByteArrayOutputStream getFrameBuffer() {
        // This is the buffer whose monitor Statemachine waits on for incoming frames.
        return m_rxtx.getInputFrame();
    }

    /**
     * Get scale data
     *
     * @return Dialog6 read results
     */
    @Override
    public Dialog6Result getWeight(Double pricePerUnit) {
        // The whole exchange runs under the m_scaleResult lock. wait() releases it, so the
        // statemachine thread can fill the result and call notifyAll. After a timeout the values
        // are the zeros and error "99" that sendRequestWeight set.
        Dialog6Result d6_result = new Dialog6Result();
        try {
            synchronized (m_scaleResult) {
                // When allowZeroPrice is false, a price of zero or less is not sent, and the scale
                // keeps its previous unit price.
                if (pricePerUnit > 0 || allowZeroPrice) {
                    sendPricePerUnit(pricePerUnit.doubleValue());
                    logger.debug("Price sent, Thread: " + Thread.currentThread().getName());
                }
                sendRequestWeight();
                logger.debug("Weight request, Thread: " + Thread.currentThread().getName());
                // This ends on a notify from Statemachine or after WAIT_INTERVAL ms, whichever
                // comes first. A request without an answer returns error "99".
                m_scaleResult.wait(WAIT_INTERVAL);
                logger.debug("After wait, Thread: " + Thread.currentThread().getName());
                d6_result.setWeight(m_scaleResult.getScaleWeight());
                d6_result.setTotalPrice(m_scaleResult.getScalePrice());
                d6_result.setErrorCode(m_scaleResult.getErrorCode());
            }
        }
        catch (InterruptedException ex) {
            // On interrupt the result is returned without any values copied from the scale.
            logger.warn("GetScaleData interrupted: " + ex.getMessage());
        }
        return d6_result;
    }

    /**
     * Get scale data
     *
     * @param pricePerUnit
     * @param tare         Tare value to send to scale
     * @return Dialog6 read results
     */
    @Override
    public Dialog6Result getWeight(Double pricePerUnit, int tare) {
        // This works like getWeight(Double) but always sends price and tare as record 03. There is
        // no allowZeroPrice check here.
        Dialog6Result d6_result = new Dialog6Result();
        try {
            synchronized (m_scaleResult) {
                sendPricePerUnit(pricePerUnit, tare);
                logger.debug("Price/tare sent, Thread: " + Thread.currentThread().getName());
                sendRequestWeight();
                logger.debug("Weight request, Thread: " + Thread.currentThread().getName());
                m_scaleResult.wait(WAIT_INTERVAL);
                logger.debug("After wait, Thread: " + Thread.currentThread().getName());
                d6_result.setWeight(m_scaleResult.getScaleWeight());
                d6_result.setTotalPrice(m_scaleResult.getScalePrice());
                d6_result.setErrorCode(m_scaleResult.getErrorCode());
            }
        }
        catch (InterruptedException ex) {
            logger.warn("GetScaleData interrupted: " + ex.getMessage());
        }
        return d6_result;
    }

    /**
     * Get scale data
     *
     * @param pricePerUnit
     * @param tare         Tare value to send to scale
     * @param text         to send to scale
     * @return Dialog6 read results
     */
    @Override
    public Dialog6Result getWeight(Double pricePerUnit, int tare, String text) {
        // This sends price, tare and text as record 05 before requesting the weight. It uses the
        // same wait and timeout rules as the other getWeight methods.
        Dialog6Result d6_result = new Dialog6Result();
        try {
            synchronized (m_scaleResult) {
                sendPricePerUnit(pricePerUnit, tare, text);
                logger.debug("Price/tare/text sent, Thread: " + Thread.currentThread().getName());
                sendRequestWeight();
                logger.debug("Weight request, Thread: " + Thread.currentThread().getName());
                m_scaleResult.wait(WAIT_INTERVAL);
                logger.debug("After wait, Thread: " + Thread.currentThread().getName());
                d6_result.setWeight(m_scaleResult.getScaleWeight());
                d6_result.setTotalPrice(m_scaleResult.getScalePrice());
                d6_result.setErrorCode(m_scaleResult.getErrorCode());
            }
        }
        catch (InterruptedException ex) {
            logger.warn("GetScaleData interrupted: " + ex.getMessage());
        }
        return d6_result;
    }

    @Override
    public Double readWeight() {
        // Polling is not used by this driver; weights are only delivered through getWeight.
        return 0.0;
    }

    @Override
    public Double readPrecWeight() {
        return readWeight();
    }

    @Override
    public String getDeviceType() {
        return this.getClass().getSimpleName();
    }

    @Override
    public String getRawOutput() {
        String msg = "getRawOutput is not implemented";
        logger.warn(msg);
        return msg;
    }

    /**
     * Get the current version of the scale driver
     *
     * @return the version
     */
    public static String getVersion() {
        return VERSION;
    }

    @Override
    public void close() {
        m_rxtx.closePort();
    }

    /**
     * Get results instance
     *
     * @return ScaleResult instance
     */
    public ScaleResult getScaleResultInstance() {
        return m_scaleResult;
    }

    /**
     * Send enquiry (&lt;EOT&gt;&lt;ENQ&gt;) to the scale
     */
    public void sendEnquiry() {
        sendRecord(ENQUIRY);
    }

    /**
     * Request weight using Rec. 71 or sending 'Enquiry'
     */
    public void sendRequestWeight() {
        // The scaleDialog6UseRec71 setting chooses record 71 for weight requests. Without it, the
        // enquiry is used. Until the scale's answer is processed, or when the request can't be
        // written, the result holds zeros and error "99" instead of the previous weighing.
        synchronized (m_scaleResult) {
            m_scaleResult.zero();
            m_scaleResult.setErrorCode("99");
        }
        if (useRec71) {
            sendRecord(REC71_REQ_WEIGHT);
        } else {
            sendEnquiry();
        }
    }

    /**
     * Send the specified request to the scale and wait a period of time as
     * specified to allow the scale receiver microcontroller to handle the input.
     *
     * @param record Record to send as array of bytes
     */
    public void sendRecord(byte[] record) {
        // The pause is a wait() rather than a sleep, so the lock is released meanwhile. A
        // notifyAll from Statemachine during the pause ends it early. Write failures are only
        // logged; a weight request that is not written leaves error "99" from sendRequestWeight.
        synchronized (m_scaleResult) {
            try {
                m_rxtx.write(record);
                m_scaleResult.wait(WAIT_WRITE_INTERVAL);
            }
            catch (IOException ex) {
                logger.warn("Error sending record:" + ex.getMessage());
            }
            catch (InterruptedException ex) {
                logger.warn(ex.getMessage());
            }
        }
    }

    /**
     * Nulling the tare is not supported
     */
    @Override
    public void nullTare() {
    }

    /**
     * Check the weighing units are correctly set on scale
     */
    private void checkUnits()
        throws ScaleFatalException {
        // The status reply is handled by Statemachine.processFrame39, which sets "00" or a code
        // starting with "98". If no reply arrives within WAIT_INTERVAL, or the wait is
        // interrupted, no exception is thrown.
        try {
            synchronized (m_scaleResult) {
                sendRecord(REC38_REQ_SCALE_STATUS);
                logger.debug("Reqquest status sent, Thread: " + Thread.currentThread().getName());
                m_scaleResult.wait(WAIT_INTERVAL);
                if (m_scaleResult.getErrorCode().startsWith("98")) {
                    throw new ScaleFatalException("Scale reported wrong unit settings. Error code: "
                            + m_scaleResult.getErrorCode());
                } else {
                    logger.debug("Unit settings OK");
                }
            }
        }
        catch (InterruptedException e) {
        }
    }

    /**
     * Set price per unit value and keep tare and text the same
     *
     * @param pricePerUnit Price per unit to send
     */
    private void sendPricePerUnit(double pricePerUnit) {
        logger.debug(String.format("    Send pricePerUnit [%f]", pricePerUnit));
        final byte[] rec01_head = { EOT, STX, 0x30, 0x31, ESC };
        final byte[] rec01_tail = { ETX };
        // The price is sent in hundredths, zero-padded to six digits. For example, 12.345 rounds
        // to 1235 and is sent as "001235". %06d only pads, so 10000.00 or more gives seven or more
        // digits.
        byte[] price = String.format("%06d", Math.round(pricePerUnit * 100)).getBytes();
        byte[] rec01 = Arrays.concatenate(rec01_head, price, rec01_tail);
        sendRecord(rec01);
    }

    /**
     * Set price per unit value and tare and keep text the same
     *
     * @param pricePerUnit Price per unit to send
     * @param tareValue    tare value to send
     */
    private void sendPricePerUnit(double pricePerUnit, int tareValue) {
        logger.debug(String.format("    Send pricePerUnit [%f]", pricePerUnit));
        final byte[] rec03_head = { EOT, STX, 0x30, 0x33, ESC };
        final byte[] etx = { ETX };
        final byte[] esc = { ESC };
        byte[] price = String.format("%06d", Math.round(pricePerUnit * 100)).getBytes();
        // Tare is padded to four digits; 50 becomes "0050".
        byte[] tare = String.format("%04d", tareValue).getBytes();
        byte[] rec03 = Arrays.concatenate(rec03_head, price, esc);
        rec03 = Arrays.concatenate(rec03, tare, etx);
        sendRecord(rec03);
    }

    /**
     * Set price per unit value and tare and text
     *
     * @param pricePerUnit Price per unit to send
     * @param tareValue    tare value to send
     * @param text         text to send
     */
    private void sendPricePerUnit(double pricePerUnit, int tareValue, String text) {
        logger.debug(String.format("    Send pricePerUnit [%f]", pricePerUnit));
        final byte[] rec05_head = { EOT, STX, 0x30, 0x35, ESC };
        final byte[] etx = { ETX };
        final byte[] esc = { ESC };
        byte[] price = String.format("%06d", Math.round(pricePerUnit * 100)).getBytes();
        byte[] tare = String.format("%04d", tareValue).getBytes();
        // Record 05 layout: head, six price digits, ESC, four tare digits, ESC, text bytes, ETX.
        byte[] rec05 = Arrays.concatenate(rec05_head, price, esc);
        rec05 = Arrays.concatenate(rec05, tare, esc);
        rec05 = Arrays.concatenate(rec05, text.getBytes(), etx);
        sendRecord(rec05);
    }

    /**
     * Self test. Sends prices 111111 to 555555 and then a zero price and tare
     * record.
     */
    private void selfTest() {
        // The first wait gives the scale up to WAIT_INTERVAL ms to answer the enquiry sent just
        // before. Statemachine's notifyAll on a successful authentication ends it early.
        synchronized (m_scaleResult) {
            try {
                // Wait for acknowledge from scale
                m_scaleResult.wait(WAIT_INTERVAL);
            }
            catch (InterruptedException ex) {
                logger.error("wait interrupted");
            }
            final int test_count = 6;
            // Steps 1 to 5 send test prices and step 6 zeroes price and tare. The switch only
            // traces progress.
            for (int step = 1; step < (test_count + 1); step++) {
                sendSelfTest(step);
                switch (step) {
                case 1:
                    logger.trace("Self test step 1");
                    break;
                case 2:
                    logger.trace("Self test step 2");
                    break;
                case 3:
                    logger.trace("Self test step 3");
                    break;
                case 4:
                    logger.trace("Self test step 4");
                    break;
                case 5:
                    logger.trace("Self test step 5");
                    break;
                case 6:
                    logger.trace("Self test step 6");
                    break;
                }
            }
        }
    }

    /**
     * Send self test scale command. Substitute test pattern values in order as supplied
     *
     * @param step Step 1-5 sets a price of repeated step digits, otherwise price and tare are zeroed
     */
    private void sendSelfTest(int step) {
        try {
            // The constant is cloned so the digits patched below never change REC01_SET_PRICE.
            // Indices 5 to 10 are its six price digits, after EOT, STX, '0', '1' and ESC.
            byte[] selfTestRecord = REC01_SET_PRICE.clone();
            char stepCh = (char) step;
            // Adding 0x30 gives the ASCII digit, so step 3 becomes '3' (0x33) and the price
            // "333333".
            stepCh += 0x30;
            if (step < 6) {
                selfTestRecord[5] = (byte) stepCh;
                selfTestRecord[6] = (byte) stepCh;
                selfTestRecord[7] = (byte) stepCh;
                selfTestRecord[8] = (byte) stepCh;
                selfTestRecord[9] = (byte) stepCh;
                selfTestRecord[10] = (byte) stepCh;
                sendRecord(selfTestRecord);
            } else {
                sendRecord(REC03_SET_PRICE_TARE);
            }
            // Thread.sleep keeps the m_scaleResult monitor held by selfTest, unlike the wait in
            // sendRecord.
            Thread.sleep(SELF_TEST_INTERVAL);
        }
        catch (InterruptedException e) {
        }
    }
}
