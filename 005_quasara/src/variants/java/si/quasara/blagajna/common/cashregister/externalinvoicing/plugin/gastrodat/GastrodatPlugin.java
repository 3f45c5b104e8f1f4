/*
 * A plugin that charges a touch screen sales order to a hotel room and reports it to an external
 * system as a Leistung file. The order form button opens a room selection dialog. Choosing a
 * Belegung adds a payment with its reference, issues the dispatch document with room and guest
 * data in its description, then builds and writes the Leistung. A failed transfer cancels the
 * document again. Cancelling or restoring such a document later writes a matching Leistung only
 * while the guest is still present. Static helpers shared with Leistung pick the format, date
 * format, file encoding and a local or remote reader and writer.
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
     * This code marks room charge payments; isPluginPaymentMethod and getPaymentMethodCode both
     * use it.
     */
    private final static String GASTRODAT_EXTERNAL_PAYMENT_METHOD_CODE = "roompm";
    /**
     * Read once when the class is loaded, defaulting to false, so a change of the property has no
     * effect on a running class.
     */
    private static final boolean isProtelFormat = Configuration.getBooleanProperty("GastrodatProtelFormat", false);
    /**
     * Eight digits of year, month and day. One instance is shared by every caller of
     * getDateFormat, including each Leistung.
     */
    private final static DateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
    private final static String FILE_ENCODING = "Cp1250";
    private final static String PROTEL_FILE_ENCODING = "ASCII";

    /**
     * Returns true only on an exact, case-sensitive match; a payment method whose code is null
     * counts as not belonging to the plugin.
     */
    public static boolean isPluginPaymentMethod(PaymentMethod paymentMethod) {
        String code = paymentMethod.getCode();
        if (code != null) {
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

    /**
     * The dialog is modal, so setVisible blocks until the listener disposes it. Every action
     * closes the dialog, but only the selection action charges the order.
     */
    @Override
    public void handleSalesOrderButtonAction(final TouchScreenSalesOrderForm touchScreenSalesOrderForm) {
        final SelectBelegungsForm selectForm = new SelectBelegungsForm();
        final MgDialog dialog = new MgDialog(touchScreenSalesOrderForm,
                I18n.i18n("SelectBelegungDialog.Title", "Select room"), true, selectForm);
        dialog.setDefaultCloseOperation(MgDialog.DISPOSE_ON_CLOSE);
        selectForm.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Any other action command closes the dialog without charging anything.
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

    /**
     * Uses the same selection dialog, but only writes the room number and guest name, joined by ",
     * ", into the order comment; nothing is charged or sent.
     */
    @Override
    public void handleAddCommentToOrder(final OrderLinesTableHeaderPanel parent) {
        final SelectBelegungsForm selectForm = new SelectBelegungsForm();

        final MgDialog dialog = new MgDialog(parent, I18n.i18n("SelectBelegungDialog.Title"), true, selectForm);
        dialog.setDefaultCloseOperation(MgDialog.DISPOSE_ON_CLOSE);
        selectForm.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if ("BelegungSelected".equals(e.getActionCommand())) {
                    Belegung belegung = selectForm.getSelectedData();
                    parent.setComment(belegung.getRoomNumber() + ", " + belegung.getGuestName());
                }
                dialog.dispose();
            }
        });
        dialog.setVisible(true);
    }

    /**
     * The payment for the form's total is added before the dispatch document is issued. The
     * anonymous process then adds two hooks around the commit.
     */
    private void handleBelegungSelected(TouchScreenSalesOrderForm touchScreenSalesOrderForm, final Belegung selectedBelegung) {
        Order order = touchScreenSalesOrderForm.getOrder();
        Session session = touchScreenSalesOrderForm.getSession();
        Money paymentTotal = touchScreenSalesOrderForm.getTotal();
        addPaymentToOrder(selectedBelegung.getReference(), order, session, paymentTotal);

        TSSOFIssueDispatchDocumentProcess issueDispatchDocumentProcess =
                new TSSOFIssueDispatchDocumentProcess(touchScreenSalesOrderForm, true) {
                    @Override
                    protected void performBeforeCommit() {
                        // Runs before the commit so the room and guest data are saved with the
                        // document. Cancellation and restoration later read the guest id and
                        // termin id back through DispatchDocumentDescription.
                        addRoomAndGuestToDescription(selectedBelegung, getDispatchDocument());
                        super.performBeforeCommit();
                    }

                    @Override
                    protected void performAtEnd() {
                        // The Leistung is built only after the base process has finished, from the
                        // lines of the issued dispatch document.
                        super.performAtEnd();
                        createAndWriteLeistungsOrCancelDispatchDocument(selectedBelegung, getDispatchDocument());
                    }
                };

        issueDispatchDocumentProcess.execute();
    }

    /**
     * Replaces the document description with a formatted one that wraps the room, guest name,
     * guest id, termin id and the old description.
     */
    public void addRoomAndGuestToDescription(Belegung belegung, DispatchDocument dispatchDocument) {
        dispatchDocument.setDescription(
                new DispatchDocumentDescription(belegung.getRoomNumber(), belegung.getGuestName(),
                        belegung.getGuestId(), belegung.getTerminId(),
                        dispatchDocument.getDescription()).getFormattedDescription());
    }

    /**
     * A UserException while preparing or writing cancels the dispatch document first and is then
     * rethrown unchanged to the caller.
     */
    public void createAndWriteLeistungsOrCancelDispatchDocument(Belegung belegung, DispatchDocument dispatchDocument) {
        try {
            Leistung leistung = LeistungsManager.prepareLeistung(belegung, dispatchDocument.getOrderLines(), dispatchDocument);
            writeLeistungOrCancelDispatchDocument(dispatchDocument, leistung);
        } catch (UserException e) {
            cancelDispatchDocument(dispatchDocument);
            throw e;
        }
    }

    /**
     * Each of the three transfer failures cancels the dispatch document and throws a
     * BusinessException. Its text is the localized failure message followed by the cause's own
     * message on a new line.
     */
    private void writeLeistungOrCancelDispatchDocument(DispatchDocument dispatchDocument, Leistung leistung) {
        try {
            LeistungsManager.writeLeistung(leistung);
        } catch (IOException ioException) {
            cancelDispatchDocument(dispatchDocument);
            throw new BusinessException(
                    I18n.i18n("GastrodatPlugin.UnsuccessfulSalesAction", "Program was unable to transfer data to Gastrodat." +
                            " Dispatch document has been canceled.") + "\n" + ioException.getLocalizedMessage());
        } catch (InterruptedException e) {
            cancelDispatchDocument(dispatchDocument);
            throw new BusinessException(I18n.i18n("GastrodatPlugin.UnsuccessfulSalesAction") + "\n" + e.getLocalizedMessage());
        } catch (RemoteFileManagerException_Exception e) {
            cancelDispatchDocument(dispatchDocument);
            throw new BusinessException(I18n.i18n("GastrodatPlugin.UnsuccessfulSalesAction") + "\n" + e.getLocalizedMessage());
        }
    }

    @Override
    public void handleDispatchDocumentCancellation(DispatchDocument document, JPanel owner) {
        if (isProtelFormat()) {
            throw new BusinessException(I18n.i18n("GastrodatPlugin.CancellationActionNotPossible",
                    "Cancellation is not possible in Protel. Cancel event and data will not be sent."));
        }
        if (isRoomTransferDispatchDocument(document)) {
            try {
                DispatchDocumentDescription dispatchDocumentDescription = new DispatchDocumentDescription(document);
                // The guest id and termin id come from the description written when the document
                // was issued. If the guest is gone, a message is shown and the method returns
                // normally without writing anything.
                if (BelegungsManager.isGuestPresent(dispatchDocumentDescription.getGuestIdAsInt(),
                        dispatchDocumentDescription.getTerminId())) {
                    LeistungsManager.writeLeistung(LeistungsManager.prepareCancelledLeistung(document));
                } else {
                    JOptionPane.showMessageDialog(owner,
                            I18n.i18n("GastrodatPlugin.GuestIsNotPresentInBelegungFile",
                                    "Guest has already left. Data has not been transferred to Gastrodat."));
                }
            } catch (IOException e) {
                // Transfer errors become a BusinessException saying the document has not been
                // cancelled.
                throw new BusinessException(
                        I18n.i18n("GastrodatPlugin.UnsuccessfulCancellationAction",
                                "Program was unable to transfer data to Gastrodat." +
                                        " Dispatch document has not been cancelled.") + "\n" + e.getLocalizedMessage());
            } catch (InterruptedException e) {
                throw new BusinessException(I18n.i18n("GastrodatPlugin.UnsuccessfulCancellationAction")
                        + "\n" + e.getLocalizedMessage());
            } catch (RemoteFileManagerException_Exception e) {
                throw new BusinessException(I18n.i18n("GastrodatPlugin.UnsuccessfulCancellationAction")
                        + "\n" + e.getLocalizedMessage());
            }
        }
    }

    @Override
    public void handleDispatchDocumentRestoration(DispatchDocument document, JPanel owner) {
        if (isProtelFormat()) {
            throw new BusinessException(I18n.i18n("GastrodatPlugin.RestoreActionNotPossible",
                    "Restore is not possible in Protel. Restore event and data will not be sent."));
        }
        if (isRoomTransferDispatchDocument(document)) {
            try {
                DispatchDocumentDescription dispatchDocumentDescription = new DispatchDocumentDescription(document);
                if (BelegungsManager.isGuestPresent(dispatchDocumentDescription.getGuestIdAsInt(),
                        dispatchDocumentDescription.getTerminId())) {
                    LeistungsManager.writeLeistung(LeistungsManager.prepareRestoredLeistung(document));
                } else {
                    JOptionPane.showMessageDialog(owner,
                            I18n.i18n("GastrodatPlugin.GuestIsNotPresentInBelegungFile",
                                    "Guest has already left. Data has not been transferred to Gastrodat."));
                }
            } catch (IOException e) {
                throw new BusinessException(
                        I18n.i18n("GastrodatPlugin.UnsuccessfulRestorationAction",
                                "Program was unable to transfer data to Gastrodat." +
                                        " Dispatch document has not been restored.") + "\n" + e.getLocalizedMessage());
            } catch (InterruptedException e) {
                throw new BusinessException(I18n.i18n("GastrodatPlugin.UnsuccessfulRestorationAction")
                        + "\n" + e.getLocalizedMessage());
            } catch (RemoteFileManagerException_Exception e) {
                throw new BusinessException(I18n.i18n("GastrodatPlugin.UnsuccessfulRestorationAction")
                        + "\n" + e.getLocalizedMessage());
            }
        }
    }

    static boolean isProtelFormat() {
        return isProtelFormat;
    }

    public static DateFormat getDateFormat() {
        return DATE_FORMAT;
    }

    static String getFileEncoding() {
        // The alternative format writes ASCII files; otherwise the Cp1250 code page is used.
        return isProtelFormat() ? PROTEL_FILE_ENCODING : FILE_ENCODING;
    }

    public static String getOutputFileName() {
        return Configuration.getProperty("GastrodatLeistungFilename");
    }

    @Override
    public String getPaymentMethodCode() {
        return GASTRODAT_EXTERNAL_PAYMENT_METHOD_CODE;
    }

    /**
     * Reads go through a remote adapter at the configured address when one is set, and otherwise
     * through local files.
     */
    static ReaderAdapter getReaderAdapter() {
        if (isRemoteFileManagerEnabled()) {
            return new RemoteFileReaderAdapter(Configuration.getProperty("GastrodatRemoteFileManagerIp"));
        } else {
            return new FileReaderAdapter();
        }
    }

    private static boolean isRemoteFileManagerEnabled() {
        // The property is read twice; a missing or empty value counts as disabled.
        return Configuration.getProperty("GastrodatRemoteFileManagerIp", null) != null &&
                !Configuration.getProperty("GastrodatRemoteFileManagerIp", null).isEmpty();
    }

    /**
     * Uses the same rule as getReaderAdapter, so reads and writes always go to the same side.
     */
    static WriterAdapter getWriterAdapter() {
        if (isRemoteFileManagerEnabled()) {
            return new RemoteFileWriterAdapter(Configuration.getProperty("GastrodatRemoteFileManagerIp"));
        } else {
            return new FileWriterAdapter();
        }
    }
}
