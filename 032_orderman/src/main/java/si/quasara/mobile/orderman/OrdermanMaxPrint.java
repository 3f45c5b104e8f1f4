/*
 * Builds one print job for an Orderman device as a list of escape sequences in a GuiCommand. The
 * constructor queues the bluetooth selection, a buffer clear, print-mode setup and the normal
 * font. Text, images, barcodes and feeds are appended in the order they are called. printFirstCopy
 * then appends the print-out job and sends the whole command through CommandQueue.
 * printAdditionalCopy instead sends a new command holding only a message box and a print-out job.
 */
package si.quasara.mobile.orderman;

import si.quasara.common.i18n.I18n;
import si.quasara.mobile.orderman.command.CommandQueue;
import si.quasara.mobile.orderman.command.output.GuiCommand;
import si.quasara.mobile.orderman.util.Escape;

public class OrdermanMaxPrint implements OrdermanPrint {

  private int ordermanId;
  private GuiCommand out;

  public OrdermanMaxPrint(int ordermanID) {
    ordermanId = ordermanID;
    out = new GuiCommand(ordermanID);
    out.addEscape(Escape.bluetooth(0));
    out.addEscape(Escape.printer_ClearBuffer());
    out.addEscape(Escape.printer_PrintModeSetup());
    // Each job starts in normal font mode.
    setBigFontMode(false);
  }

  public void println(String strln) {
    // Each part of the split becomes its own text line. For example, "a\nb" gives two lines, and
    // "a\n" gives one, because String.split drops trailing empty strings. println() sends "",
    // which gives one empty line.
    for (String line : strln.split("\n"))
      out.addEscape(Escape.printer_PrintTextLN(toASCII(line)));
  }

  public void println() {
    println("");
  }

  private String toASCII(String input) {
    return input;
  }

  public void setBigFontMode(boolean bigFontMode) {
    // The two modes differ only in the second and third font arguments, 4,4 versus 2,2.
    if (bigFontMode)
      out.addEscape(Escape.printer_SelectFont(0,4,4,8,0,0));
    else
      out.addEscape(Escape.printer_SelectFont(0,2,2,8,0,0));
  }

  public void printFirstStoredImage(int x) {
    out.addEscape(Escape.printer_PrintStoredImage(x, 1));
  }

  public void printSecondStoredImage(int x) {
    out.addEscape(Escape.printer_PrintStoredImage(x, 2));
  }

  public void addFinalPaperFeed() {
    out.addEscape(Escape.printer_PaperFeed(150));
  }

  /**
   * Call this after all content is queued, because it sends the accumulated command.
   */
  public void printFirstCopy(String infoText) {
    out.addEscape(Escape.printer_PrintOutJob(infoText, I18n.i18n("Orderman.PrintingHelperCancel", "Cancel")));
    CommandQueue.sendOutput(out, "Printing");
  }

  public void printAdditionalCopy(String infoText) {
    // This local command hides the field, so nothing queued in the field is part of this send.
    GuiCommand out = new GuiCommand(ordermanId);
    out.addEscape(Escape.msg_box(68, I18n.i18n("Orderman.PrintingHelperPrinting", "Printing."), I18n.i18n("Orderman.PrintingHelperPrintNextCopy", "Press a button to print next copy.")));
    out.addEscape(Escape.printer_PrintOutJob(infoText, I18n.i18n("Orderman.PrintingHelperCancel", "Cancel")));
    CommandQueue.sendOutput(out, "Printing");
  }

  public void printBarcodeCode128(String value) {
    out.addEscape(Escape.printBarcodeCode128(value));
  }
  
}
