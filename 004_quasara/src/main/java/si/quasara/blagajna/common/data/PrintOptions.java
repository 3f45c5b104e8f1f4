/*
 * Mutable holder of the settings for one print job. Constructors chain to the seven-argument one,
 * and the shorter ones fill in the printer and POS mode from the current Workstation and
 * OrganizationUnitSettings. Copies, job name and the decoration and counter flags are set only
 * through setters.
 */
package si.quasara.blagajna.common.data;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;

public class PrintOptions {

  private boolean headerAndFooter;
  private String printer;
  private boolean pos;
  private boolean preview;
  private boolean logo;
  private boolean signature;
  private boolean deliveredReceivedByLabelVisible;

  /**
   * These defaults are not touched by any constructor: one copy, decorated POS copies and an
   * incremented print counter.
   */
  private int numberOfCopies = 1;
  private String jobName;
  private boolean decoratePosCopies = true;
  private boolean increasePrintCounter = true;


  /**
   * Turns the header and footer, preview, logo, signature and label off, and POS mode on, using
   * the workstation's POS printer; a current workstation must exist.
   */
  public PrintOptions() {
    this(false, false, false, false, Workstation.currentWorkstation().getPosPrinter(), true, false);
  }

  public PrintOptions(boolean headerAndFooter, boolean preview, boolean logo, boolean signature,
                      boolean deliveredReceivedByLabelVisible) {
    // A null printA4 lets the next constructor decide from organization settings.
    this(headerAndFooter, preview, logo, signature, (Boolean)null, deliveredReceivedByLabelVisible);
  }

  public PrintOptions(final boolean headerAndFooter, final boolean preview, final boolean logo,
                      final boolean signature, final Boolean printA4, final boolean deliveredReceivedByLabelVisible) {
    // The printer comes from getPrinter(printA4), and POS mode is the inverse of the A4 choice:
    // true gives pos false, false gives pos true, and null falls back to the inverse of
    // isPrintA4InPosMode.
    this(headerAndFooter,
         preview,
         logo,
         signature,
         Workstation.currentWorkstation().getPrinter(printA4),
         printA4 == null ? !OrganizationUnitSettings.getInstance().isPrintA4InPosMode() : !printA4,
         deliveredReceivedByLabelVisible);
  }

  /**
   * Stores the arguments as given, without checks.
   */
  public PrintOptions(boolean headerAndFooter, boolean preview, boolean logo, boolean signature,
                      String printer, boolean pos, boolean deliveredReceivedByLabelVisible) {
    this.pos = pos;
    this.headerAndFooter = headerAndFooter;
    this.preview = preview;
    this.logo = logo;
    this.signature = signature;
    this.deliveredReceivedByLabelVisible = deliveredReceivedByLabelVisible;
    this.printer = printer;
  }

  public boolean isHeaderAndFooter() {
    return headerAndFooter;
  }

  public void setHeaderAndFooter(boolean headerAndFooter) {
    this.headerAndFooter = headerAndFooter;
  }

  /**
   * Returns the printer name, the same value as getPrinter.
   */
  public String isPrinter() {
    return printer;
  }

  public void setPrinter(String printer) {
    this.printer = printer;
  }

  public String getPrinter() {
    return printer;
  }

  public boolean isPos() {
    return pos;
  }

  public void setPos(boolean pos) {
    this.pos = pos;
  }

  public boolean isPreview() {
    return preview;
  }

  public void setPreview(boolean preview) {
    this.preview = preview;
  }

  public boolean isDecoratePosCopies() {
    return decoratePosCopies;
  }

  public void setDecoratePosCopies(boolean decoratePosCopies) {
    this.decoratePosCopies = decoratePosCopies;
  }

  public int getNumberOfCopies() {
    return numberOfCopies;
  }

  public void setNumberOfCopies(int numberOfCopies) {
    this.numberOfCopies = numberOfCopies;
  }

  public String getJobName() {
    return jobName;
  }

  public void setJobName(String jobName) {
    this.jobName = jobName;
  }

  public boolean isLogo() {
    return logo;
  }

  public boolean isSignature() {
    return signature;
  }

  public boolean isDeliveredReceivedByLabelVisible() {
    return deliveredReceivedByLabelVisible;
  }

  public void setLogo(boolean logo) {
    this.logo = logo;
  }

  public boolean isIncreasePrintCounter() {
    return increasePrintCounter;
  }

  public void setIncreasePrintCounter(boolean increasePrintCounter) {
    this.increasePrintCounter = increasePrintCounter;
  }
}
