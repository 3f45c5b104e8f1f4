/*
 * Writes received invoices to a fixed-width text file of payment orders, one record per invoice.
 * exportPayments first requires a bank account on the default party. For each invoice it picks the
 * vendor bank account, builds the payment reference and insists on a EUR order total. It then
 * writes fixed-width fields through fix, zeroPaddedAmount and getBareAccountNumber. getFileFilter
 * and getFileExtension describe the .txt output for file selection.
 */
package si.quasara.blagajna.order.gui.edit;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.filechooser.FileFilter;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.ReceivedInvoice;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.Post;
import si.quasara.blagajna.party.data.common.identifier.BankAccountNumber;
import si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifier;
import si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifierType;
import si.quasara.common.BusinessException;
import si.quasara.common.file.FileExtensionFilter;

public class TkdisExportMethod extends PaymentExportMethod {
  /**
   * Multiplier that turns a money amount into whole cents.
   */
  private static final BigDecimal HUNDRED = new BigDecimal("100");

  public TkdisExportMethod(ReceivedInvoicesProvider invoiceProvider) {
    super(invoiceProvider);
  }

  @Override
  public FileFilter getFileFilter() {
    return new FileExtensionFilter("txt", "TKDIS format for E-Banking (.txt)");
  }

  @Override
  public String getFileExtension() {
    return ".txt";
  }

  @Override
  protected void exportPayments(File file, List<ReceivedInvoice> invoices,
                                BankAccountNumber bankAccount) throws IOException {
    FileWriter out = new FileWriter(file);
    // The finally block closes the writer on every path, including the BusinessException throws.
    // Records written before a failing invoice remain in the file.
    try {
      RegisteredIdentifier account = Party.defaultParty()
          .getRegisteredIdentifier(RegisteredIdentifierType.BANK_ACCOUNT);
      // Checked before any record is written: the default party needs a bank-account identifier,
      // otherwise nothing is exported.
      if (account == null) {
        throw new BusinessException("No bank account for default party!");
      }

      // Six digits per date: two each for day, month and year.
      DateFormat format = new SimpleDateFormat("ddMMyy");
      for (ReceivedInvoice invoice : invoices) {
        Order order = invoice.getOrder();
        Party party = order.getVendor().getParty();
        BankAccountNumber bankAccountNumber = invoice.getBankAccountNumber();
        // Account choice: the invoice's own account wins, then the first account the vendor
        // party's collection yields, and otherwise the export stops with a BusinessException.
        if (bankAccountNumber == null) {
          bankAccountNumber = party.getBankAccounts().isEmpty() ? null :
              (BankAccountNumber) party.getBankAccounts().iterator().next();
        }
        if (bankAccountNumber == null) {
          throw new BusinessException("No bank account for vendor " + party.getName() + "!");
        }
        Date due = invoice.getPaymentDueDate();

        // With no payment reference the field gets "99". Otherwise the model and the reference are
        // joined without a separator.
        String reference = invoice.getPaymentReference() == null
            ? "99" : (invoice.getPaymentReference().getModel() +
            invoice.getPaymentReference().getReference());

        // Only EUR order totals are accepted. The check runs per invoice, so one non-EUR order
        // stops the export at that record.
        if (!order.getGrossTotalWithBothDiscounts().getCurrency().getCode().equals("EUR")) {
          throw new BusinessException("Currency conversion not supported");
        }

        // Each record is 180 characters before CRLF, built from field widths 18, 35, 10, 1, 2, 22,
        // 36, 6, 5, 13, 24, 6 and 2 in this order. fix and zeroPaddedAmount force their fields to
        // exactly these widths.
        out.write(fix(getBareAccountNumber(bankAccountNumber), 18)); // account number
        out.write(fix(whitespace(party.getName()), 35)); // receiver name
        out.write(fix(whitespace(getCityFromParty(party)), 10)); // receiver city
        out.write(' '); // predzadnje 2 mesti se rezervirane - morata biti mesti
        out.write("00"); // partija
        out.write(fix(invoice.getNumber().getFullNumber(), 22)); // referenca partnerja
        out.write(fix("Placilo racuna " + invoice.getInvoiceNumber(), 36)); // opis referenca prejemnika
        out.write("      "); // Banka prejemnika
        out.write("A3011"); // Nacin izvedbe plačila, Zakodiran nacin izvedbe placila (A-int 3 - default)
        out.write(zeroPaddedAmount(order.getGrossTotalWithBothDiscounts(), 13)); // amount in cents
        out.write(fix(reference, 24)); // referenca
        // A missing due date falls back to the current date at export time.
        out.write(due == null ? format.format(new Date()) : format.format(due)); // payment due date
        out.write("01"); // valuta 01 - EUR
        out.write("\r\n");
      }
    } finally {
      out.close();
    }
  }

  /**
   * Returns "" at the first missing link (address, post or city), so the city field is written as
   * ten spaces instead of failing.
   */
  private String getCityFromParty(Party party) {
    GeographicAddress defaultAddress = party.getDefaultAddress();
    if (defaultAddress == null) {
      return "";
    }
    Post post = defaultAddress.getPost();
    if (post == null) {
      return "";
    }
    String city = post.getCity();
    return city == null ? "" : city;
  }

  /**
   * Appends pad characters until the string reaches length; a string already that long is returned
   * unchanged.
   */
  private String rightPad(String string, char pad, int length) {
    StringBuilder sb = new StringBuilder(length);
    sb.append(string);
    while (sb.length() < length) {
      sb.append(pad);
    }
    return sb.toString();
  }

  private String whitespace(String string) {
    // Only line feeds become spaces, which keeps a multi-line name or city on one record line.
    return string.replace('\n', ' ');
  }

  /**
   * Example with length 13: 12.345 times 100 is 1234.500, and rounding half up to scale 0 gives
   * 1235. Nine zeros are then prefixed, giving "0000000001235". An amount whose digits exceed
   * length throws instead of being cut.
   */
  private String zeroPaddedAmount(Money money, int length) {
    String amount = money.getAmount().multiply(HUNDRED).setScale(0, BigDecimal.ROUND_HALF_UP).toString();
    if (amount.length() > length) {
      throw new BusinessException("Amount too long: " + amount);
    }
    StringBuilder sb = new StringBuilder();
    int pad = length - amount.length();
    for (int i = 0; i < pad; i++) {
      sb.append('0');
    }
    sb.append(amount);
    return sb.toString();
  }

  /**
   * Forces a string to exactly length characters: "ABC" with length 5 becomes "ABC  ", while a
   * longer string is cut to its first length characters.
   */
  private String fix(String string, int length) {
    if (string.length() > length) {
      return string.substring(0, length);
    }
    return rightPad(string, ' ', length);
  }

  protected String getBareAccountNumber(RegisteredIdentifier bankAccount) {
    // Removes slashes, spaces and hyphens, then a leading "SI56". For example, "SI56 1234-5678"
    // becomes "12345678".
    String accountNumber = bankAccount.getIdentifier().replaceAll("[/ -]", "");
    if (accountNumber.startsWith("SI56")) {
      accountNumber = accountNumber.substring(4);
    }
    return accountNumber;
  }
}
