package si.quasara.blagajna.device.barcode;

import java.util.EventListener;

public interface BarcodeScannerListener extends EventListener {
  /**
   * Return the listener priority.
   * Lower number means higher priority.
   * 
   * @return the priority, or null for the lowest priority
   */
  public Integer getPriority();
  
  /**
   * This is called on the event dispatch thread. Calling consume on the event keeps it from
   * reaching listeners with lower priority.
   */
  public void barcodeScanned(BarcodeScannedEvent e);
}
