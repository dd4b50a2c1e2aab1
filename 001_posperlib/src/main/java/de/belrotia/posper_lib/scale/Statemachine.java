package de.belrotia.posper_lib.scale;

import de.belrotia.posper_lib.resources.Dialog6Config;
import de.belrotia.posper_lib.utils.DebugUtils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Finite statemachine interpreting results from the scale
 */
public class Statemachine implements Runnable {
    /**
     * Wait interval in ms for repeat sending of last record when requested by
     * scale
     */
    private long WAIT_REPEAT_INTERVAL = 100; // ms
    /**
     * Represents the scale to send commands etc to
     */
    private final ScaleDialog6 m_scale;
    /**
     * Holds the results of scale request
     */
    private final ScaleResult m_result;

    /**
     * Scale start of text
     */
    private static final byte STX = 0x02;
    /**
     * Scale acknowledge
     */
    private final byte ACK = 0x06;
    /**
     * Scale not acknowledge
     */
    private final byte NAK = 0x15;
    /**
     * Buffer to hold received frame information from the scale serial port
     */
    private final ByteArrayOutputStream m_frameBuffer;
    /**
     * Current state
     */
    private ScaleState m_state;
    /**
     * Logger
     */
    private final Logger logger = Logger.getLogger(this.getClass().getName());
    /**
     * If true, a NAK in ready state is ignored rather than sending the weight
     * request again. Default is true
     */
    private final boolean ignoreNAK = !"false".equals(Dialog6Config.getInstance().getProperty("ignoreNAK"));

    /**
     * Instantiate the statemachine with the underlying scale communication element
     *
     * @param oScale element
     */
    public Statemachine(ScaleDialog6 oScale) {
        // The initial state is RDY. Authentication states are entered only through frame 11
        // replies and the ACK/NAK handling below.
        m_scale = oScale;
        m_frameBuffer = m_scale.getFrameBuffer();
        m_state = ScaleState.RDY;
        m_result = m_scale.getScaleResultInstance();
        // Initialize configuration values
        String wait_interval = Dialog6Config.getInstance().getProperty("scaleDialog6WaitRepeatInterval");
        try {
            // A missing or unparsable setting keeps the 100 ms default.
            WAIT_REPEAT_INTERVAL = Integer.parseInt(wait_interval);
        } catch (NumberFormatException e) {
            // Do nothing, use default
        }
    }

    /**
     * Run statemachine
     */
    @Override
    public void run() {
        doLoop();
    }

    /**
     * Get state
     *
     * @return state
     */
    public ScaleState getState() {
        return m_state;
    }

    /**
     * Waits for input in the frame buffer. Sends it to the frame processor for
     * further analysis
     */
    private void doLoop() {
        // A frame is processed only after a notify on the frame buffer. The buffer is read while
        // its monitor is held. An interrupt is logged and the loop continues, so this thread never
        // ends by itself.
        while (true) {
            try {
                synchronized (m_frameBuffer) {
                    m_frameBuffer.wait();
                    logger.debug("Frame received: \n-> " + DebugUtils.bytesToHexString(m_frameBuffer.toByteArray()));
                    processFrame(m_frameBuffer.toByteArray());
                }
            }
            catch (InterruptedException ex) {
                logger.error("Loop wait interrupted: " + ex.getMessage());
            }
        }
    }

