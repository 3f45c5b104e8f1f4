package si.quasara.blagajna.order.delivery;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.cashregister.statistics.DeliveriesCheckoutsPrint;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JCancel;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.device.barcode.BarcodeScannedEvent;
import si.quasara.blagajna.device.barcode.BarcodeScanner;
import si.quasara.blagajna.device.barcode.BarcodeScannerListener;
import si.quasara.blagajna.order.dao.InvoiceDAO;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.report.MgPosFastReportBuilder;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.printer.DraftPrint;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.blagajna.statistics.DeliveredInvoiceSummary;
import si.quasara.blagajna.statistics.PaymentMethodCache;
import si.quasara.blagajna.statistics.StatisticsUtils;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.panel.MarginHungryPanel;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.PrintUtils;
import si.quasara.fiscalisation.slo.QrCodeValueDecoder;

public class DeliveriesCheckoutForm extends JPanel implements ActionComponent {
    private JPanel mainPanel;
    private JScrollPane scrollPane;
    private MgButton checkoutDeliveriesButton;
    private JCancel cancelButton;
    private MgTextField qrCodeValueTextField;
    private MgButton searchMgButton;
    private Session session;
    private BarcodeScannerListener barcodeScannerListener = new MyBarcodeScannerListener();
    private final JPanel rowsPanel;
    private Map<Invoice, JPanel> panelsByInvoice = new HashMap<>();


