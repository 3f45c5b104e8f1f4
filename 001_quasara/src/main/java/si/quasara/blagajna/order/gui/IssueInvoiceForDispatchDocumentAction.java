/*
 * Turns the dispatch documents selected in a table into one issued invoice. performAction checks
 * the sales agent and gathers the selected summaries. showInvoiceDialog then opens a Hibernate
 * session, loads the matching sales orders, prefills an InvoiceFieldsForm and shows it in a modal
 * dialog. On OK, a long-running task runs createInvoice, which picks or builds the order to
 * invoice, adds a delayed payment when needed, issues and saves the invoice, and optionally
 * fiscalises it in a second transaction. The one session is shared by the dialog and the
 * background task, and the lockSession flag decides which of them closes it.
 */
package si.quasara.blagajna.order.gui;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.OrderPrintUtils;
import si.quasara.blagajna.order.WorkstationValidator;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.event.DispatchEvent;
import si.quasara.blagajna.order.gui.edit.AfterDocumentIssuedDialog;
import si.quasara.blagajna.order.gui.edit.InvoiceFieldsForm;
import si.quasara.blagajna.party.data.common.Customer;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.vatchanger.VatChangeManager;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.LongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.panel.OkCancelPanel;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.fiscalisation.FiscalisationErrorHandler;
import si.quasara.fiscalisation.FiscalisationManagerFactory;

class IssueInvoiceForDispatchDocumentAction extends SuperTableAction
{
  /**
   * The table whose selected rows feed the invoice. It also parents the dialogs, and its selected
   * rows are removed once the task completes.
   */
  private JSuperTable superTable;

  public IssueInvoiceForDispatchDocumentAction(JSuperTable superTable)
  {
    super(ActionGroup.EDIT, I18n.actionI18n("IssueInvoiceForDispatchDocumentAction.IssueInvoiceButton",
        "Issue Invoice", "", "Issue invoice"), true, false, true);
    this.superTable = superTable;
  }

  @Override
  public void tableSelectionChanged(JSuperTable table)
  {
    super.tableSelectionChanged(table);
    // For the MNZ party the label is always the proposal text. Otherwise it depends on the
    // selection: one row gives "Issue Invoice", while three rows give "Issue Group Invoice".
    if (Party.defaultParty().isMNZ())
    {
      setActionI18n(I18n.actionI18n("IssueInvoiceForDispatchDocumentAction.IssueGroupInvoiceButton.MNZ",
          "Predlog za izstavitev računa", "", "Pripravi predlog za izstavitev računa"));
    }
    else
    {
      setActionI18n(table.getSelectedRowCount() > 1 ? I18n.actionI18n("IssueInvoiceForDispatchDocumentAction.IssueGroupInvoiceButton",
          "Issue Group Invoice", "", "Issue group invoice") : I18n.actionI18n("IssueInvoiceForDispatchDocumentAction.IssueInvoiceButton",
          "Issue Invoice", "", "Issue invoice"));
    }
  }

  @Override
  public void performAction(ActionEvent e)
  {
    // The sales agent is validated only when the organization unit is registered to FURS; other
    // units skip this check.
    if (OrganizationUnitSettings.getInstance().isRegisteredToFurs())
    {
      FiscalisationManagerFactory.getInstance().validateSalesAgent(User.currentUser().getParty());
    }
    List<DocumentSummary> documentSummaries = IssuedDispatchDocumentsForm.getSelectedDocumentSummaries(superTable);
    // The assert is checked only when assertions are enabled. An empty list would otherwise fail
    // later at salesOrders.get(0).
    assert !documentSummaries.isEmpty();
    showInvoiceDialog(documentSummaries);
  }

