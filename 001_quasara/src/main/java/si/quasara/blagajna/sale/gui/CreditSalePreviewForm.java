/*
 * A read-only table of credit sale rows, filled by CreditSaleFilterForm, with columns for payer
 * name, purchaser name and value, each read from a row by property path.
 */
package si.quasara.blagajna.sale.gui;

import java.util.Arrays;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.DummyForm;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;

public class CreditSalePreviewForm extends JTableAndEditForm<DummyForm<CreditSaleRow>, CreditSaleRow> {

    public CreditSalePreviewForm() {
        super(I18n.i18n("CreditSalePreviewForm.Title", "Credit sale"), new JSuperTable(getTableColumnProviders()), new CreditSaleFilterForm(),
                false, false, false, false);
    }

	/**
	 * Each provider pairs a translated header with a column type and the property path read from a
	 * CreditSaleRow; the list order sets the column order.
	 */
	private static List<? extends TableColumnProvider> getTableColumnProviders() {
		return Arrays.asList(
                new PropertyPathTableColumnProvider(I18n.i18n("CreditSalePreviewForm.PayerNameColumn", "Payer"), String.class, "payerName"),
                new PropertyPathTableColumnProvider(I18n.i18n("CreditSalePreviewForm.PurchaserNameColumn", "Purchaser"), String.class, "purchaserName"),
                new PropertyPathTableColumnProvider(I18n.i18n("CreditSalePreviewForm.ValueColumn", "Value"), Money.class, "value"));
	}
}