    /**
     * Process incoming data
     *
     * @param iFrame Byte array from input
     */
    public synchronized void processFrame(byte[] iFrame) {
        // Results are cleared first so nothing from an earlier frame is mixed into this one. The
        // frame must hold at least one byte, and an STX frame at least three.
        m_result.zero();
        switch (iFrame[0]) {
        case STX:
            // I assume, if start of text is detected, must be scale data
            // Get record number from input
            String record_nr = new String(Arrays.copyOfRange(iFrame, 1, 3));
            // The leading STX and the last byte are dropped. All offsets in the processFrameXX
            // methods are relative to the byte after STX. For example, STX '7' '2' ESC '0' '0'
            // gives record "72" at frame[0..1] and error code "00" at frame[3..4].
            byte[] frame = Arrays.copyOfRange(iFrame, 1, iFrame.length - 1);
            switch (record_nr) {
            case "02": // Answer weight
                // Send received frame to processing
                processFrame02(frame);
                break;
            case "11": // Answer authentication
                // Send received frame to processing
                processFrame11(frame);
                break;
            // This answers a waiting caller with error "10" instead of letting it time out.
            case "21":
                // According to the specification a scale does not send this
                // record
                synchronized (m_result) {
                    logger.error("Unexpected record 21, not supported");
                    m_result.setErrorCode("10");
                    m_result.notifyAll();
                }
                break;
            case "39": // scale status request 38 answer
                // Send received frame to processing
                processFrame39(frame);
                break;
            case "72": // Answer weight request
                // Send received frame to processing
                processFrame72(frame);
                break;
            default:
                // If it was not one of the expected records...
                synchronized (m_result) {
                    logger.error("Unexpected record " + record_nr + ", not supported");
                    m_result.setErrorCode("10");
                    m_result.notifyAll();
                }
            }
            break;
        // ACK advances AUTH_REQ to AUTH_WAIT and then to AUTH_CONFIRM, sending an enquiry each
        // time. In any other state, including RDY, an ACK has no effect.
        case ACK:
            // Acknowledge is always sent in response to <EOT><ENQ>
            // according to the specification. It is acknowledging the
            // authorisation.
            switch (m_state) {
            case AUTH_REQ:
                m_state = ScaleState.AUTH_WAIT;
                m_scale.sendEnquiry();
                break;
            case AUTH_WAIT:
                m_state = ScaleState.AUTH_CONFIRM;
                // send weight request
                m_scale.sendEnquiry();
                break;
            default:
                break;
            }
            break;
        case NAK:
            switch (m_state) {
            case AUTH_REQ:
                // Try authorisation for scale again
                m_state = ScaleState.AUTH_WAIT;
                m_scale.sendEnquiry();
                break;
            // The resend sleeps in this thread, so further frames wait until the repeat has been
            // sent.
            case RDY:
                if (!ignoreNAK) {
                    // Send the weight request again
                    sleep(WAIT_REPEAT_INTERVAL);
                    m_scale.sendRequestWeight();
                }
                break;
            default:
                break;
            }
            break;
        // Any other first byte gives error "99" and wakes the waiting caller.
        default:
            // Not what was expected, if <EOT> was sent by PC
            synchronized (m_result) {
                logger.error("Dialog6 protocol error");
                m_result.setErrorCode("99");
                m_result.notifyAll();
            }
        }
    }

    /**
     * Process frame 11 answers
     *
     * @param frame Received input
     */
    private void processFrame11(byte[] frame) {
        /*
         * State is managed here by the frame answer only, without the scale
         * state
         */
        if (4 > frame.length) {
            // A reply too short to hold the status byte at frame[3] restarts authentication.
            m_state = ScaleState.AUTH_REQ;
            logger.warn("Should not happen according to ptotocol: \n--> " + DebugUtils.bytesToHexString(frame));
            return;
        }
        synchronized (m_result) {
            switch (frame[3]) {
            case 0x30:
                m_state = ScaleState.AUTH_REQ;
                logger.error("Scale authentication failed with code 0x30");
                break;
            // A status other than 0x30, 0x31 or 0x32 changes no state and notifies no one.
            case 0x31:
                // Authentication successful
                m_state = ScaleState.RDY;
                // This notifyAll ends the initial wait in ScaleDialog6.selfTest.
                m_result.notifyAll(); // So sending routine knows scale is ready
                break;
            case 0x32:
                BzCRC bCRC = new BzCRC();
                try {
                    byte[] out = bCRC.getCRC(frame);
                    // An empty checksum result sends nothing and leaves the state unchanged.
                    if (0 < out.length) {
                        m_state = ScaleState.AUTH_WAIT;
                        // ScaleDialog6.sendRecord locks m_result again. The monitor is reentrant,
                        // and it is already held here.
                        sendRecord(out);
                    } else {
                        logger.warn("Checksum could not be calculated from frame: \n--> "
                                + DebugUtils.bytesToHexString(frame));
                    }
                } catch (InterruptedException ex) {
                    logger.error("Checksum calculation error:" + ex.getMessage());
                }
                break;
            }
        }
    }