  /**
   * Odpremo okno, v katerem uporabnik vnese podatke računa (datum, rok plačila ...)
   */
  private void showInvoiceDialog(List<DocumentSummary> documentSummaries)
  {
    // These checks run before the session is opened, so a rejected selection throws without
    // creating a session.
    WorkstationValidator.getInstance().validateIfCanIssueReceipt();
    if (!DocumentSummary.isSamePurchaserOnAllDocumentSummaries(documentSummaries))
    {
      throw new UserException(I18n.i18n("GroupInvoicesForm.SelectedOrdersHaveDifferentPurchasers",
          "Unable to issue a group invoice because selected orders have different purchasers."));
    }
    // While this stays false, this method owns the session and closes it in finally once the modal
    // dialog returns. The background task sets it to true when it starts, so closing passes to the
    // callback given to createInvoice.
    final AtomicBoolean lockSession = new AtomicBoolean(false);
    final Session session = HibernateUtils.createSession();
    try
    {
      // nastavimo rok plačila na tistega, ki ga ima nastavljen partner ali org.enota
      final List<SalesOrder> salesOrders = getSalesOrders(documentSummaries, session);
      // The first order stands for all of them: the check above guarantees every selected document
      // has the same purchaser.
      final SalesOrder so = salesOrders.get(0);
      final PartySummary purchaser = so.getPurchaser();
      if (purchaser == null)
      {
        throw new UserException(I18n.i18n("GroupInvoicesForm.NoPurchaser", "No purchaser is set!"));
      }
      final Customer customer = purchaser.getParty().getCustomer();
      // A customer's own due days take precedence; without a customer the organization unit
      // default is used.
      int paymentDueDays = customer == null ? OrganizationUnitSettings.getInstance().getDefaultPaymentDueDays()
          : customer.getPaymentDueDaysOrDefault();
      final InvoiceFieldsForm invoiceFieldsForm = new InvoiceFieldsForm(false, true);
      invoiceFieldsForm.setServeAsDispatchDocumentCheckboxVisible(false);
      // The proposed dispatch interval spans the dispatch dates of all loaded orders, rounded to
      // whole days.
      invoiceFieldsForm.updateForm(paymentDueDays, SalesOrder.findDispatchDateInterval(salesOrders).roundToDate(), getDefaultDescription(customer),
          Invoice.createNewInvoiceTimestamp(), false, false, null, null, false, null, null, so.getVendorParty(), null);
      OkCancelPanel okCancelPanel = new OkCancelPanel(invoiceFieldsForm);
      final MgDialog editDialog = MgWidgetUtils.createDialog(superTable, getName(), true, okCancelPanel);
      HibernateUtils.registerSession(invoiceFieldsForm, session);
      okCancelPanel.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          // Any command other than OK only disposes the dialog. lockSession then stays false, so
          // the finally block closes the session.
          if ("OK".equals(e.getActionCommand()))
          {
            LongRunningTaskUtils.runTask(superTable, new LongRunningTask()
            {
              @Override
              public void run(ProgressCallBack progressCallBack)
              {
                // This flag is set before any work, so the session is not closed underneath the
                // task.
                lockSession.set(true);
                progressCallBack.updateProgress(null);
                createInvoice(session, invoiceFieldsForm, salesOrders, new MySessionHandlingCallback()
                {
                  @Override
                  public void onSessionCanBeClosed()
                  {
                    // Both the success path and the failure path of createInvoice call this, so
                    // the open check guards against closing the session twice.
                    if (session != null && session.isOpen())
                    {
                      session.close();
                    }
                  }
                });
              }

              @Override
              public String getTitle()
              {
                return I18n.i18n("IssueInvoiceForDispatchDocumentAction.TaskTitle", "Group invoice");
              }

              @Override
              public String getMajorText()
              {
                return I18n.i18n("IssueInvoiceForDispatchDocumentAction.TaskMessage",
                    "Issuing group invoice for selected dispatch document, please wait...");
              }

              @Override
              public String getMinorText()
              {
                return null;
              }

              @Override
              public boolean isMinorTextVisible()
              {
                return false;
              }

              @Override
              public void performAfterCompletion()
              {
                // Row removal runs on the event thread and removes whatever rows are selected when
                // it runs.
                EventQueue.invokeLater(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    removeDispatchDocumentsFromTable();
                  }
                });
              }
            });
          }
          editDialog.dispose();
        }
      });
      editDialog.setVisible(true);
    }
    finally
    {
      if (!lockSession.get())
      {
        session.close();
      }
    }
  }

  private String getDefaultDescription(Customer customer)
  {
    return customer != null ? customer.getPredefinedInvoiceDescription() : "";
  }

  private void removeDispatchDocumentsFromTable()
  {
    superTable.removeSelectedRows();
  }

  interface MySessionHandlingCallback
  {
    void onSessionCanBeClosed();
  }

  /**
   * Validates and invoices the given orders inside the shared session. It then hands the session
   * back through the callback, either after the after-issue dialog on success or immediately on
   * failure.
   */
  private void createInvoice(Session session, InvoiceFieldsForm invoiceFieldsForm, List<SalesOrder> salesOrders, MySessionHandlingCallback sessionHandlingCallback)
  {
    try
    {
      Date maxDispatchDate = null;
      Date minDispatchDate = null;
      // Each order must be editable. Its dispatch event timestamps widen the min/max range: events
      // at t2, t1 and t3, with t1<t2<t3, give min t1 and max t3. With no events both stay null.
      for (SalesOrder order : salesOrders)
      {
        order.checkIfEditable();
        for (DispatchEvent dispatchEvent : order.getDispatchEvents())
        {
          Date timestamp = dispatchEvent.getTimestamp();
          if (maxDispatchDate == null || maxDispatchDate.before(timestamp))
          {
            maxDispatchDate = timestamp;
          }
          if (minDispatchDate == null || minDispatchDate.after(timestamp))
          {
            minDispatchDate = timestamp;
          }
        }
      }

      VatChangeManager.getInstance().validateDateIntervalForStatisticsConsistency(new DateTimeInterval(minDispatchDate, maxDispatchDate));

      // The first transaction covers saving the order, the payment, the invoice and the post-save
      // fiscalisation step. It is committed before the invoice is decorated.
      Transaction tx = session.beginTransaction();
      boolean shouldCreateGroupOrder = shouldCreateGroupOrder(salesOrders);
      // A group order is built for the MNZ party or for more than one order. A single order is
      // reused as is and gets the current user as sales agent.
      SalesOrder salesOrder = shouldCreateGroupOrder ? SalesOrder.createGroupOrder(salesOrders) : salesOrders.get(0);
      if (!shouldCreateGroupOrder)
      {
        salesOrder.setSalesAgentToCurrentUser();
      }
      salesOrder.setCustomerPurchaseOrderReference(invoiceFieldsForm.getCustomerPurchaseOrderReference());
      salesOrder.setDeliveryReceiver(getDeliveryReceiver(salesOrders));
      salesOrder.save(session);
      addPaymentIfNeeded(salesOrder, session);
      // The number is null when the user entered none.
      DocumentNumber invoiceNumber = invoiceFieldsForm.isInvoiceNumberEntered() ? invoiceFieldsForm.getInvoiceNumber() : null;
      final Invoice invoice = salesOrder.issueInvoice(invoiceFieldsForm.getInvoiceDate(), invoiceNumber, null, invoiceFieldsForm.getPaymentDueDays(),
          invoiceFieldsForm.getDispatchDateInterval(), invoiceFieldsForm.getDescription(), false);
      invoice.save(session);
      if (GlobalSettings.getInstance().isFiscalisationNeeded())
      {
        FiscalisationManagerFactory.getInstance().performAfterOrderSaved(session, invoice);
      }
      tx.commit();
      // Fiscal decoration runs in its own transaction after the first commit. Its errors are shown
      // in a message dialog on the event thread rather than thrown, and the invoice is still
      // saved.
      if (GlobalSettings.getInstance().isFiscalisationNeeded())
      {
        tx = session.beginTransaction();
        FiscalisationManagerFactory.getInstance().decorateInvoice(invoice, new FiscalisationErrorHandler()
        {
          @Override
          public void handleError(final String message, Throwable cause)
          {
            EventQueue.invokeLater(new Runnable()
            {
              @Override
              public void run()
              {
                MgOptionPane.showMessageDialog(invoiceFieldsForm, message);
              }
            });
          }
        });
        invoice.save(session, true);
        tx.commit();
      }
      ExternalInvoicingPluginFactory.getRoomTransferPlugin().handleDocumentMirroring(invoice, session, false);
      // The invoice is refreshed from the database after mirroring, before it is handed to the
      // print actions.
      session.refresh(invoice);
      // The after-issue dialog runs on the event thread. The session is released only after
      // showDialog returns, while the invoice may still be used there.
      EventQueue.invokeLater(new Runnable()
      {
        @Override
        public void run()
        {
          AfterDocumentIssuedDialog.showDialog(superTable, new ActionListener()
          {
            @Override
            public void actionPerformed(ActionEvent e)
            {
              OrderPrintUtils.handleDocumentAction(superTable, e, invoice);
            }
          });
          sessionHandlingCallback.onSessionCanBeClosed();
        }
      });
    }
    catch (Throwable e)
    {
      sessionHandlingCallback.onSessionCanBeClosed();
      throw e;
    }
  }

  /**
   * The whole amount due is booked as one delayed payment, but only when the order is not paid in
   * full and the bank statement import module is off. Without a delayed payment method nothing is
   * added.
   */
  private void addPaymentIfNeeded(SalesOrder salesOrder, Session session)
  {
    if (!salesOrder.isPaidInFull() && !GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.IMPORT_EDIT_BANK_STATEMENTS))
    {
      PaymentMethod delayedPaymentMethod = findDelayedPaymentMethodForGroupInvoice(session);
      if (delayedPaymentMethod != null)
      {
        salesOrder.addPaymentWithoutEvent(delayedPaymentMethod, salesOrder.getAmountDue(), null);
        salesOrder.save(session);
      }
    }
  }

  /**
   * The choice depends on how many delayed methods exist. None gives null and one gives that
   * method. With several, the one named "Naročilnica" wins if present, otherwise the first is
   * used: [A, Naročilnica] gives Naročilnica, while [A, B] gives A.
   */
  private PaymentMethod findDelayedPaymentMethodForGroupInvoice(Session session)
  {
    List<PaymentMethod> delayedPaymentMethods = PaymentMethodDAO.getInstance(session).findDelayed();
    if (delayedPaymentMethods.isEmpty())
    {
      return null;
    }
    if (delayedPaymentMethods.size() > 1)
    {
      for (PaymentMethod delayedPaymentMethod : delayedPaymentMethods)
      {
        if (delayedPaymentMethod.getName().equals("Naročilnica"))
        {
          return delayedPaymentMethod;
        }
      }
    }
    return delayedPaymentMethods.get(0);
  }

  private boolean shouldCreateGroupOrder(List<SalesOrder> salesOrders)
  {
    return Party.defaultParty().isMNZ() || salesOrders.size() > 1;
  }

  /**
   * A receiver is set only when all orders share the same non-null receiver. Receivers X and X
   * give X, while X and Y, or any null, give null.
   */
  private PartySummary getDeliveryReceiver(List<SalesOrder> salesOrders)
  {
    PartySummary deliveryReceiver = salesOrders.get(0).getDeliveryReceiver();
    return salesOrders.stream().allMatch(o -> o.getDeliveryReceiver() != null && o.getDeliveryReceiver().equals(deliveryReceiver)) ?
        deliveryReceiver : null;
  }

  /**
   * The ID set merges summaries that point to the same order, so each order is loaded once. The
   * result keeps the order returned by the DAO.
   */
  private List<SalesOrder> getSalesOrders(List<DocumentSummary> documentSummaries, Session session)
  {
    List<SalesOrder> orders = new ArrayList<>();
    Set<Long> ids = new HashSet<>();
    for (DocumentSummary documentSummary : documentSummaries)
    {
      ids.add(documentSummary.getOrderId());
    }
    for (SalesOrder salesOrder : SalesOrderDAO.getInstance(session).findByIds(ids))
    {
      orders.add(salesOrder);
    }
    return orders;
  }
}
