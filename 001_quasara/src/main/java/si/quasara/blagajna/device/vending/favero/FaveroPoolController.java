/*
 * Drives a pool controller ActiveX component through JACOB, lighting and opening numbered boxes
 * and keeping a local copy of each box's status. The single shared instance must go through init
 * first, which reads workstation settings, creates the component, sets its COM port and update
 * time, attaches an event sink, seeds the status cache and starts control. The light and box
 * methods take either a number or a product name, whose numeric part is left once the product mask
 * is stripped. refreshBoxStatus asks the device to read status, waits, then copies the status text
 * into the cache, which openBox consults before acting.
 */
package si.quasara.blagajna.device.vending.favero;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;
import com.jacob.com.DispatchEvents;
import com.jacob.com.Variant;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.common.data.ComPortParameters;
import si.quasara.common.util.StringUtils;

public class FaveroPoolController {

	private static final Logger LOG = Logger.getLogger(FaveroPoolController.class);

	/**
	 * Created lazily by getInstance and shared by every caller afterwards.
	 */
	private static FaveroPoolController instance;
	/**
	 * Set only as the last step of init, so an exception earlier in init leaves it false and a
	 * later init call runs the whole setup again.
	 */
	private boolean active = false;
	private Dispatch pool;
	/**
	 * Box number to last known status, seeded with 0 for boxes 1 to 96 and only overwritten by
	 * refreshBoxStatus.
	 */
	private Map<Byte, Byte> boxStatusMap;
	/**
	 * Text removed from a product name to leave its number, e.g. mask "P" turns "P12" into 12.
	 */
	private String productMask;
	/**
	 * Gates only the single-light methods; turnOnAllLights and turnOffAllLights call the device
	 * regardless.
	 */
	private boolean controlLights = false;

	public static FaveroPoolController getInstance() {
		if (instance == null) {
			instance = new FaveroPoolController();
		}
		return instance;
	}

	public void init() {
		if (active) {
			return;
		}

		Workstation workstation = Workstation.currentWorkstation();
		productMask = workstation.getVendingMachineProductMask();
		controlLights = workstation.isPoolControllerControlLights();
		ComPortParameters comPortParameters = new ComPortParameters(workstation.getVendingMachinePort(), workstation.getVendingMachineType().getComPortSetting());

		pool = new ActiveXComponent("PoolController.Pool");

		// The port name is upper-cased and "COM" removed, so "com3" becomes byte 3; a remainder
		// that is not a number from -128 to 127 makes Byte.valueOf throw before anything else is
		// set.
		Dispatch.put(pool, "ComPort", new Variant(Byte.valueOf(comPortParameters.getComPort().toUpperCase().replace("COM", ""))));
		Dispatch.put(pool, "UpdateTime", new Variant((byte) 0));

		FaveroPoolControllerEvents events = new FaveroPoolControllerEvents();
		DispatchEvents dispatchEvents = new DispatchEvents(pool, events);
		if (dispatchEvents == null) {
			LOG.warn("FaveroPoolControllerEvents returned NULL!");
		}

		boxStatusMap = new HashMap<Byte, Byte>();
		// Keys run from 1 to 96 inclusive.
		for (int i = 1; i < 97; i++) {
			boxStatusMap.put((byte) i, (byte) 0);
		}

		startControl();

		active = true;
	}

	public boolean isActive() {
		return active;
	}

	public String getProductMask() {
		return productMask;
	}

	/**
	 * Numbers outside the cache, such as 0 or 97, read as status 0.
	 */
	public byte getBoxStatus(final byte boxNumber) {
		return boxStatusMap.containsKey(boxNumber) ? boxStatusMap.get(boxNumber) : (byte) 0;
	}

	public void turnOnLight(final String productName) {
		// Byte.valueOf throws NumberFormatException if the name minus the mask is not a number in
		// byte range.
		turnOnLight(Byte.valueOf(productName.replace(productMask, "")));
	}

	public void turnOnLight(final byte lightNumber) {
		if (!controlLights) {
			return;
		}

		LOG.info("Light on: " + lightNumber);
		try {
			Dispatch.callSub(pool, "TurnOnLight", new Object[] { new Variant(lightNumber) });
			// A fixed one-second pause after the command blocks the caller.
			Thread.sleep(1000);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void turnOffLight(final String productName) {
		turnOffLight(Byte.valueOf(productName.replace(productMask, "")));
	}

	public void turnOffLight(final byte lightNumber) {
		if (!controlLights) {
			return;
		}

		LOG.info("Light off: " + lightNumber);
		try {
			Dispatch.callSub(pool, "TurnOffLight", new Object[] { new Variant(lightNumber) });
			Thread.sleep(1000);
		}
		catch (Exception e) {
			LOG.error("Light off failed: " + lightNumber, e);
		}
	}

	public void openBox(final String productName) {
		openBox(Byte.valueOf(productName.replace(productMask, "")));
	}

	public void openBox(final byte boxNumber) {
		// A cached status of 1 skips the command; the cache only changes on refreshBoxStatus, so
		// it may lag the device.
		if (getBoxStatus(boxNumber) == 1) {
			return;
		}

		LOG.info("Open box: " + boxNumber);
		try {
			Dispatch.callSub(pool, "OpenBox", new Object[] { new Variant(boxNumber) });
			Thread.sleep(1000);
		}
		catch (InterruptedException e) {
			// Restores the interrupt flag that catching InterruptedException cleared.
			Thread.currentThread().interrupt();
		}
		catch (Exception e) {
			LOG.error("Open box failed: " + boxNumber, e);
		}
	}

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

	public void refreshBoxStatus() {
		try {
			Dispatch.callSub(pool, "ReadStatus");
			// The pause comes before TxtBoxStatus is read so the read follows the ReadStatus call.
			Thread.sleep(1000);

			String boxesStatus = Dispatch.get(pool, "TxtBoxStatus").toString();
			LOG.info("Boxes status: " + boxesStatus);
			if (!StringUtils.isEmptyOrNull(boxesStatus)) {
				for (int i = 0; i < boxesStatus.length(); i++) {
					// Character i sets box i + 1, so "0100" marks box 2 as 1 and boxes 1, 3 and 4
					// as 0; a shorter string leaves higher boxes unchanged, and a non-digit
					// character throws NumberFormatException to the caller.
					boxStatusMap.put((byte) (i + 1), Byte.valueOf(boxesStatus.substring(i, i + 1)));
				}
			}

		}
		catch (InterruptedException e) {
			LOG.warn("Box status refresh interrupted");
			Thread.currentThread().interrupt();
		}
	}
}
