/*
 * Prints the slip for a Valú electronic payment. It writes the organization unit's receipt header
 * and a centered title, company name and timestamp, then the masked MPN and VCN with the card
 * type. Next come the terminal, acquirer and grouped reference, the amount and message in double
 * size, and a closing rule. The preview flag is passed through to the base print.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.valu.print;

import si.quasara.blagajna.common.cashregister.paymentplugin.common.print.AbstractSlipPrint;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.print.SlipPrinter;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.ElectronicPaymentSlip;
import si.quasara.blagajna.sale.report.ZMasterReportPrint;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.StringUtils;

public class ValuSlipPrint extends AbstractSlipPrint {

  public ValuSlipPrint(SlipPrinter printer) {
    super(printer);
  }

  @Override
  public void printSlip(ElectronicPaymentSlip slip, boolean preview) {
    printHeader();

    printer.printCenter("--- MONETA TRANSAKCIJA ---");
    printer.printCenter(slip.getCardCompanyName());
    // The timestamp uses the zero-padded short date-time format, so every slip has a fixed-width
    // date line.
    printer.printCenter(I18n.i18n(slip.getTransactionTimestamp(), DateFormatKey.SHORT_DATETIME_ZEROPAD));

    printer.printSingleLine();

    printer.println("MPN: " + slip.getMaskedMpn());
    printer.println("VCN: " + slip.getMaskedVcn() + "  CN: " + slip.getCardTypeName());

    printer.printSingleLine();

    printer.println("TID: " + slip.getTerminalId());
    printer.println("ACQ: " + slip.getAcquirerName());
    printer.println("REF: " + formatRef(slip.getReference()));

    printer.printlnDoubleSize("ZNESEK: " + I18n.i18n(slip.getTransactionAmount()));
    printer.printlnDoubleSize("***" + slip.getMessage() + "***");

    printer.printSingleLine();

    printer.newLine();
    
    // Called only after every line above has been written, so the slip it prints or previews is
    // complete.
    print(preview);
  }

  private void printHeader() {
    // The header text is read from the organization unit settings singleton on each slip and is
    // printed through this slip's own printer.
    ZMasterReportPrint.printHeader(printer, OrganizationUnitSettings.getInstance().getReceiptHeader());
  }

  /**
   * A null or empty reference prints as an empty REF field; any other reference must have at least
   * 15 characters, or substring throws StringIndexOutOfBoundsException.
   */
  private String formatRef(String referenceID) {
    if (StringUtils.isEmptyOrNull(referenceID)) {
      return "";
    }
    // Splits the reference into blocks of five; for example, "ABCDEFGHIJKLMNOPQR" becomes "ABCDE
    // FGHIJ KLMNO PQR", and the last block holds whatever follows the fifteenth character.
    return referenceID.substring(0, 5) + " " + referenceID.substring(5, 10) + " "
        + referenceID.substring(10, 15) + " " + referenceID.substring(15);
  }
}
