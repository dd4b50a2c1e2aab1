import de.belrotia.posper_lib.resources.Dialog6Config;
import de.belrotia.posper_lib.scale.Checksum;
import de.belrotia.posper_lib.scale.Dialog6Result;
import de.belrotia.posper_lib.scale.ScaleDialog6;
import de.belrotia.posper_lib.scale.Exceptions.ScaleFatalException;

/**
 * The library's example: does the part of a point-of-sale program that uses the driver.
 * Arguments: PORT PRICE [TARE [TEXT]]. The settings are the JVM's system properties, so
 * -DscaleDialog6UseRec71=true weighs with record 71.
 */
public class ScaleExample {

    public static void main(String[] args) throws Exception {
        Dialog6Config.createInstance(System.getProperties());
        ScaleDialog6 scale = new ScaleDialog6();
        try {
            scale.initialize(args[0]);
        } catch (ScaleFatalException e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }
        Double price = Double.valueOf(args[1]);
        Dialog6Result result;
        if (args.length > 3) {
            result = scale.getWeight(price, Integer.parseInt(args[2]), args[3]);
        } else if (args.length > 2) {
            result = scale.getWeight(price, Integer.parseInt(args[2]));
        } else {
            result = scale.getWeight(price);
        }
        System.out.println("Weight: " + result.getWeight());
        System.out.println("Total price: " + result.getTotalPrice());
        System.out.println("Error code: " + result.getErrorCode());
        System.out.println("Checksum: " + new Checksum().calculateChecksum());
        System.out.println("Version: " + ScaleDialog6.getVersion());
        System.out.println("Device: " + scale.getDeviceType());
        scale.close();
        // The statemachine thread never ends by itself.
        System.exit(0);
    }
}
