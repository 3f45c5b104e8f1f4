/*
 * Printing operations for a device printer: text lines, font size, stored images, barcodes, paper
 * feed, and sending first and later copies.
 */
package si.quasara.mobile.orderman;

public interface OrdermanPrint {

  void println(String strln);
  void println();
  void setBigFontMode(boolean bigFontMode);
  void printFirstStoredImage(int x);
  void printSecondStoredImage(int x);
  void addFinalPaperFeed();
  void printFirstCopy(String infoText);
  void printAdditionalCopy(String infoText);
  void printBarcodeCode128(String value);
}
