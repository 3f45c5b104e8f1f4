/*
 * Table of per-product differences, keyed by product id, name and metric, where each value pairs a
 * quantity with a money amount. Product names sort ascending and the revenue column is summable.
 * There is no filter panel and no search is run here. Printing uses the POS draft report when the
 * workstation has no A4 printer, and the Jasper report otherwise.
 */
package si.quasara.blagajna.order.gui;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.SortOrder;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.gui.DummyForm;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.report.DraftInvoiceLinesDifferencesReport;
import si.quasara.common.Pair;

public class InvoiceLinesSalesDifferencesForm 
	extends JTableAndEditForm<DummyForm<Map.Entry<ProductTypeIdAndNameAndMetric, Pair<Quantity, Money>>>, Map.Entry<ProductTypeIdAndNameAndMetric, Pair<Quantity, Money>>> {

	public InvoiceLinesSalesDifferencesForm() {
		super(I18n.i18n("InvoiceLinesSalesDifferencesForm.Title", "Differences"), 
				new JSuperTable(createTableColumnProviders()),
				false, false, false, false);
		// The Jasper report is used whenever handlePrint does not take the POS branch.
		setReportFilename("/si/quasara/blagajna/order/report/InvoiceRevisionDifferences.jasper");
	}

	@Override
	protected void handlePrint(){   
        // Only the missing A4 printer is checked here; the POS printer's type is not tested before
        // the draft report is sent to it.
        if(Workstation.currentWorkstation().getA4Printer() == null){
            final DraftInvoiceLinesDifferencesReport invoiceLinesDifferencesReport = 
                    new DraftInvoiceLinesDifferencesReport(Workstation.currentWorkstation().getPosPrinter(), 
                            super.getReportData());
            invoiceLinesDifferencesReport.printOnPosPrinter();
        } else {
            super.handlePrint();
        }
	}
	
	/**
	 * No edit form is supplied for these rows.
	 */
	@Override
	protected DummyForm<Map.Entry<ProductTypeIdAndNameAndMetric, Pair<Quantity, Money>>> createEditForm() {
		return null;
	}
	
	/**
	 * Both columns after the name read the pair in the entry value: first is the quantity
	 * difference, second is the revenue difference. Only the revenue column is marked summable.
	 */
	private static List<? extends TableColumnProvider> createTableColumnProviders() {
		return Arrays.asList(
				new PropertyPathTableColumnProvider("productTypeName", 
						I18n.i18n("InvoiceLinesSalesDifferencesForm.ProductName", "Product"), 
						String.class, "key.name", SortOrder.ASCENDING),
				new PropertyPathTableColumnProvider("quantityDifference", 
						I18n.i18n("InvoiceLinesSalesDifferencesForm.QuantityDifference", "Quantity Difference"), 
						Quantity.class, "value.first"),
				new PropertyPathTableColumnProvider("revenueDifference", 
						I18n.i18n("InvoiceLinesSalesDifferencesForm.RevenueDifference", "Revenue difference"), 
						Money.class, "value.second").makeSummable()
		   );
	}
}
