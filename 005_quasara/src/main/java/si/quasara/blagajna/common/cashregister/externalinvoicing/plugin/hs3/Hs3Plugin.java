/*
 * Charges a touch-screen sales order to a hotel room in Hs3 and keeps the Hs3 file in step when
 * the resulting dispatch document is cancelled or restored. A sale runs in this order: the user
 * picks a reservation, a payment referencing it is added, and the dispatch document is issued with
 * the reservation row stored as its description. After the issue ends, cash-in rows are prepared
 * and written, and any failure there cancels the document again. Cancellation and restoration
 * parse that description back into a reservation row and write rows only while Hs3RowManager
 * reports the guest present. Reading and writing use remote or local adapters, chosen by
 * configuration.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.hs3;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.AbstractRoomTransferPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.FileReaderAdapter;
import si.quasara.blagajna.common.cashregister.externalinvoicing.FileWriterAdapter;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ReaderAdapter;
import si.quasara.blagajna.common.cashregister.externalinvoicing.RemoteFileReaderAdapter;
import si.quasara.blagajna.common.cashregister.externalinvoicing.RemoteFileWriterAdapter;
import si.quasara.blagajna.common.cashregister.externalinvoicing.WriterAdapter;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.hs3.gui.SelectReservationForm;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TSSOFIssueDispatchDocumentProcess;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TouchScreenSalesOrderForm;
import si.quasara.blagajna.order.gui.touchscreen.orderlinestable.OrderLinesTableHeaderPanel;
import si.quasara.common.BusinessException;
import si.quasara.common.UserException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.i18n.WidgetI18n;
import si.quasara.remotefilemanager.RemoteFileManagerException_Exception;

/**
 * Plugin for connecting Blagajna with Hs3.
 */
public class Hs3Plugin extends AbstractRoomTransferPlugin {

    private static final Logger LOG = Logger.getLogger(ExternalInvoicingPlugin.class);

    private static final String HS3_EXTERNAL_PAYMENT_METHOD_CODE = "hs3rt";

    static final String FILE_ENCODING = "ASCII";

    @Override
    protected WidgetI18n getSalesOrderButtonI18n() {
        return I18n.widgetI18n("Hs3Plugin.ChargeToRoomButton", "Charge to room", "Charges the order to the customer's room.");
    }