    public DeliveriesCheckoutForm() {
        super(new BorderLayout(10, 10));
        $$$setupUI$$$();
        cancelButton.addActionListener(new ForwardingActionListener(this));
        searchMgButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doSearch();
            }
        });
        registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                searchMgButton.doClick();
            }
        }, KeyStroke.getKeyStroke("ENTER"), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        rowsPanel = new JPanel();
        rowsPanel.setLayout(new BoxLayout(rowsPanel, BoxLayout.Y_AXIS));
        scrollPane.getViewport().setView(new MarginHungryPanel(1, 1, rowsPanel));
        add(mainPanel);
        checkoutDeliveriesButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setOrderInitiatorOnSelectedInvoices();
                if(Party.defaultParty().isPinki()) {
                    printDeliveriesCheckout();
                }
                fireActionPerformed("Close");
            }
        });
    }

    private void setOrderInitiatorOnSelectedInvoices() {
        Transaction tx = session.beginTransaction();
        try {
            for (Invoice invoice : panelsByInvoice.keySet()) {
                Order order = invoice.getOrder();
                order.prepareForAmending();
                order.setOrderInitiator(PartySummary.create(User.currentUser().getParty()));
                order.save(session);
            }
            tx.commit();
        } catch (Exception e) {
            tx.rollback();
            throw new UserException(e);
        }
    }

    @Override
    public void addNotify() {
        super.addNotify();
        createSessionIfNecessary();
        BarcodeScanner.getInstance().addBarcodeScannerListener(barcodeScannerListener);
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        // A disposed dialog is disposed again with its owner, which removes the form a second time.
        if (session.isOpen()) {
            session.close();
        }
        BarcodeScanner.getInstance().removeBarcodeScannerListener(barcodeScannerListener);
    }

    private void createSessionIfNecessary() {
        if (session == null || !session.isOpen()) {
            session = HibernateUtils.createSession();
        }
    }

    private void addToSelectedList(Invoice invoice) {
        JPanel rowPanel = createRowPanel(invoice);
        panelsByInvoice.put(invoice, rowPanel);
        rowsPanel.add(rowPanel);
        rowsPanel.add(new JSeparator(SwingConstants.HORIZONTAL));
    }

    private JPanel createRowPanel(Invoice invoice) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new MgLabel(invoice.getNumber().getFullNumber()), BorderLayout.CENTER);
        MgButton removeButton = new MgButton(I18n.widgetI18n("DeliveriesCheckoutForm.RemoveInvoiceButton", "Remove"));
        removeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                removeLine(invoice);
            }
        });
        panel.add(removeButton, BorderLayout.LINE_END);
        return panel;
    }

    private void removeLine(Invoice invoice) {
        JPanel panel = panelsByInvoice.get(invoice);
        int index = rowsPanel.getComponentZOrder(panel);
        rowsPanel.remove(index + 1);
        rowsPanel.remove(index);
        rowsPanel.revalidate();
        rowsPanel.repaint();
        panelsByInvoice.remove(invoice);
    }

    private void doSearch() {
        String qrCodeValue = qrCodeValueTextField.getText();
        qrCodeValueTextField.setText("");
        String zoi = parseZoi(qrCodeValue);
        Invoice invoice = findInvoice(zoi);
        if (panelsByInvoice.containsKey(invoice)) {
            throw new UserException(
                    I18n.i18n("DeliveriesCheckoutForm.InvoiceAlreadyScanned",
                            "Invoice with this QR code already scanned and on the list."));
        }
        PartySummary deliverer = invoice.getOrder().getOrderInitiator();
        if (deliverer != null) {
            MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(this,
                    I18n.i18n("DeliveriesCheckoutForm.DelivererAlreadySetMessage",
                            "This receipt was already taken into delivery by {0}.\n" +
                                    "Do you want to take over this receipt and do the delivery?",
                            deliverer.getName()),
                    I18n.i18n("DeliveriesCheckoutForm.DelivererAlreadySetTitle", "Deliverer already set"),
                    MgOptionPane.OptionType.YES_NO_OPTION);
            if (answer == MgOptionPaneAnswer.YES) {
                addToSelectedList(invoice);
            }
        } else {
            addToSelectedList(invoice);
        }
    }

    private String parseZoi(String qrCodeValue) {
        try {
            QrCodeValueDecoder decoder = new QrCodeValueDecoder(qrCodeValue);
            return decoder.getZoi();
        } catch (Exception e) {
            throw new UserException(
                    I18n.i18n("DeliveriesCheckoutForm.CanNotParseZoiFormEnteredQrCodeValue",
                            "Can not parse ZOI from entered QR code value."));
        }
    }

    private Invoice findInvoice(String zoi) {
        List<Invoice> invoices = InvoiceDAO.getInstance(session).findByProtectedTaxReference(zoi);
        if (invoices.isEmpty()) {
            throw new UserException(I18n.i18n("DeliveriesCheckoutForm.NoInvoiceFound",
                    "Can not find any invoices with protected tax reference {0}.", zoi));

        } else if (invoices.size() > 1) {
            throw new IllegalStateException("Duplicated protected tax reference " + zoi + ". WTF?");
        }
        return invoices.get(0);
    }

    @Override
    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    private void printDeliveriesCheckout() {
        String posPrinter = Workstation.currentWorkstation().getPosPrinter();
        String header = Party.currentOrganizationUnit().getName();
        String header2 = si.quasara.blagajna.common.I18n.i18n("PrintForDeliveriesCheckouts.Header2",
                "Print date and time: {0}",
                si.quasara.blagajna.common.I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
        Set<Invoice> invoices = panelsByInvoice.keySet();
        List<DeliveredInvoiceSummary> results =
                StatisticsUtils.getDeliveriesCheckoutsForCurrentUser(session, invoices);
        new DeliveriesCheckoutsPrint(getPosPrinter(posPrinter), header, header2, getTotal(results), results,
                getPaymentsByMethod(results)).printReport();
        new DeliveriesCheckoutsPrint(getPosPrinter(posPrinter), header, header2, getTotal(results), results,
                getPaymentsByMethod(results)).printReport();
    }

    @NotNull
    private PosPrinter getPosPrinter(String posPrinter) {
        boolean isDraftPrinter = PrintUtils.isDraftPrinter(posPrinter);
        return isDraftPrinter ? new DraftPrint(posPrinter) : new MgPosFastReportBuilder(new HashMap<>());
    }

    private Money getTotal(List<DeliveredInvoiceSummary> results) {
        Money total = Money.ZERO;
        for (DeliveredInvoiceSummary summary : results) {
            total = total.add(summary.getInvoiceGrossTotal());
        }
        return total;
    }

    private Map<PaymentMethod, Money> getPaymentsByMethod(List<DeliveredInvoiceSummary> invoiceSummaries) {
        PaymentMethodCache paymentMethodCache = new PaymentMethodCache(session);
        Map<PaymentMethod, Money> paymentsByMethod = new HashMap<>();
        for (DeliveredInvoiceSummary summary : invoiceSummaries) {
            for (DeliveredInvoiceSummary.PaymentSummary payment : summary.getPayments()) {
                PaymentMethod paymentMethod = paymentMethodCache.getEntity(payment.getMethodId());
                if (!paymentsByMethod.containsKey(paymentMethod)) {
                    paymentsByMethod.put(paymentMethod, payment.getPaid());
                } else {
                    paymentsByMethod.put(paymentMethod, paymentsByMethod.get(paymentMethod).add(payment.getPaid()));
                }
            }
        }
        return paymentsByMethod;
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Please use QR code scanner to scan QR codes on pending orders you intent to deliver.");
        mgLabel1.setZz_i18n("DeliveriesCheckoutForm.InstructionsLabel");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        scrollPane = new JScrollPane();
        mainPanel.add(scrollPane, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, new Dimension(-1, 230),
                new Dimension(-1, 300), null, 0, false));
        checkoutDeliveriesButton = new MgButton();
        checkoutDeliveriesButton.setText("Checkout deliveries");
        checkoutDeliveriesButton.setZz_i18n("DeliveriesCheckoutForm.CheckoutDeliveriesButton");
        mainPanel.add(checkoutDeliveriesButton, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_EAST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        cancelButton = new JCancel();
        mainPanel.add(cancelButton, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null,
                null, null, 0, false));
        qrCodeValueTextField = new MgTextField();
        mainPanel.add(qrCodeValueTextField, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED,
                null, new Dimension(150, -1), null, 0, false));
        searchMgButton = new MgButton();
        searchMgButton.setText("Search");
        searchMgButton.setZz_i18n("DeliveriesCheckoutForm.SearchButton");
        mainPanel.add(searchMgButton, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

    private class MyBarcodeScannerListener implements BarcodeScannerListener {
        @Override
        public Integer getPriority() {
            return 0;
        }

        @Override
        public void barcodeScanned(BarcodeScannedEvent event) {
            qrCodeValueTextField.setText(event.getBarcode());
            doSearch();
            event.consume();
        }
    }
}
