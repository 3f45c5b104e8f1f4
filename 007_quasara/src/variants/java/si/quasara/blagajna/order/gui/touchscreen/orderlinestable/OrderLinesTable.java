/*
 * Shows the current order's lines as a touch list, with a header panel above and a footer below
 * that holds the discount, grand total, description and an optional card-plugin footer. updateForm
 * or setDocument must run first, because they set orderLines and listModel, which most other
 * methods use. Edits such as adding products, changing quantity, comments, course or removal go
 * through the list model, and each list-data event from it recomputes the totals from the lines
 * plus any sub-orders. Selecting a line shows an actions popup, or a disabled-notice popup when
 * the age check forbids changes, and fires "OrderLineSelected" to the registered action listeners.
 * The header panel supplies the purchaser and service points, which form the rule context used to
 * look up catalog prices.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderlinestable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jetbrains.annotations.Nullable;

import si.quasara.blagajna.KeyboardShortcuts;
import si.quasara.blagajna.card.plugin.CardPlugin;
import si.quasara.blagajna.common.cashregister.vouchers.OnCodeEnteredSuccessfullyCallback;
import si.quasara.blagajna.common.cashregister.vouchers.VoucherPluginFactory;
import si.quasara.blagajna.common.data.CustomProperty;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.exception.UserExceptionDialog;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.OrderDescriptionPanel;
import si.quasara.blagajna.common.gui.TotalPanel;
import si.quasara.blagajna.common.util.RestaurantUtils;
import si.quasara.blagajna.common.workstation.data.NegativeStockSaleOption;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.device.posdisplay.PosDisplay;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.order.OrderPrintUtils;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.OrderLineAgeCheck;
import si.quasara.blagajna.order.data.OrderLineCopyList;
import si.quasara.blagajna.order.data.SalesDocument;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.party.PartyFilter;
import si.quasara.blagajna.party.data.common.Customer;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.product.catalog.data.CatalogComment;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.catalog.data.ProductUtils;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.rule.data.RuleContext;
import si.quasara.blagajna.rule.data.RuleContextProvider;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.ValidationException;
import si.quasara.common.data.Language;
import si.quasara.common.gui.Validator;
import si.quasara.common.gui.mgwidget.InformationPopup;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.panel.JStackPanel;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.common.util.Sum;
import si.quasara.common.util.TouchScreenUtils;
import si.quasara.common.util.TouchableSizeProvider;

import static si.quasara.blagajna.common.I18n.i18n;

/**
 * Touch screen panel showing the lines of the current order together with the order header,
 * the discount and grand total, and a popup with actions for the selected line.
 */
@SuppressWarnings("unchecked")
public class OrderLinesTable extends JPanel implements RuleContextProvider {

    /**
     * Receives the value computed in updateTotal and displays it.
     */
    private TotalPanel totalPanel = new TotalPanel();
    private OrderDescriptionPanel orderDescriptionPanel;
    private OrderLinesTableTable table;
    /**
     * Null until updateForm runs. In read-only mode it is the caller's own list; otherwise it is
     * an OrderLineCopyList built over the caller's list.
     */
    private List<OrderLine> orderLines; // Various implementations, either simple list or list of copies of order lines.
    /**
     * Read only by updateForm, which passes its negation to the OrderLineCopyList it builds, so a
     * change takes effect at the next updateForm.
     */
    private boolean modificationOfOldLinesEnabled;
    private DiscountLabel discountLabel = new DiscountLabel();
    /**
     * May be null, since clearDiscounts and setDocument set it to null. The constructor starts it
     * at a zero-percent discount.
     */
    private Discount orderDiscount;
    private JPanel totalAndDiscountPanel;
    /**
     * Includes the order discount and the discounted totals of all sub-orders; set only by
     * updateTotal.
     */
    private Money total;
    /**
     * Gross total of this table's own lines without the order discount; sub-orders are not
     * included.
     */
    private Money totalWithoutDiscount;
    private OrderLinesTableHeaderPanel headerPanel;
    private boolean showLastDocumentIssuedText;
    private String orderDescription;
    private OrderLinesTableListModel listModel;
    private JScrollPane scrollPane;
    private MgLabel noDataLabel;
    /**
     * Static slot filled only through setInstance; the constructor does not register itself here.
     */
    private static OrderLinesTable instance;
    private CardPlugin cardPlugin;
    /**
     * Also disables the list and is handed to the header panel and the card plugin footer.
     */
    private final boolean readOnly; // Accepts no modifications.
    private OrderLineButtonsPanel orderLineButtonsPanel;
    private InformationPopup actionsPopup;
    /**
     * One disabled-notice popup per order line, created on that line's first selection and reused
     * afterwards, so its text is fixed when it is first built.
     */
    private Map<OrderLine, InformationPopup> actionsDisabledPopups = new HashMap<OrderLine, InformationPopup>();
    /**
     * When false, selecting a line shows no popup and swipe gestures on the list are ignored.
     */
    private boolean actionsPopupEnabled = true;
    /**
     * Fallback for getSelectedOrderLine when nothing is selected, and the line that addProduct may
     * add one unit to. Cleared by updateForm and removeOrderLine.
     */
    private OrderLine lastEditedOrderLine;
    /**
     * Per product type, the sum of original quantities of removed lines that had an original line.
     * Example: removing two such lines of one product whose originals were 2 and 3 leaves 5.
     * Passed to stock lookups and cleared by updateForm.
     */
    private Map<ProductType, Quantity> removedQuantities = new HashMap<ProductType, Quantity>();

