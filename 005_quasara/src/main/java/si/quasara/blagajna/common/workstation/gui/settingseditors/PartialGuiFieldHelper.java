/*
 * Builds and unpacks the Object[] value of a PartialGuiField through its per-position getters and
 * setters, for positions 0 up to numberOfComponents-1.
 */
package si.quasara.blagajna.common.workstation.gui.settingseditors;

public class PartialGuiFieldHelper {

  public static Object[] getData(PartialGuiField partialGuiField, int numberOfComponents) {
    Object[] data = new Object[numberOfComponents];
    for (int i = 0; i < numberOfComponents; i++) {
      data[i] = partialGuiField.getPartialData(i);
    }
    return data;
  }

  public static void setData(PartialGuiField partialGuiField, Object data, int numberOfComponents) {
    // Null data is ignored; any other value must be an Object[] with at least numberOfComponents
    // entries, and extra entries are not read.
    Object[] datas = (Object[]) data;
    if (datas != null) {
      for (int i = 0; i < numberOfComponents; i++) {
        partialGuiField.setPartialData(datas[i], i);
      }
    }
  }

}
