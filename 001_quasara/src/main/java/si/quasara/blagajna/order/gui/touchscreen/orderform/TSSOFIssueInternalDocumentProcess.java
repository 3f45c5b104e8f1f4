/*
 * Issues an internal document (internal consumption, representation or write-off) from the
 * touch-screen order form's current order. execute first checks the rules for the chosen type: it
 * resolves or validates the purchaser, or asks for a write-off comment, and returns early when the
 * user backs out. It then finalises and saves the order in one transaction on the form's session.
 * Only after the commit does it mirror the document externally, print the document and any
 * preparation events, and hand the order back to the form. confirmPurchaser can stop the whole run
 * by throwing AbortActionException out of execute.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderform;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.mainwindow.ApplicationBlockedDialog;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.order.OrderPreparationPrintUtils;
import si.quasara.blagajna.order.OrderPrintUtils;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.party.PartyFilter;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.sale.gui.SalesIntervalGuiUtils;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.AuthorizationEvent;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.gui.PrivilegeUtils;
import si.quasara.common.AbortActionException;
import si.quasara.common.UserException;
import si.quasara.common.gui.TextInputDialog;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.hibernate.HibernateUtils;

class TSSOFIssueInternalDocumentProcess {
  
  private SalesOrderType salesOrderType;
  private TouchScreenSalesOrderForm touchScreenSalesOrderForm;

  public TSSOFIssueInternalDocumentProcess(TouchScreenSalesOrderForm touchScreenSalesOrderForm, 
      SalesOrderType salesOrderType) {
    
    this.touchScreenSalesOrderForm = touchScreenSalesOrderForm;
    this.salesOrderType = salesOrderType;
  }

  /**
   * Each early return leaves the order unsaved. A UserException or AbortActionException raised in
   * the type checks also escapes before the transaction starts.
   */
  public void execute() {

    ApplicationBlockedDialog.showFullyBlocked(touchScreenSalesOrderForm);
    touchScreenSalesOrderForm.checkIfCanIssueDocument(salesOrderType.toDocumentType());
    SalesOrder order = touchScreenSalesOrderForm.getOrder();
    Session session = touchScreenSalesOrderForm.getSession();    

    // The purchaser must match the organisation setting. With "organisations only" on, the
    // purchaser must not be linked to a User; with it off, it must be. An unset purchaser is
    // chosen through a dialog filtered the same way, and leaving it unset ends the process.
    if (salesOrderType == SalesOrderType.INTERNAL_CONSUMPTION) {
      PartySummary purchaser = touchScreenSalesOrderForm.getPurchaser();
      if (purchaser == null) {
        touchScreenSalesOrderForm.showPurchaserDialog(OrganizationUnitSettings.getInstance()
            .isAllowOnlyOrganizationsOnInternalConsumptionDocument() ?
            PartyFilter.ORGANIZATIONS_ONLY : PartyFilter.USERS_ONLY);
        if (touchScreenSalesOrderForm.getPurchaser() == null) {
          return;
        }
      } else {
        User user = UserDAO.getInstance(session).findByParty(purchaser.getParty());
        if (user == null && !OrganizationUnitSettings.getInstance()
            .isAllowOnlyOrganizationsOnInternalConsumptionDocument()) {
          throw new UserException(I18n.i18n("TouchScreenSalesOrderForm.InvalidCustomerForInternalConsumptionException", 
              "You can not add an internal consumption order for the selected customer!"));
        }

        if (user != null && OrganizationUnitSettings.getInstance()
            .isAllowOnlyOrganizationsOnInternalConsumptionDocument()) {
          throw new UserException(I18n.i18n("TouchScreenSalesOrderForm.InvalidUserForInternalConsumptionException", 
              "You can not add an internal consumption order for the selected user!"));
        }
      }
    } else if (salesOrderType == SalesOrderType.REPRESENTATION) {
      PartySummary purchaser = touchScreenSalesOrderForm.getPurchaser();
      AuthorizationEvent authorization = HibernateUtils.loadInSession(session, 
          PrivilegeUtils.getAuthorizationEvent());
      // When an authorisation event exists and the settings ask for it, the authoriser's party
      // replaces any purchaser already chosen. A note is shown first if a purchaser was set. No
      // allowance check or confirmation runs on this path.
      if (authorization != null && 
          OrganizationUnitSettings.getInstance().isRepresentationAuthoriserSetAsPurchaser()) {
        if (purchaser != null) {
          MgOptionPane.showMessageDialog(touchScreenSalesOrderForm, 
              I18n.i18n("TouchScreenSalesOrderForm.RepresentationPurchaserChange.Message", 
                  "The purchaser will be changed to {0}.", 
                  authorization.getAuthorizer().getParty().getName()), 
              I18n.i18n("TouchScreenSalesOrderForm.RepresentationPurchaserChange.Title", 
                  "Note"), MgOptionPane.MessageType.INFORMATION_MESSAGE);
        }
        // The authoriser's party is loaded through the form's session before it is wrapped as the
        // new purchaser.
        touchScreenSalesOrderForm.setPurchaser(PartySummary.create(HibernateUtils.loadInSession(
            session, authorization.getAuthorizer().getParty())), false);  
      } else if (purchaser == null) {
        if (!RepresentationRecipientDialog.show(touchScreenSalesOrderForm, authorization)) {
          return;
        } else {
          confirmPurchaser(touchScreenSalesOrderForm.getPurchaser());
        }
      } else if (!canPurchaserIssueRepresentation(purchaser)) {
        MgOptionPane.showMessageDialog(touchScreenSalesOrderForm, 
            I18n.i18n("TouchScreenSalesOrderForm.PartyCannotBeIssuedRepresentation.Message", 
                "{0} is not allowed to receive representation!", purchaser.getName()), 
            I18n.i18n("TouchScreenSalesOrderForm.PartyCannotBeIssuedRepresentation.Title", 
                "Not allowed to receive representation"), MgOptionPane.MessageType.WARNING_MESSAGE);
        touchScreenSalesOrderForm.setPurchaser(null, false);
        purchaser = touchScreenSalesOrderForm.showRepresentationPurchaserDialog();
        if (!canPurchaserIssueRepresentation(purchaser)) {
          return;
        } else {
          confirmPurchaser(purchaser);
        }
      }
    } else if (salesOrderType == SalesOrderType.WRITE_OFF) {
      // A null result from the dialog ends the process. Any other text, even empty, becomes the
      // order comment and is copied to the lines table, while the amend reason is cleared.
      String comment = TextInputDialog.showTextInputDialog(touchScreenSalesOrderForm,
          I18n.i18n("TouchScreenSalesOrderForm.WriteOffReason", "Enter write-off comment"), null, "");
      if (comment == null) {
        return;
      } else {
        order.setAmendReason("");
        order.setComment(comment);
        touchScreenSalesOrderForm.getOrderLinesTable().setComment(comment);
        SalesIntervalGuiUtils.checkIfSaleInProgress(touchScreenSalesOrderForm);
      }
    }
    

    // All order changes and the save share this transaction. On any RuntimeException the
    // transaction is rolled back if still active and the exception is rethrown, so nothing after
    // the try block runs.
    Transaction tx = session.beginTransaction();
    // Only internal consumption and representation orders are prepared and get preparation events
    // printed; a write-off skips both.
    boolean orderShouldBePrepared = salesOrderType == SalesOrderType.INTERNAL_CONSUMPTION
        || salesOrderType == SalesOrderType.REPRESENTATION;
    try {
      InventoryUtils.disableInventoryTriggers(session);
      touchScreenSalesOrderForm.updateOrder(salesOrderType.toDocumentType());
        
      if (orderShouldBePrepared) {
        order.prepare(session);
      }
      order.changeSalesAgentToCurrentUser(false);
      order.dispatch();
      order.setSalesOrderType(salesOrderType);
      order.open();
      order.setProcessed(true);
    
      order.save(session);
      tx.commit();
    } catch (RuntimeException e) {
      if (tx.isActive()) {
        tx.rollback();
      }
      throw e;
    }
    // Runs only after a successful commit, so mirroring and printing never see an order whose save
    // was rolled back.
    ExternalInvoicingPluginFactory.getRoomTransferPlugin()
        .handleInternalDocumentsMirroring(order, session, false);

    if (OrganizationUnitSettings.getInstance().isPrintInternalDocument()) {
      int numberOfCopies = 
          OrderPrintUtils.getNumberOfCopies(salesOrderType.toDocumentType());
      OrderPrintUtils.printOrder(order, numberOfCopies);
    }
    if (orderShouldBePrepared) {
      OrderPreparationPrintUtils.printPreparationEvents(order);
    }

    touchScreenSalesOrderForm.setLastIssuedDocument(order);
    touchScreenSalesOrderForm.fireActionPerformed("IssueInternalDocument");
  }

  /**
   * False for a null purchaser, for a party with no customer record, or when that customer is not
   * flagged as able to receive representation.
   */
  private boolean canPurchaserIssueRepresentation(PartySummary purchaser) {
    return purchaser != null && purchaser.getParty().getCustomer() != null 
        && purchaser.getParty().getCustomer().isCanBeIssuedRepresentation();
  }
  
  /**
   * Cancelling clears the form's purchaser and throws AbortActionException, which propagates out
   * of execute before the transaction begins. Confirming does nothing, so execute carries on.
   */
  private void confirmPurchaser(PartySummary purchaser) {
    new IssueRepresentationConfirmation(touchScreenSalesOrderForm, purchaser) {
      @Override
      public void onCanceled() {
        TSSOFIssueInternalDocumentProcess.this.touchScreenSalesOrderForm.setPurchaser(null, true);
        throw new AbortActionException();
      }
      @Override
      public void onConfirmed() {
      }
    }.handleConfirmation();    
  }  
}
