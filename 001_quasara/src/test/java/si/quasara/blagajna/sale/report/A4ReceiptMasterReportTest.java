/*
 * Fills the compiled A4 receipt master report from header parameters with an empty data source. It
 * then records the absolute y of each printed text, adding in the y of any frames that hold it,
 * and checks that every header value sits at the same y as its label.
 */
package si.quasara.blagajna.sale.report;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintFrame;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.junit.Test;

public class A4ReceiptMasterReportTest {

	/**
	 * A received invoice's header as PurchaseDocumentReport fills it: the dispatch documents stand
	 * in the label, over three lines, beside an empty value; each value below still prints beside
	 * its own label.
	 */
	@Test
	public void aReceivedInvoicePrintsEachHeaderValueBesideItsLabel() throws Exception {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("printOrderLines", Boolean.FALSE);
		parameters.put("deliveryReceiverVisible", Boolean.FALSE);
		parameters.put("showDeliveryLabels", Boolean.FALSE);
		parameters.put("dateCreatedLabel", "Date received:");
		parameters.put("dateCreated", "15.12.2026");
		parameters.put("dispatchDatesLabel", "Pertaining to the following dispatch documents:\n"
				+ "- Dispatch DOB-101, 14.12.2026 (Receipt 26-1-1, 15.12.2026)\n- Dispatch DOB-102, 14.12.2026 (Receipt 26-1-2, 15.12.2026)");
		// The value beside the three-line dispatch label is empty.
		parameters.put("dispatchDates", "");
		parameters.put("finalPaymentDateLabel", "Orig. invoice number:");
		parameters.put("finalPaymentDate", "MD-2026-78");
		parameters.put("quotationValidityDaysLabel", "Invoice date:");
		parameters.put("quotationValidityDays", "12.12.2026");
		parameters.put("referenceLabel", "Goods received:");
		parameters.put("reference", "14.12.2026");
		parameters.put("bankAccountLabel", "Payment due:");
		parameters.put("bankAccount", "23.12.2026");
		JasperPrint print = JasperFillManager.fillReport(getClass().getResourceAsStream("A4ReceiptMasterReport.jasper"),
				parameters, new JREmptyDataSource(0));
		// Maps each text to its y. A text printed twice keeps its last position, so every label
		// and value here must be unique.
		Map<String, Integer> y = new HashMap<String, Integer>();
		collectY(((JRPrintPage) print.getPages().get(0)).getElements(), 0, y);
		for (String[] labelAndValue : new String[][] {{"Date received:", "15.12.2026"}, {"Orig. invoice number:", "MD-2026-78"},
				{"Invoice date:", "12.12.2026"}, {"Goods received:", "14.12.2026"}, {"Payment due:", "23.12.2026"}}) {
			// The value is the assertion message, and the label's y is the expected one.
			assertEquals(labelAndValue[1], y.get(labelAndValue[0]).intValue(), y.get(labelAndValue[1]).intValue());
		}
	}

	/**
	 * A frame's elements have y relative to the frame, so each element's y is added to top, the y
	 * of the frame that holds it. Frames are then searched with that sum. For example, a value at
	 * y 4 in a frame at y 120 is recorded at 124.
	 */
	private static void collectY(List<?> elements, int top, Map<String, Integer> y) {
		for (Object element : elements) {
			int elementY = top + ((JRPrintElement) element).getY();
			if (element instanceof JRPrintText) {
				y.put(((JRPrintText) element).getText(), elementY);
			} else if (element instanceof JRPrintFrame) {
				collectY(((JRPrintFrame) element).getElements(), elementY, y);
			}
		}
	}
}
