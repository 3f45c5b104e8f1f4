package si.quasara.blagajna.order.talvavio.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import si.quasara.talvavio.cloudservice.dto.DocumentAttribute;
import si.quasara.talvavio.cloudservice.dto.ListDocument;
import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.DummyForm;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.TableRowDecorator;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.order.talvavio.TalvaVioCloudService;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.i18n.DateFormatKey;

/**
 * Panel for picking a purchase document from the cloud service list, with actions to archive it,
 * mark it unread or view its lines.
 */
public class SelectPurchaseDocumentForm extends JPanel implements ActionComponent {
	private PurchaseDocumentTableForm purchaseDocumentTableForm;

	public SelectPurchaseDocumentForm() {
		       setLayout(new BorderLayout(10, 10));

			   purchaseDocumentTableForm = new PurchaseDocumentTableForm();
			   // Events from the table form are passed on to the listeners registered on this
			   // panel.
			   purchaseDocumentTableForm.addActionListener(new ForwardingActionListener(this));
			   add(purchaseDocumentTableForm);

				MgButton archiveButton = new MgButton(I18n.widgetI18n("SelectPurchaseDocumentTableForm.SetArchiveStatusButton", "Set archive status"));
		       // This stays disabled until the selection listener below enables it for a row that
		       // is not archived.
		       archiveButton.setEnabled(false);
		       archiveButton.addActionListener(new ActionListener() {
				   @Override
				   public void actionPerformed(ActionEvent e) {
					   MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(SelectPurchaseDocumentForm.this,
							   I18n.i18n("SelectPurchaseDocumentTableForm.SetArchiveStatusConfirmation.Message", "Do you really want to set archived status?"),
							   I18n.i18n("SelectPurchaseDocumentTableForm.SetArchiveStatusConfirmation.Title", "Confirmation"),
							   MgOptionPane.OptionType.YES_NO_OPTION,
							   MgOptionPane.MessageType.QUESTION_MESSAGE);

					   if (answer == MgOptionPaneAnswer.YES) {
						   ListDocument listDocument = (ListDocument) purchaseDocumentTableForm.getSuperTable().getSelectedObject();
						   TalvaVioCloudService.getInstance().setDocumentArchived(listDocument.getId());
						   // Searching again reloads the list from the cloud service so the new
						   // status shows; with the filter's unread option on, the changed
						   // document may leave the list.
						   purchaseDocumentTableForm.doSearch();
					   }
				   }
		       });
		       purchaseDocumentTableForm.getSuperTable().addTableActionButton(archiveButton);

			   MgButton unreadButton = new MgButton(I18n.widgetI18n("SelectPurchaseDocumentTableForm.SetUnreadStatusButton", "Set unread status"));
			   unreadButton.setEnabled(false);
			   unreadButton.addActionListener(new ActionListener() {
				   @Override
				   public void actionPerformed(ActionEvent e) {
					   MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(SelectPurchaseDocumentForm.this,
							   I18n.i18n("SelectPurchaseDocumentTableForm.SetUnreadStatusConfirmation.Message", "Do you really want to set unread status?"),
							   I18n.i18n("SelectPurchaseDocumentTableForm.SetUnreadStatusConfirmation.Title", "Confirmation"),
							   MgOptionPane.OptionType.YES_NO_OPTION,
							   MgOptionPane.MessageType.QUESTION_MESSAGE);

					   if (answer == MgOptionPaneAnswer.YES) {
						   ListDocument listDocument = (ListDocument) purchaseDocumentTableForm.getSuperTable().getSelectedObject();
						   TalvaVioCloudService.getInstance().setDocumentUnread(listDocument.getId());
						   purchaseDocumentTableForm.doSearch();
					   }
				   }
			   });

		       // The unread button is created and wired in every case so the selection listener
		       // can always toggle it, but it is only shown to a hardcoded user.
		       if (User.currentUser().isHardcoded()) {
			       purchaseDocumentTableForm.getSuperTable().addTableActionButton(unreadButton);
		       }

		       SuperTableAction showLinesAction = new SuperTableAction(ActionGroup.VIEW, I18n.actionI18n("SelectPurchaseDocumentTableForm.ShowLinesAction", "Show lines", "", "Show lines"), true, false, false) {
					   @Override
					   public void performAction(ActionEvent e) {
						   ListDocument document = (ListDocument) purchaseDocumentTableForm.getSuperTable().getSelectedObject();
						   purchaseDocumentTableForm.showDocumentLines(document.getId());
					   }
				   };
		       purchaseDocumentTableForm.getSuperTable().addRowAction(showLinesAction);

			   JOkCancel okCancel = new JOkCancel();
			   okCancel.setOkActionCommand("PurchaseDocumentSelected");
			   // OK starts disabled because nothing is selected when the form opens.
			   okCancel.setOkEnabled(false);
			   purchaseDocumentTableForm.getSuperTable().getTable().getViewSelectionModel().addListSelectionListener(new ListSelectionListener() {
				   @Override
				   public void valueChanged(ListSelectionEvent listSelectionEvent) {

					   ListDocument document = (ListDocument) purchaseDocumentTableForm.getSuperTable().getSelectedObject();
					   // document is null when no row is selected; rowSelected is tested first in
					   // each condition below, so && stops before getDocumentAttributes() is
					   // called on null.
					   boolean rowSelected = purchaseDocumentTableForm.getSuperTable().getSelectedObject() != null;

					   // Archived documents can be neither picked with OK nor archived again, and
					   // unread documents cannot be set unread again.
					   okCancel.setOkEnabled(rowSelected && !document.getDocumentAttributes().equals(DocumentAttribute.ARCHIVED));
					   archiveButton.setEnabled(rowSelected && !document.getDocumentAttributes().equals(DocumentAttribute.ARCHIVED));
					   unreadButton.setEnabled(rowSelected && !document.getDocumentAttributes().equals(DocumentAttribute.UNREAD));
				   }
			   });
			   // OK sends the command "PurchaseDocumentSelected" to this panel's listeners, which
			   // can then read getSelectedDocument().
			   okCancel.addActionListener(new ForwardingActionListener(this));
			   purchaseDocumentTableForm.getSuperTable().addSpecialActionButton(okCancel);
	}

