/*
 * Lazily created singleton wrapping the PoolController.Pool ActiveX component through JACOB. init
 * reads the product mask, the light switch and the serial port from configuration, connects the
 * event sink, seeds a status cache for boxes 1 to 96 and starts control. It must run before the
 * other calls, since pool and the cache are null until then. Product names map to box and light
 * numbers by removing the mask, and openBox consults the cached status that refreshBoxStatus
 * reloads from the component.
 */
package si.quasara.blagajna.device.vending.favero;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;
import com.jacob.com.DispatchEvents;
import com.jacob.com.Variant;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.Configuration;
import si.quasara.common.data.ComPortParameters;
import si.quasara.common.util.StringUtils;

public class FaveroPoolController {

    private static final Logger LOG = Logger.getLogger(FaveroPoolController.class);

    private static FaveroPoolController instance;

    private boolean active = false;
    private Dispatch pool;

    private Map<Byte, Byte> boxStatusMap;

    private String productMask;
    private boolean controlLights = false;
    
    /**
     * Creates the instance on first call; it stays inactive until init runs.
     */
    public static FaveroPoolController getInstance() {
        if (instance == null) {
            instance = new FaveroPoolController();
        }
        return instance;
    }

    /**
     * Returns at once when already active, so a second call does not create a second component.
     */
    public void init() {
        if (active) {
            return;
        }
        this.productMask = Configuration.getProperty("Favero.ProductMask");
        controlLights = Configuration.getBooleanProperty("Favero.ControlLights", false);
        ComPortParameters serialPort = ComPortParameters.create(Configuration.getProperties(), "Favero.SerialPort");
        pool = new ActiveXComponent("PoolController.Pool");
        // The component takes the port as a number, e.g. "com3" becomes "COM3", then "3", then
        // byte 3.
        Dispatch.put(pool, "ComPort", new Variant(Byte.valueOf(serialPort.getComPort().toUpperCase().replace("COM", ""))));
        Dispatch.put(pool, "UpdateTime", new Variant((byte) 0));

        FaveroPoolControllerEvents events = new FaveroPoolControllerEvents();
        DispatchEvents dispatchEvents = new DispatchEvents(pool, events);
        if (dispatchEvents == null) {
            LOG.warn("FaveroPoolControllerEvents returned NULL!");
        }

        // Status 0 for every box means openBox tries to open any box before the first refresh.
        boxStatusMap = new HashMap<>();
        for (int i = 1; i < 97; i++) {
            boxStatusMap.put((byte) i, (byte) 0);
        }
        
        startControl();
        // active is set only after startControl returns, so an exception in any earlier step
        // leaves the controller inactive and init can run again.
        active = true;
    }

    public boolean isActive() {
        return active;
    }

    public String getProductMask() {
        return productMask;
    }

    /**
     * Boxes outside the cache read as 0.
     */
    public byte getBoxStatus(byte boxNumber) {
        return boxStatusMap.containsKey(boxNumber) ? boxStatusMap.get(boxNumber) : 0;
    }

    /**
     * A name such as "BOX7" with mask "BOX" gives light 7. Byte.valueOf throws
     * NumberFormatException if what remains is not a number from -128 to 127.
     */
    public void turnOnLight(String product) {
        turnOnLight(Byte.valueOf(product.replace(productMask, "")));
    }
    
    /**
     * Does nothing unless Favero.ControlLights is true, and the one-second pause after the call
     * holds up the caller.
     */
    public void turnOnLight(byte ledNumber) {
        if (!controlLights) {
            return;
        }
        LOG.info("Light on: " + ledNumber);
        try {
            Dispatch.callSub(pool, "TurnOnLight", new Object[]{new Variant(ledNumber)});
            Thread.sleep(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void turnOffLight(String product) {
        turnOffLight(Byte.valueOf(product.replace(productMask, "")));
    }

    public void turnOffLight(byte ledNumber) {
        if (!controlLights) {
            return;
        }
        LOG.info("Light off: " + ledNumber);
        try {
            Dispatch.callSub(pool, "TurnOffLight", new Object[]{new Variant(ledNumber)});
            Thread.sleep(1000);
        } catch (Exception e) {
            LOG.error("Light off failed: " + ledNumber, e);
        }
    }

    public void openBox(String product) {
        openBox(Byte.valueOf(product.replace(productMask, "")));
    }

    /**
     * Skips a box whose cached status is 1; any other value sends OpenBox. Only runtime failures
     * are logged, and an interrupt during the pause restores the thread's interrupt flag.
     */
    public void openBox(byte boxNumber) {
        if (getBoxStatus(boxNumber) == 1) {
            return;
        }
        LOG.info("Open box: " + boxNumber);
        try {
            Dispatch.callSub(pool, "OpenBox", new Object[]{new Variant(boxNumber)});
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            LOG.error("Open box failed: " + boxNumber, e);
        }
    }

    /**
     * Unlike the single-light calls, the all-light calls ignore controlLights and let component
     * errors propagate.
     */
    public void turnOnAllLights() {
        Dispatch.callSub(pool, "TurnOnAllLight");
    }

    public void turnOffAllLights() {
        Dispatch.callSub(pool, "TurnOffAllLight");
    }

    public void startControl() {
        Dispatch.callSub(pool, "StartControl");
    }

    public void stopControl() {
        Dispatch.callSub(pool, "StopControl");
    }

    /**
     * Asks the component to read status, waits one second, then maps each character of
     * TxtBoxStatus to the box numbered by its position plus one. For example, "0100" sets box 2 to
     * 1 and boxes 1, 3 and 4 to 0. A non-digit character makes Byte.valueOf throw, and boxes
     * beyond the string's length keep their previous value.
     */
    public void refreshBoxStatus() {
        try {
            Dispatch.callSub(pool, "ReadStatus");
            Thread.sleep(1000);
            String boxesStatus = Dispatch.get(pool, "TxtBoxStatus").toString();
            LOG.info("Boxes status: " + boxesStatus);
            if (!StringUtils.isEmptyOrNull(boxesStatus)) {
                for (int i = 0; i < boxesStatus.length(); i++) {
                    boxStatusMap.put((byte) (i+1), Byte.valueOf(boxesStatus.substring(i, i+1)));
                }
            }
        } catch (InterruptedException e) {
            LOG.warn("Box status refresh interrupted");
            Thread.currentThread().interrupt();
        }
    }
    
}