    /**
     * Process frame 72
     *
     * @param frame data
     */
    private void processFrame72(byte[] frame) {
        final int dummy_weight = 0;
        String err_code = new String(Arrays.copyOfRange(frame, 3, 5));
        // The check is true when the effective level is DEBUG or finer. checkErrorCode only logs,
        // so it is skipped otherwise.
        if (Level.DEBUG.isGreaterOrEqual(logger.getEffectiveLevel())) { // Only check error code if necessary
            checkErrorCode(err_code);
        }
        synchronized (m_result) {
            switch (err_code) {
            // No error code provided
            case "00":
                setScaleData(frame);
                logger.debug("Notifying m_result 00, Thread: " + Thread.currentThread().getName());
                m_result.notifyAll();
                break;
            // Weight error codes
            case "20": // Scale still in motion
            // No notify is sent here. The caller keeps waiting within its WAIT_INTERVAL while the
            // request is repeated, and the sleep runs with m_result locked.
            case "22": // Price calculation not yet available
                sleep(WAIT_REPEAT_INTERVAL);
                m_scale.sendRequestWeight();
                break;
            // General and record error codes
            case "01":
            case "02":
            case "10":
            case "11":
            case "12":
            case "13":
                m_result.setErrorCode(err_code);
                m_result.setScaleWeight(dummy_weight);
                logger.debug("Notifying m_result 10-13, Thread: " + Thread.currentThread().getName());
                m_result.notifyAll();
                break;
            // Weighing error codes
            case "21": // No motion
            case "30": // MIN range
            case "31": // Underload range
            case "32": // Overload range
            case "33": // Not unloaded for approx. 2 min
                m_result.setErrorCode(err_code);
                logger.debug("Notifying m_result 21,30-33, Thread: " + Thread.currentThread().getName());
                m_result.notifyAll();
                break;
            // An unknown code leaves the caller waiting until its timeout.
            default:
            }
        }
    }

    /**
     * Process frame 02
     *
     * @param frame data
     */
    private void processFrame02(byte[] frame) {
        final int dummy_weight = 0;
        // Status "3" is the only state whose data is read. The other listed states map to error
        // "99".
        String scale_status = new String(Arrays.copyOfRange(frame, 3, 4));
        synchronized (m_result) {
            switch (scale_status) {
            // No error code provided
            case "3":
                setScaleData02(frame);
                logger.debug("Notifying m_result 00, Thread: " + Thread.currentThread().getName());
                m_result.notifyAll();
                break;
            // Error states
            case "0":
            case "1":
            case "2":
            case "4":
                m_result.setErrorCode("99");
                m_result.setScaleWeight(dummy_weight);
                logger.debug("Notifying m_result 99, Thread: " + Thread.currentThread().getName());
                m_result.notifyAll();
                break;
            default:
                logger.error("Unexpected scale status in frame02:" + scale_status);
                // The caller is woken with the zeroed result from processFrame.
                m_result.notifyAll();
            }
        }
    }

    /**
     * Process frame 39 / status data frame
     *
     * @param frame Received input
     */
    private void processFrame39(byte[] frame) {
        synchronized (m_result) {
            // Checks for '3' value
            if (frame[17] == 0x33) {
                m_result.setErrorCode("00");
            } else {
                m_result.setErrorCode(String.format("98_%2x", frame[17]));
            }
            m_result.notifyAll();
        }
    }

    /**
     * This only writes a description to the debug log. It never changes the result.
     */
    private void checkErrorCode(String errCode) {
        String errorStr = "Can't detect Error";
        switch (errCode) {
        case "00":
            errorStr = "there is no error present";
            break;
        case "01":
            errorStr = "GENERAL error on scale";
            break;
        case "02":
            errorStr = "PARITY error, or more characters than permitted";
            break;
        case "10":
            errorStr = "incorrect record number detected";
            break;
        case "11":
            errorStr = "no valid unit price";
            break;
        case "12":
            errorStr = "no valid tare value received";
            break;
        case "13":
            errorStr = "no valid text received";
            break;
        case "20":
            errorStr = "scale still in motion (no equilibrium)";
            break;
        case "21":
            errorStr = "no motion since last weighing operation";
            break;
        case "22":
            errorStr = "price calculation not yet available";
            break;
        case "30":
            errorStr = "scale in MIN range";
            break;
        case "31":
            errorStr = "scale in underload range or negative weight display";
            break;
        case "32":
            errorStr = "scale in overload range";
            break;
        case "33":
            errorStr = "scale was not unloaded for approx. 2 minutes";
            break;
        case "56":
            errorStr = "Scanners with scale sentry function: the\n"
                    + "weighing item was not positioned correctly on the\n"
                    + "load plate";
            break;
        }
        logger.debug(errorStr);
    }

