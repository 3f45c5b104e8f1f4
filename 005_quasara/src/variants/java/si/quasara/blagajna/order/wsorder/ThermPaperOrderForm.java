package si.quasara.blagajna.order.wsorder;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

import si.quasara.advantik.proxy.UnexpectedApiException;
import si.quasara.advantik.proxy.data.Product;
import si.quasara.advantik.proxy.data.Quantity;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.AbortActionException;
import si.quasara.common.UserException;
import si.quasara.common.gui.JMoneyLabel;
import si.quasara.common.gui.MultiLineLabelPanel;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.panel.MarginHungryPanel;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.PrintingException;

public class ThermPaperOrderForm extends JPanel implements ActionComponent {
    private JPanel topPanel;
    private JScrollPane scrollPane;
    private JPanel bottomPanel;
    private JPanel mainPanel;
    private MgButton closeMgButton;
    private MgButton placeOrderButton;
    private MgLabel orderNoteLabel;
    private JMoneyLabel totalMoneyField;
    private MgTextArea orderNoteTextArea;
    private JPanel notesPanel;

    private ThermPaperOrderHelper orderHelper;
    private ProductRowsProvider rowsProvider;

    private Map<Product, Quantity> orderedProducts = new HashMap<>();

    public static final Logger LOG = Logger.getLogger(ThermPaperOrderForm.class);

    public ThermPaperOrderForm() {
        super(new BorderLayout(10, 10));
        $$$setupUI$$$();
        add(mainPanel);
        init();
        recalculateTotal();
    }

