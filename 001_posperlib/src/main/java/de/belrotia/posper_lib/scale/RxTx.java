package de.belrotia.posper_lib.scale;

import de.belrotia.posper_lib.scale.Exceptions.ScaleFatalException;
import de.belrotia.posper_lib.utils.DebugUtils;
import de.belrotia.posper_lib.utils.RxTxOptions;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import org.apache.log4j.Logger;

/**
 * Owns one serial port for the scale and turns its incoming bytes into frames. The constructor
 * parses port options, opens the port and registers this object as the data-available listener.
 * serialEvent then runs read_frame on the serial library's event thread. That method collects
 * bytes from STX to ETX into m_frame, or keeps a lone ACK/NAK between frames, and calls notify on
 * m_frame when either is complete. Other threads reach the same buffer through getInputFrame and
 * must synchronize on it to wait for or read a frame.
 */
public class RxTx implements SerialPortEventListener {

    /**
     * READY means outside a frame and READING means after STX and before ETX. The state survives
     * across serialEvent calls, so one frame may arrive over several events.
     */
    private enum COM_STATE {READY, READING};

    private final RxTxOptions m_rxtxOptions;
    private InputStream m_in;
    private OutputStream m_out;
    private CommPortIdentifier m_PortId;
    private SerialPort m_comPort;
    /**
     * Both buffer and monitor: read_frame writes and notifies while holding its lock. It is reset
     * at each new frame, so a consumer must copy the contents before the next STX arrives.
     */
    private final ByteArrayOutputStream m_frame = new ByteArrayOutputStream();
    private RxTx.COM_STATE m_comState = COM_STATE.READY;
    private final Logger logger = Logger.getLogger(this.getClass().getName());

    private final byte STX = 0x02;
    private final byte ETX = 0x03;
    private final byte ACK = 0x06;
    private final byte NAK = 0x15;

    public RxTx(String sPortScale) throws ScaleFatalException {

        m_rxtxOptions = new RxTxOptions();

        m_rxtxOptions.setPortOptions(sPortScale);
        logger.debug(m_rxtxOptions.printSerialPortParams());

        logger.debug("Ready to open port: " + sPortScale);
        openPort();

    }

    /**
     * Only DATA_AVAILABLE is acted on; line-status and modem events are ignored. An IOException
     * during reading is logged and leaves m_comState as it was.
     */
    public void serialEvent(SerialPortEvent evt) {
        switch (evt.getEventType()) {
            case SerialPortEvent.BI:
            case SerialPortEvent.OE:
            case SerialPortEvent.FE:
            case SerialPortEvent.PE:
            case SerialPortEvent.CD:
            case SerialPortEvent.CTS:
            case SerialPortEvent.DSR:
            case SerialPortEvent.RI:
            case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
                break;
            case SerialPortEvent.DATA_AVAILABLE:

                try {

                    logger.debug("Data available, Thread: " + Thread.currentThread().getName());
                    read_frame();

                } catch (IOException e) {
                    logger.warn("Eroor reading buffer: " + e.getMessage());
                }
        }
    }

    /**
     * Synchronized on this RxTx object, not on m_frame, so a write can run while the event thread
     * fills a frame. flush pushes buffered bytes out before returning.
     */
    public synchronized void write(byte[] buffer) throws IOException {

        m_out.write(buffer);
        logger.debug("Frame written: \n-> " + DebugUtils.bytesToHexString(buffer));
        m_out.flush();
    }

    public ByteArrayOutputStream getInputFrame() {

        return m_frame;
    }

    private void read_frame() throws IOException {

        int in_byte;

        synchronized (m_frame) {

            // Drains only the bytes available now and does not wait for more. A partial frame
            // stays in m_frame, with the state still READING, for the next event.
            while (m_in.available() > 0) {

                in_byte = m_in.read();

                switch (m_comState) {

                    case READY:

                        // In READY, any byte other than STX, ETX, ACK or NAK is dropped.
                        switch (in_byte) {

                            case STX:

                                m_frame.reset();
                                m_frame.write(in_byte);
                                m_comState = COM_STATE.READING;
                                break;

                            case ETX:
                                logger.warn("Protocol error, ETX without STX, ignored");
                                m_frame.reset();
                                break;

                            case ACK:
                            case NAK:

                                // The ACK or NAK replaces the buffer contents, so a consumer sees
                                // a one-byte frame.
                                m_frame.reset();
                                m_frame.write(in_byte);
                                logger.debug("Notifying ACK or NAK between frames, Thread: " + Thread.currentThread().getName());
                                m_frame.notify();
                                break;

                        }

                        break;

                    case READING:

                        switch (in_byte) {

                            // A new STX discards the partial frame; the state stays READING.
                            case STX:
                                logger.warn("Protocol error: STX in state READING, starting new frame");
                                m_frame.reset();
                                m_frame.write(in_byte);
                                break;

                            // The stored frame keeps both STX and ETX, e.g. STX '1' '0' ETX is
                            // four bytes.
                            case ETX:
                                m_comState = COM_STATE.READY;
                                m_frame.write(in_byte);

                                logger.debug("Notifying m_frame ETX, Thread: " + Thread.currentThread().getName());
                                m_frame.notify();
                                break;

                            case ACK:
                            case NAK:

                                // Not written to the buffer, so the frame continues without the
                                // byte.
                                logger.warn("Protocol error, ACK or NAK in frame, ignored");
                                break;

                            default:

                                m_frame.write(in_byte);
                                break;

                        }

                        break;

                }

            }

        }

    }

    private void openPort()
            throws ScaleFatalException {

        try {

            m_PortId = CommPortIdentifier.getPortIdentifier(m_rxtxOptions.getPort());
            // Waits up to 2000 ms for the port. The cast throws ClassCastException for a
            // non-serial port, which is mapped to ScaleFatalException.
            m_comPort = (SerialPort) m_PortId.open("RxTx Dialog6", 2000);
            m_out = m_comPort.getOutputStream();
            m_in = m_comPort.getInputStream();
            m_comPort.setFlowControlMode(m_rxtxOptions.getFlowControl());
            m_comPort.setSerialPortParams(m_rxtxOptions.getSpeed(), m_rxtxOptions.getDatabits(), m_rxtxOptions.getStopbits(), m_rxtxOptions.getParity());
            m_comPort.addEventListener(this);
            m_comPort.notifyOnDataAvailable(true);

        } catch (ClassCastException e) {
            throw new ScaleFatalException("Port is not a serial port: " + m_rxtxOptions.getPort());
        } catch (NoSuchPortException e) {
            throw new ScaleFatalException("Serial port not found: " + m_rxtxOptions.getPort());
        } catch (PortInUseException e) {
            throw new ScaleFatalException("Serial port in use: " + m_rxtxOptions.getPort());
        } catch (UnsupportedCommOperationException e) {
            // Failures after open close the port first so it is not left held.
            m_comPort.close();
            throw new ScaleFatalException("Unsupported comm operation: " + e.getMessage());
        } catch (IOException e) {
            m_comPort.close();
            throw new ScaleFatalException("Comm IO exception: " + e.getMessage());
        } catch (TooManyListenersException e) {
            m_comPort.close();
            throw new ScaleFatalException(e.getMessage());
        }

    }

    /**
     * Removes the listener before closing so no further read_frame runs. Afterwards m_in and m_out
     * are null, so write must not be called again.
     */
    public void closePort() {

        m_comPort.removeEventListener();
        m_in = null;
        m_out = null;
        m_comPort.close();

    }

}
