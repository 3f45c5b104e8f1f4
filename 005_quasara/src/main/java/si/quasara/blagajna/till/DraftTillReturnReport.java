/*
 * Renders the till return report as plain text lines for a draft printer, entirely inside the
 * constructor. It reads the parameter map and the row data source built by TillReturnReportData,
 * so it shares that object's key names ("header", "change", "totalRevenue", and so on). The output
 * has a header block, totals, one block per payment-method row and cash totals. Revenue and
 * difference lines appear only when the "showBalance" parameter is true. Callers print the
 * finished text with printOnPosPrinter.
 */
package si.quasara.blagajna.till;

import java.util.Map;

import net.sf.jasperreports.engine.JRException;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.printer.DraftPrint;
import si.quasara.common.util.DraftDataSource;
import si.quasara.common.util.StringUtils;

public class DraftTillReturnReport extends DraftPrint {

	public DraftTillReturnReport(String posPrinter, TillReturnReportData reportData) {
		super(posPrinter);
		println();
		Map<String, Object> map = reportData.getParameters();
		// The header is passed through mcpad with the printer line width before it is printed.
		print(mcpad((String)map.get("header"), width));
		println();
		println();
		printlnLeftRight(I18n.i18n("DraftTillReturnReport.UserLabel", "User:"),
				(String)map.get("user"));
		printlnLeftRight(I18n.i18n("TillReturnReport.AcquiredDateLabel", "Till acquired:"),
				(String)map.get("acquireDate"));
		printlnLeftRight(I18n.i18n("TillReturnReport.AcquiredChangeLabel", "Acquired change:"),
				getParameterAsString(map, "change"));
		printlnLeftRight(I18n.i18n("TillReturnReport.ReturnedDateLabel", "Till returned:"),
				(String)map.get("returnDate"));
		printlnLeftRight(I18n.i18n("TillReturnReport.ReturnedChangeLabel", "Returned change:"),
				getParameterAsString(map, "change"));
		println();
		println();
		// This value is unboxed at every use, so the parameter map must always hold it.
		Boolean showBalance = (Boolean)map.get("showBalance");
		if (showBalance.booleanValue()) {
			printlnLeftRight(I18n.i18n("TillReturnReport.TotalRevenue", "Total revenue:"),
					map.get("totalRevenue") == null ? "" : map.get("totalRevenue").toString());
		}
		printlnLeftRight(I18n.i18n("TillReturnReport.TotalReturned", "Total returned:"),
				map.get("totalReturned") == null ? "" : map.get("totalReturned").toString());
		if (showBalance.booleanValue()) {
			printlnLeftRight(I18n.i18n("TillReturnReport.TotalDifference", "Total difference:"),
					map.get("totalDifference") == null ? "" : map.get("totalDifference").toString());
		}
		underline(true);
		// A full-width line of underlined spaces serves as the separator, because the draft
		// printer prints only characters.
		print(StringUtils.repeatChar(' ', width));
		underline(false);
		println();
		// The rows come from the report's data source, which holds one entry per payment method
		// with an entered amount.
		DraftDataSource dataSource = new DraftDataSource(reportData.getDataSource());
		try {
			while (dataSource.next()) {
				String paymentMethodName = dataSource.getFieldValue("paymentMethod").toString();
				if (showBalance.booleanValue()) {
					printlnLeftRight(
							I18n.i18n("TillReturnReport.Revenue", "Revenue {0}:", new Object[]{paymentMethodName}),
							dataSource.getFieldValue("cardAmount").toString());
				}
				printlnLeftRight(
						I18n.i18n("TillReturnReport.EnteredAmount", "Returned {0}:", new Object[]{paymentMethodName}),
						dataSource.getFieldValue("enteredCardAmount").toString());
				if (showBalance.booleanValue()) {
					printlnLeftRight(
							I18n.i18n("TillReturnReport.CardDifferenceLabel", "Difference {0}:", new Object[]{paymentMethodName}),
							dataSource.getFieldValue("cardDifference").toString());
				}
				println();
			}
		} catch (JRException e) {
			// The constructor cannot declare JRException, so a failure while reading rows is
			// wrapped in an unchecked exception and no partial report is returned.
			throw new RuntimeException(e);
		}
		underline(true);
		print(StringUtils.repeatChar(' ', width));
		underline(false);
		println();
		println();
		if (showBalance.booleanValue()) {
			printlnLeftRight(I18n.i18n("TillReturnReport.CashRevenue", "Cash revenue:"),
					getParameterAsString(map, "cashRevenue"));
		}
		printlnLeftRight(I18n.i18n("DraftTillReturnReport.ReturnedCashLabel", "Returned cash:"),
				getParameterAsString(map, "returnedCash"));
		if (showBalance.booleanValue()) {
			printlnLeftRight(I18n.i18n("DraftTillReturnReport.DifferenceLabel", "Difference:"),
					getParameterAsString(map, "difference"));
		}
	}
}