    /**
     * Set up scale data in result object from received buffer
     * 
     * @param buf scale output
     */
    private void setScaleData(byte[] buf) {
        // Offsets: weight at frame[6..10] in thousandths, so "01250" is 1.25. Unit price is at
        // [12..17] and total price at [19..24], both in hundredths, so "000499" is 4.99. Tare is
        // at [26..29], taken as is. An unparsable weight or unit price stops parsing, and the
        // remaining fields keep the zeros set by zero().
        String to_convert;
        // Set scale weight in ScaleResult
        to_convert = new String(org.bouncycastle.util.Arrays.copyOfRange(buf, 6, 11));
        try {
            m_result.setScaleWeight(Integer.parseInt(to_convert) / 1000d);
        } catch (NumberFormatException e) {
            // Restore default value 0
            m_result.setScaleWeight(0);
            return;
        }
        // Set scalePricePerUnit
        to_convert = new String(org.bouncycastle.util.Arrays.copyOfRange(buf, 12, 18));
        try {
            m_result.setScalePricePerUnit(Integer.parseInt(to_convert) / 100d);
        } catch (NumberFormatException e) {
            // Restore default value 0
            m_result.setScalePricePerUnit(0);
            return;
        }
        // Set scalePrice
        to_convert = new String(org.bouncycastle.util.Arrays.copyOfRange(buf, 19, 25));
        try {
            m_result.setScalePrice(Integer.parseInt(to_convert) / 100d);
        } catch (NumberFormatException e) {
            // Restore default value 0
            m_result.setScalePrice(0);
        }
        to_convert = new String(org.bouncycastle.util.Arrays.copyOfRange(buf, 26, 30));
        try {
            m_result.setScaleTare(Integer.parseInt(to_convert));
        } catch (NumberFormatException e) {
            // Restore default value 0
            m_result.setScaleTare(0);
        }

        m_result.setErrorCode("00");
    }

    /**
     * Set up scale data in result object from received buffer for frame02
     *
     * @param buf scale output
     */
    private void setScaleData02(byte[] buf) {
        // This uses the same scaling as setScaleData, with every field one byte earlier and no
        // tare.
        String to_convert;
        // Set scale weight in ScaleResult
        to_convert = new String(org.bouncycastle.util.Arrays.copyOfRange(buf, 5, 10));
        try {
            m_result.setScaleWeight(Integer.parseInt(to_convert) / 1000d);
        } catch (NumberFormatException e) {
            // Restore default value 0
            m_result.setScaleWeight(0);
            return;
        }
        // Set scalePricePerUnit
        to_convert = new String(org.bouncycastle.util.Arrays.copyOfRange(buf, 11, 17));
        try {
            m_result.setScalePricePerUnit(Integer.parseInt(to_convert) / 100d);
        } catch (NumberFormatException e) {
            // Restore default value 0
            m_result.setScalePricePerUnit(0);
            return;
        }
        // Set scalePrice
        to_convert = new String(org.bouncycastle.util.Arrays.copyOfRange(buf, 18, 24));
        try {
            m_result.setScalePrice(Integer.parseInt(to_convert) / 100d);
        } catch (NumberFormatException e) {
            // Restore default value 0
            m_result.setScalePrice(0);
        }
        m_result.setErrorCode("00");
    }

    /**
     * Send the specified request to the scale
     *
     * @param record Record to send as array of bytes
     */
    private void sendRecord(byte[] record) {
        m_scale.sendRecord(record);
    }

    /**
     * Sleep for the specified time Catch exception
     *
     * @param time Sleep interval in milliseconds
     */
    private void sleep(long time) {
        try {
            // An interrupt only shortens the pause. The caller carries on with its resend.
            Thread.sleep(time);
        } catch (InterruptedException ex) {
            logger.warn("Sleep interrupted" + ex.getMessage());
        }
    }
}
