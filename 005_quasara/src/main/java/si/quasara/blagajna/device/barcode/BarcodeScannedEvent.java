/*
 * Carries one scanned barcode to listeners; once consume() is called, BarcodeScanner stops passing
 * it to the remaining listeners.
 */
package si.quasara.blagajna.device.barcode;

public class BarcodeScannedEvent {
  private String barcode;
  private boolean consumed;

  public BarcodeScannedEvent(String barcode) {
    this.barcode = barcode;
  }

  public void consume() {
    consumed = true;
  }

  public boolean isConsumed() {
    return consumed;
  }

  /**
   * @return the barcode
   */
  public String getBarcode() {
    return barcode;
  }
}
