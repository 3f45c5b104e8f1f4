/*
 * Shows the lines of one purchase document as a read-only table inside a dialog. The document is
 * fetched by id from the TalvaVioCloudService singleton while the table is being built. The dialog
 * holding the panel must pass itself in through setDialog before the close button is used, because
 * the button's listener disposes that stored dialog. Action listeners can be registered, but
 * nothing in this class fires events to them.
 */
package si.quasara.blagajna.order.talvavio.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;

import si.quasara.talvavio.cloudservice.dto.Document;
import si.quasara.talvavio.cloudservice.dto.DocumentLine;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.gui.DummyForm;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.order.talvavio.TalvaVioCloudService;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.gui.renderer.MgTableCellRenderer;

public class SelectPurchaseDocumentLinesForm extends JPanel implements ActionComponent, MgOptionPane.DialogContentComponent {

	private PurchaseDocumentLinesTableForm purchaseDocumentLinesTableForm;
	private MgDialog dialog;

	public SelectPurchaseDocumentLinesForm(Long documentId) {
		setLayout(new BorderLayout(10, 10));

		// Building the inner form loads the document at once, so this constructor blocks until the
		// cloud service answers.
		purchaseDocumentLinesTableForm = new PurchaseDocumentLinesTableForm(documentId);
		add(purchaseDocumentLinesTableForm);

		JClose closeButton = new JClose();
		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The dialog field stays null until setDialog runs, so pressing close earlier
				// throws NullPointerException.
				dialog.dispose();
			}
		});
		purchaseDocumentLinesTableForm.getSuperTable().addSpecialActionButton(closeButton);
	}

	@Override
	public Container getContentComponent() {
		return this;
	}

	@Override
	public void setDialog(MgDialog dialog) {
		// Closing the window disposes it, the same as the close button.
		dialog.setDefaultCloseOperation(MgDialog.DISPOSE_ON_CLOSE);
		this.dialog = dialog;
	}

	public String getTitle() {
		return purchaseDocumentLinesTableForm.getTitle();
	}

	@Override
	public void addActionListener(ActionListener actionListener) {
		// Listeners go into JComponent's inherited listenerList, keyed by ActionListener.class.
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	private class PurchaseDocumentLinesTableForm extends JTableAndEditForm<DummyForm<DocumentLine>, DocumentLine> {

		private final Long documentId;
		/**
		 * The VAT and discount columns share one percentage renderer, while the price column uses
		 * the money renderer.
		 */
		private MgTableCellRenderer percentageValueCellRenderer;
		private MgTableCellRenderer moneyValueCellRenderer;

		public PurchaseDocumentLinesTableForm(Long documentId) {
			super(I18n.i18n("SelectPurchaseDocumentLineTableForm.Title", "Purchase document lines"), new JSuperTable(), null, false, false, false, false);
			this.documentId = documentId;
			percentageValueCellRenderer = new MgTableCellRenderer(2, " %", 4);
			// The money suffix is always the euro symbol, whatever currency the document uses.
			moneyValueCellRenderer = new MgTableCellRenderer(2, " " + Currency.EUR.getSymbol(), 4);

			// The table stays view-only: export, printing and the navigation panel are turned off
			// before the columns are installed.
			disableExportingAndPrinting();

			setNavigationPanelVisible(false);
			getSuperTable().setTableColumnProviders(createTableColumnProviders());
			// Rows are loaded last, after the column providers are set, so the data has columns to
			// fill.
			showDocumentLines();
		}

		private void showDocumentLines() {
			Document document = TalvaVioCloudService.getInstance().getDocument(documentId);
			// A null document leaves the table empty and reports no error.
			if (document != null) {
				updateTable(document.getLines());
			}
		}

		@Override
		protected void handleRowDoubleClicked() {
			// Don't try to edit the lines
		}

		private List<? extends TableColumnProvider> createTableColumnProviders() {
			// Each provider takes a key, a localized header, the value type and the DocumentLine
			// property path to read. The two BigDecimal columns shown with units get their
			// renderers here.
			return Arrays.asList(
					new PropertyPathTableColumnProvider("name", I18n.i18n("SelectPurchaseDocumentLinesForm.ProductNameColumn", "Product name"), String.class, "name"),
					new PropertyPathTableColumnProvider("EAN", I18n.i18n("SelectPurchaseDocumentLinesForm.ProductEANColumn", "Product EAN"), String.class, "EAN"),
					new PropertyPathTableColumnProvider("amount", I18n.i18n("SelectPurchaseDocumentLinesForm.AmountColumn", "Amount"), BigDecimal.class, "amount"),
					new PropertyPathTableColumnProvider("price", I18n.i18n("SelectPurchaseDocumentLinesForm.PriceColumn", "Price"), BigDecimal.class, "price", moneyValueCellRenderer),
					new PropertyPathTableColumnProvider("VAT", I18n.i18n("SelectPurchaseDocumentLinesForm.VATColumn", "VAT"), BigDecimal.class, "VAT", percentageValueCellRenderer),
					new PropertyPathTableColumnProvider("discount", I18n.i18n("SelectPurchaseDocumentLinesForm.DiscountColumn", "Discount"), BigDecimal.class, "discount", percentageValueCellRenderer));
		}

		@Override
		protected DummyForm<DocumentLine> createEditForm() {
			// Editing is never offered, so there is no edit form to create.
			return null;
		}

	}

}
