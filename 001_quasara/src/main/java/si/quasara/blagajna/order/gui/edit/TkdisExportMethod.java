/*
 * Writes the received invoices as a TKDIS payment file, one fixed-width text record per invoice,
 * each ended by CRLF. exportPayments first requires the default party to have a bank account.
 * Then, for each invoice, it picks the payee account (the invoice's own or else the vendor's
 * first), the due date and the reference, and writes the fields in a fixed order. fix trims or
 * space-pads text fields, and zeroPaddedAmount writes the amount in cents. A non-EUR total aborts
 * the export with a BusinessException. The writer is closed in every case, so records written
 * before a failure stay in the file.
 */
package si.quasara.blagajna.order.gui.edit;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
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
import si.quasara.blagajna.party.data.common.identifier.BankAccount;
import si.quasara.blagajna.till.data.BankStatementSettings;
import si.quasara.common.BusinessException;
import si.quasara.common.file.FileExtensionFilter;

/**
 * Builds a payment file in the TKDIS fixed width format for e-banking.
 * Only currency EUR is supported; every payment uses transaction code A3011.
 */
public class TkdisExportMethod extends PaymentExportMethod {
	
	/**
	 * Multiplier that turns a euro amount into whole cents.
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
	protected void exportPayments(File file, List<ReceivedInvoice> invoices, BankStatementSettings dummyBankStatementSettings) throws IOException {
		FileWriter out = new FileWriter(file);
		try {
			// Checked inside the try so the writer is still closed when this throws.
			if (Party.defaultParty().getBankAccounts().isEmpty()) throw new BusinessException("No bank account for default party!");
			// Six-digit due date, day then month then two-digit year.
			DateFormat format=new SimpleDateFormat("ddMMyy");
			for (ReceivedInvoice invoice : invoices) {
				Order order = invoice.getOrder();

				Party party = order.getVendor().getParty();
				BankAccount bankAccount = invoice.getBankAccount();
				if (bankAccount == null) bankAccount = party.getBankAccounts().isEmpty() ? null : party.getBankAccounts().iterator().next();
				Date due = invoice.getPaymentDueDate();
				// Without a payment reference it writes "99"; otherwise the model and reference
				// are joined with no "SI" prefix.
				String reference = invoice.getPaymentReference() == null ? "99" : invoice.getPaymentReference().getModel() + invoice.getPaymentReference().getReference();
				
				if (!order.getGrossTotalWithBothDiscounts().getCurrency().getCode().equals("EUR")) {
					// sorry, we don't support currency conversion
					throw new BusinessException("Currency conversion not supported");
				}

				// Field widths 18+35+10+1+2+22+36+6+5+13+24+6+2 give 180 characters per record
				// before CRLF.
				out.write(fix(getBareAccountNumber(bankAccount), 18));
				out.write(fix(whitespace(party.getName()), 35));
				// The city comes from the vendor's default address and is empty when the address,
				// post or city is missing.
				out.write(fix(whitespace(getCityFromParty(party)), 10)); // kraj
				out.write(' ');
				out.write("00");
				out.write(fix(invoice.getNumber().getFullNumber(), 22));
				out.write(fix("Placilo racuna " + invoice.getInvoiceNumber(), 36));
				out.write("      ");
				out.write("A3011");
				// Thirteen zero-padded digits of cents.
				out.write(zeroPaddedAmount(order.getGrossTotalWithBothDiscounts(), 13));
				out.write(fix(reference, 24));
				out.write(due == null ? format.format(new Date()) : format.format(due));
				out.write("01");
				out.write("\r\n");
			}
		}
		finally {
			out.close();
		}
	}

	private String getCityFromParty(Party party) {
		GeographicAddress defaultAddress = party.getDefaultAddress();
		if (defaultAddress == null) return "";
		Post post = defaultAddress.getPost();
		if (post == null) return "";
		String city = post.getCity();
		return city == null ? "" : city;
	}

	/**
	 * Never shortens: a string already at or past length comes back unchanged, which is why fix
	 * truncates first.
	 */
	private String rightPad(String string, char pad, int length) {
		StringBuilder sb = new StringBuilder(length);
		sb.append(string);
		while (sb.length() < length) sb.append(pad);
		return sb.toString();
	}

	/**
	 * Turns each newline into a space so a multi-line name cannot split a record.
	 */
	private String whitespace(String string) {
		return string.replace('\n', ' ');
	}

	private String zeroPaddedAmount(Money money, int length) {
		// Rounds half up to whole cents, e.g. 12.345 becomes 1234.5, then 1235, and is padded to
		// "0000000001235" for length 13.
		String amount = money.getAmount().multiply(HUNDRED).setScale(0, RoundingMode.HALF_UP).toString();
		// More digits than the field holds aborts the export instead of writing a truncated
		// amount.
		if (amount.length() > length) {
			throw new BusinessException("Amount too long: " + amount);
		}
		StringBuilder sb = new StringBuilder();
		int pad = length - amount.length();
		for (int i = 0; i < pad; i++) sb.append('0');
		sb.append(amount);
		return sb.toString();
	}

	private String fix(String astring, int length) {
		// Cuts longer text to length and space-pads shorter text, e.g. "ABC" at length 5 becomes
		// "ABC  ".
		if (astring.length() > length) return astring.substring(0, length);
		else return rightPad(astring, ' ', length);
	}

	/**
	 * Removes spaces, '/', '-' and the prefix "SI56" from the bank account number.
	 * 
	 * @param bankAccount
	 * @return Bank account number as expected in the TKDIS file
	 */
	protected String getBareAccountNumber(BankAccount bankAccount) {
		// E.g. "SI56 0201-0001-2345-678" becomes "SI56020100012345678" and then "020100012345678".
		String accountNumber = bankAccount.getNumber().replaceAll("[/ -]", "");
		if (accountNumber.startsWith("SI56")) return accountNumber.substring(4);
		else return accountNumber;
	}
	
}
