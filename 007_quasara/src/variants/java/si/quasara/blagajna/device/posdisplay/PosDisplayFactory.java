/*
 * Builds a PosDisplay by class name through reflection. The name is resolved inside the
 * si.quasara.blagajna.device.posdisplay package, and the class must have a public constructor
 * taking ComPortParameters, which is where the display opens its port.
 */
package si.quasara.blagajna.device.posdisplay;

import gnu.io.CommPortIdentifier;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;

import si.quasara.common.data.ComPortParameters;
import si.quasara.common.util.ExceptionUtils;
import si.quasara.common.util.NativeLibraryUtils;

public class PosDisplayFactory {

    public static PosDisplay create(String className, ComPortParameters comPortParameters) {
        try {
            // Only a simple class name from this package works, for example TiproPosDisplay.
            Class<?> clazz = Class.forName("si.quasara.blagajna.device.posdisplay." + className);
            Constructor<?> constructor = clazz.getConstructor(ComPortParameters.class);
            return (PosDisplay) constructor.newInstance(comPortParameters);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Cannot create PosDisplay object", e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Cannot create PosDisplay object", e);
        } catch (InstantiationException e) {
            throw new RuntimeException("Cannot create PosDisplay object", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Cannot create PosDisplay object", e);
        } catch (InvocationTargetException e) {
            throw ExceptionUtils.unwrapInvocationTargetException(e);
        }
    }

    public static void main(String[] args) {
        NativeLibraryUtils.enableNativeLibraryLoadingFromClassPath();
        Enumeration enumeration = CommPortIdentifier.getPortIdentifiers();
        if (enumeration == null || !enumeration.hasMoreElements()) {
        } else {
            while (enumeration.hasMoreElements()) {
                CommPortIdentifier identifier = (CommPortIdentifier)enumeration.nextElement();
            }
        }
        // Creates a Tipro display on a fixed port and writes one line to each row.
        PosDisplay posDisplay = PosDisplayFactory.create("TiproPosDisplay", new ComPortParameters("COM14", 9600, 8, 0, 1, 0, 1000));
        posDisplay.clear();
        posDisplay.setText(0, "ena");
        posDisplay.setText(1, "dva dva");
    }
}
