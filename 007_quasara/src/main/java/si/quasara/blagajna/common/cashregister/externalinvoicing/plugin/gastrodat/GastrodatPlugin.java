/*
 * Charges a touchscreen sales order to a hotel room and passes the charge to an external system as
 * files. The operator picks a Belegung in a dialog, a payment is added to the order, a dispatch
 * document is issued with room and guest details in its description, and after the commit a
 * Leistung built from its lines is written through LeistungsManager. If preparing or writing the
 * Leistung fails, the issued document is cancelled. Cancelling or restoring a room dispatch
 * document later writes a matching Leistung, but only while the guest is still present. Static
 * helpers give the date format, file encoding, output file name and local or remote file adapters
 * to the rest of the package.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gastrodat;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.AbstractRoomTransferPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.FileReaderAdapter;
import si.quasara.blagajna.common.cashregister.externalinvoicing.FileWriterAdapter;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ReaderAdapter;
import si.quasara.blagajna.common.cashregister.externalinvoicing.RemoteFileReaderAdapter;
import si.quasara.blagajna.common.cashregister.externalinvoicing.RemoteFileWriterAdapter;
import si.quasara.blagajna.common.cashregister.externalinvoicing.WriterAdapter;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gastrodat.gui.SelectBelegungsForm;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TSSOFIssueDispatchDocumentProcess;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TouchScreenSalesOrderForm;
import si.quasara.blagajna.order.gui.touchscreen.orderlinestable.OrderLinesTableHeaderPanel;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.BusinessException;
import si.quasara.common.UserException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.i18n.WidgetI18n;
import si.quasara.remotefilemanager.RemoteFileManagerException_Exception;

public class GastrodatPlugin extends AbstractRoomTransferPlugin {

    /**
     * Payment method code that marks a payment as a room charge; isPluginPaymentMethod matches
     * against it and getPaymentMethodCode returns it.
     */
    private static final String GASTRODAT_EXTERNAL_PAYMENT_METHOD_CODE = "roompm";
    /**
     * Read once when the class loads, so a change to the GastrodatProtelFormat property only takes
     * effect after a restart; it picks the file encoding and blocks cancellation and restoration.
     */
    private static final boolean isProtelFormat = Configuration.getBooleanProperty("GastrodatProtelFormat", false);
    /**
     * One shared instance, returned by getDateFormat; the pattern gives eight digits, year then
     * month then day.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
    private static final String FILE_ENCODING = "Cp1250";
    private static final String PROTEL_FILE_ENCODING = "ASCII";

    /**
     * A payment method with a null code is never a room charge; otherwise the code must equal
     * "roompm" exactly, case included.
     */
    public boolean isPluginPaymentMethod(PaymentMethod paymentMethod) {
        String code = paymentMethod.getCode();
        if(code != null) {
            return code.equals(GASTRODAT_EXTERNAL_PAYMENT_METHOD_CODE);
        }
        return false;
    }
    
    @Override
    protected WidgetI18n getSalesOrderButtonI18n() {
        return I18n.widgetI18n("GastrodatPlugin.ChargeToRoomButton", "Charge to room",
                "Charges the order to the customer's room.");
    }

    @Override
    public String getOrdermanActionText() {
        return I18n.i18n("GastrodatPlugin.ChargeToRoom.OrdermanActionText", "Charge to room");
    }

    @Override
    public void handleSalesOrderButtonAction(final TouchScreenSalesOrderForm touchScreenSalesOrderForm) {
        final SelectBelegungsForm selectForm = new SelectBelegungsForm();
        final MgDialog dialog = new MgDialog(touchScreenSalesOrderForm, I18n.i18n("SelectBelegungDialog.Title", "Select room"), true,
                selectForm);
        dialog.setDefaultCloseOperation(MgDialog.DISPOSE_ON_CLOSE);
        // The listener disposes the dialog on every action, but only the "BelegungSelected"
        // command charges the order; any other command just closes the dialog.
        selectForm.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if ("BelegungSelected".equals(e.getActionCommand())) {
                    handleBelegungSelected(touchScreenSalesOrderForm, selectForm.getSelectedData());
                }
                dialog.dispose();
            }
        });
        dialog.setVisible(true);

    }

    @Override
    public String getOrdermanStateClassName() {
        return "si.quasara.mobile.orderman.state.GastrodatExternalInvoicingActionOrdermanState";
    }

    @Override
    public String getOrdermanSolActionClassName() {
        return "si.quasara.mobile.orderman.state.GastrodatOrdermanSolExternalInvoicingAction";
    }

    @Override
    public void handleDocumentMirroring(Document document, Session session, boolean voidDocument) {
    }

    @Override
    public void handleInternalDocumentsMirroring(SalesOrder order, Session session, boolean voidDocument) {
    }

    @Override
    public MgButton getAddOrderCommentButton() {
        MgButton button = new MgButton(I18n.i18n("GastrodatPlugin.AddOrderCommentButton", "Room\ncomment"), "roomComment");
        button.setToolTipText(I18n.i18n("GastrodatPlugin.AddOrderCommentButton.ToolTipText",
                "Opens a window, where you can select taken rooms and place comment on order."));
        return button;
    }

    @Override
    public void handleAddCommentToOrder(final OrderLinesTableHeaderPanel parent) {
        final SelectBelegungsForm selectForm = new SelectBelegungsForm();
        // Uses the same title key as the charge-to-room dialog, here without default text.
        final MgDialog dialog = new MgDialog(parent, I18n.i18n("SelectBelegungDialog.Title"), true, selectForm);
        dialog.setDefaultCloseOperation(MgDialog.DISPOSE_ON_CLOSE);
        selectForm.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if ("BelegungSelected".equals(e.getActionCommand())) {
                    Belegung belegung = selectForm.getSelectedData();
                    // The header comment becomes the room number and guest name joined by a comma,
                    // for example "105, Smith".
                    parent.setComment(belegung.getRoomNumber() + ", " + belegung.getGuestName());
                }
                dialog.dispose();
            }
        });
        dialog.setVisible(true);
    }

    /**
     * The payment must be on the order before the dispatch document process runs, so that the
     * issued document carries the room payment for the selected Belegung's reference.
     */
    private void handleBelegungSelected(final TouchScreenSalesOrderForm touchScreenSalesOrderForm, final Belegung selectedBelegung) {
        Order order = touchScreenSalesOrderForm.getOrder();
        Session session = touchScreenSalesOrderForm.getSession();
        Money paymentTotal = touchScreenSalesOrderForm.getTotal();
        addPaymentToOrder(selectedBelegung.getReference(), order, session, paymentTotal);
        TSSOFIssueDispatchDocumentProcess issueDispatchDocumentProcess = new TSSOFIssueDispatchDocumentProcess(touchScreenSalesOrderForm,
                true) {

            @Override
            protected void performBeforeCommit() {
                // Runs before the commit so the room and guest description is saved with the
                // dispatch document.
                addRoomAndGuestToDescription(selectedBelegung, getDispatchDocument());
                super.performBeforeCommit();
            }

            @Override
            protected void performAtEnd() {
                // Runs after the commit, so a failed transfer cancels a document that has already
                // been issued instead of leaving it uncommitted.
                createAndWriteLeistungsOrCancelDispatchDocument(selectedBelegung, getDispatchDocument());
                super.performAtEnd();
            }

        };
        issueDispatchDocumentProcess.execute();
    }

    /**
     * The existing description is kept inside the new formatted one together with room, guest
     * name, guest id and termin id; cancellation and restoration read the guest id and termin id
     * back from this text.
     */
    public void addRoomAndGuestToDescription(final Belegung belegung, DispatchDocument dispatchDocument) {
        dispatchDocument.setDescription(new DispatchDocumentDescription(belegung.getRoomNumber(), belegung.getGuestName(), belegung
                .getGuestId(), belegung.getTerminId(), dispatchDocument.getDescription()).getFormattedDescription());
    }

    /**
     * A UserException while preparing the Leistung cancels the dispatch document and is rethrown
     * unchanged; failures while writing are handled by writeLeistungOrCancelDispatchDocument.
     */
    public void createAndWriteLeistungsOrCancelDispatchDocument(final Belegung belegung, DispatchDocument dispatchDocument) {
        try {
            Leistung leistung = LeistungsManager.prepareLeistung(belegung, dispatchDocument.getOrderLines(), dispatchDocument);
            writeLeistungOrCancelDispatchDocument(dispatchDocument, leistung);
        } catch (UserException e) {
            cancelDispatchDocument(dispatchDocument);
            throw e;
        }
    }

    /**
     * Each of the three write failures cancels the dispatch document first, then throws a
     * BusinessException whose text is the localized message plus the cause's message on a new
     * line.
     */
    private void writeLeistungOrCancelDispatchDocument(DispatchDocument dispatchDocument, Leistung leistung) {
        try {
            LeistungsManager.writeLeistung(leistung);
        } catch (IOException e) {
            cancelDispatchDocument(dispatchDocument);
            throw new BusinessException(I18n.i18n("GastrodatPlugin.UnsuccessfulSalesAction",
                    "Program was unable to transfer data to Gastrodat. Dispatch document has been canceled.") + "\n"
                    + e.getLocalizedMessage());
        } catch (InterruptedException e) {
            cancelDispatchDocument(dispatchDocument);
            // Reuses the message key whose default text is given in the IOException branch above.
            throw new BusinessException(I18n.i18n("GastrodatPlugin.UnsuccessfulSalesAction") + "\n" + e.getLocalizedMessage());
        } catch (RemoteFileManagerException_Exception e) {
            cancelDispatchDocument(dispatchDocument);
            throw new BusinessException(I18n.i18n("GastrodatPlugin.UnsuccessfulSalesAction") + "\n" + e.getLocalizedMessage());
        }
    }

    @Override
    public void handleDispatchDocumentCancellation(DispatchDocument document, JPanel owner) {
        // In Protel format cancellation is refused outright, before the document type or the guest
        // is checked.
        if (isProtelFormat()) {
            throw new BusinessException(I18n.i18n("GastrodatPlugin.CancellationActionNotPossible",
                    "Cancellation is not possible in Protel. Cancel event and data will not be sent."));
        }
        // Documents that are not room transfers pass through with nothing written and no error.
        if (isRoomTransferDispatchDocument(document)) {
            try {
                DispatchDocumentDescription dispatchDocumentDescription = new DispatchDocumentDescription(document);
                // If the guest has left, the user only sees a message; no exception is thrown, so
                // the cancellation itself goes ahead without a file being written.
                if (BelegungsManager.isGuestPresent(dispatchDocumentDescription.getGuestIdAsInt(), dispatchDocumentDescription.getTerminId())) {
                    LeistungsManager.writeLeistung(LeistungsManager.prepareCancelledLeistung(document));
                } else {
                    JOptionPane.showMessageDialog(owner, I18n.i18n("GastrodatPlugin.GuestIsNotPresentInBelegungFile",
                            "Guest has already left. Data has not been transferred to Gastrodat."));
                }
            } catch (IOException e) {
                // Unlike a failed charge, a failed write here throws so the document stays
                // uncancelled, as the message says.
                throw new BusinessException(I18n.i18n("GastrodatPlugin.UnsuccessfulCancellationAction",
                        "Program was unable to transfer data to Gastrodat. Dispatch document has not been cancelled.") + "\n"
                        + e.getLocalizedMessage());
            } catch (InterruptedException e) {
                throw new BusinessException(I18n.i18n("GastrodatPlugin.UnsuccessfulCancellationAction") + "\n"
                        + e.getLocalizedMessage());
            } catch (RemoteFileManagerException_Exception e) {
                throw new BusinessException(I18n.i18n("GastrodatPlugin.UnsuccessfulCancellationAction") + "\n"
                        + e.getLocalizedMessage());
            }
        }
    }

    @Override
    public void handleDispatchDocumentRestoration(DispatchDocument document, JPanel owner) {
        // Same checks as cancellation, with a restored Leistung instead of a cancelled one.
        if (isProtelFormat()) {
            throw new BusinessException(I18n.i18n("GastrodatPlugin.RestoreActionNotPossible",
                    "Restore is not possible in Protel. Restore event and data will not be sent."));
        }
        if (isRoomTransferDispatchDocument(document)) {
            try {
                DispatchDocumentDescription dispatchDocumentDescription = new DispatchDocumentDescription(document);
                // The guest id and termin id come from the description written by
                // addRoomAndGuestToDescription.
                if (BelegungsManager.isGuestPresent(dispatchDocumentDescription.getGuestIdAsInt(), dispatchDocumentDescription.getTerminId())) {
                    LeistungsManager.writeLeistung(LeistungsManager.prepareRestoredLeistung(document));
                } else {
                    JOptionPane.showMessageDialog(owner, I18n.i18n("GastrodatPlugin.GuestIsNotPresentInBelegungFile",
                            "Guest has already left. Data has not been transferred to Gastrodat."));
                }
            } catch (IOException e) {
                throw new BusinessException(I18n.i18n("GastrodatPlugin.UnsuccessfulRestorationAction",
                        "Program was unable to transfer data to Gastrodat. Dispatch document has not been restored.") + "\n"
                        + e.getLocalizedMessage());
            } catch (InterruptedException e) {
                throw new BusinessException(I18n.i18n("GastrodatPlugin.UnsuccessfulRestorationAction") + "\n" + e.getLocalizedMessage());
            } catch (RemoteFileManagerException_Exception e) {
                throw new BusinessException(I18n.i18n("GastrodatPlugin.UnsuccessfulRestorationAction") + "\n" + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Package-level access to the flag read at class load.
     */
    static boolean isProtelFormat() {
        return isProtelFormat;
    }

    public static DateFormat getDateFormat() {
        return DATE_FORMAT;
    }

    /**
     * Protel format writes files as ASCII, otherwise as Cp1250.
     */
    static String getFileEncoding() {
        return isProtelFormat() ? PROTEL_FILE_ENCODING : FILE_ENCODING;
    }

    /**
     * Read from the organization unit settings on every call, so the current setting is always
     * used.
     */
    public static String getOutputFileName() {
        return OrganizationUnitSettings.getInstance().getPmsServiceGastrodatLeistungFilename();
    }

    @Override
    public String getPaymentMethodCode() {
        return GASTRODAT_EXTERNAL_PAYMENT_METHOD_CODE;
    }

    /**
     * With a non-empty GastrodatRemoteFileManagerIp the file is read through the remote file
     * manager at that address, otherwise from the local file system.
     */
    static ReaderAdapter getReaderAdapter() {
        if (isRemoteFileManagerEnabled()) {
            return new RemoteFileReaderAdapter(Configuration.getProperty("GastrodatRemoteFileManagerIp"));
        }
        return new FileReaderAdapter();
    }

    /**
     * A missing or empty GastrodatRemoteFileManagerIp property turns remote access off; both
     * reader and writer use this same test.
     */
    private static boolean isRemoteFileManagerEnabled() {
        return Configuration.getProperty("GastrodatRemoteFileManagerIp", null) != null
                && !Configuration.getProperty("GastrodatRemoteFileManagerIp", null).isEmpty();
    }

    /**
     * Same choice as getReaderAdapter, so reading and writing always go to the same side.
     */
    static WriterAdapter getWriterAdapter() {
        if (isRemoteFileManagerEnabled()) {
            return new RemoteFileWriterAdapter(Configuration.getProperty("GastrodatRemoteFileManagerIp"));
        }
        return new FileWriterAdapter();
    }

}
