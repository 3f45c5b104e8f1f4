/*
 * Base for scale drivers on a serial port. init reads the weightscale.device property and finds a
 * serial port of that name. It then opens the port, registers a shutdown hook that closes it, and
 * passes the open port to the subclass through init(SerialPort). Each failure along the way is
 * logged and turned into a UserException with a localized message; every handle method throws and
 * none returns normally. Subclasses use the protected serialPort field, which is set before their
 * init runs.
 */
package si.quasara.blagajna.device.scale;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;

import java.io.IOException;
import java.util.Enumeration;
import java.util.TooManyListenersException;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.I18n;
import si.quasara.common.UserException;

public abstract class SerialPortScale implements Scale {

	private static final Logger LOG = Logger.getLogger(SerialPortScale.class);
	
	protected SerialPort serialPort;
	
	@Override
	public void init() {
		String comPort = getComPortFromConfiguration();
		try {
			serialPort = openSerialPort(comPort);
			// The hook is added before the subclass init, so the port is closed at exit even if
			// that init then fails.
			Runtime.getRuntime().addShutdownHook(new ShutdownHook());
			init(serialPort);
		} catch (PortInUseException e) {
			handleException(comPort, e);
		} catch (TooManyListenersException e) {
			handleException(e);
		} catch (IOException e) {
			handleException(e);
		} catch (NoClassDefFoundError e) {
			// NoClassDefFoundError is caught as well, so a class that cannot be loaded during port
			// access also ends in a UserException rather than an Error.
			handleNoClassDefFoundError(e);
		}
	}

	protected abstract void init(SerialPort serialPort) throws TooManyListenersException, IOException;
	
	private class ShutdownHook extends Thread {
		@Override
		public void run() {
			// Runs on a JVM shutdown thread and locks the port object, so the close cannot overlap
			// other code holding that lock.
			synchronized (serialPort) {
				LOG.info("Weightscale shutdown");
				serialPort.close();
			}
		}
	}
	
	public static void handleNoClassDefFoundError(NoClassDefFoundError e) {
		LOG.error("Could not initialize WeightScale.", e);
		throw new UserException(e, I18n.i18n("WeightScale.NoClassDefFoundError", 
				"Using a weight scale is not supported on your system. You are probably using a 64-bit operating system."));
	}

	public static void handleException(IOException e) {
		LOG.error("Could not initialize WeightScale.", e);
		throw new UserException(e, I18n.i18n("WeightScale.IOException", 
				"Communication with the weight scale failed. Could not initialize weight scale."));
	}

	public static void handleException(TooManyListenersException e) {
		LOG.error("Can not install async listener on weightscale device", e);
		// The {0} placeholder is filled with an empty string, so this message names no device.
		throw new UserException(e, I18n.i18n("WeightScale.CannotInstallListener", 
				"Communication with the weight scale failed. Cannot install listener on weight scale device {0}", new Object[]{""}));
	}

	public static void handleException(String comPort, PortInUseException e) {
		LOG.error("Device " + comPort + " is in use by another application!", e);
		throw new UserException(I18n.i18n("WeightScale.DeviceInUse", 
				"Communication with the weight scale failed. Device {0} is in use by another application!", new Object[]{comPort}));
	}

	public static SerialPort openSerialPort(String comPort) throws PortInUseException
	{
		CommPortIdentifier portId = getComPortIdentifier(comPort);
		// Opens the port under a fixed owner name, waiting up to 2000 ms; a PortInUseException
		// goes to the caller.
		return (SerialPort) portId.open("AdvantikScale", 2000);
	}

	public static String getComPortFromConfiguration() {
		String comPort = Configuration.getProperty("weightscale.device");
		// A missing property stops initialization with a UserException before any port is looked
		// up.
		if (comPort == null) {
			LOG.error("Application property 'weightscale.device' is missing. Check your .conf file!");
			throw new UserException(I18n.i18n("WeightScale.DeviceNotConfigured", 
					"Communication with the weight scale failed. Cannot find property 'weightscale.device' in advantik.conf"));
		}
		return comPort;
	}

	public static CommPortIdentifier getComPortIdentifier(String deviceName)
	{
		CommPortIdentifier portId = findPort(deviceName);
		if (portId == null) {
			LOG.error("weightscale.device=" + deviceName + " is not a valid serial port!");
			throw new UserException(I18n.i18n("WeightScale.InvalidSerialPort", 
					"Communication with the weight scale failed. {0} is not a valid serial port!", new Object[]{deviceName}));
		}
		return portId;
	}

	@SuppressWarnings("unchecked")
	private static CommPortIdentifier findPort(String deviceName)
	{
		Enumeration<CommPortIdentifier> portList = CommPortIdentifier.getPortIdentifiers();
		while (portList.hasMoreElements()) {
			CommPortIdentifier port = portList.nextElement();
			// Only serial ports are considered; the first whose name equals deviceName exactly is
			// returned, and null when none matches.
			if (port.getPortType() != CommPortIdentifier.PORT_SERIAL) {
				continue;
			}
			if(deviceName.equals(port.getName())) return port;
		}
		return null;
	}

}