    private void init() {
        setTitle();
        closeMgButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent aActionEvent) {
                finish();
            }
        });
        placeOrderButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent aActionEvent) {
                handlePlaceOrder();
            }
        });

        MultiLineLabelPanel multiLineLabelPanel = new MultiLineLabelPanel(I18n.i18n(
                "ThermPaperOrderNotesMultilineLabel.Text", "Estimated delivery date: {0}",
                new Object[] {getEstimatedDeliveryDateFromNowString()}), 0);

        notesPanel.add(multiLineLabelPanel);

        try {
            orderHelper = new ThermPaperOrderHelper(Party.defaultParty().getVatNumber());
            List<Product> availableProducts = getAvailableProducts();
            rowsProvider = new ProductRowsProvider(availableProducts, orderedQtyChangedListener);
            addProductRows();
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            LOG.error(e);
            handleServerException(I18n.i18n("ThermPaperOrderForm.GetProductsServer.Error",
                    "There was an error while getting data from server.") + "\n" + e.getLocalizedMessage());
            throw new AbortActionException(e);
        } catch (RuntimeException e) {
            LOG.error(e);
            handleServerException(I18n.i18n("ThermPaperOrderForm.GetProductsServer.Error",
                    "There was an error while getting data from server.") + "\n" + e.getLocalizedMessage());
            throw new AbortActionException(e);
        } catch (UnexpectedApiException e) {
            LOG.error(e);
            handleServerException(I18n.i18n("ThermPaperOrderForm.GetProductsServer.Error",
                    "There was an error while getting data from server.") + "\n" + e.getLocalizedMessage());
        }
    }

    private void setTitle() {
        this.putClientProperty("title", I18n.i18n("ThermPaperOrderForm.Title", "Order thermal paper"));
    }

    private List<Product> getAvailableProducts() throws UnexpectedApiException {
        return orderHelper.getAvailableProducts();
    }

    private void addProductRows() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        for (int i = 0; i < rowsProvider.getSize(); i++) {
            if (i != 0) {
                JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
                panel.add(separator);
            }
            panel.add(rowsProvider.provideRowView(i));
        }

        scrollPane.getViewport().setView(new MarginHungryPanel(1, 1, panel));
    }

    private ProductRowView.QuantityChangedListener orderedQtyChangedListener = new ProductRowView.QuantityChangedListener() {
        @Override
        public void quantityChanged(Product product, Quantity quantity) {
            handleOrderedQtyChanged(product, quantity);
        }
    };

    private void handleOrderedQtyChanged(Product product, Quantity quantity) {
        if (!quantity.getAmount().equals(BigDecimal.ZERO)) {
            orderedProducts.put(product, quantity);
        } else {
            orderedProducts.remove(product);
        }

        recalculateTotal();
    }

    private void recalculateTotal() {
        BigDecimal total = BigDecimal.ZERO;
        for (Product product : orderedProducts.keySet()) {
            Quantity qty = orderedProducts.get(product);
            total = total.add(product.getNetUnitPriceAmount().multiply(qty.getAmount()));
        }

        totalMoneyField.setMoney(new Money(total));
    }

    private void handlePlaceOrder() {
        ThermPaperOrderHelper.WsOrderDetails orderDetails = new ThermPaperOrderHelper.WsOrderDetails(orderedProducts,
                orderNoteTextArea.getText(), false);

        if (orderDetails.isEmpty()) {
            throw new UserException(I18n.i18n("ThermPaperOrderForm.NoProductsSelected",
                    "You have to choose at least one product."));
        }

        try {
            orderHelper.placeOrder(orderDetails, true);
            if (orderDetails.isOrderPlaced()) {
                MgOptionPane.showMessageDialog(this,
                        I18n.i18n("ThermPaperOrderForm.PlaceOrderServer.Success",
                                "Order was successfully placed. Your order number is {0}.\nEstimated delivery date is {1}",
                                new Object[] {orderDetails.getMgOrderData().getOrderNumber(),
                                        getEstimatedDeliveryDateFromNowString()}));
                finish();
            }
        } catch (UnexpectedApiException e) {
            LOG.error("There was an error placing order", e);
            handleServerException(I18n.i18n("ThermPaperOrderForm.PlaceOrderServer.Error1",
                    "There was an error while placing and order:") + "\n" + e.getLocalizedMessage() + "\n"
                    + I18n.i18n("ThermPaperOrderForm.PlaceOrderServer.Error2", "Order not placed."));
        } catch (PrintingException e) {
            LOG.error("There was an error printing order confirmation", e);
            finish();
            throw new UserException(I18n.i18n("ThermPaperOrderForm.PlaceOrderServer.PrintingError",
                    "There was an error printing order confirmation. Your order number is {0}.\nEstimated delivery date is {1}",
                    new Object[] {orderDetails.getMgOrderData().getOrderNumber(),
                            getEstimatedDeliveryDateFromNowString()}));
        } catch (RuntimeException e) {
            LOG.error("There was an error placing order", e);
            handleServerException(I18n.i18n("ThermPaperOrderForm.PlaceOrderServer.Error1",
                    "There was an error while placing and order:") + "\n" + e.getLocalizedMessage() + "\n"
                    + I18n.i18n("ThermPaperOrderForm.PlaceOrderServer.Error2", "Order not placed."));
        }
    }

    private String getEstimatedDeliveryDateFromNowString() {
        return I18n.i18n(ThermPaperOrderHelper.getEstimatedDeliveryDate(new Date()), DateFormatKey.SHORT_DATE);
    }

    private void handleServerException(String message) {
        MgOptionPane.showMessageDialog(this, message,
                I18n.i18n("ThermPaperOrderForm.PlaceOrderServer.Error.Title", "Server error"),
                MgOptionPane.MessageType.ERROR_MESSAGE);
    }

    private void finish() {
        fireActionPerformed("Close");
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

    private void createUIComponents() {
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
        topPanel = new JPanel();
        topPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(topPanel,
                new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null,
                        0, false));
        scrollPane = new JScrollPane();
        mainPanel.add(scrollPane,
                new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW,
                        new Dimension(-1, 230), new Dimension(-1, 300), null, 0, false));
        bottomPanel = new JPanel();
        bottomPanel.setLayout(new GridLayoutManager(4, 4, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(bottomPanel,
                new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null,
                        0, false));
        final Spacer spacer1 = new Spacer();
        bottomPanel.add(spacer1, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        closeMgButton = new MgButton();
        closeMgButton.setText("Close");
        closeMgButton.setZz_i18n("JClose");
        bottomPanel.add(closeMgButton,
                new GridConstraints(3, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        placeOrderButton = new MgButton();
        placeOrderButton.setText("Place order");
        placeOrderButton.setZz_i18n("ThermPaperOrderForm.placeOrderButton");
        bottomPanel.add(placeOrderButton,
                new GridConstraints(3, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1));
        bottomPanel.add(panel1, new GridConstraints(1, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0,
                false));
        orderNoteLabel = new MgLabel();
        orderNoteLabel.setText("Order comment:");
        orderNoteLabel.setZz_i18n("ThermPaperOrderForm.orderNoteLabel");
        panel1.add(orderNoteLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null,
                null, null, 0, false));
        final JScrollPane scrollPane1 = new JScrollPane();
        panel1.add(scrollPane1, new GridConstraints(0, 1, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 70), null,
                0, false));
        orderNoteTextArea = new MgTextArea();
        orderNoteTextArea.setColumns(40);
        orderNoteTextArea.setRows(3);
        scrollPane1.setViewportView(orderNoteTextArea);
        totalMoneyField = new JMoneyLabel();
        bottomPanel.add(totalMoneyField, new GridConstraints(0, 1, 1, 3, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        notesPanel = new JPanel();
        notesPanel.setLayout(new BorderLayout(0, 0));
        bottomPanel.add(notesPanel,
                new GridConstraints(2, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null,
                        0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

}
