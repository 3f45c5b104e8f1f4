/*
 * Lists issued dispatch documents and attaches row actions to the table. In POS mode the only
 * action is entering a payment and issuing a group invoice. Otherwise the grouped report and
 * invoice actions appear only while the filter's "dispatches without invoices" checkbox is
 * selected, and an optional action sends one document to an external cloud service. The static
 * getSelectedDocumentSummaries serves the invoice action, and getPrintableDocument loads a
 * dispatch document for printing.
 */
package si.quasara.blagajna.order.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.talvavio.TalvaVioCloudService;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.printabledocument.PrintableDispatchDocument;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.hibernate.HibernateUtils;

public class IssuedDispatchDocumentsForm extends DocumentSummariesForm
{
  public IssuedDispatchDocumentsForm()
  {
    this(false);
  }

  public IssuedDispatchDocumentsForm(boolean isPosMode)
  {
    super(I18n.i18n("IssuedDispatchDocumentsForm.Title", "Issued dispatch documents"), DocumentType.DISPATCH_DOCUMENT);
    if (isPosMode)
    {
      // POS mode adds just this action, without the filter-driven ones below.
      getSuperTable().addRowAction(new EnterPaymentAndIssueGroupInvoiceAction());
    }
    else
    {
      final PrintGroupedDispatchDocumentReportAction printGroupedDispatchDocumentReportAction = new PrintGroupedDispatchDocumentReportAction(this);
      final IssueInvoiceForDispatchDocumentAction issueInvoiceForDispatchDocumentAction = new IssueInvoiceForDispatchDocumentAction(superTable);

      // Both actions follow the checkbox, because they are meant only for dispatches that have no
      // invoice yet.
      getFilter().getDispatchesWithoutInvoicesCheckBox().addItemListener(new ItemListener()
      {
        @Override
        public void itemStateChanged(ItemEvent e)
        {
          printGroupedDispatchDocumentReportAction.setVisible(e.getStateChange() == ItemEvent.SELECTED);
          issueInvoiceForDispatchDocumentAction.setVisible(e.getStateChange() == ItemEvent.SELECTED);
        }
      });

      getSuperTable().addRowAction(printGroupedDispatchDocumentReportAction);
      getSuperTable().addRowAction(issueInvoiceForDispatchDocumentAction);
      // They start hidden. Visibility changes only on checkbox item events, so a checkbox that
      // starts selected does not show them until it is toggled.
      printGroupedDispatchDocumentReportAction.setVisible(false);
      issueInvoiceForDispatchDocumentAction.setVisible(false);
      // Only issuing invoices requires the edit-data privilege here; the print action gets no
      // privilege.
      issueInvoiceForDispatchDocumentAction.setPrivilege(Privilege.EDIT_DATA);

      // Send to Absolute Read button
      if (OrganizationUnitSettings.getInstance().isTalvaVioServiceInUse() &&
          (Party.defaultParty().isEtnoRestavracija() || Party.defaultParty().isDemoFiscalisationParty()))
      {
        SuperTableAction sendToTalvaVioAction = new SuperTableAction(ActionGroup.EDIT,
            I18n.actionI18n("IssuedDispatchDocumentsForm.SendToTalvaVioButton", "Send to Absolute Read", "", "Send to Absolute Read"),
            true, false, false)
        {
          @Override
          public void performAction(ActionEvent e)
          {
            // The action uses its own session for the single selected row, closed in finally even
            // if sending fails. The success message appears only when sending returns without an
            // exception.
            Session session = HibernateUtils.createSession();
            try
            {
              DocumentSummary summary = IssuedDispatchDocumentsForm.this.getSelectedData();
              DispatchDocument dispatchDocument = (DispatchDocument)session.get(DispatchDocument.class, summary.getDocumentId());
              TalvaVioCloudService.getInstance().sendDispatchDocument(dispatchDocument);
              MgOptionPane.showMessageDialog(IssuedDispatchDocumentsForm.this, "Dobavnica uspešno poslana.");
            }
            finally
            {
              session.close();
            }
          }
        };
        getSuperTable().addRowAction(sendToTalvaVioAction);
      }
    }
    enablePrintAndExportActualDocumentsOption();
  }

  /**
   * The unchecked cast relies on every selected table object being a DocumentSummary.
   */
  protected static List<DocumentSummary> getSelectedDocumentSummaries(JSuperTable table)
  {
    //noinspection unchecked
    return (List<DocumentSummary>)table.getSelectedObjects();
  }

  @Override
  protected PrintableDispatchDocument getPrintableDocument(Session session, long documentId)
  {
    // load may return a proxy without reading the row. Its type is the DispatchDocument cast,
    // returned as the printable type.
    return (DispatchDocument)session.load(DispatchDocument.class, documentId);
  }
}
