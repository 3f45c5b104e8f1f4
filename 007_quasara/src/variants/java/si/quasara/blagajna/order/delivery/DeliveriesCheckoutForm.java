package si.quasara.blagajna.order.delivery;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.cashregister.statistics.PrintForDeliveriesCheckouts;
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
import si.quasara.blagajna.statistics.DeliveredInvoiceWithPurchaserSummary;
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

        cancelButton.addActionListener(
                new ForwardingActionListener(this)
        );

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
                               },
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);


        rowsPanel = new JPanel();
        rowsPanel.setLayout(new BoxLayout(rowsPanel, BoxLayout.Y_AXIS));

        scrollPane.getViewport().setView(new MarginHungryPanel(1, 1,
                rowsPanel));

        add(mainPanel);

        checkoutDeliveriesButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setOrderInitiatorOnSelectedInvoices();
                if (Party.defaultParty().isPinki()) {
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
        session.close();
        BarcodeScanner.getInstance().removeBarcodeScannerListener(barcodeScannerListener);
    }

    private void createSessionIfNecessary() {
        if (session == null || !session.isOpen()) {
            session = HibernateUtils.createSession();
        }
    }

    private void addToSelectedList(final Invoice invoice) {
        JPanel rowPanel = createRowPanel(invoice);
        panelsByInvoice.put(invoice, rowPanel);
        rowsPanel.add(rowPanel);
        rowsPanel.add(new JSeparator(JSeparator.HORIZONTAL));
        rowsPanel.revalidate();
        rowsPanel.repaint();
    }

    private JPanel createRowPanel(final Invoice invoice) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new MgLabel(invoice.getNumber().getFullNumber()), BorderLayout.CENTER);
        MgButton removeButton = new MgButton(I18n.widgetI18n("DeliveriesCheckoutForm.RemoveInvoiceButton", "Remove"));
        removeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                removeLine(invoice);
            }
        });
        panel.add(removeButton, BorderLayout.AFTER_LINE_ENDS);
        return panel;
    }

    private void removeLine(Invoice invoice) {
        JPanel panel = panelsByInvoice.get(invoice);
        int index = rowsPanel.getComponentZOrder(panel);
        rowsPanel.remove(panel);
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
            throw new UserException(I18n.i18n("DeliveriesCheckoutForm.InvoiceAlreadyScanned",
                    "Invoice with this QR code already scanned and on the list."));
        }
        PartySummary deliverer = invoice.getOrder().getOrderInitiator();
        if (deliverer != null) {
            MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(this,
                    I18n.i18n("DeliveriesCheckoutForm.DelivererAlreadySetMessage",
                            "This receipt was already taken into delivery by {0}.\nDo you want to take over this receipt and do the delivery?",
                            new Object[]{deliverer.getName()}),
                    I18n.i18n("DeliveriesCheckoutForm.DelivererAlreadySetTitle",
                            "Deliverer already set"),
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
            throw new UserException(I18n.i18n("DeliveriesCheckoutForm.CanNotParseZoiFormEnteredQrCodeValue",
                    "Can not parse ZOI from entered QR code value."));
        }
    }

    private Invoice findInvoice(String zoi) {
        List<Invoice> invoices = InvoiceDAO.getInstance(session).findByProtectedTaxReference(zoi);
        if (invoices.isEmpty()) {
            throw new UserException(I18n.i18n("DeliveriesCheckoutForm.NoInvoiceFound",
                    "Can not find any invoices with protected tax reference {0}.", new Object[]{zoi}));
        } else if (invoices.size() > 1) {
            throw new IllegalStateException("Duplicated protected tax reference " + zoi + ". WTF?");
        } else {
            return invoices.get(0);
        }
    }

    @Override
    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(String actionCommand) {
        final ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }


    private void printDeliveriesCheckout() {

        Map parameters = new HashMap<>();
        String posPrinter = Workstation.currentWorkstation().getPosPrinter();
        boolean isDraftPrinter = PrintUtils.isDraftPrinter(posPrinter);
        String header = Party.currentOrganizationUnit().getName();
        String header2 = si.quasara.blagajna.common.I18n.i18n("PrintForDeliveriesCheckouts.Header2",
                "Print date and time: {0}",
                new Object[]{si.quasara.blagajna.common.I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME)}
        );
        List<DeliveredInvoiceWithPurchaserSummary> results = StatisticsUtils.getDeliveriesCheckoutsForDispatcher(session,
                User.currentUser(),
                panelsByInvoice.keySet().toArray(new Invoice[panelsByInvoice.keySet().size()]));
        Map<PaymentMethod, Money> paymentsByMethod = getPaymentsByMethod(results);
        Money total = getTotal(results);

        new PrintForDeliveriesCheckouts(
                isDraftPrinter ? new DraftPrint(posPrinter) : new MgPosFastReportBuilder(parameters),
                parameters
        ).printReport(header, header2, total, User.currentUser(), results, paymentsByMethod);
        new PrintForDeliveriesCheckouts(
                isDraftPrinter ? new DraftPrint(posPrinter) : new MgPosFastReportBuilder(parameters),
                parameters
        ).printReport(header, header2, total, User.currentUser(), results, paymentsByMethod);
    }

    private Money getTotal(List<DeliveredInvoiceWithPurchaserSummary> results) {
        Money total = Money.ZERO;
        for (DeliveredInvoiceWithPurchaserSummary summary : results) {
            total = total.add(summary.getPaid());
        }
        return total;
    }

    private Map<PaymentMethod, Money> getPaymentsByMethod(List<DeliveredInvoiceWithPurchaserSummary> invoiceSummaries) {
        PaymentMethodCache paymentMethodCache = new PaymentMethodCache(session);
        Map<PaymentMethod, Money> paymentsByMethod = new HashMap<>();
        for (DeliveredInvoiceWithPurchaserSummary summary : invoiceSummaries) {
            PaymentMethod paymentMethod =
                    (PaymentMethod) paymentMethodCache.getEntity(summary.getPaymentMethodId());
            if (!paymentsByMethod.containsKey(paymentMethod)) {
                paymentsByMethod.put(paymentMethod, summary.getPaid());
            } else {
                paymentsByMethod.put(paymentMethod, paymentsByMethod.get(paymentMethod).add(summary.getPaid()));
            }
        }
        return paymentsByMethod;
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

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Please use QR code scanner to scan QR codes on pending orders you intent to deliver.");
        mgLabel1.setZz_i18n("DeliveriesCheckoutForm.InstructionsLabel");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        scrollPane = new JScrollPane();
        mainPanel.add(scrollPane, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, new Dimension(-1, 230), new Dimension(-1, 300), null, 0, false));
        checkoutDeliveriesButton = new MgButton();
        checkoutDeliveriesButton.setText("Checkout deliveries");
        checkoutDeliveriesButton.setZz_i18n("DeliveriesCheckoutForm.CheckoutDeliveriesButton");
        mainPanel.add(checkoutDeliveriesButton, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        cancelButton = new JCancel();
        mainPanel.add(cancelButton, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        qrCodeValueTextField = new MgTextField();
        mainPanel.add(qrCodeValueTextField, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        searchMgButton = new MgButton();
        searchMgButton.setText("Search");
        searchMgButton.setZz_i18n("DeliveriesCheckoutForm.SearchButton");
        mainPanel.add(searchMgButton, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
