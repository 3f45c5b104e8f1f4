package si.quasara.blagajna.common.util;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOk;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.order.data.AlterInvoiceAllowance;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.OrderHistoryHelper;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.OrderLineCopyList;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.TaxOnLine;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.gui.JCatalogProductField;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.date.JDateIntervalChooser;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ObjectUtils;

public class ResetOrderLinePropertiesToCatalogForm extends JPanel implements ActionComponent {

    private int progress;
    private MgCheckBox taxCheckbox;
    private MgCheckBox nameCheckbox;
    private MgCheckBox confirmChangesCheckbox;
    private JCatalogProductField productSelector;
    private JDateIntervalChooser dateIntervalField;
    private JOk okButton;
    private JClose closeButton;
    private JPanel mainPanel;
    private CatalogProduct catalogProduct;
    private MgDialog dialog;
    private RunDialogForm runDialogForm;
    private SalesOrder order;
    private Session session;
    private Session displaySession;
    private Transaction tx;
    private Iterator<SalesOrder> iter;
    private OrderLineCopyList copies;
    private MgCheckBox priceCheckbox;
    private JPanel fieldsPanel;

    public ResetOrderLinePropertiesToCatalogForm() {
        $$$setupUI$$$();

        putClientProperty("title", I18n.i18n("ResetOrderLinePropertiesToCatalogForm.Title", "Reset orderline properties to catalog"));

        runDialogForm = new RunDialogForm();
        dialog = new MgDialog(this, I18n.i18n("ResetOrderLinePropertiesToCatalogForm.DialogTitle", "Resetting orderline properties to catalog"), false, runDialogForm);

        TitledBorder titledBorder = (TitledBorder) fieldsPanel.getBorder();
        titledBorder.setTitle(I18n.i18n("ResetOrderLinePropertiesToCatalogForm.FieldsPanelTitle", "Fields to change"));

        closeButton.addActionListener(new ForwardingActionListener(this, true));
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                catalogProduct = productSelector.getCatalogProduct();
                runDialogForm.getChangePanel().setVisible(confirmChangesCheckbox.isSelected());
                dialog.setVisible(true);

                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        start();
                        if(confirmChangesCheckbox.isSelected()) {
                            displayNext();
                        } else {
                            while (displayNext()) {
                                process();
                            }
                        }
                    }
                });
            }
        });
        runDialogForm.getYesButton().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                process();
                displayNext();
            }
        });
        runDialogForm.getNoButton().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                displayNext();
            }
        });
        runDialogForm.getCloseButton().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                finish();
                dialog.dispose();
            }
        });
        add(mainPanel);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        displaySession = HibernateUtils.createSession();
        HibernateUtils.registerSession(this, displaySession);
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        displaySession.close();
        HibernateUtils.registerSession(this, null);
    }

    private void finish() {
        if(session != null) {
            InventoryUtils.recalculateInventory(session);
            tx.commit();
            tx = null;
            session.close();
            session = null;
        }
    }

    private void start() {
        finish();
        resetDisplayOfChanges();
        session = HibernateUtils.createSession();
        tx = session.beginTransaction();

        runDialogForm.getProgressBar().setMinimum(0);
        Query query;
        if (catalogProduct == null) {
            query = session.createQuery("FROM SalesOrder o WHERE o.status <> 'CANCELLED' " + DateTimeInterval.Hql.createDateIntervalCondition(" AND ", dateIntervalField.getDateTimeInterval(), "o.createdTimestamp"));
        } else {
            query = session.createQuery("SELECT DISTINCT o FROM SalesOrder o JOIN o.orderLines ol WHERE o.status <> 'CANCELLED' AND ol.catalogProduct = :cp " + DateTimeInterval.Hql.createDateIntervalCondition(" AND ", dateIntervalField.getDateTimeInterval(), "o.createdTimestamp"));
            query.setParameter("cp", catalogProduct);
        }
        DateTimeInterval.Hql.setQueryParameters(query, dateIntervalField.getDateTimeInterval());

        List<SalesOrder> orders = query.list();
        iter = orders.iterator();
        runDialogForm.getProgressBar().setMaximum(orders.size());
        progress = 0;
    }

    private boolean displayNext() {
        order = null;
        while(iter.hasNext()) {
            progress++;

            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    runDialogForm.getProgressBar().setValue(progress);
                }
            });

            order = iter.next();
            copies = order.getOrderLines().createCopies();

            String changes = findAndApplyChanges(copies);
            if (changes != null) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        if(runDialogForm.getChangePanel().isVisible()) {
                            runDialogForm.getChangesTextPane().setText("<html><table>" + changes + "</table></html>");
                            if(order.getValidInvoice() != null) {
                                runDialogForm.getOrderField().setText(order.getNumber() + ", " + I18n.i18n("Util.ResetOrderLinePropertiesToCatalog.InvoiceNumberLabel", "invoice number:") + " " + order.getValidInvoice().getNumber());
                            } else {
                                runDialogForm.getOrderField().setText(order.getNumber().getFullNumber());
                            }
                        }
                    }
                });
                break;
            } else {
                order = null;
            }
        }

        if(order != null) {
            runDialogForm.getYesButton().setEnabled(true);
            runDialogForm.getNoButton().setEnabled(true);
            return true;
        } else {
            resetDisplayOfChanges();
            return false;
        }
    }

    private void process() {
        runDialogForm.getYesButton().setEnabled(false);
        runDialogForm.getNoButton().setEnabled(false);

        boolean closeOrder = false;
        if(order.getStatus() == OrderStatus.CLOSED) {
            order.reopen("Search & replace for name and taxtype from catalog.");
            closeOrder = true;
        }

        order.setAmendReason("Search & replace for name and taxtype from catalog.");

        OrderHistoryHelper historyHelper = OrderHistoryHelper.getInstance();
        historyHelper.setCustomOverride(false);
        try {
            copies.replaceOriginalsWithCopies(order.getOrderLines());

            order.updateInvoice(new AlterInvoiceAllowance() {
                @Override
                public boolean isAlterAllowed(Invoice invoice) {
                    return invoice.isTechnicallyVoided();
                }
            });

            if(closeOrder) {
                order.close();
            }

            order.save(session);
        } finally {
            historyHelper.clearCustomOverride();
        }
    }

    private String findAndApplyChanges(List<OrderLine> orderLines) {
        StringBuilder changes = new StringBuilder();
        for (OrderLine orderLine: orderLines) {
            if (catalogProduct != null) {
                if (catalogProduct.equals(orderLine.getCatalogProduct())) {
                    String orderLineChanges = displayOrderLineChanges(orderLine, catalogProduct);
                    if (orderLineChanges != null) {
                        processOrderLine(orderLine, catalogProduct);
                        formatOrderLineChange(orderLine, changes, orderLineChanges);
                    }
                }
            } else if (orderLine.getCatalogProduct() != null) {
                String orderLineChanges = displayOrderLineChanges(orderLine, orderLine.getCatalogProduct());
                if (orderLineChanges != null) {
                    processOrderLine(orderLine, orderLine.getCatalogProduct());
                    formatOrderLineChange(orderLine, changes, orderLineChanges);
                }
            }
        }
        if (changes.length() > 0) {
            return changes.toString();
        } else {
            return null;
        }
    }

    private void formatOrderLineChange(OrderLine orderLine, StringBuilder changes, String orderLineChanges) {
        changes
                .append("<tr><td>" + I18n.i18n(orderLine.getQuantity().getAmount()) + " x</td><td>" + orderLine.getProductName() + "</td></tr>")
                .append(orderLineChanges);
    }

    private String displayOrderLineChanges(OrderLine orderLine, CatalogProduct catalogProduct) {
        StringBuilder changes = new StringBuilder();
        if(
                nameCheckbox.isSelected()
                && !orderLine.getProductName().equals(catalogProduct.getName())
                ) {
            changes.append("<tr><td></td><td>" + I18n.i18n("Util.ResetOrderLinePropertiesToCatalog.NameLabel", "Name:") + orderLine.getProductName() + " -> " + catalogProduct.getName() + "</td></tr>");
        }
        if (taxCheckbox.isSelected()) {
            TaxOnLine taxOnLine = orderLine.getTaxOnLine();
            TaxType oldTaxType = taxOnLine == null ? null : taxOnLine.getTaxType();
            if (ObjectUtils.isDifferent(oldTaxType, catalogProduct.getTaxType())) {
                String oldTax = taxOnLine == null ? "brez" : taxOnLine.getTaxType().getName();
                String newTax = catalogProduct.getTaxType() == null ? I18n.i18n("Util.ResetOrderLinePropertiesToCatalog.WithoutTaxLabel", "without") : catalogProduct.getTaxType().getName();
                changes.append("<tr><td></td><td>" + I18n.i18n("Util.ResetOrderLinePropertiesToCatalog.TaxRateLabel", "Tax rate:") + oldTax + " -> " + newTax + "</td></tr>");
            }
        }

        if(priceCheckbox.isSelected()) {
            Money oldPrice = orderLine.getGrossUnitPrice().round(4);
            Money newPrice = catalogProduct.getPrices().isEmpty() ? oldPrice.newAmount(BigDecimal.ZERO) : catalogProduct.getPrices().get(0).getGrossPrice().round(4);
            if(!oldPrice.equals(newPrice)) {
                changes.append("<tr><td></td><td>" + I18n.i18n("Util.ResetOrderLinePropertiesToCatalog.PriceLabel", "Gross price:") + oldPrice.toLocalizedString() + " -> " + (newPrice == null ? "0" : newPrice.toLocalizedString()) + "</td></tr>");
            }
        }

        if (changes.length() > 0) {
            return changes.toString();
        } else {
            return null;
        }
    }

    private void resetDisplayOfChanges() {
        runDialogForm.getOrderField().setText(null);
        runDialogForm.getChangesTextPane().setText(null);
        runDialogForm.getYesButton().setEnabled(false);
        runDialogForm.getNoButton().setEnabled(false);
    }

    private void processOrderLine(OrderLine orderLine, CatalogProduct catalogProduct) {
        if (nameCheckbox.isSelected()) {
            orderLine.setProductName(catalogProduct.getName());
        }
        if (taxCheckbox.isSelected()) {
            if(catalogProduct.getTaxType() == null) {
                orderLine.setTaxOnLine(null);
            } else {
                orderLine.setTaxOnLine(new TaxOnLine(catalogProduct.getTaxType()));
            }
        }
        if(priceCheckbox.isSelected()) {
            if(catalogProduct.getPrices().isEmpty()) {
                orderLine.setGrossUnitPrice(orderLine.getGrossUnitPrice().newAmount(BigDecimal.ZERO));
            } else {
                orderLine.setGrossUnitPrice(catalogProduct.getPrices().get(0).getGrossPrice());
            }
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
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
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
        mainPanel.setLayout(new GridLayoutManager(5, 2, new Insets(0, 0, 0, 0), -1, -1));
        fieldsPanel = new JPanel();
        fieldsPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(fieldsPanel, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        fieldsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Fields to change"));
        taxCheckbox = new MgCheckBox();
        taxCheckbox.setText("Tax rate");
        taxCheckbox.setZz_i18n("Util.ResetOrderLinePropertiesToCatalogForm.TaxRateLabel");
        fieldsPanel.add(taxCheckbox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        nameCheckbox = new MgCheckBox();
        nameCheckbox.setText("Name");
        nameCheckbox.setZz_i18n("Util.ResetOrderLinePropertiesToCatalogForm.NameLabel");
        fieldsPanel.add(nameCheckbox, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        priceCheckbox = new MgCheckBox();
        priceCheckbox.setText("Price");
        priceCheckbox.setZz_i18n("Util.ResetOrderLinePropertiesToCatalogForm.PriceLabel");
        fieldsPanel.add(priceCheckbox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        confirmChangesCheckbox = new MgCheckBox();
        confirmChangesCheckbox.setSelected(true);
        confirmChangesCheckbox.setText("Confirm each change");
        confirmChangesCheckbox.setZz_i18n("Util.ResetOrderLinePropertiesToCatalogForm.ConfirmChangesLabel");
        mainPanel.add(confirmChangesCheckbox, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        dateIntervalField = new JDateIntervalChooser();
        mainPanel.add(dateIntervalField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Date range:");
        mgLabel1.setZz_i18n("Util.ResetOrderLinePropertiesToCatalogForm.DateRangeLabel");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Product:");
        mgLabel2.setZz_i18n("Util.ResetOrderLinePropertiesToCatalogForm.ProductLabel");
        mainPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel1, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        productSelector = new JCatalogProductField();
        panel1.add(productSelector, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel2, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        okButton = new JOk();
        panel2.add(okButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        closeButton = new JClose();
        panel2.add(closeButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

    public static class RunDialogForm extends JPanel {
        private JProgressBar progressBar;
        private MgTextField orderField;
        private JClose closeButton;
        private MgButton yesButton;
        private MgButton noButton;
        private JPanel mainPanel;
        private JPanel changePanel;
        private JTextPane changesTextPane;

        public RunDialogForm() {
            super(new BorderLayout(0, 0));
            $$$setupUI$$$();
            setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
            add(mainPanel);
            changesTextPane.setContentType("text/html");
        }

        public JProgressBar getProgressBar() {
            return progressBar;
        }

        public MgTextField getOrderField() {
            return orderField;
        }

        public JClose getCloseButton() {
            return closeButton;
        }

        public MgButton getYesButton() {
            return yesButton;
        }

        public MgButton getNoButton() {
            return noButton;
        }

        public JPanel getChangePanel() {
            return changePanel;
        }

        public JTextPane getChangesTextPane() {
            return changesTextPane;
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
            mainPanel.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1));
            progressBar = new JProgressBar();
            progressBar.setStringPainted(true);
            mainPanel.add(progressBar, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
            final MgLabel mgLabel1 = new MgLabel();
            mgLabel1.setText("Progress:");
            mgLabel1.setZz_i18n("Util.ResetOrderLinePropertiesToCatalogForm.RunDialogForm.ProgressBarLabel");
            mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
            closeButton = new JClose();
            mainPanel.add(closeButton, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
            changePanel = new JPanel();
            changePanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
            mainPanel.add(changePanel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, new Dimension(300, -1), null, 0, false));
            changePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null));
            final MgLabel mgLabel2 = new MgLabel();
            mgLabel2.setText("Order:");
            mgLabel2.setZz_i18n("Util.ResetOrderLinePropertiesToCatalogForm.RunDialogForm.OrderLabel");
            changePanel.add(mgLabel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
            orderField = new MgTextField();
            orderField.setColumns(30);
            orderField.setEditable(false);
            changePanel.add(orderField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
            final MgLabel mgLabel3 = new MgLabel();
            mgLabel3.setText("Changes:");
            mgLabel3.setZz_i18n("Util.ResetOrderLinePropertiesToCatalogForm.RunDialogForm.ChangesLabel");
            changePanel.add(mgLabel3, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
            final JPanel panel1 = new JPanel();
            panel1.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
            changePanel.add(panel1, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
            noButton = new MgButton();
            noButton.setText("No");
            noButton.setZz_i18n("Util.ResetOrderLinePropertiesToCatalogForm.RunDialogForm.NoLabel");
            panel1.add(noButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
            yesButton = new MgButton();
            yesButton.setText("Yes");
            yesButton.setZz_i18n("Util.ResetOrderLinePropertiesToCatalogForm.RunDialogForm.YesLabel");
            panel1.add(yesButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
            final MgLabel mgLabel4 = new MgLabel();
            mgLabel4.setText("Execute change?");
            mgLabel4.setZz_i18n("Util.ResetOrderLinePropertiesToCatalogForm.RunDialogForm.ExecuteChangeLabel");
            panel1.add(mgLabel4, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
            final JScrollPane scrollPane1 = new JScrollPane();
            scrollPane1.setHorizontalScrollBarPolicy(32);
            changePanel.add(scrollPane1, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(300, 150), null, 0, false));
            changesTextPane = new JTextPane();
            scrollPane1.setViewportView(changesTextPane);
        }

        /**
         * @noinspection ALL
         */
        public JComponent $$$getRootComponent$$$() {
            return mainPanel;
        }
    }
}
