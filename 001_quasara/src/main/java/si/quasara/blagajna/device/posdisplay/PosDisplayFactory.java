/*
 * Builds a new display driver for the configured display type, using the given serial port
 * settings. A type with no case here raises a RuntimeException, and a null type fails in the
 * switch with a NullPointerException.
 */
package si.quasara.blagajna.device.posdisplay;

import si.quasara.blagajna.common.workstation.data.PosDisplayType;
import si.quasara.common.data.ComPortParameters;
import si.quasara.common.data.ComPortSetting;
import si.quasara.common.util.NativeLibraryUtils;

public class PosDisplayFactory {

  public static PosDisplay create(PosDisplayType posDisplayType, ComPortParameters comPortParameters) {
    switch (posDisplayType) {
      case CD5220:
        return new CD5220PosDisplay(comPortParameters);

      case CD7200:
        return new CD7220PosDisplay(comPortParameters);

      case TIPRO:
        return new TiproPosDisplay(comPortParameters);
      
      case COLUMBUS:
        return new ColumbusPosDisplay(comPortParameters);
        
      case EPSON_DMD210:
        return new EpsonDMD210PosDisplay(comPortParameters);

      case ONSCREEN:
        return new OnScreenPosDisplay(comPortParameters);


      default:
        throw new RuntimeException("Unsupported POS display type!");
    }
  }


  /**
   * Manual check against a display on a fixed port. Native serial libraries must be loadable from
   * the classpath before the driver is built; then both rows are cleared and rewritten.
   */
  public static void main(String[] args) {
    NativeLibraryUtils.enableNativeLibraryLoadingFromClassPath();
    EpsonDMD210PosDisplay posDisplay = new EpsonDMD210PosDisplay(new ComPortParameters("COM7", ComPortSetting.DEFAULT));
    posDisplay.clear();
    posDisplay.setText(0, "Grška solata       d");
    posDisplay.setText(1, "0,20kg x 7,50€/kg  d");
  }

}
