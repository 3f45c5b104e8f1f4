/*
 * Fills the compiled cancelled-invoices lines subreport from one map row. It joins the texts on
 * the first page with '|' to check the product, quantity and metric cells.
 */
package si.quasara.blagajna.sale.report;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

import org.junit.Test;

public class CancelledInvoicesOrderLinesSubReportTest {

	/** A cancelled line's quantity comes from the database with eight decimals; the report shows it as typed. */
	@Test
	public void showsTheQuantityOfACancelledLineWithoutTheStoredDecimals() throws Exception {
		Map<String, Object> line = new HashMap<String, Object>();
		line.put("productName", "Coffee");
		// The quantity has scale 8, yet the expected cell is "2".
		line.put("quantityAmount", new BigDecimal("2.00000000"));
		line.put("quantityMetric", "kos");
		JasperPrint print = JasperFillManager.fillReport(getClass().getResourceAsStream("CancelledInvoicesOrderLinesSubReport.jasper"),
				new HashMap<String, Object>(), new JRMapCollectionDataSource(Collections.<Map<String, ?>>singletonList(line)));
		StringBuilder text = new StringBuilder();
		// Every element on the page is cast to JRPrintText, so the page may hold only texts, in
		// print order.
		for (Object element : ((JRPrintPage) print.getPages().get(0)).getElements()) {
			text.append(((JRPrintText) element).getText()).append('|');
		}
		assertEquals("Coffee|2|kos|", text.toString());
	}
}
