/*
 * Keeps a HashMap from device addresses to widgets. Registering the same widget again at its
 * address does nothing, while registering it at a second address throws. A different widget at an
 * address already in use replaces the old one. Looking up or unregistering an unknown address
 * throws IllegalStateException.
 */
package si.quasara.mobile.orderman.sol;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import si.quasara.mobile.orderman.sol.toolkit.widgets.Widget;

public class WidgetManager {

   private static final Logger LOG = Logger.getLogger(WidgetManager.class);

   private Map<Integer, Widget> widgets = new HashMap<Integer, Widget>();

   public void registerWidget(int address, Widget widget) {
      LOG.info("Registering widget at " + address + ": " +widget);
      // The equals check makes repeat registration harmless, as with the message box at 0xf0.
      if (widgets.containsKey(address) && widgets.get(address).equals(widget)) {
         return;
      } else if (widgets.containsValue(widget)) {
         throw new IllegalStateException("Widget already registered under a different address!");
      }

      widgets.put(address, widget);
   }

   public void unregisterWidget(int address) {
      if (widgets.containsKey(address)) {
         Widget widget = widgets.remove(address);
         LOG.info("Unregistered widget at " + address + ": " +widget);
      } else {
         throw new IllegalStateException("Address " + address + " not registered!");
      }
   }

   public Widget getWidget(int address) {
      if (!widgets.containsKey(address)) {
         // The address is printed as four hex digits, so 240 appears as 00f0.
         throw new IllegalStateException(String.format("No widget registered at %04x", address));
      } else {
         return widgets.get(address);
      }
   }
}