    @Override
    public void handleSalesOrderButtonAction(final TouchScreenSalesOrderForm touchScreenSalesOrderForm) {
        final SelectReservationForm selectForm = new SelectReservationForm();
        final MgDialog dialog = new MgDialog(touchScreenSalesOrderForm, I18n.i18n("SelectReservationDialog.Title", "Select reservation"), true, selectForm);
        dialog.setDefaultCloseOperation(MgDialog.DISPOSE_ON_CLOSE);
        selectForm.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if ("Hs3ReservationSelected".equals(e.getActionCommand())) {
                    handleReservationSelected(touchScreenSalesOrderForm, selectForm.getSelectedData());
                }
                dialog.dispose();
            }
        });
        dialog.setVisible(true);
    }

    @Override
    public void handleDispatchDocumentCancellation(DispatchDocument document, JPanel owner) {
        if (isRoomTransferDispatchDocument(document)) {
            try {
                Hs3CashOut outRow = new Hs3CashOut(document.getDescription());
                if (Hs3RowManager.isGuestPresent(outRow)) {
                    // The rows are built in their cancelled form and appended. When the guest has
                    // left, only a message is shown and no exception is thrown.
                    Hs3RowManager.writeInRows(Hs3RowManager.prepareCancelledInRows(outRow, document));
                } else {
                    JOptionPane.showMessageDialog(owner, I18n.i18n("Hs3Plugin.GuestIsNotPresentInCashOutFile",
                            "Guest has already left. Data has not been transferred to Hs3."));
                }
            } catch (IOException e) {
                // The first handler gives the default text for the message key, and the other two
                // reuse that key; each one appends the cause's message.
                throw new BusinessException(I18n.i18n("Hs3Plugin.UnsuccessfulCancellationAction",
                        "Program was unable to transfer data to Hs3. Dispatch document has not been cancelled.")
                        + "\n" + e.getLocalizedMessage());
            } catch (InterruptedException e) {
                throw new BusinessException(I18n.i18n("Hs3Plugin.UnsuccessfulCancellationAction") + "\n"
                        + e.getLocalizedMessage());
            } catch (RemoteFileManagerException_Exception e) {
                throw new BusinessException(I18n.i18n("Hs3Plugin.UnsuccessfulCancellationAction") + "\n"
                        + e.getLocalizedMessage());
            }
        }
    }

    @Override
    public void handleDispatchDocumentRestoration(DispatchDocument document, JPanel owner) {
        if (isRoomTransferDispatchDocument(document)) {
            try {
                Hs3CashOut outRow = new Hs3CashOut(document.getDescription());
                if (Hs3RowManager.isGuestPresent(outRow)) {
                    Hs3RowManager.writeInRows(Hs3RowManager.prepareInRows(outRow, document));
                } else {
                    JOptionPane.showMessageDialog(owner, I18n.i18n("Hs3Plugin.GuestIsNotPresentInCashOutFile",
                            "Guest has already left. Data has not been transferred to Hs3."));
                }
            } catch (IOException e) {
                throw new BusinessException(I18n.i18n("Hs3Plugin.UnsuccessfulRestorationAction",
                        "Program was unable to transfer data to Hs3. Dispatch document has not been restored.") + "\n"
                        + e.getLocalizedMessage());
            } catch (InterruptedException e) {
                throw new BusinessException(I18n.i18n("Hs3Plugin.UnsuccessfulRestorationAction") + "\n"
                        + e.getLocalizedMessage());
            } catch (RemoteFileManagerException_Exception e) {
                throw new BusinessException(I18n.i18n("Hs3Plugin.UnsuccessfulRestorationAction") + "\n"
                        + e.getLocalizedMessage());
            }
        }
    }

    @Override
    public String getOrdermanActionText() {
        return null;
    }

    @Override
    public String getOrdermanStateClassName() {
        throw new RuntimeException("Not implemented.");
    }

    @Override
    public String getOrdermanSolActionClassName() {
        throw new RuntimeException("Not implemented.");
    }

    @Override
    public void handleDocumentMirroring(Document document, Session session, boolean voidDocument) {
        // Do nothing.
    }

    @Override
    public void handleInternalDocumentsMirroring(SalesOrder order, Session session, boolean voidDocument) {
        /* Do nothing. */
    }

    @Override
    public MgButton getAddOrderCommentButton() {
        MgButton button = new MgButton(I18n.i18n("Hs3Plugin.AddOrderCommentButton", "Room\ncomment"), "roomComment");
        button.setToolTipText(I18n.i18n("Hs3Plugin.AddOrderCommentButton.ToolTipText",
                "Opens a window, where you can select taken rooms and place comment on order."));
        return button;
    }

    @Override
    public void handleAddCommentToOrder(final OrderLinesTableHeaderPanel parent) {
        final SelectReservationForm selectForm = new SelectReservationForm();
        final MgDialog dialog = new MgDialog(parent, I18n.i18n("SelectReservationDialog.Title"), true, selectForm);
        dialog.setDefaultCloseOperation(MgDialog.DISPOSE_ON_CLOSE);
        selectForm.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if ("Hs3ReservationSelected".equals(e.getActionCommand())) {
                    Hs3CashOut reservation = selectForm.getSelectedData();
                    parent.setComment(reservation.toHs3String());
                }
                dialog.dispose();
            }
        });
        dialog.setVisible(true);
    }

    @Override
    public String getPaymentMethodCode() {
        return HS3_EXTERNAL_PAYMENT_METHOD_CODE;
    }

    /**
     * The payment reference joins the reservation number and room with a comma, for example
     * 9000-123,101. The payment amount is the form's current total.
     */
    private void handleReservationSelected(TouchScreenSalesOrderForm touchScreenSalesOrderForm,
            final Hs3CashOut selectedReservation) {
        Order order = touchScreenSalesOrderForm.getOrder();
        Session session = touchScreenSalesOrderForm.getSession();
        Money paymentTotal = touchScreenSalesOrderForm.getTotal();
        String reference = selectedReservation.getReservationNumber() + "," + selectedReservation.getRoomIdentifier();
        addPaymentToOrder(reference, order, session, paymentTotal);
        TSSOFIssueDispatchDocumentProcess issueDispatchDocumentProcess = new TSSOFIssueDispatchDocumentProcess(
                touchScreenSalesOrderForm, true) {

            // The description is set before the commit so that it is saved with the document;
            // cancellation and restoration later read it back.
            @Override
            protected void performBeforeCommit() {
                addRoomAndGuestToDescription(selectedReservation, getDispatchDocument());
                super.performBeforeCommit();
            }

            @Override
            protected void performAtEnd() {
                super.performAtEnd();
                writeToInFileOrCancelDispatchDocument(selectedReservation, getDispatchDocument());
            }
        };
        issueDispatchDocumentProcess.execute();
    }

    private void writeToInFileOrCancelDispatchDocument(Hs3CashOut selectedReservation,
            DispatchDocument dispatchDocument) {
        try {
            List<Hs3CashIn> cashInRows = Hs3RowManager.prepareInRows(selectedReservation, dispatchDocument);
            writeInRowsOrCancelDispatchDocument(dispatchDocument, cashInRows);
        } catch (UserException e) {
            cancelDispatchDocument(dispatchDocument);
            throw e;
        }
    }

    /**
     * Each of the three transfer failures cancels the document first, then reports it as a
     * BusinessException that carries the cause's message.
     */
    private void writeInRowsOrCancelDispatchDocument(DispatchDocument dispatchDocument, List<Hs3CashIn> cashInRows) {
        try {
            Hs3RowManager.writeInRows(cashInRows);
        } catch (IOException e1) {
            cancelDispatchDocument(dispatchDocument);
            throw new BusinessException(I18n.i18n("Hs3Plugin.UnsuccessfulSalesAction",
                    "Program was unable to transfer data to Hs3. Dispatch document has been canceled.") + "\n"
                    + e1.getLocalizedMessage());
        } catch (InterruptedException e) {
            cancelDispatchDocument(dispatchDocument);
            throw new BusinessException(I18n.i18n("Hs3Plugin.UnsuccessfulSalesAction") + "\n" + e.getLocalizedMessage());
        } catch (RemoteFileManagerException_Exception e) {
            cancelDispatchDocument(dispatchDocument);
            throw new BusinessException(I18n.i18n("Hs3Plugin.UnsuccessfulSalesAction") + "\n" + e.getLocalizedMessage());
        }
    }

    /**
     * The description must stay a valid three-field reservation row, because Hs3CashOut parses it
     * during cancellation and restoration.
     */
    public void addRoomAndGuestToDescription(Hs3CashOut selectedReservation, DispatchDocument dispatchDocument) {
        dispatchDocument.setDescription(selectedReservation.toHs3String());
    }

    /**
     * Remote access is on only when Hs3RemoteFileManagerIp is set and not empty.
     */
    private static boolean isRemoteFileManagerEnabled() {
        return Configuration.getProperty("Hs3RemoteFileManagerIp", null) != null
                && !Configuration.getProperty("Hs3RemoteFileManagerIp", null).isEmpty();
    }

    /**
     * Uses the remote reader at the configured address when remote access is on; otherwise it
     * reads local files.
     */
    static ReaderAdapter getReaderAdapter() {
        if (isRemoteFileManagerEnabled()) {
            return new RemoteFileReaderAdapter(Configuration.getProperty("Hs3RemoteFileManagerIp"));
        }
        return new FileReaderAdapter();
    }

    /**
     * Chooses between remote and local writers by the same rule as getReaderAdapter.
     */
    static WriterAdapter getWriterAdapter() {
        if (isRemoteFileManagerEnabled()) {
            return new RemoteFileWriterAdapter(Configuration.getProperty("Hs3RemoteFileManagerIp"));
        }
        return new FileWriterAdapter();
    }

    public static String getOutputFileName() {
        return Configuration.getProperty("Hs3InFilename");
    }

}
