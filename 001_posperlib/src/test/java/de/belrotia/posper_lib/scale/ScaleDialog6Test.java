package de.belrotia.posper_lib.scale;

import static org.junit.jupiter.api.Assertions.*;

import de.belrotia.posper_lib.resources.Dialog6Config;
import de.belrotia.posper_lib.scale.Exceptions.ScaleFatalException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The driver against the scale stand-in in stubs/, which holds 1250 g.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScaleDialog6Test {

    @TempDir
    static Path dir;
    private static Path port;
    private static Process standIn;
    private static ScaleDialog6 scale;

    @BeforeAll
    static void connect() throws Exception {
        port = dir.resolve("dialog6");
        standIn = new ProcessBuilder("python3", "../stubs/dialog6_scale.py", port.toString(), "1250")
                .inheritIO().start();
        for (int i = 0; i < 100 && !Files.exists(port); i++) {
            Thread.sleep(50);
        }
        System.setProperty("gnu.io.rxtx.SerialPorts", port.toString());
        scale = connect(new Properties());
    }

    private static ScaleDialog6 connect(Properties settings) throws ScaleFatalException {
        Dialog6Config.createInstance(settings);
        ScaleDialog6 connected = new ScaleDialog6();
        connected.initialize(port + ",speed=9600");
        return connected;
    }

    @AfterAll
    static void stop() {
        standIn.destroyForcibly();
    }

    private static void assertResult(double weight, double totalPrice, String errorCode, Dialog6Result result) {
        assertEquals(weight, result.getWeight(), 1e-9);
        assertEquals(totalPrice, result.getTotalPrice(), 1e-9);
        assertEquals(errorCode, result.getErrorCode());
    }

    @Test
    @Order(1)
    void initializeAndWeighByEnquiry() {
        assertResult(1.25, 3.11, "00", scale.getWeight(2.49));
    }

    @Test
    @Order(2)
    void weighWithPriceAndTare() {
        assertResult(1.0, 2.49, "00", scale.getWeight(2.49, 250));
    }

    @Test
    @Order(3)
    void weighWithPriceTareAndText() {
        assertResult(1.15, 2.29, "00", scale.getWeight(1.99, 100, "Tomaten"));
    }

    @Test
    @Order(4)
    void scaleRepliesAndErrorCodes() {
        Statemachine statemachine = new Statemachine(scale);
        ScaleResult result = scale.getScaleResultInstance();
        String[] framesAndCodes = {
            "\u000272\u001b31\u001b00000\u001b000249\u001b000000\u001b0000\u0003", "31",
            "\u000221\u0003", "10",
            "\u000299\u0003", "10",
            "X", "99",
            "\u000202\u001b0\u001b00000\u001b000249\u001b000000\u0003", "99",
            "\u000239\u001b000000000000001\u0003", "98_31",
            "\u000239\u001b000000000000003\u0003", "00",
        };
        for (int i = 0; i < framesAndCodes.length; i += 2) {
            statemachine.processFrame(framesAndCodes[i].getBytes());
            assertEquals(framesAndCodes[i + 1], result.getErrorCode(), framesAndCodes[i]);
        }
        statemachine.processFrame("\u000202\u001b3\u001b01250\u001b000249\u001b000311\u0003".getBytes());
        assertEquals(1.25, result.getScaleWeight());
        assertEquals(3.11, result.getScalePrice());
        statemachine.processFrame("\u000211\u001b0\u0003".getBytes());
        assertEquals(ScaleState.AUTH_REQ, statemachine.getState());
    }

    @Test
    @Order(5)
    void deviceFactsAndClose() {
        assertEquals("ScaleDialog6", scale.getDeviceType());
        assertEquals("1.0", ScaleDialog6.getVersion());
        assertEquals(0.0, scale.readWeight());
        assertEquals(0.0, scale.readPrecWeight());
        assertEquals("getRawOutput is not implemented", scale.getRawOutput());
        scale.close();
    }

    /** Runs on the port that the test before closed. */
    @Test
    @Order(6)
    void weighWithRecord71AndNoZeroPrice() throws ScaleFatalException {
        Properties settings = new Properties();
        settings.setProperty("scaleDialog6UseRec71", "true");
        settings.setProperty("allowZeroPrice", "false");
        scale = connect(settings);
        assertResult(1.25, 3.11, "00", scale.getWeight(2.49));
        // The zero price is not sent, so the scale keeps 2.49.
        assertResult(1.25, 3.11, "00", scale.getWeight(0.0));
        assertResult(0.0, 0.0, "31", scale.getWeight(2.49, 2000));
    }

    /** A request that the busy scale leaves unanswered, and one that can't be written. */
    @Test
    @Order(7)
    void requestsWithoutAnswerGiveNoWeight() throws Exception {
        assertResult(1.25, 3.11, "00", scale.getWeight(2.49, 0));
        signalStandIn("STOP");
        assertResult(0.0, 0.0, "99", scale.getWeight(2.49));
        signalStandIn("CONT");
        // The stand-in answers late, so the result holds a weight again.
        Thread.sleep(500);
        assertEquals(1.25, scale.getScaleResultInstance().getScaleWeight());
        standIn.destroy();
        standIn.waitFor();
        assertResult(0.0, 0.0, "99", scale.getWeight(2.49));
        scale.close();
    }

    private static void signalStandIn(String signal) throws Exception {
        new ProcessBuilder("kill", "-" + signal, String.valueOf(standIn.pid())).start().waitFor();
    }

    @Test
    void portThatDoesNotExist() {
        ScaleFatalException e = assertThrows(ScaleFatalException.class,
                () -> new ScaleDialog6().initialize(dir.resolve("none").toString()));
        assertEquals("Serial port not found: " + dir.resolve("none"), e.getMessage());
    }
}
