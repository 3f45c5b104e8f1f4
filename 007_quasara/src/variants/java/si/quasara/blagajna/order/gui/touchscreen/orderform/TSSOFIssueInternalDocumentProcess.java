/*
 * Issues an internal consumption, representation or write-off document for the touchscreen form's
 * current order. execute blocks the application, checks that the document may be issued, then
 * gathers what the type needs through dialogs. Cancelling any dialog returns without saving. The
 * order is then updated, dispatched, opened and saved in one transaction. After the commit it is
 * mirrored to the external invoicing plugin, printed as configured, and "IssueInternalDocument" is
 * fired on the form.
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

    public TSSOFIssueInternalDocumentProcess(TouchScreenSalesOrderForm touchScreenSalesOrderForm, SalesOrderType salesOrderType) {
        this.touchScreenSalesOrderForm = touchScreenSalesOrderForm;
        this.salesOrderType = salesOrderType;
    }

    public void execute() {
        ApplicationBlockedDialog.showFullyBlocked(touchScreenSalesOrderForm);
        touchScreenSalesOrderForm.checkIfCanIssueDocument(salesOrderType.toDocumentType());

        SalesOrder order = touchScreenSalesOrderForm.getOrder();
        Session session = touchScreenSalesOrderForm.getSession();

        // Internal consumption needs a purchaser linked to a user. With none set, the picker shows
        // users only, and an empty choice ends the process. A set purchaser with no matching User
        // raises UserException.
        if (salesOrderType == SalesOrderType.INTERNAL_CONSUMPTION) {
            PartySummary purchaser = touchScreenSalesOrderForm.getPurchaser();
            if (purchaser == null) {
                touchScreenSalesOrderForm.showPurchaserDialog(PartyFilter.USERS_ONLY);
                if (touchScreenSalesOrderForm.getPurchaser() == null) {
                    return;
                }
            } else {
                User user = UserDAO.getInstance(session).findByParty(purchaser.getParty());
                if (user == null) {
                    throw new UserException(I18n.i18n("TouchScreenSalesOrderForm.InvalidCustomerForInternalConsumptionException",
                            "You can not add an internal consumption order for the selected customer!"));
                }
            }
        } else if (salesOrderType == SalesOrderType.REPRESENTATION) {
            PartySummary purchaser = touchScreenSalesOrderForm.getPurchaser();
            AuthorizationEvent authorization = (AuthorizationEvent) HibernateUtils.loadInSession(session, PrivilegeUtils.getAuthorizationEvent());

            // When an authorization exists and the settings make the authoriser the purchaser, the
            // purchaser is replaced by the authoriser's party. A notice is shown only if a
            // purchaser was already set.
            if (authorization != null && OrganizationUnitSettings.getInstance().isRepresentationAuthoriserSetAsPurchaser()) {
                if (purchaser != null) {
                    MgOptionPane.showMessageDialog(touchScreenSalesOrderForm,
                            I18n.i18n("TouchScreenSalesOrderForm.RepresentationPurchaserChange.Message", "The purchaser will be changed to {0}.",
                                    authorization.getAuthorizer().getParty().getName()),
                            I18n.i18n("TouchScreenSalesOrderForm.RepresentationPurchaserChange.Title", "Note"),
                            MgOptionPane.MessageType.INFORMATION_MESSAGE);
                }
                touchScreenSalesOrderForm.setPurchaser(PartySummary.create((Party) HibernateUtils.loadInSession(session, authorization.getAuthorizer().getParty())),
                        false);
            } else {
                // With no purchaser, a false result from the recipient dialog ends the process;
                // otherwise the choice must be confirmed. An already set, allowed purchaser passes
                // without confirmation.
                if (purchaser == null) {
                    if (!RepresentationRecipientDialog.show(touchScreenSalesOrderForm, authorization)) {
                        return;
                    }
                    confirmPurchaser(touchScreenSalesOrderForm.getPurchaser());
                } else if (!canPurchaserIssueRepresentation(purchaser)) {
                    // A disallowed purchaser is warned about and cleared, and a new one is asked
                    // for. A null or still-disallowed choice ends the process.
                    MgOptionPane.showMessageDialog(touchScreenSalesOrderForm,
                            I18n.i18n("TouchScreenSalesOrderForm.PartyCannotBeIssuedRepresentation.Message", "{0} is not allowed to receive representation!",
                                    purchaser.getName()),
                            I18n.i18n("TouchScreenSalesOrderForm.PartyCannotBeIssuedRepresentation.Title", "Not allowed to receive representation"),
                            MgOptionPane.MessageType.WARNING_MESSAGE);
                    touchScreenSalesOrderForm.setPurchaser(null, false);
                    purchaser = touchScreenSalesOrderForm.showRepresentationPurchaserDialog();
                    if (!canPurchaserIssueRepresentation(purchaser)) {
                        return;
                    }
                    confirmPurchaser(purchaser);
                }
            }

        } else if (salesOrderType == SalesOrderType.WRITE_OFF) {
            String comment = TextInputDialog.showTextInputDialog(touchScreenSalesOrderForm,
                    I18n.i18n("TouchScreenSalesOrderForm.WriteOffReason", "Enter write-off comment"), null, "");
            // Cancelling gives null and stops the process. An empty comment is accepted.
            if (comment == null) {
                return;
            }
            order.setAmendReason("");
            order.setComment(comment);
            touchScreenSalesOrderForm.getOrderLinesTable().setComment(comment);

            SalesIntervalGuiUtils.checkIfSaleInProgress(touchScreenSalesOrderForm);
        }

        // The transaction starts only after every dialog, so a cancellation above leaves no
        // transaction open.
        // Only internal consumption and representation are prepared, and only they get preparation
        // prints after the commit. Write-offs skip both.
        boolean orderShouldBePrepared = salesOrderType == SalesOrderType.INTERNAL_CONSUMPTION || salesOrderType == SalesOrderType.REPRESENTATION;
        Transaction tx = session.beginTransaction();
        try {
            // Inventory triggers are disabled on this session inside the transaction, before the
            // order changes.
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
            // Any runtime failure rolls back the whole issue and rethrows, so nothing from this
            // attempt is committed.
            tx.rollback();
            throw e;
        }

        // These steps run after the commit, so a failure in mirroring or printing leaves the saved
        // order in place.
        ExternalInvoicingPluginFactory.getPlugin().handleInternalDocumentsMirroring(order, session, false);
        if (OrganizationUnitSettings.getInstance().isPrintInternalDocument()) {
            int numberOfCopies = OrderPrintUtils.getNumberOfCopies(salesOrderType.toDocumentType());
            OrderPrintUtils.printOrder(order, numberOfCopies);
        }
        if (orderShouldBePrepared) {
            OrderPreparationPrintUtils.printPreparationEvents(order);
        }
        touchScreenSalesOrderForm.setLastIssuedDocument(order);
        touchScreenSalesOrderForm.fireActionPerformed("IssueInternalDocument");
    }

    private boolean canPurchaserIssueRepresentation(PartySummary purchaser) {
        // True only when a purchaser exists, its party has a customer, and that customer is
        // flagged as able to receive representation.
        return purchaser != null && purchaser.getParty().getCustomer() != null && purchaser.getParty().getCustomer().isCanBeIssuedRepresentation();
    }

    /**
     * Cancelling clears the purchaser and throws AbortActionException, which ends execute before
     * anything is saved. Confirming lets execute continue.
     */
    private void confirmPurchaser(PartySummary purchaser) {
        new IssueRepresentationConfirmation(touchScreenSalesOrderForm, purchaser) {
            @Override
            public void onCanceled() {
                touchScreenSalesOrderForm.setPurchaser(null, true);
                throw new AbortActionException();
            }

            @Override
            public void onConfirmed() {

            }
        }.handleConfirmation();
    }
}
