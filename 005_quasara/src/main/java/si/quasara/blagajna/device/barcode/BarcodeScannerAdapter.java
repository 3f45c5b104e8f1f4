/*
 * Supplies a null priority, so subclasses are notified after every prioritized listener.
 */
package si.quasara.blagajna.device.barcode;

public abstract class BarcodeScannerAdapter implements BarcodeScannerListener {
  @Override
  public Integer getPriority() {
    return null;
  }
}