	@Override
	public void addActionListener(ActionListener actionListener) {
		// The listeners are kept in the JComponent listenerList, which the forwarding listeners
		// deliver to.
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	public ListDocument getSelectedDocument() {
		return purchaseDocumentTableForm.getSelectedData();
	}

	private class PurchaseDocumentTableForm extends JTableAndEditForm<DummyForm<ListDocument>, ListDocument> {
		/**
		 * Amounts are shown with the euro symbol after the value, separated by a space.
		 */
		private MgTableCellRenderer moneyValueCellRenderer = new MgTableCellRenderer(2, " " + Currency.EUR.getSymbol(), 4);

		 public PurchaseDocumentTableForm() {
			 super(I18n.i18n("SelectPurchaseDocumentTableForm.Title", "Purchase documents"), new JSuperTable(), new SelectPurchaseDocumentFilterForm(), false, false, false, false);
			 disableExportingAndPrinting();
			 setNavigationPanelVisible(false);
			 getSuperTable().setTableColumnProviders(createTableColumnProviders());
			 getSuperTable().setRowDecorator(new TableRowDecorator() {
				 @Override
				 public Color getRowTextColor(int rowIndex, Object rowData) {
					 // Archived rows use the deleted-entity colour; null keeps the default colour
					 // for all other rows.
					 return ((ListDocument) rowData).getDocumentAttributes().equals(DocumentAttribute.ARCHIVED)
							 ? AdvantikConstants.DELETED_ENTITY_ROW_COLOR : null;
				 }

				 @Override
				 public Font decorateFont(int rowIndex, Object rowData, Font font) {
					 // Documents marked READ are drawn in bold; every other row gets null.
					 return ((ListDocument) rowData).getDocumentAttributes().equals(DocumentAttribute.READ)
							 ? font.deriveFont(Font.BOLD) : null;
				 }
			 });
		 }

		 @Override
		 protected void showNoResultsMessageDialog() {
			 MgOptionPane.showMessageDialog(PurchaseDocumentTableForm.this,
					 si.quasara.common.i18n.I18n.i18n("SelectPurchaseDocumentForm.NoResults.Message", "No document found using search criteria."),
					 si.quasara.common.i18n.I18n.i18n("SelectPurchaseDocumentForm.NoResults.Title", "Search result"),
					 MgOptionPane.MessageType.INFORMATION_MESSAGE);
		 }

		 @Override
		 protected void handleRowDoubleClicked() {
			 // A double click opens the same lines dialog as the Show lines row action.
			 showDocumentLines(SelectPurchaseDocumentForm.this.getSelectedDocument().getId());
		 }

		 protected void showDocumentLines(Long documentId) {
			 SelectPurchaseDocumentLinesForm linesForm = new SelectPurchaseDocumentLinesForm(documentId);
			 MgOptionPane.showCustomContentDialog(SelectPurchaseDocumentForm.this, linesForm.getTitle(), linesForm, true);
		 }

		private List<? extends TableColumnProvider> createTableColumnProviders() {
			 // The last argument of each column is the property path read from ListDocument, such
			 // as "invoiceeName" for the supplier column.
			 return Arrays.asList(
					 new PropertyPathTableColumnProvider("documentNumber", I18n.i18n("SelectPurchaseDocumentForm.DocumentNumberColumn", "Document number"), String.class, "name"),
					 new PropertyPathTableColumnProvider("documentDate", I18n.i18n("SelectPurchaseDocumentForm.DocumentDateColumn", "Document date"), Date.class, "date", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD))),
					 new PropertyPathTableColumnProvider("amount", I18n.i18n("SelectPurchaseDocumentForm.AmountColumn", "Amount"), BigDecimal.class, "amount", moneyValueCellRenderer),
					 new PropertyPathTableColumnProvider("supplier", I18n.i18n("SelectPurchaseDocumentForm.SupplierColumn", "Supplier"), String.class, "invoiceeName")
					 );
		 }

		 @Override
		 protected DummyForm<ListDocument> createEditForm() {
			 // The table is only used for selection, so there is no edit form.
			 return null;
		 }

	 }
}