    /**
     * Builds the layout in a fixed order: footer parts, then the list, then the scroll pane that
     * wraps the list.
     */
    public OrderLinesTable(CardPlugin cardPlugin, JStackPanel framePanel, boolean readOnly) {
        super(new BorderLayout(0, 0));

        this.cardPlugin = cardPlugin;
        this.readOnly = readOnly;

        this.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        this.putClientProperty("MustRemainOpaque", Boolean.TRUE);
        // setOrderDiscount also refreshes the discount label and the total, so both start from a
        // defined zero-percent discount.
        this.setOrderDiscount(new Discount(new BigDecimal(0)));
        // Calls the superclass directly because this class's setFocusable delegates to the list,
        // which does not exist yet at this point.
        super.setFocusable(false);

        headerPanel = new OrderLinesTableHeaderPanel(this, framePanel, readOnly);
        headerPanel.setToolTipText(i18n("OrderLinesTable.HeaderPanel.ToolTipText", "Shows the number of the current order or document."));
        headerPanel.addActionListener(new ForwardingActionListener(this));
        this.add(headerPanel, BorderLayout.NORTH);

        totalAndDiscountPanel = new JPanel(new BorderLayout());
        totalAndDiscountPanel.add(totalPanel);
        totalAndDiscountPanel.add(discountLabel, BorderLayout.NORTH);
        totalAndDiscountPanel.setToolTipText(i18n("OrderLinesTable.TotalAndDiscountPanel", "Shows the order/document discount and grand total."));
        // A press anywhere on the totals area clicks the header's discount button, so it runs the
        // same listeners as that button.
        totalAndDiscountPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                headerPanel.getOrderDataButtonsPanel().getDiscountButton().doClick();
            }
        });

        orderDescriptionPanel = new OrderDescriptionPanel() {
            @Override
            public boolean isOpaque() {
                return true;
            }
        };

        // The footer must be created after totalAndDiscountPanel and orderDescriptionPanel,
        // because createFooter adds both of them.
        this.add(createFooter(cardPlugin), BorderLayout.SOUTH);
        this.createTable(readOnly);

        // Needs the list created by createTable on the line above.
        totalAndDiscountPanel.setBackground(this.table.getBackground());

        // The list scrolls only vertically; long rows are never scrolled sideways.
        scrollPane = new JScrollPane(this.table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(null);

        this.add(scrollPane, BorderLayout.CENTER);

        QuantityInputHelper quantityManager = new QuantityInputHelper(this);
        quantityManager.install(table);
    }

    public void showOrHideNoDataText() {
    }

    /**
     * Builds a centered gray-on-white label with the "choose product" text.
     */
    private void createNoDataLabel() {
        noDataLabel = new MgLabel(i18n("OrderLinesTable.NoDataLabel.Text", "Choose product for new invoice"));
        noDataLabel.setHorizontalAlignment(SwingConstants.CENTER);
        noDataLabel.setOpaque(true);
        noDataLabel.setBackground(Color.WHITE);
        noDataLabel.setForeground(Color.GRAY);
    }

    /**
     * Either argument may be null. The second component goes into the CENTER slot, and revalidate
     * makes the layout pick up the change.
     */
    private void swapComponents(Component component1, Component component2) {
        if (component1 != null) remove(component1);
        if (component2 != null) add(component2, BorderLayout.CENTER);
        this.revalidate();
    }

    /**
     * Color(rgb, false) drops the alpha channel, so the popup background is the list's selection
     * color made fully opaque.
     */
    private InformationPopup createActionsDisabledPopup(String labelText) {
        JLabel label = new JLabel(labelText);
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        final InformationPopup popup = new InformationPopup(label, new Color(
                this.table.getSelectionBackground().getRGB(), false));
        TouchScreenUtils.decorate(popup);

        return popup;
    }

    /**
     * The popup pairs the per-line buttons with a close "X" at the east side. The "X" is stretched
     * 1.8 times horizontally and drawn in black with alpha 32 of 255, so it is faint.
     */
    private InformationPopup createActionsPopup() {
        JPanel panel = new JPanel(new BorderLayout(0, 0));
        panel.setOpaque(false);
        panel.add(getOrderLineButtonsPanel(), BorderLayout.CENTER);
        MgLabel closeLabel = new MgLabel("X");
        closeLabel.setHorizontalAlignment(SwingConstants.CENTER);
        closeLabel.setVerticalAlignment(SwingConstants.TOP);
        closeLabel.setVerticalTextPosition(SwingConstants.CENTER);
        closeLabel.setPreferredSize(TouchableSizeProvider.getInstance().getMinTouchableDimensions());
        closeLabel.setFont(closeLabel.getFont().deriveFont(Font.BOLD).
                deriveFont(AffineTransform.getScaleInstance(1.8, 1)));
        closeLabel.setFontSizeFactor(1.8f);
        closeLabel.setForeground(new Color(0, 0, 0, 32));
        closeLabel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        panel.add(closeLabel, BorderLayout.EAST);

        final InformationPopup popup = new InformationPopup(panel, new Color(
                this.table.getSelectionBackground().getRGB(), false)) {
            // Hiding the popup clears the list selection. A later tap on the same line then
            // changes the selection again and reopens the popup.
            @Override
            public void setVisible(boolean b) {
                super.setVisible(b);
                if (!b) {
                    OrderLinesTable.this.table.clearSelection();
                }
            }
        };
        TouchScreenUtils.decorate(popup);
        closeLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                popup.setVisible(false);
            }
        });
        return popup;
    }

    public void setActionsPopupEnabled(boolean actionsPopupEnabled) {
        this.actionsPopupEnabled = actionsPopupEnabled;
    }

    /**
     * Stacks the totals, the description and, if the card plugin returns one, its footer
     * vertically in that order.
     */
    private JPanel createFooter(CardPlugin cardPlugin) {
        JPanel tableFooterPanel = new JPanel();
        tableFooterPanel.setOpaque(false);
        tableFooterPanel.setLayout(new BoxLayout(tableFooterPanel, BoxLayout.Y_AXIS));
        tableFooterPanel.add(totalAndDiscountPanel);
        tableFooterPanel.add(orderDescriptionPanel);

        if (cardPlugin != null) {
            // Give a card plugin a chance to contribute to footer.
            JComponent cardFooter = cardPlugin.createOrderLinesTableFooter(readOnly);
            if (cardFooter != null) {
                tableFooterPanel.add(cardFooter);
            }
        }
        return tableFooterPanel;
    }

    /**
     * Wires the list: the quantity shortcut while the list has focus, a selection listener that
     * drives the popups, and a press/release listener for swipe gestures.
     */
    private void createTable(final boolean readOnly) {
        this.table = new OrderLinesTableTable(this);
        table.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                // Fired only while the list itself has focus (WHEN_FOCUSED).
                OrderLinesTable.this.fireActionPerformed("OrderLineSelectedWithEnter");
            }
        }, KeyboardShortcuts.QUANTITY, JComponent.WHEN_FOCUSED);
        this.table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(final ListSelectionEvent e) {
                // If the selection was just cleared, this falls back to lastEditedOrderLine, so
                // the card plugin receives that line rather than null.
                OrderLine selectedOrderLine = OrderLinesTable.this.getSelectedOrderLine();

                if (OrderLinesTable.this.cardPlugin != null) {
                    OrderLinesTable.this.cardPlugin.orderLineSelectionChanged(selectedOrderLine);
                }

                if (OrderLinesTable.this.actionsPopupEnabled) {
                    // Index -1 means the selection was cleared, for example by addOrderLine or by
                    // hiding the popup.
                    if (OrderLinesTable.this.table.getSelectedIndex() == -1) {
                        hideActionsPopup();
                    } else {
                        OrderLinesTable.this.getOrderLineButtonsPanel().enableOrDisableButtons(selectedOrderLine);
                        // Refreshes button states for this line before the popup is anchored to
                        // the selected cell's bounds.
                        this.getPopup(selectedOrderLine).show(OrderLinesTable.this.table, OrderLinesTable.this.table.getCellBounds(OrderLinesTable.this.table.getSelectedIndex(), OrderLinesTable.this.table.getSelectedIndex()));
                        // Selecting a line makes it the last edited one, so a following addProduct
                        // of the same product can add to it.
                        setLastEditedOrderLine((OrderLine) OrderLinesTable.this.table.getSelectedValue());
                    }
                }

                OrderPrintUtils.LOG.info("OrderLineSelected " + table.getSelectedIndex());
                // Fired after the plugin and popup handling, on every selection change including
                // clearing.
                OrderLinesTable.this.fireActionPerformed("OrderLineSelected");
            }

            // Lines that the age check forbids altering get their own notice popup instead of the
            // action buttons.
            private InformationPopup getPopup(OrderLine selectedOrderLine) {
                if (OrderLineAgeCheck.getInstance().canBeAltered(selectedOrderLine)) {
                    return OrderLinesTable.this.getActionsPopup();
                } else {
                    return OrderLinesTable.this.getActionsDisabledPopup(selectedOrderLine);
                }
            }
        });
        table.addMouseListener(new MouseAdapter() {
            // Thresholds in pixels: a swipe needs more than 75 px of horizontal travel with less
            // than 30 px of vertical drift.
            public static final int HORIZONTAL_THRESHOLD = 75;
            public static final int VERTICAL_THRESHOLD = 30;
            private Point pressPoint;

            @Override
            public void mousePressed(MouseEvent e) {
                pressPoint = e.getPoint();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Swipes act only on a selected line and only while popups are enabled.
                if (!OrderLinesTable.this.actionsPopupEnabled || OrderLinesTable.this.table.getSelectedIndex() == -1) {
                    return;
                }

                OrderLineButtonsPanel buttonsPanel = OrderLinesTable.this.getOrderLineButtonsPanel();
                // Example: a press at (100, 40) and release at (20, 50) moves -80 px horizontally
                // and 10 px vertically, so it is a left swipe and clicks decrease. Each swipe
                // clicks its button only if that button is enabled.
                if (isLeftSwipeGesture(e)) {
                    if (buttonsPanel.getDecreaseQtyButton().isEnabled()) {
                        buttonsPanel.getDecreaseQtyButton().doClick();
                    }
                } else if (isRightSwipeGesture(e)) {
                    if (buttonsPanel.getIncreaseQtyButton().isEnabled()) {
                        buttonsPanel.getIncreaseQtyButton().doClick();
                    }
                }
            }

            private boolean isLeftSwipeGesture(MouseEvent e) {
                Point releasePoint = e.getPoint();
                // pressPoint is null until the first press, so a release without an earlier press
                // is never a swipe.
                return pressPoint != null && releasePoint.x < pressPoint.x - HORIZONTAL_THRESHOLD &&
                        Math.abs(releasePoint.y - pressPoint.y) < VERTICAL_THRESHOLD;
            }

            private boolean isRightSwipeGesture(MouseEvent e) {
                Point releasePoint = e.getPoint();
                return pressPoint != null && releasePoint.x > pressPoint.x + HORIZONTAL_THRESHOLD &&
                        Math.abs(releasePoint.y - pressPoint.y) < VERTICAL_THRESHOLD;
            }

        });
        // A read-only table cannot be selected or edited.
        table.setEnabled(!readOnly);
    }

    /**
     * Created on first use and shared by the actions popup. Its actions are passed to a
     * ForwardingActionListener bound to this panel.
     */
    private OrderLineButtonsPanel getOrderLineButtonsPanel() {
        if (orderLineButtonsPanel == null) {
            orderLineButtonsPanel = new OrderLineButtonsPanel();
            orderLineButtonsPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
            orderLineButtonsPanel.addActionListener(new ForwardingActionListener(this));
        }

        return orderLineButtonsPanel;
    }

    public void setShowLastDocumentIssuedText(boolean showLastDocumentIssuedText) {
        this.showLastDocumentIssuedText = showLastDocumentIssuedText;
    }

    /**
     * Propagates the state to the list and the header; isEmpty(true) and
     * isShowingLastDocumentIssued also read it.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.table.setEnabled(enabled);
        this.headerPanel.setEnabled(enabled);
    }

    /**
     * Focus is delegated entirely to the list; isFocusable reports the list's state.
     */
    @Override
    public void setFocusable(boolean focusable) {
        this.table.setFocusable(focusable);
    }

    @Override
    public boolean isFocusable() {
        return this.table.isFocusable();
    }

    public Discount getOrderDiscount() {
        return orderDiscount;
    }

    /**
     * Null is accepted and shown as no discount; the total is recomputed immediately.
     */
    public void setOrderDiscount(@Nullable Discount orderDiscount) {
        this.orderDiscount = orderDiscount;
        this.discountLabel.setDiscount(orderDiscount);
        this.updateTotal();
    }

    public void setOrderDescription(String orderDescription) {
        this.orderDescription = orderDescription;
        this.orderDescriptionPanel.setOrderDescription(orderDescription);
    }

    public String getOrderDescription() {
        return orderDescription;
    }

    /**
     * Indicates if total is selected. Always returns <code>false</code>.
     *
     * @return if the total is selected
     */
    @Deprecated
    public boolean isTotalSelected() {
        return false;
    }

    /**
     * Returns the order line which is currently selected by the user. If user has not made explicit selection,
     * then the last edited order line is returned.
     *
     * @return selected order line
     */
    public OrderLine getSelectedOrderLine() {
        // addOrderLine sets the last edited line and then clears the selection, so actions taken
        // right after adding a product fall back to the new line.
        return table.getSelectedValue() == null ? lastEditedOrderLine : ((OrderLine) table.getSelectedValue());
    }

    public OrderLine getLastEditedOrderLine() {
        return lastEditedOrderLine;
    }

    public void setLastEditedOrderLine(OrderLine lastEditedOrderLine) {
        this.lastEditedOrderLine = lastEditedOrderLine;
        // Redraws the list after the change.
        table.repaint();
    }

    @Override
    public boolean requestFocusInWindow() {
        return table.requestFocusInWindow();
    }

    public void setSelectedItem(OrderLine orderLine) {
        // JList treats a null value as clearing the selection; a non-null value is also scrolled
        // into view.
        table.setSelectedValue(orderLine, true);
    }

    /**
     * Does nothing without an explicit selection; unlike getSelectedOrderLine, it does not fall
     * back to the last edited line.
     */
    public void removeSelectedOrderLine() {
        int selectedIndex = table.getSelectedIndex();
        if (selectedIndex == -1) return;
        removeOrderLine((OrderLine) listModel.getElementAt(selectedIndex));
    }

    public void removeOrderLine(OrderLine orderLine) {
        // Lines copied from an existing order keep an original line; its quantity is added to
        // removedQuantities for later stock lookups.
        if (orderLine.getOriginalOrderLine() != null) {
            Quantity currentQuantity = removedQuantities.get(orderLine.getProductType());
            removedQuantities.put(orderLine.getProductType(), currentQuantity == null ? orderLine.getOriginalOrderLine().getQuantity() : currentQuantity.add(orderLine.getOriginalOrderLine().getQuantity()));
        }
        // The model removal fires the total listener, so the total is refreshed before the plugins
        // are told.
        listModel.removeElement(orderLine);
        if (cardPlugin != null) {
            cardPlugin.orderLineRemoved(orderLine);
        }
        VoucherPluginFactory.getPlugin().onProductRemove(orderLine, this);
        setLastEditedOrderLine(null);
    }

    /**
     * Example: if this table's own lines total 90 after the order discount and one sub-order
     * totals 20 with its discounts, total becomes 110. totalWithoutDiscount covers only the own
     * lines.
     */
    private void updateTotal() {
        Sum<Money> subOrderTotal = new Sum<Money>();
        // listModel is still null when the constructor sets the first discount, so sub-orders are
        // skipped then.
        if (this.listModel != null) {
            for (Order subOrder : this.listModel.getSubOrders()) {
                subOrderTotal.add(subOrder.getGrossTotalWithBothDiscounts());
            }
        }
        this.totalWithoutDiscount = OrderLine.calculateGrossTotal(this.orderLines, false);
        this.total = OrderLine.calculateGrossTotal(this.orderLines, this.orderDiscount).add(subOrderTotal.getValue());
        this.totalPanel.setTotal(this.total);
    }

    /**
     * Changing line discounts fires no model event, so the final setOrderDiscount call is what
     * recomputes the total.
     */
    public void clearDiscounts() {
        if (orderLines != null) {
            for (OrderLine orderLine : orderLines) {
                if (orderLine.getDiscount() != null) {
                    orderLine.setDiscount(null);
                }
            }
        }
        this.setOrderDiscount(null);
    }

    public Money getTotal() {
        return this.total;
    }

    public Money getTotalWithoutDiscount() {
        // Rounded on read; getTotal returns the unrounded value.
        return this.totalWithoutDiscount.round();
    }

    /**
     * Controls how <code>updateForm</code> treats the order lines passed to it when the table is not read-only:
     * whether pre-existing order lines may be modified.
     *
     * @param enabled
     */
    public void setModificationOfOldLinesEnabled(boolean enabled) {
        this.modificationOfOldLinesEnabled = enabled;
    }

    public void updateForm(List<OrderLine> orderLines) {
        this.updateForm(orderLines, Collections.<Order>emptySet());
    }

    /**
     * Each call replaces the model, attaches a fresh total listener to it, resets the last edited
     * line and removed quantities, and recomputes the total.
     */
    public void updateForm(List<OrderLine> orderLines, Collection<Order> subOrders) {
        if (readOnly) {
            this.orderLines = orderLines;
        } else {
            this.orderLines = new OrderLineCopyList(orderLines, !modificationOfOldLinesEnabled);
        }
        this.listModel = new OrderLinesTableListModel(this.orderLines, subOrders);
        this.table.setModel(listModel);
        this.table.getModel().addListDataListener(new UpdateTotalListDataListener());
        this.setLastEditedOrderLine(null);
        this.removedQuantities.clear();
        this.updateTotal();
    }

    /**
     * Copies the current lines back into the caller's list, replacing its contents; does nothing
     * before the first updateForm.
     */
    public void updateData(List<OrderLine> orderLines) {
        if (this.orderLines != null) {
            orderLines.clear();
            orderLines.addAll(this.orderLines);
        }
    }

    /**
     * Requires the non-read-only mode, where orderLines is an OrderLineCopyList; otherwise the
     * cast fails.
     */
    public void updateData(Order order) {
        headerPanel.updateData(order);
        OrderLineCopyList olList = (OrderLineCopyList) this.orderLines;
        olList.replaceOriginalsWithCopies(order.getOrderLines());
    }

    public boolean isEmpty() {
        return isEmpty(true);
    }

    /**
     * With checkIfEditing true and the panel disabled, lines are skipped and only sub-orders
     * decide. Otherwise lines with zero quantity do not count. Example: two lines of quantity 0
     * and no sub-orders give true.
     */
    public boolean isEmpty(boolean checkIfEditing) {
        if (!checkIfEditing || this.isEnabled()) {
            for (OrderLine orderLine : orderLines) {
                boolean amountOrderedIsZero = orderLine.getQuantity().isZero();
                if (!amountOrderedIsZero) {
                    return false;
                }
            }
        }

        return listModel.getSubOrders().isEmpty();
    }

    /**
     * Returns false for an empty list.
     */
    public boolean hasPrintableLines() {
        for (OrderLine orderLine : orderLines) {
            if (orderLine.isVisibleOnReceipt()) {
                return true;
            }
        }
        return false;
    }

    public void increaseQuantity() {
        changeQuantity(BigDecimal.ONE);
    }

    public void decreaseQuantity() {
        changeQuantity(BigDecimal.ONE.negate());
    }

    /**
     * On a positive change, stock is checked with old 0 and new equal to the increase, so only the
     * added amount is tested. The line is changed in place only when it is editable and its net
     * unit price still equals the catalog's active net price. A line without a catalog product has
     * no active price, so it always takes the new-line branch.
     */
    public void changeQuantity(BigDecimal increase) {
        OrderLine orderLine = getSelectedOrderLine();
        if (orderLine == null) return;
        if (cardPlugin != null) {
            cardPlugin.preQuantityChange(orderLine);
        }
        if (increase.signum() == 1) {
            checkProductTypeAvailability(orderLine.getProductType(), BigDecimal.ZERO, increase);
        }
        CatalogProductPrice activePrice = orderLine.getCatalogProduct() == null ? null
                : orderLine.getCatalogProduct().getActivePrice(this.getRuleContext());
        boolean currentActivePriceStillTheSameAsOnOrderLine = priceMatches(orderLine, activePrice);
        if (orderLine.isEditable() && currentActivePriceStillTheSameAsOnOrderLine) {
            Quantity newQuantity = orderLine.getQuantity().add(new Quantity(increase, orderLine.getQuantity().getMetric()));
            // Example: quantity 0 decreased by 1 gives -1; without the negative-quantity privilege
            // it is set to 0 instead.
            if (newQuantity.isNegative() && !User.currentUser().hasPrivilege(Privilege.SET_NEGATIVE_QUANTITY_ON_ORDER_LINE)) {
                newQuantity = orderLine.getQuantity().newAmount(BigDecimal.ZERO);
            }
            orderLine.setQuantity(newQuantity);
        } else {
            // The line cannot be changed in place, so a new line with the changed quantity is added.
            orderLine = OrderLine.createFrom(orderLine);
            // The new line's quantity is just the change itself, for example 1 or -1, not the old
            // quantity plus the change.
            orderLine.setQuantity(orderLine.getQuantity().newAmount(increase));
            if (activePrice != null && activePrice.getNetPrice() != null) {
                orderLine.setGrossUnitPrice(activePrice.getGrossPrice());
            }
            addOrderLine(orderLine);
            setSelectedItem(orderLine);
        }
        if (cardPlugin != null) {
            cardPlugin.postQuantityChange(orderLine);
        }
        orderLineChanged(orderLine);
    }

    /**
     * A missing active price never matches. Net prices are compared with both-null counting as
     * equal.
     */
    private boolean priceMatches(OrderLine orderLine, CatalogProductPrice activePrice) {
        return activePrice != null &&
                ObjectUtils.equalOrBothNull(activePrice.getNetPrice(), orderLine.getNetUnitPrice());
    }

    @Override
    public RuleContext getRuleContext() {
        // Built from the header's purchaser party and service points; used by changeQuantity to
        // find the active catalog price.
        return new RuleContext(this.getPurchaserParty(), this.getServicePoints());
    }

    private Customer getPurchaserPartyCustomer() {
        return getPurchaserParty() == null ? null : getPurchaserParty().getCustomer();
    }

    private Party getPurchaserParty() {
        return getPurchaser() == null ? null : getPurchaser().getParty();
    }

    private Set<ServicePoint> getServicePoints() {
        return this.headerPanel.getServicePoints();
    }

    /**
     * Stamps the current user on the line, reports the change to the model and shows the line on
     * the customer display.
     */
    public void orderLineChanged(OrderLine orderLine) {
        orderLine.setLastModifiedUser(User.currentUser());
        this.listModel.elementUpdated(orderLine);
        PosDisplay.getInstance().showOrderLine(orderLine);
    }

    public void addProduct(CatalogProduct catalogProduct, Money grossUnitPrice, TaxType taxType, BigDecimal amount) {
        addProduct(catalogProduct, null, grossUnitPrice, taxType, amount);
    }

    public void addProduct(ProductType product, Money grossUnitPrice, TaxType taxType, BigDecimal amount) {
        addProduct(null, product, grossUnitPrice, taxType, amount);
    }

    /**
     * Exactly one of catalogProduct and productType must be non-null. Either a new line is built,
     * or one unit is added to the last edited line.
     */
    private void addProduct(CatalogProduct catalogProduct, ProductType productType, Money grossUnitPrice, TaxType taxType, BigDecimal amount) {
        assert catalogProduct == null && productType != null || catalogProduct != null && productType == null :
                "catalogProduct or productType must be null, the other must be non-null!";
        // A last edited line that is no longer in the model, for example after removal, is
        // ignored.
        OrderLine lastEditedOrderLine = listModel.indexOf(this.lastEditedOrderLine) == -1 ? null : this.lastEditedOrderLine;
        if (this.shouldCreateNewOrderLine(catalogProduct, productType, grossUnitPrice, taxType, amount, lastEditedOrderLine)) {
            if (catalogProduct != null) {
                decreaseOrderDiscountIfNeeded(catalogProduct);
            }
            final OrderLine orderLine = catalogProduct == null ? new OrderLine(productType,
                    amount, grossUnitPrice, taxType) : new OrderLine(catalogProduct, amount, grossUnitPrice, taxType);
            Quantity tareWeight = ProductUtils.getPackagingWeight(productType == null ?
                    catalogProduct.getProductType() : productType);
            if (tareWeight != null){
                orderLine.setDescription(
                        i18n("OrderLine.TareWeight", "Tare weight: {0}", tareWeight));
            }
            // The new line is added only inside the voucher plugin's callback, so if the callback
            // is not run, nothing is added. The last argument tells the plugin whether the order
            // had no lines yet.
            VoucherPluginFactory.getPlugin().onProductSale(orderLine, this,
                    new OnCodeEnteredSuccessfullyCallback() {
                        @Override
                        public void onEntered(String serialNumberComment) {
                            OrderLine newOrderLine = orderLine;
                            // If the line already has a different non-empty comment, the serial
                            // comment goes onto a copy, which is added instead and leaves the
                            // original's comment untouched.
                            if (!StringUtils.isEmptyOrNull(serialNumberComment)
                                    && !StringUtils.isEmptyOrNull(orderLine.getComment())
                                    && !orderLine.getComment().equals(serialNumberComment)) {
                                newOrderLine = OrderLine.createFrom(orderLine);
                            }
                            newOrderLine.setComment(serialNumberComment);
                            addOrderLine(newOrderLine);
                        }
                    }, orderLines.isEmpty());
        } else {
            // This branch is reached only when the amount is exactly 1, so adding one unit matches
            // the requested amount.
            lastEditedOrderLine.increaseQuantity(BigDecimal.ONE);
            this.orderLineChanged(lastEditedOrderLine);
            this.scrollTo(lastEditedOrderLine);
        }

        showOrHideNoDataText();
    }

    /**
     * Example: an order discount of 15% and a product maximum of 10% show a notice and set the
     * order discount to the product's maximum. A product without a maximum counts as 0%, which
     * removes the order discount. A null order discount counts as 0% and never triggers this.
     */
    private void decreaseOrderDiscountIfNeeded(CatalogProduct product) {
        BigDecimal orderDiscountPercentage = orderDiscount == null ? BigDecimal.ZERO : orderDiscount.getPercentage();
        BigDecimal maxProductDiscountPercentage = product.getMaxDiscount() == null ?
                BigDecimal.ZERO : product.getMaxDiscount().getPercentage();
        if (orderDiscountPercentage.compareTo(maxProductDiscountPercentage) > 0) {
            MgOptionPane.showMessageDialog(this,
                    i18n("OrderLinesTable.DiscountWillBeUpdatedDialog", "You are adding a catalog product with " +
                            "maximum discout less than your current discount.\n Discount will be updated."));
            setOrderDiscount(maxProductDiscountPercentage.compareTo(new BigDecimal(0)) == 0 ?
                    null : product.getMaxDiscount());
        }
    }

    private boolean shouldCreateNewOrderLine(CatalogProduct catalogProduct, ProductType productType,
                                             Money grossUnitPrice, TaxType taxType, BigDecimal amount,
                                             OrderLine lastEditedOrderLine) {
        // Adding to the last edited line is possible only if all of these hold: it exists and is
        // editable, it is for the same product, its gross unit price compares equal (2.50 equals
        // 2.5), its tax type matches with null-safe comparison, it has no comment, and the amount
        // is exactly 1. Example: the same product entered twice at the same price gives one line
        // of quantity 2.
        boolean shouldCreateNewOrderLine = lastEditedOrderLine == null ||
                !lastEditedOrderLine.isEditable() ||
                (catalogProduct == null ? !productType.equals(lastEditedOrderLine.getProductType()) :
                        !catalogProduct.equals(lastEditedOrderLine.getCatalogProduct())) ||
                lastEditedOrderLine.getGrossUnitPrice().compareTo(grossUnitPrice) != 0 ||
                !ObjectUtils.equalOrBothNull((lastEditedOrderLine.getTaxOnLine() == null ? null :
                        lastEditedOrderLine.getTaxOnLine().getTaxType()), taxType) ||
                (lastEditedOrderLine.getComment() != null && !lastEditedOrderLine.getComment().isEmpty()) ||
                amount.compareTo(BigDecimal.ONE) != 0;
        return shouldCreateNewOrderLine;
    }

    /**
     * Scrolls the list so the cell of the given line is visible.
     */
    private void scrollTo(OrderLine ol) {
        int index = listModel.indexOf(ol);
        table.scrollRectToVisible(table.getCellBounds(index, index));
    }

    /**
     * Shows a warning and changes nothing when no line is selected or the line is not editable.
     */
    public void addComment(CatalogComment comment) {
        OrderLine selectedOrderLine = getSelectedOrderLine();
        if (selectedOrderLine == null) {
            MgOptionPane.showMessageDialog(this,
                    i18n("OrderLinesTable.CannotAddCommentWarningMessage",
                            "You cannot add comments if no order lines are selected or the order is empty."),
                    i18n("OrderLinesTable.CannotAddCommentWarningTitle", "Cannot add comment"),
                    MgOptionPane.MessageType.WARNING_MESSAGE);
            return;
        }
        if (!selectedOrderLine.isEditable()) {
            MgOptionPane.showMessageDialog(this,
                    i18n("OrderLinesTable.CannotAddCommentNotEditableWarningMessage",
                            "You cannot add comment because you do not have permission to modify selected line."),
                    i18n("OrderLinesTable.CannotAddCommentNotEditableWarningTitle", "Cannot add comment"),
                    MgOptionPane.MessageType.WARNING_MESSAGE);
            return;
        }

        String currentComment = StringUtils.emptyIfNull(selectedOrderLine.getComment());
        // Example: "no ice" plus "lemon" gives "no ice, lemon". A blank or whitespace-only current
        // comment gets no separator.
        String newComment = currentComment + (currentComment.trim().length() == 0 ? "" : ", ") + comment.getText();
        selectedOrderLine.setComment(newComment);

        orderLineChanged(selectedOrderLine);
    }

    /**
     * Shows a warning when no line is selected; otherwise it adds the properties to the selected
     * or last edited line.
     */
    public void addCustomProperties(Set<CustomProperty> customProperties) {
        OrderLine selectedOrderLine = getSelectedOrderLine();
        if (selectedOrderLine == null) {
            MgOptionPane.showMessageDialog(this,
                    i18n("OrderLinesTable.CannotAddCustomPropertiesWarningMessage",
                            "You cannot add custom properties if no order lines are selected or the order is empty."),
                    i18n("OrderLinesTable.CannotAddCustomPropertiesWarningTitle", "Cannot add custom properties"),
                    MgOptionPane.MessageType.WARNING_MESSAGE);
            return;
        }

        selectedOrderLine.addCustomProperties(customProperties);

        orderLineChanged(selectedOrderLine);
    }

    public void changeCourse(int newCourse) {
        OrderLine selectedOrderLine = getSelectedOrderLine();
        if (selectedOrderLine == null) {
            MgOptionPane.showMessageDialog(this,
                    i18n("OrderLinesTable.CannotChangeCourseWarningMessage",
                            "You cannot set course if no order lines are selected or the order is empty."),
                    i18n("OrderLinesTable.CannotChangeCourseWarningTitle", "Cannot set course"),
                    MgOptionPane.MessageType.WARNING_MESSAGE);
            return;
        }

        // Removing and re-adding puts the line at its new course position, and addOrderLine also
        // makes it the last edited line and clears the selection.
        if (newCourse != selectedOrderLine.getCourse()) {
            selectedOrderLine.setCourse(newCourse);
            listModel.removeElement(selectedOrderLine);
            addOrderLine(selectedOrderLine);
        }
        // Runs even when the course is unchanged, so the line is still stamped with the current
        // user.
        orderLineChanged(selectedOrderLine);
    }

    /**
     * After the insert, the line becomes the last edited one and is scrolled into view. Clearing
     * the selection then hides the actions popup through the selection listener, while
     * getSelectedOrderLine keeps returning this line.
     */
    public void addOrderLine(OrderLine orderLine) {
        addOrderLineInternal(orderLine);
        setLastEditedOrderLine(orderLine);
        scrollTo(orderLine);
        setSelectedItem(null);
        PosDisplay.getInstance().showOrderLine(orderLine);
    }

    /**
     * Inserts the lines without changing the last edited line, the scroll position, the selection
     * or the customer display.
     */
    public void addOrderLines(List<OrderLine> orderLines) {
        for (OrderLine orderLine : orderLines) {
            addOrderLineInternal(orderLine);
        }
    }

    /**
     * With courses, the line goes before the first line of a higher course. Example: courses [1,
     * 1, 2, 3] and a new line of course 2 give index 3, after the existing course-2 line.
     */
    private void addOrderLineInternal(OrderLine orderLine) {
        if (RestaurantUtils.isUsingCourses()) {
            // Keep the lines ordered by course.
            int course = orderLine.getCourse();
            int index = 0;
            for (OrderLine ol : (List<OrderLine>) listModel.getList()) {
                if (course < ol.getCourse()) {
                    break;
                }
                index++;
            }
            listModel.insertElement(orderLine, index);
        } else {
            listModel.addElement(orderLine);
        }
    }

    public void addActionListener(ActionListener actionListener) {
        // Uses JComponent's own listener list, so the listeners live as long as the panel.
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Listeners are called synchronously on the caller's thread, with this panel as the event
     * source.
     */
    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : this.listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    /**
     * Returns the internal list itself, which is the copy list when editable, or null before
     * updateForm.
     */
    public List<OrderLine> getOrderLines() {
        return orderLines;
    }

    public OrderLinesTableHeaderPanel getHeaderPanel() {
        return headerPanel;
    }

    /**
     * The header gets the document first. updateForm then runs before setOrderDiscount so the
     * recomputed total uses the new lines. A null document gives empty lines and sub-orders and no
     * discount.
     */
    public void setDocument(SalesDocument document) {
        headerPanel.setDocument(document);
        if (document == null) {
            updateForm(new ArrayList<OrderLine>(), new ArrayList<Order>());
            setOrderDiscount(null);
        } else {
            updateForm(document.getOrderLines(), document.getSubOrders());
            setOrderDiscount(document.getDiscount());
            String description;
            // A sales order uses its own description; any other document has StringUtils.build
            // called with a newline, the order's description and its own description.
            if (document instanceof SalesOrder) {
                description = document.getDescription();
            } else {
                description = StringUtils.build("\n", document.getOrder().getDescription(), document.getDescription());
            }
            setOrderDescription(description);
        }
    }

    public JScrollPane getScrollPane() {
        return scrollPane;
    }

    public OrderLinesTableTable getList() {
        return table;
    }

    public static void setInstance(@Nullable OrderLinesTable orderLinesTable) {
        // Any previous instance is replaced; null is allowed.
        OrderLinesTable.instance = orderLinesTable;
    }

    public static OrderLinesTable getInstance() {
        return instance;
    }

    public void languageChanged(Language language) {
        // The message is shown only once a list model exists, that is after the first updateForm;
        // the lines themselves are not changed.
        if (listModel != null) {
            UserExceptionDialog.showError("Nazivi in opisi artiklov ne bodo spremenjeni. Spremeniti jih morate ročno.");
        }
    }

    /**
     * The methods that delegate to listModel need updateForm to have run.
     */
    public boolean isSubOrderLine(OrderLine orderLine) {
        return listModel.isSubOrderLine(orderLine);
    }

    public void addSubOrder(Order order) {
        listModel.addSubOrder(order);
    }

    public void removeSubOrder(Order order) {
        listModel.removeSubOrder(order);
    }

    public Collection<Order> getSubOrders() {
        return listModel.getSubOrders();
    }

    public boolean isShowingLastDocumentIssued() {
        // True only when the flag is set and the panel is disabled.
        return showLastDocumentIssuedText && !isEnabled();
    }

    /**
     * Checks run in this order and each throws a UserException on failure: document-type
     * compatibility, emptiness, printable lines, then the saving checks, which test emptiness
     * again before the header checks.
     */
    public void validateOrderBeforeIssuingDocument(DocumentType documentType) {
        checkIfLinesAreValidFor(documentType);
        checkIfEmpty();
        checkIfHasPrintableLines();
        validateOrderBeforeSaving();
    }

    private void checkIfLinesAreValidFor(DocumentType documentType) {
        // Fails only when some line is a purchase product and the document type does not allow
        // purchase products.
        if (OrderLine.containsPurchaseProducts(orderLines) && !documentType.mayContainPurchaseProducts()) {
            throw new UserException(i18n("OrderLinesTable.OrderLinesNotValidForDocument",
                    "Document cannot be issued, since the order lines include some purchase products."));
        }
    }

    private void checkIfHasPrintableLines() {
        if (!hasPrintableLines()) {
            throw new UserException(i18n(
                    "TouchScreenSalesOrderForm.OrderHasNoPrintableLines", "Order has no lines to be printed on receipt!"));
        }
    }

    private void checkIfEmpty() {
        if (isEmpty()) {
            throw new UserException(i18n("TouchScreenSalesOrderForm.OrderIsEmpty", "The order is empty!"));
        }
    }

    /**
     * Also called by validateOrderBeforeIssuingDocument; the header panel adds its own checks
     * after the emptiness check.
     */
    public void validateOrderBeforeSaving() {
        checkIfEmpty();
        headerPanel.validateOrderBeforeSaving();
    }

    public PartySummary getDeliveryReceiver() {
        return headerPanel.getDeliveryReceiver();
    }

    public PartySummary getPurchaser() {
        return headerPanel.getPurchaser();
    }

    public void setPurchaser(PartySummary partySummary, boolean fireEvent) {
        headerPanel.setPurchaser(partySummary, fireEvent);
    }

    public void setDeliveryReceiver(PartySummary deliveryReceiver, boolean fireEvent) {
        headerPanel.setDeliveryReceiver(deliveryReceiver, fireEvent);
    }

    public void setComment(String comment) {
        headerPanel.setComment(comment);
    }

    public void showServicePointSelector(boolean showCancelButton) {
        headerPanel.showServicePointSelector(showCancelButton);
    }

    public void addDiscountButtonActionListener(ActionListener actionListener) {
        headerPanel.getOrderDataButtonsPanel().getDiscountButton().addActionListener(actionListener);
    }

    public void addRedeemCouponButtonActionListener(ActionListener actionListener) {
        headerPanel.getOrderDataButtonsPanel().getRedeemCouponButton().addActionListener(actionListener);
    }

    public void addDiscountLinesButtonActionListener(ActionListener actionListener) {
        headerPanel.getOrderDataButtonsPanel().getDiscountLinesButton().addActionListener(actionListener);
    }

    public Language getLanguage() {
        return headerPanel.getLanguage();
    }

    /**
     * Checks prices of all order lines and updates if necessary,
     * in case of conditional price adjustment rules, such as because of customer.
     */
    public void refreshOrderLinePrices(PartySummary oldPurchaser, PartySummary newPurchaser,
                                       Set<ServicePoint> oldServicePoints, Set<ServicePoint> newServicePoints) {
        // Price changes made here fire no model events, so the total is recomputed and the panel
        // repainted afterwards.
        for (OrderLine orderLine : this.orderLines) {
            refreshOrderLinePrice(orderLine, oldPurchaser, newPurchaser, oldServicePoints, newServicePoints);
        }
        this.updateTotal();
        repaint();
    }

    private void refreshOrderLinePrice(OrderLine orderLine, PartySummary oldPurchaser, PartySummary newPurchaser,
                                       Set<ServicePoint> oldServicePoints, Set<ServicePoint> newServicePoints) {
        // Lines are left alone when their price was entered manually or they have no catalog
        // product.
        if (orderLine.wasPriceEnteredManually()) {
            // The price was entered by the user manually, so we shall not change it
            // due to applied price adjustment rules.
            return;
        }
        if (orderLine.getCatalogProduct() == null) {
            // Only prices of catalog products are refreshed.
            return;
        }


        // Determine old base price:
        RuleContext oldRuleContext = new RuleContext(orderLine.getCreatedTimestamp(), orderLine.getUser(),
                Workstation.currentWorkstation(), getCustomer(oldPurchaser), oldServicePoints);
        CatalogProductPrice oldActivePrice = orderLine.getCatalogProduct().getActivePrice(oldRuleContext);

        // The line is refreshed only if its net price still equals the price active in the old
        // context, using the line's creation time, user, the current workstation, and the old
        // customer and service points. Example: old net 8, line net 8, and a new customer's net 10
        // set the line to the new gross price. A line at net 9 stays unchanged.
        if (priceMatches(orderLine, oldActivePrice)) {
            // This order line has a base price previously in (partially) effect.
            // So refresh price to take into account current context.
            RuleContext newRuleContext = new RuleContext(orderLine.getCreatedTimestamp(), orderLine.getUser(),
                    Workstation.currentWorkstation(), getCustomer(newPurchaser), newServicePoints);
            CatalogProductPrice newActivePrice = orderLine.getCatalogProduct().getActivePrice(newRuleContext);

            if (newActivePrice != null && !priceMatches(orderLine, newActivePrice)) {
                orderLine.setGrossUnitPrice(newActivePrice.getGrossPrice());
            }
        }
    }

    /**
     * Created on first use; the same popup serves every line that may be altered.
     */
    public InformationPopup getActionsPopup() {
        if (actionsPopup == null)
            actionsPopup = createActionsPopup();
        return actionsPopup;
    }

    /**
     * The notice text is taken from the age check when the line's popup is first created; later
     * calls return the cached popup unchanged.
     */
    public InformationPopup getActionsDisabledPopup(OrderLine orderLine) {
        if (!actionsDisabledPopups.containsKey(orderLine)) {
            actionsDisabledPopups.put(orderLine,
                    createActionsDisabledPopup(OrderLineAgeCheck.getInstance().getDisabledText(orderLine)));
        }
        return actionsDisabledPopups.get(orderLine);
    }

    private Customer getCustomer(PartySummary partySummary) {
        // A null summary gives a null customer; otherwise the customer of the summary's party is
        // returned.
        return partySummary == null ? null : partySummary.getParty().getCustomer();
    }

    /**
     * Posluša, če se podatki o elementih v tabeli spremenijo in posodobi skupno vsoto.
     */
    private class UpdateTotalListDataListener implements ListDataListener {

        /**
         * One listener is attached to each model created by updateForm; each event recomputes the
         * whole total.
         */
        public void intervalAdded(ListDataEvent e) {
            updateTotal();
        }

        public void intervalRemoved(ListDataEvent e) {
            updateTotal();
        }

        public void contentsChanged(ListDataEvent e) {
            updateTotal();
        }
    }

    public Quantity getProductQuantityOnStock(ProductType productType) {
        // Loads the workstation's default inventory into the product type's session before asking
        // for the available amount.
        Inventory inventory = HibernateUtils.loadInSession(productType.getSession(),
                Workstation.currentWorkstation().getDefaultInventory());
        // Both what the current lines hold and what removed lines gave back are passed to the
        // amount lookup.
        return productType.getAmountAvailable(inventory, null, getReservedQuantitiesMap(), false, removedQuantities);
    }

    private Map<ProductType, Quantity> getReservedQuantitiesMap() {
        Map<ProductType, Quantity> map = new HashMap<ProductType, Quantity>();
        // While the header shows the last issued document, nothing counts as held and the map
        // stays empty.
        if (!headerPanel.isShowingLastIssuedDocument()) {
            for (OrderLine orderLine : this.getOrderLines()) {
                // New lines count their full quantity; lines with an original count only the
                // change from it. Example: a new line of 2 and a copied line now at 5 whose
                // original was 3 give 2 + (5 - 3) = 4 for that product.
                map.put(orderLine.getProductType(), orderLine.getOriginalOrderLine() == null ?
                        orderLine.getQuantity().add(map.get(orderLine.getProductType())) :
                        orderLine.getQuantity().add(map.get(orderLine.getProductType())).subtract
                                (orderLine.getOriginalOrderLine().getQuantity()));
            }
        }
        return map;
    }

    public void checkProductTypeAvailability(ProductType productType, BigDecimal oldQuantity, BigDecimal newQuantity) {
        NegativeStockSaleOption negativeStockSaleOption = OrganizationUnitSettings.getInstance().getNegativeStockSaleOption();
        // No check when negative stock is allowed, when the product keeps no inventory, or when
        // the quantity does not grow.
        if (negativeStockSaleOption == NegativeStockSaleOption.ALLOWED) {
            return;
        }
        if (productType.getInventoryKeepingMethod() == InventoryKeepingMethod.NO_INVENTORY) return;
        BigDecimal difference = newQuantity.subtract(oldQuantity);
        if (difference.signum() != 1) {
            return;
        }
        Quantity amountOnStock = getProductQuantityOnStock(productType);
        // Example: old 2, new 5 and 2 on stock give a difference of 3, which exceeds 2, so the
        // message reports 2 + 2 = 4. NOT_ALLOWED throws a ValidationException; any other option
        // only shows a warning.
        if (difference.compareTo(amountOnStock.getAmount()) > 0) {
            if (negativeStockSaleOption == NegativeStockSaleOption.NOT_ALLOWED) {
                throw new ValidationException(i18n("OrderLinesTable.NegativeStockSaleException",
                        "You can not sell the required amount because it exceeds amount on stock.\n" +
                                "Amount on stock is only {0}.", amountOnStock.add(oldQuantity)), amountOnStock.add(oldQuantity).getAmount());
            } else {
                MgOptionPane.showMessageDialog(OrderLinesTable.this,
                        i18n("OrderLinesTable.NegativeStockSaleWarning", "Required amount exceeds amount on stock.\n" +
                                "Amount on stock is only {0}.", amountOnStock.add(oldQuantity)),
                        i18n("OrderLinesTable.NegativeStockSaleTitle", "Negative stock sale"), MgOptionPane.MessageType.WARNING_MESSAGE);
            }
        }
    }

    public CardPlugin getCardPlugin() {
        return cardPlugin;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void showPurchaserDialog(PartyFilter filter) {
        headerPanel.showPurchaserDialog(filter);
    }

    public void showPurchaserDialog(PartyFilter filter, Validator<Party> validator) {
        headerPanel.showPurchaserDialog(filter, validator);
    }


    public void hideActionsPopup() {
        // Does nothing if the popup was never created. Hiding it also clears the list selection
        // through the popup's setVisible override.
        if (actionsPopup != null)
            actionsPopup.setVisible(false);
    }

    /**
     * Delegates to the header panel, which owns the purchaser dialog and the change listeners.
     */
    public void closePurchaserDialogIfVisible() {
        headerPanel.closePurchaserDialogIfVisible();
    }

    public void addPurchaserChangedListener(PurchaserChangedListener listener) {
        headerPanel.addPurchaserChangedListener(listener);
    }

    public void addServicePointsChangedListener(ServicePointsChangedListener listener) {
        headerPanel.addServicePointsChangedListener(listener);
    }

    public void addImportAccommodationReservationButtonActionListener(ActionListener actionListener) {
        headerPanel.getOrderDataButtonsPanel().getImportAccommodationReservationButton().addActionListener(actionListener);
    }

}
