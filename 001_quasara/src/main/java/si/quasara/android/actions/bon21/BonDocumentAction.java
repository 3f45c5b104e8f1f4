package si.quasara.android.actions.bon21;

import com.csvreader.CsvReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

import si.quasara.android.actions.AndroidServiceAction;
import si.quasara.blagajna.common.cashregister.paymentplugin.edavki.bon.EdavkiBonPaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.edavki.bon.gui.Refund;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.dao.InvoiceDAO;
import si.quasara.blagajna.order.data.Invoice;

/**
 * Base for the actions that send the vouchers of an invoice to the tourist voucher plugin. The
 * request's root element names the invoice (invoiceId); each record is one voucher: emso, name,
 * surname, amount and, for a donor, the emso of the voucher that it adds to (empty otherwise).
 */
abstract class BonDocumentAction extends AndroidServiceAction {

	protected final EdavkiBonPaymentPlugin plugin = new EdavkiBonPaymentPlugin();
	protected String payload;
	protected Map<String, String> attributes;

	protected BonDocumentAction(String payload, Map<String, String> attributes) {
		this.payload = payload;
		this.attributes = attributes;
	}

	protected Invoice readInvoice(StringReader reader, Session session) throws IOException {
		Map<String, String> requestAttributes = parseAttributes(getRootElement(reader));
		return InvoiceDAO.getInstance(session).findById(Long.valueOf(requestAttributes.get("invoiceId")), false);
	}

	protected List<Refund> readRefunds(StringReader reader) throws IOException {
		List<Refund> refunds = new ArrayList<>();
		Map<String, List<Refund>> donors = new HashMap<>();
		CsvReader csvReader = new CsvReader(reader, ',');
		while (csvReader.readRecord() && !csvReader.getRawRecord().equals("</csv>")) {
			String emso = csvReader.get(0);
			Refund refund = new Refund(csvReader.get(1), csvReader.get(2), emso,
					new Money(getBigDecimal(csvReader.get(3))), donors.computeIfAbsent(emso, key -> new ArrayList<>()));
			String donorOf = csvReader.get(4);
			if (donorOf.isEmpty()) {
				refunds.add(refund);
			} else {
				donors.computeIfAbsent(donorOf, key -> new ArrayList<>()).add(refund);
			}
		}
		return refunds;
	}
}
