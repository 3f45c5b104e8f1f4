/*
 * Creates a PosDisplay by simple class name through reflection, so any class in this package with
 * a public ComPortParameters constructor can be picked by name. Reflection failures become
 * RuntimeExceptions, and an exception thrown inside the constructor is handed to ExceptionUtils to
 * unwrap before it is thrown. main is a manual test against one serial display.
 */
package si.quasara.blagajna.device.posdisplay;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;

import si.quasara.common.data.ComPortParameters;
import si.quasara.common.util.ExceptionUtils;
import si.quasara.common.util.NativeLibraryUtils;

public class PosDisplayFactory
{
    public static PosDisplay create(String className, ComPortParameters comPortParameters)
    {
        try
        {
            // The name is resolved only inside the posdisplay package, so callers pass just the
            // simple class name.
            Class<?> clazz = Class.forName("si.quasara.blagajna.device.posdisplay." + className);
            Constructor<?> constructor = clazz.getConstructor(ComPortParameters.class);
            return (PosDisplay) constructor.newInstance(comPortParameters);
        }
        catch (ClassNotFoundException e)
        {
            throw new RuntimeException("Cannot create PosDisplay object", e);
        }
        catch (NoSuchMethodException e)
        {
            throw new RuntimeException("Cannot create PosDisplay object", e);
        }
        catch (InstantiationException e)
        {
            throw new RuntimeException("Cannot create PosDisplay object", e);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException("Cannot create PosDisplay object", e);
        }
        catch (InvocationTargetException e)
        {
            // Covers constructor failures, such as a serial port that cannot be opened.
            throw ExceptionUtils.unwrapInvocationTargetException(e);
        }
    }

    public static void main(String[] args)
    {
        // Native library loading from the class path is enabled before any serial port code runs.
        NativeLibraryUtils.enableNativeLibraryLoadingFromClassPath();

        Enumeration enumeration = CommPortIdentifier.getPortIdentifiers();
        if (enumeration != null && enumeration.hasMoreElements())
        {
            while (enumeration.hasMoreElements())
            {
                CommPortIdentifier commPortIdentifier = (CommPortIdentifier) enumeration.nextElement();
            }
        }
        // 9600 baud, 8 data bits, no parity, 1 stop bit, no flow control, and a 1000 timeout.
        PosDisplay posDisplay = PosDisplayFactory.create("TiproPosDisplay", new ComPortParameters("COM14", 9600,
                SerialPort.DATABITS_8, SerialPort.PARITY_NONE, SerialPort.STOPBITS_1,
                SerialPort.FLOWCONTROL_NONE, 1000));
        posDisplay.clear();
        posDisplay.setText(0, "ena");
        posDisplay.setText(1, "dva dva");
    }
}
