/*
 * Shows the lines of one sales order in a touchscreen list, with a header above it and a footer
 * below holding the total and discount, payment method names, description and an optional
 * card-plugin footer. Callers load data through setDocument or updateForm. In editable mode the
 * lines are wrapped in a copy list, and each load builds a fresh list model with a listener that
 * recomputes the total on every add, remove or change. Product adds, quantity changes, comments,
 * course moves and removals all go through that model and then push the affected line or the total
 * to the customer display. Changes are announced to registered ActionListeners with command
 * strings such as "OrderLineSelected" and "TotalUpdated". Stock checks compare each requested
 * increase with the default inventory, adjusted by what this order has reserved and removed.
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

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

import si.quasara.blagajna.KeyboardShortcuts;
import si.quasara.blagajna.card.plugin.CardPlugin;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.vouchers.OnCodeEnteredSuccessfullyCallback;
import si.quasara.blagajna.common.cashregister.vouchers.VoucherPluginFactory;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.exception.UserExceptionDialog;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.OrderDescriptionPanel;
import si.quasara.blagajna.common.gui.TotalPanel;
import si.quasara.blagajna.common.util.RestaurantUtils;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.NegativeStockSaleOption;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.device.posdisplay.PosDisplay;
import si.quasara.blagajna.device.scale.WeightScale;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.OrderLineAgeCheck;
import si.quasara.blagajna.order.data.OrderLineCopyList;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.SalesDocument;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.ManualAmount;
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

/**
 * Acts as a RuleContextProvider, so price lookups made elsewhere can use the purchaser and service
 * points currently chosen in the header.
 */
public class OrderLinesTable extends JPanel implements RuleContextProvider {
    public static final Logger LOG = Logger.getLogger(OrderLinesTable.class);
    private TotalPanel totalPanel = new TotalPanel();
    private OrderDescriptionPanel orderDescriptionPanel;
    private OrderLinesTableTable table;
    /**
     * Replaced on every updateForm. When editable it is an OrderLineCopyList over the caller's
     * list, and updateData(Order) casts it back to that type.
     */
    private List<OrderLine> orderLines;
    /**
     * Read only inside updateForm, where it is passed negated to OrderLineCopyList, so it must be
     * set before the document is loaded to take effect.
     */
    private boolean modificationOfOldLinesEnabled;
    private DiscountLabel discountLabel = new DiscountLabel();
    /**
     * May be null; setDocument, clearDiscounts and decreaseOrderDiscountIfNeeded all store null to
     * mean no order discount.
     */
    private Discount orderDiscount;
    private JPanel totalAndDiscountPanel;
    /**
     * Recomputed by updateTotal: lines with the order discount plus every sub-order's doubly
     * discounted total. totalWithoutDiscount below covers only this table's own lines, without
     * sub-orders.
     */
    private Money total;
    private Money totalWithoutDiscount;
    private OrderLinesTableHeaderPanel headerPanel;
    private boolean showLastDocumentIssuedText;
    private String orderDescription;
    /**
     * Null until the first updateForm. updateTotal and languageChanged check for that; the other
     * methods that use it assume a document has been loaded.
     */
    private OrderLinesTableListModel listModel;
    private JScrollPane scrollPane;
    private MgLabel noDataLabel;
    /**
     * Static slot filled only through setInstance; the constructor does not register itself here.
     */
    private static OrderLinesTable instance;
    private CardPlugin cardPlugin;
    private final boolean readOnly;
    private OrderLineButtonsPanel orderLineButtonsPanel;
    private InformationPopup actionsPopup;
    /**
     * One popup per order line, created the first time a line that may no longer be altered is
     * selected, and kept in the map afterwards.
     */
    private Map<OrderLine, InformationPopup> actionsDisabledPopups = new HashMap<>();
    private boolean actionsPopupEnabled = true;
    /**
     * The line that a repeated add of the same product may increment, and the fallback returned by
     * getSelectedOrderLine when nothing is selected; updateForm and removeOrderLine reset it to
     * null.
     */
    private OrderLine lastEditedOrderLine;
    /**
     * Per product type, the summed original quantities of removed lines that came from the stored
     * order; it is cleared on each updateForm and passed to the stock lookup.
     */
    private Map<ProductType, Quantity> removedQuantities = new HashMap<>();
    /**
     * Amount already paid on the loaded order. While it is non-zero and the order is not
     * completed, the footer also shows total minus this amount.
     */
    private Money paidTotal = Money.ZERO;
    private MgLabel paymentMethodName;
    private JPanel paymentMethodNamePanel;

    public OrderLinesTable(CardPlugin cardPlugin, JStackPanel framePanel, boolean readOnly) {
        super(new BorderLayout(0, 0));
        this.cardPlugin = cardPlugin;
        this.readOnly = readOnly;

        setBorder(BorderFactory.createLineBorder(Color.GRAY));
        putClientProperty("MustRemainOpaque", Boolean.TRUE);
        // Runs before headerPanel and the table exist. updateTotal only reaches the header when
        // paidTotal is non-zero, and paidTotal still starts at zero here, so the call does not
        // touch the header.
        setOrderDiscount(new Discount(new BigDecimal(0)));
        // The overridden setFocusable would delegate to a table that does not exist yet, so the
        // panel's own flag is set through super; later calls route focus to the table.
        super.setFocusable(false);
        headerPanel = new OrderLinesTableHeaderPanel(this, framePanel, readOnly);
        headerPanel.setToolTipText(I18n.i18n("OrderLinesTable.HeaderPanel.ToolTipText", "Shows the number of the current order or document."));
        headerPanel.addActionListener(new ForwardingActionListener(this));
        add(headerPanel, BorderLayout.NORTH);

        totalAndDiscountPanel = new JPanel(new BorderLayout());
        totalAndDiscountPanel.add(totalPanel);
        totalAndDiscountPanel.add(discountLabel, BorderLayout.NORTH);
        totalAndDiscountPanel.setToolTipText(I18n.i18n("OrderLinesTable.TotalAndDiscountPanel", "Shows the order/document discount and grand total."));
        // A press anywhere on the total or discount area acts as a click on the header's discount
        // button.
        totalAndDiscountPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                headerPanel.getOrderDataButtonsPanel().getDiscountButton().doClick();
            }
        });

        // Every setFont call, including ones from look-and-feel updates, enlarges the given font
        // by 1.3, for example 12pt becomes 15.6pt, so the payment method names stay larger than
        // the surrounding text.
        paymentMethodName = new MgLabel() {
            @Override
            public void setFont(Font font) {
                super.setFont(font.deriveFont(font.getSize2D() * 1.3f));
            }
        };
        paymentMethodName.setOpaque(true);
        paymentMethodName.setBackground(Color.WHITE);
        paymentMethodName.setHorizontalAlignment(SwingConstants.RIGHT);
        paymentMethodNamePanel = new JPanel(new BorderLayout());
        paymentMethodNamePanel.setBackground(Color.WHITE);
        paymentMethodNamePanel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
        paymentMethodNamePanel.add(paymentMethodName);

        orderDescriptionPanel = new OrderDescriptionPanel() {
            @Override
            public boolean isOpaque() {
                return true;
            }
        };

        // Must come after the three footer components above are built, because createFooter adds
        // them by field reference.
        add(createFooter(cardPlugin), BorderLayout.SOUTH);

        createTable(readOnly);
        // Needs the table, so it runs after createTable; the footer then matches the list
        // background.
        totalAndDiscountPanel.setBackground(table.getBackground());
        scrollPane = new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(null);
        add(scrollPane, BorderLayout.CENTER);

        QuantityInputHelper quantityManager = new QuantityInputHelper(this);
        quantityManager.install(table);
    }

    public void showOrHideNoDataText() {
    }

    private void createNoDataLabel() {
        noDataLabel = new MgLabel(I18n.i18n("OrderLinesTable.NoDataLabel.Text", "Choose product for new invoice"));
        noDataLabel.setHorizontalAlignment(SwingConstants.CENTER);
        noDataLabel.setOpaque(true);
        noDataLabel.setBackground(Color.WHITE);
        noDataLabel.setForeground(Color.GRAY);
    }

    /**
     * Either argument may be null. The first component is removed from the panel, the second is
     * placed in the centre region, and the layout is revalidated.
     */
    private void swapComponents(Component component1, Component component2) {
        if (component1 != null) {
            remove(component1);
        }
        if (component2 != null) {
            add(component2, BorderLayout.CENTER);
        }
        revalidate();
    }

    /**
     * The popup colour is the table's selection colour with alpha dropped, because Color(int,
     * false) yields a fully opaque colour.
     */
    private InformationPopup createActionsDisabledPopup(String labelText) {
        JLabel label = new JLabel(labelText);
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        InformationPopup popup = new InformationPopup(label, new Color(table.getSelectionBackground().getRGB(), false));
        TouchScreenUtils.decorate(popup);
        return popup;
    }

    /**
     * Builds the single shared popup: the line action buttons plus a large, faint "X" on the right
     * (alpha 32 of 255) that closes it.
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
        closeLabel.setFont(closeLabel.getFont().deriveFont(Font.BOLD).deriveFont(AffineTransform.getScaleInstance(1.8, 1)));
        closeLabel.setFontSizeFactor(1.8f);
        closeLabel.setForeground(new Color(0, 0, 0, 32));
        closeLabel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        panel.add(closeLabel, BorderLayout.EAST);
        final InformationPopup popup = new InformationPopup(panel, new Color(table.getSelectionBackground().getRGB(), false)) {
            // Hiding the popup, by the X or by hideActionsPopup, also clears the table selection,
            // so getSelectedOrderLine then falls back to the last edited line.
            @Override
            public void setVisible(boolean b) {
                super.setVisible(b);
                if (!b) {
                    table.clearSelection();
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
     * Stacks total/discount, payment method names and description vertically; a card-plugin footer
     * is appended only when both the plugin and its created footer are non-null.
     */
    private JPanel createFooter(CardPlugin cardPlugin) {
        JPanel tableFooterPanel = new JPanel();
        tableFooterPanel.setOpaque(false);
        tableFooterPanel.setLayout(new BoxLayout(tableFooterPanel, BoxLayout.Y_AXIS));
        tableFooterPanel.add(totalAndDiscountPanel);
        tableFooterPanel.add(paymentMethodNamePanel);
        tableFooterPanel.add(orderDescriptionPanel);
        if (cardPlugin != null) {
            JComponent cardFooter = cardPlugin.createOrderLinesTableFooter(readOnly);
            if (cardFooter != null) {
                tableFooterPanel.add(cardFooter);
            }
        }
        return tableFooterPanel;
    }

    private void createTable(boolean readOnly) {
        table = new OrderLinesTableTable(this);
        // The quantity shortcut on the focused list is reported to listeners as
        // "OrderLineSelectedWithEnter" instead of changing anything itself.
        table.registerKeyboardAction(new ActionListener() {
                                         @Override
                                         public void actionPerformed(ActionEvent e) {
                                             fireActionPerformed("OrderLineSelectedWithEnter");
                                         }
                                     }, KeyboardShortcuts.QUANTITY, JComponent.WHEN_FOCUSED
        );
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // With nothing selected this returns the last edited line, so the card plugin is
                // told about that line rather than about null.
                OrderLine selectedOrderLine = getSelectedOrderLine();
                if (cardPlugin != null) {
                    cardPlugin.orderLineSelectionChanged(selectedOrderLine);
                }
                if (actionsPopupEnabled) {
                    // A cleared selection hides the popup. A new selection first sets each
                    // button's enabled state for that line, then shows the fitting popup at the
                    // row's bounds and makes the row the last edited line.
                    if (table.getSelectedIndex() == -1) {
                        hideActionsPopup();
                    } else {
                        getOrderLineButtonsPanel().enableOrDisableButtons(selectedOrderLine);
                        getPopup(selectedOrderLine).show(table, table.getCellBounds(table.getSelectedIndex(), table.getSelectedIndex()));
                        setLastEditedOrderLine(table.getSelectedValue());
                    }
                }
                LOG.debug("OrderLineSelected " + table.getSelectedIndex() + " (" + (selectedOrderLine != null ? selectedOrderLine.getProductName() : "") + ")");
                // Fired for every selection event, including clears and when the popup is
                // disabled.
                fireActionPerformed("OrderLineSelected");
            }

            // Lines that OrderLineAgeCheck still allows to change get the shared actions popup;
            // others get a per-line popup that shows only the reason text.
            private InformationPopup getPopup(OrderLine selectedOrderLine) {
                if (OrderLineAgeCheck.getInstance().canBeAltered(selectedOrderLine)) {
                    return OrderLinesTable.this.getActionsPopup();
                } else {
                    return getActionsDisabledPopup(selectedOrderLine);
                }
            }
        });
        // Turns horizontal drags over a selected row into quantity changes. For example, a press
        // at (200,50) and a release at (110,60) moves 90 left (more than 75) and 10 vertically
        // (under 30), so it counts as a left swipe and decreases the quantity.
        table.addMouseListener(new MouseAdapter() {
            public static final int HORIZONTAL_THRESHOLD = 75;
            public static final int VERTICAL_THRESHOLD = 30;
            private Point pressPoint;

            @Override
            public void mousePressed(MouseEvent e) {
                pressPoint = e.getPoint();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Swipes are ignored when the popup feature is off or no row is selected, because
                // the button states were set for the selected row only.
                if (!actionsPopupEnabled || table.getSelectedIndex() == -1) return;
                OrderLineButtonsPanel buttonsPanel = getOrderLineButtonsPanel();
                if (isLeftSwipeGesture(e)) {
                    // Going through the button keeps the swipe subject to the same enabled rules
                    // and listeners as tapping it.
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
                return pressPoint != null && releasePoint.x < pressPoint.x - HORIZONTAL_THRESHOLD && Math.abs(releasePoint.y - pressPoint.y) < VERTICAL_THRESHOLD;
            }

            private boolean isRightSwipeGesture(MouseEvent e) {
                Point releasePoint = e.getPoint();
                return pressPoint != null && releasePoint.x > pressPoint.x + HORIZONTAL_THRESHOLD && Math.abs(releasePoint.y - pressPoint.y) < VERTICAL_THRESHOLD;
            }
        });
        table.setEnabled(!readOnly);
    }

    /**
     * Created lazily and shared by the actions popup and the swipe handler; its actions are passed
     * on to listeners of this table.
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
     * isEmpty and isShowingLastDocumentIssued read this flag, so disabling the panel changes their
     * results as well as input.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        table.setEnabled(enabled);
        headerPanel.setEnabled(enabled);
    }

    @Override
    public void setFocusable(boolean focusable) {
        table.setFocusable(focusable);
    }

    @Override
    public boolean isFocusable() {
        return table.isFocusable();
    }

    public Discount getOrderDiscount() {
        return orderDiscount;
    }

    /**
     * Accepts null; the label and total are refreshed immediately.
     */
    public void setOrderDiscount(@Nullable Discount orderDiscount) {
        this.orderDiscount = orderDiscount;
        discountLabel.setDiscount(orderDiscount);
        updateTotal();
    }

    public void setOrderDescription(String orderDescription) {
        this.orderDescription = orderDescription;
        orderDescriptionPanel.setOrderDescription(orderDescription);
    }

    public String getOrderDescription() {
        return orderDescription;
    }

    @Deprecated
    public boolean isTotalSelected() {
        return false;
    }

    /**
     * Lets actions such as changeQuantity and addComment keep working on the last edited line
     * after the popup has been closed and the selection cleared.
     */
    public OrderLine getSelectedOrderLine() {
        return table.getSelectedValue() == null ? lastEditedOrderLine : table.getSelectedValue();
    }

    public OrderLine getLastEditedOrderLine() {
        return lastEditedOrderLine;
    }

    public void setLastEditedOrderLine(OrderLine lastEditedOrderLine) {
        this.lastEditedOrderLine = lastEditedOrderLine;
        table.repaint();
    }

    @Override
    public boolean requestFocusInWindow() {
        return table.requestFocusInWindow();
    }

    public void setSelectedItem(OrderLine orderLine) {
        table.setSelectedValue(orderLine, true);
    }

    /**
     * Uses the real selection only, unlike getSelectedOrderLine, so nothing happens when the popup
     * has already cleared it.
     */
    public void removeSelectedOrderLine() {
        int selectedIndex = table.getSelectedIndex();
        if (selectedIndex == -1) {
            return;
        }
        removeOrderLine(listModel.getElementAt(selectedIndex));
    }

    public void removeOrderLine(OrderLine orderLine) {
        // Lines that came from the stored order add their original quantity to the per-type total.
        // For example, removing two such lines of one type with originals 2 and 3 leaves 5
        // recorded for that type.
        if (orderLine.getOriginalOrderLine() != null) {
            Quantity currentQuantity = removedQuantities.get(orderLine.getProductType());
            removedQuantities.put(orderLine.getProductType(), currentQuantity == null ? orderLine.getOriginalOrderLine().getQuantity() : currentQuantity.add(orderLine.getOriginalOrderLine().getQuantity()));
        }
        // Removing from the model triggers the listener's updateTotal, so the display below shows
        // the reduced total.
        listModel.removeElement(orderLine);
        if (cardPlugin != null) {
            cardPlugin.orderLineRemoved(orderLine);
        }
        VoucherPluginFactory.getPlugin().onProductRemove(orderLine, this);
        showNewTotalOnPosDisplay();
        setLastEditedOrderLine(null);
        LOG.debug("OrderLineRemoved (" + orderLine.getProductName() + ")");
    }

    /**
     * Recomputes both totals, refreshes the footer and tells listeners with "TotalUpdated". It is
     * called from the model listener, discount and paid-total setters and price refreshes.
     */
    private void updateTotal() {
        Sum<Money> subOrderTotal = new Sum<Money>();
        if (listModel != null) {
            for (Order subOrder : listModel.getSubOrders()) {
                subOrderTotal.add(subOrder.getGrossTotalWithBothDiscounts());
            }
        }

        totalWithoutDiscount = OrderLine.calculateGrossTotal(orderLines, false);
        total = OrderLine.calculateGrossTotal(orderLines, orderDiscount).add(subOrderTotal.getValue());
        totalPanel.setTotal(total);
        // For example, a total of 50 with 20 already paid shows 30 to pay; once the order is
        // completed or nothing is paid, the extra amount is hidden.
        if (!paidTotal.isZero() && !headerPanel.getDocument().getOrder().isCompleted()) {
            totalPanel.setAmountToPay(getMoneyToPay());
        } else {
            totalPanel.setAmountToPay(null);
        }
        fireActionPerformed("TotalUpdated");
    }

    /**
     * Line discounts are changed directly, without model events, so the single updateTotal inside
     * setOrderDiscount(null) is what refreshes the total.
     */
    public void clearDiscounts() {
        if (orderLines != null) {
            for (OrderLine orderLine : orderLines) {
                if (orderLine.getDiscount() != null) {
                    orderLine.setDiscount(null);
                }
            }
        }
        setOrderDiscount(null);
    }

    public Money getTotal() {
        return total;
    }

    /**
     * Uses the total from the last updateTotal, so it is only current after one has run.
     */
    public Money getMoneyToPay() {
        return total.subtract(paidTotal);
    }

    public Money getTotalWithoutDiscount() {
        return totalWithoutDiscount.round();
    }

    public void setModificationOfOldLinesEnabled(boolean enabled) {
        this.modificationOfOldLinesEnabled = enabled;
    }

    public void updateForm(List<OrderLine> orderLines) {
        updateForm(orderLines, Collections.<Order>emptySet());
    }

    /**
     * Each call builds a new model and attaches a new total listener to it. It also forgets the
     * last edited line and the removed quantities, so stock adjustments start fresh for every
     * load.
     */
    public void updateForm(List<OrderLine> orderLines, Collection<Order> subOrders) {
        if (readOnly) {
            this.orderLines = orderLines;
        } else {
            this.orderLines = new OrderLineCopyList(orderLines, !modificationOfOldLinesEnabled);
        }
        listModel = new OrderLinesTableListModel(this.orderLines, subOrders);
        table.setModel(listModel);
        table.getModel().addListDataListener(new UpdateTotalListDataListener());
        setLastEditedOrderLine(null);
        removedQuantities.clear();
        updateTotal();
    }

    /**
     * Replaces the contents of the given list with the lines currently shown; it does nothing if
     * no document has been loaded.
     */
    public void updateData(List<OrderLine> orderLines) {
        if (this.orderLines != null) {
            orderLines.clear();
            orderLines.addAll(this.orderLines);
        }
    }

    /**
     * Before writing anything, checks each shown line's product type: the quantity on the stored
     * order is the old amount and the table's quantity the new one, ignoring reservations. A
     * ValidationException thrown here leaves the order unchanged; after the header data is copied,
     * the copies replace the originals.
     */
    public void updateData(Order order) {
        for (OrderLine orderLine : orderLines) {
            ProductType productType = orderLine.getProductType();
            checkProductTypeAvailability(productType, calculateTotalQuantity(order.getOrderLines(), productType), calculateTotalQuantity(orderLines, productType), true);
        }
        headerPanel.updateData(order);
        ((OrderLineCopyList) orderLines).replaceOriginalsWithCopies(order.getOrderLines());
    }

    /**
     * Sums the raw amounts of the lines with this product type, regardless of metric; for example,
     * lines of 2 and 1.5 give 3.5.
     */
    private BigDecimal calculateTotalQuantity(List<OrderLine> lines, ProductType productType) {
        BigDecimal amount = BigDecimal.ZERO;
        for (OrderLine orderLine : lines) {
            if (orderLine.getProductType().equals(productType)) amount = amount.add(orderLine.getQuantity().getAmount());
        }
        return amount;
    }

    public boolean isEmpty() {
        return isEmpty(true);
    }

    /**
     * With checkIfEditing set and the panel disabled, the line check is skipped. Otherwise a line
     * with zero quantity counts as deleted, so lines of 0 and 0 plus no sub-orders is empty, while
     * any non-zero line makes it non-empty.
     */
    public boolean isEmpty(boolean checkIfEditing) {
        if (!checkIfEditing || isEnabled()) {
            for (final OrderLine orderLine : orderLines) {
                final boolean amountOrderedIsZero = orderLine.getQuantity().isZero();
                if (!amountOrderedIsZero)
                    return false; // there is at least one order line that is not deleted
            }
        }
        // we arrive here if all the order lines have a zero amount,
        // or if the order has no lines,
        // or if list is disabled (i.e. order is not being edited)
        return listModel.getSubOrders().isEmpty();
    }

    public boolean hasPrintableLines() {
        for (OrderLine orderLine : orderLines) {
            if (orderLine.isVisibleOnReceipt()) return true;
        }
        return false;
    }

    public boolean hasExternallyCreatedLines() {
        for (OrderLine orderLine : orderLines) {
            if (orderLine.isExternal()) return true;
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
     * Works on the selected line or, failing that, the last edited one. Only increases are checked
     * against stock, as old 0 and new equal to the increase.
     */
    public void changeQuantity(BigDecimal increase) {
        OrderLine orderLine = getSelectedOrderLine();
        if (orderLine == null) {
            return;
        }
        if (cardPlugin != null) {
            cardPlugin.preQuantityChange(orderLine);
        }
        if (increase.signum() == 1) {
            checkProductTypeAvailability(orderLine.getProductType(), BigDecimal.ZERO, increase);
        }
        CatalogProductPrice activePrice = orderLine.getCatalogProduct() == null ? null : orderLine.getCatalogProduct().getActivePrice(getRuleContext());
        // Lines with no catalog product or no active price never match, so they always take the
        // new-line branch below.
        boolean currentActivePriceStillTheSameAsOnOrderLine = priceMatches(orderLine, activePrice);
        if (orderLine.isEditable() && currentActivePriceStillTheSameAsOnOrderLine) {
            Quantity newQuantity = orderLine.getQuantity().add(new Quantity(increase, orderLine.getQuantity().getMetric()));
            // Without the privilege a drop below zero is clamped to zero; for example, 0 minus 1
            // gives -1 and is stored as 0.
            if (newQuantity.isNegative() && !User.currentUser().hasPrivilege(Privilege.SET_NEGATIVE_QUANTITY_ON_ORDER_LINE)) {
                newQuantity = orderLine.getQuantity().newAmount(BigDecimal.ZERO);
            }
            orderLine.setQuantity(newQuantity);
        } else {
            // A line that cannot be edited in place, or whose price no longer matches, is left
            // alone. A copy holding just the change (for example -1) is added, priced at the
            // current gross price when the active price has a net price.
            orderLine = OrderLine.createFrom(orderLine);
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
        // In the copy branch this refers to the new line, which addOrderLine has already sent to
        // the display; it is stamped and refreshed again here.
        orderLineChanged(orderLine);
    }

    /**
     * Compares net prices, treating two nulls as equal, and returns false when there is no active
     * price.
     */
    private boolean priceMatches(OrderLine orderLine, CatalogProductPrice activePrice) {
        return activePrice != null && ObjectUtils.equalOrBothNull(activePrice.getNetPrice(), orderLine.getNetUnitPrice());
    }

    @Override
    public RuleContext getRuleContext() {
        // Unlike refreshOrderLinePrice, this context takes only the purchaser party and service
        // points from the header, not a line's timestamp, user or workstation.
        return new RuleContext(getPurchaserParty(), getServicePoints());
    }

    private Customer getPurchaserPartyCustomer() {
        return getPurchaserParty() == null ? null : getPurchaserParty().getCustomer();
    }

    private Party getPurchaserParty() {
        return getPurchaser() == null ? null : getPurchaser().getParty();
    }

    private Set<ServicePoint> getServicePoints() {
        return headerPanel.getServicePoints();
    }

    /**
     * The current user is stamped first. The model update comes before the display call, so a
     * total recomputed by the model's listener is what the display shows.
     */
    public void orderLineChanged(OrderLine orderLine) {
        orderLine.setLastModifiedUser(User.currentUser());
        listModel.elementUpdated(orderLine);
        showLineOnPosDisplay(orderLine);
    }

    public void addProduct(CatalogProduct product, Money grossUnitPrice, TaxType taxType, BigDecimal amount) {
        addProduct(product, null, grossUnitPrice, taxType, amount);
    }

    public void addProduct(ProductType product, Money grossUnitPrice, TaxType taxType, BigDecimal amount) {
        addProduct(null, product, grossUnitPrice, taxType, amount);
    }

    private void addProduct(CatalogProduct catalogProduct, ProductType productType, Money grossUnitPrice, TaxType taxType, BigDecimal amount) {
        // Exactly one of the two must be non-null; the public overloads pass null for the other.
        assert (catalogProduct == null && productType != null) || (catalogProduct != null && productType == null) : "catalogProduct or productType must be null, the other must be non-null!";
        // The last edited line counts only while it is still in the model, for example not after
        // it was removed.
        OrderLine lastEditedOrderLine = listModel.indexOf(this.lastEditedOrderLine) == -1 ? null : this.lastEditedOrderLine;
        if (shouldCreateNewOrderLine(catalogProduct, productType, grossUnitPrice, taxType, amount, lastEditedOrderLine)) {
            if (catalogProduct != null) {
                decreaseOrderDiscountIfNeeded(catalogProduct);
            }
            final OrderLine orderLine = catalogProduct == null ? new OrderLine(productType, amount, grossUnitPrice, taxType) : new OrderLine(catalogProduct, amount, grossUnitPrice, taxType);
            updateLineDescription(amount, orderLine);
            // The line is added only when the voucher plugin calls onEntered. If that call carries
            // a non-empty comment that differs from a non-empty comment already on the line, a
            // copy receives it and only the copy is added.
            VoucherPluginFactory.getPlugin().onProductSale(orderLine, this, new OnCodeEnteredSuccessfullyCallback() {
                @Override
                public void onEntered(String serialNumberComment) {
                    OrderLine newOrderLine = orderLine;
                    if (!StringUtils.isEmptyOrNull(serialNumberComment) && !StringUtils.isEmptyOrNull(orderLine.getComment()) && !orderLine.getComment().equals(serialNumberComment)) {
                        newOrderLine = OrderLine.createFrom(orderLine);
                    }
                    newOrderLine.setComment(serialNumberComment);
                    addOrderLine(newOrderLine);
                }
            }, orderLines.isEmpty());
        } else {
            // Repeated single adds of the same product merge into the last edited line by adding
            // one unit, instead of creating a new line.
            lastEditedOrderLine.increaseQuantity(BigDecimal.ONE);
            orderLineChanged(lastEditedOrderLine);
            scrollTo(lastEditedOrderLine);
        }
        showOrHideNoDataText();
    }

    public void updateLineDescription(BigDecimal amount, OrderLine orderLine) {
        updateLineDescription(orderLine.getGrossUnitPrice(), amount, orderLine);
    }

    /**
     * Applies only to catalog products sold by weighing. With a tare set and a manually typed
     * weight, the description becomes the tare text, then ", ", then the manual-weight text; scale
     * weighing is assumed unless the amount is a ManualAmount.
     */
    private void updateLineDescription(Money grossUnitPrice, BigDecimal amount, OrderLine orderLine) {
        if (orderLine.getCatalogProduct() != null && orderLine.getCatalogProduct().isSoldByWeighing()) {
            ProductType productType = orderLine.getProductType();
            boolean isTareSet = ProductUtils.isTareSet(productType);
            boolean manuallyEnteredWeight = amount instanceof ManualAmount;
            orderLine.setDescription((isTareSet ? I18n.i18n("OrderLine.TareWeight", "Tare weight: {0}", ProductUtils.getTareWeight(productType)) : "")
                                        + (manuallyEnteredWeight ? ((isTareSet ? ", " : "") + I18n.i18n("OrderLine.ManuallyEnteredWeight", "Manually entered weight")) : "")
            );
            orderLine.setWeightedByScale(!manuallyEnteredWeight);
            // Shows the unit price per metric code and either net weight (tare set) or weight,
            // built from the same amount.
            orderLine.setTransientComment(I18n.i18n("OrderLine.UnitPrice", "Unit price: {0}/{1}", I18n.i18n(grossUnitPrice), productType.getMetric().getCode())
                                                       + ", " + (isTareSet ? I18n.i18n("OrderLine.NetWeight", "Net weight:") : I18n.i18n("OrderLine.Weight", "Weight:")) + " " + I18n.i18n(new Quantity(amount, productType.getMetric())));
        }
    }

    /**
     * A missing order discount or product maximum counts as 0. For example, an order discount of
     * 15% on a product allowing at most 10% shows a dialog and lowers the order discount to that
     * 10%. A zero maximum removes the order discount entirely.
     */
    private void decreaseOrderDiscountIfNeeded(CatalogProduct product) {
        BigDecimal orderDiscountPercentage = orderDiscount == null ? BigDecimal.ZERO : orderDiscount.getPercentage();
        BigDecimal maxProductDiscountPercentage = product.getMaxDiscount() == null ? BigDecimal.ZERO : product.getMaxDiscount().getPercentage();
        if (orderDiscountPercentage.compareTo(maxProductDiscountPercentage) > 0) {
            MgOptionPane.showMessageDialog(this, I18n.i18n("OrderLinesTable.DiscountWillBeUpdatedDialog", "You are adding a catalog product with maximum discout less than your current discount.\n Discount will be updated."));
            setOrderDiscount(maxProductDiscountPercentage.compareTo(new BigDecimal(0)) == 0 ? null : product.getMaxDiscount());
        }
    }

    /**
     * The last line is reused only when it is editable and has the same product, a gross price
     * equal by compareTo (so 2.0 equals 2.00) and the same tax type. It must also have no comment,
     * and the amount must be exactly 1. Scanning one item twice gives quantity 2, while a weighed
     * 0.5 always gets its own line.
     */
    private boolean shouldCreateNewOrderLine(CatalogProduct catalogProduct, ProductType productType, Money grossUnitPrice, TaxType taxType, BigDecimal amount, OrderLine lastEditedOrderLine) {
        return lastEditedOrderLine == null ||
               !lastEditedOrderLine.isEditable() ||
               (catalogProduct == null ? !productType.equals(lastEditedOrderLine.getProductType()) : !catalogProduct.equals(lastEditedOrderLine.getCatalogProduct())) ||
               lastEditedOrderLine.getGrossUnitPrice().compareTo(grossUnitPrice) != 0 ||
               !ObjectUtils.equalOrBothNull(lastEditedOrderLine.getTaxOnLine() == null ? null : lastEditedOrderLine.getTaxOnLine().getTaxType(), taxType) ||
               (lastEditedOrderLine.getComment() != null && !lastEditedOrderLine.getComment().isEmpty()) ||
               amount.compareTo(BigDecimal.ONE) != 0;
    }

    private void scrollTo(OrderLine ol) {
        int index = listModel.indexOf(ol);
        table.scrollRectToVisible(table.getCellBounds(index, index));
    }

    public void addComment(CatalogComment comment) {
        OrderLine selectedOrderLine = getSelectedOrderLine();
        if (selectedOrderLine == null) {
            MgOptionPane.showMessageDialog(this,
                                                 I18n.i18n("OrderLinesTable.CannotAddCommentWarningMessage",
                                                           "You cannot add comments if no order lines are selected or the order is empty."),
                                                 I18n.i18n("OrderLinesTable.CannotAddCommentWarningTitle", "Cannot add comment"),
                                                 MgOptionPane.MessageType.WARNING_MESSAGE);
            return;
        }
        if (!selectedOrderLine.isEditable()) {
            MgOptionPane.showMessageDialog(this,
                                                 I18n.i18n("OrderLinesTable.CannotAddCommentNotEditableWarningMessage",
                                                           "You cannot add comment because you do not have permission to modify selected line."),
                                                 I18n.i18n("OrderLinesTable.CannotAddCommentNotEditableWarningTitle", "Cannot add comment"),
                                                 MgOptionPane.MessageType.WARNING_MESSAGE);
            return;
        }
        String currentComment = StringUtils.emptyIfNull(selectedOrderLine.getComment());
        // Appends with a comma unless the old comment is blank; for example, "no ice" plus "lemon"
        // becomes "no ice, lemon".
        String newComment = currentComment + (currentComment.trim().length() == 0 ? "" : ", ") + comment.getText();
        selectedOrderLine.setComment(newComment);
        orderLineChanged(selectedOrderLine);
    }

    public void changeCourse(int newCourse) {
        OrderLine selectedOrderLine = getSelectedOrderLine();
        if (selectedOrderLine == null) {
            MgOptionPane.showMessageDialog(this,
                    I18n.i18n("OrderLinesTable.CannotChangeCourseWarningMessage",
                    "You cannot set course if no order lines are selected or the order is empty."),
                    I18n.i18n("OrderLinesTable.CannotChangeCourseWarningTitle", "Cannot set course"),
                    MgOptionPane.MessageType.WARNING_MESSAGE);
            return;
        }
        // Removing and re-adding makes addOrderLineInternal place the line among its new course.
        // It also makes the line the last edited one and clears the selection.
        if (newCourse != selectedOrderLine.getCourse()) {
            selectedOrderLine.setCourse(newCourse);
            listModel.removeElement(selectedOrderLine);
            addOrderLine(selectedOrderLine);
        }
        orderLineChanged(selectedOrderLine);
    }

    /**
     * Marks the line as last edited, then clears the selection; JList.setSelectedValue(null, ...)
     * clears it, which hides the popup. Later actions then fall back to this line.
     */
    public void addOrderLine(OrderLine orderLine) {
        addOrderLineInternal(orderLine);
        setLastEditedOrderLine(orderLine);
        scrollTo(orderLine);
        setSelectedItem(null);
        showLineOnPosDisplay(orderLine);
        LOG.debug("OrderLineAdded (" + orderLine.getProductName() + ")");
    }

    /**
     * With a weight scale enabled and a customer display type configured, output goes through the
     * scale device; otherwise it goes straight to the customer display.
     */
    private void showNewTotalOnPosDisplay() {
        if (WeightScale.isEnabled() && Workstation.currentWorkstation().getPosDisplayType() != null) {
            WeightScale.getInstance().showIntermediateAmountOnPosDisplay(getTotal());
        } else {
            PosDisplay.getInstance().showTotal(getTotal());
        }
    }

    private void showLineOnPosDisplay(OrderLine orderLine) {
        if (WeightScale.isEnabled() && Workstation.currentWorkstation().getPosDisplayType() != null) {
            WeightScale.getInstance().showNonWeighingProductOnPosDisplay(orderLine, getTotal());
        } else {
            PosDisplay.getInstance().showOrderLine(orderLine, getTotal());
        }
    }

    /**
     * Adds in bulk without the display, last-edited, scrolling or selection updates that
     * addOrderLine performs; the model listener still refreshes the total.
     */
    public void addOrderLines(List<OrderLine> orderLines) {
        for (OrderLine orderLine : orderLines) {
            addOrderLineInternal(orderLine);
        }
    }

    /**
     * Puts the lines at the top in the given order, without course placement; for example, [a, b]
     * becomes a, b, then the existing lines.
     */
    public void insertOrderLines(List<OrderLine> orderLines) {
        int index = 0;
        for (OrderLine orderLine : orderLines) {
            listModel.insertElement(orderLine, index++);
        }
    }

    /**
     * With courses, the line goes after every line whose course is not greater than its own. For
     * example, courses [1, 1, 2, 3] with a new course 2 inserts at index 3, before the 3. This
     * keeps the order right only if the list is already sorted by course.
     */
    private void addOrderLineInternal(OrderLine orderLine) {
        if (RestaurantUtils.isUsingCourses()) {
            final int course = orderLine.getCourse();
            int index = 0;
            for (OrderLine ol : listModel.getList()) {
                if (course < ol.getCourse())
                    break;
                index++;
            }
            listModel.insertElement(orderLine, index);
            return;
        }

        listModel.addElement(orderLine);
    }

    public void addActionListener(ActionListener actionListener) {
        // Uses JComponent's listenerList, so these listeners sit alongside any other Swing
        // listeners on this panel.
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Runs synchronously on the calling thread, handing the same event to each listener in turn.
     */
    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    public List<OrderLine> getOrderLines() {
        return orderLines;
    }

    public OrderLinesTableHeaderPanel getHeaderPanel() {
        return headerPanel;
    }

    public void setDocument(SalesDocument document) {
        // The header gets the document first, because updateTotal reads the order's completed flag
        // through it once paidTotal is non-zero.
        headerPanel.setDocument(document);
        setPaidTotal(document == null ? Money.ZERO : document.getOrder().getPaidTotal());
        // Hidden on each load; only an invoice whose order has payments shows it again.
        paymentMethodNamePanel.setVisible(false);
        if (document == null) {
            // Without a document the table is emptied and the discount and description are
            // cleared.
            updateForm(new ArrayList<OrderLine>(), new ArrayList<Order>());
            setOrderDiscount(null);
            setOrderDescription(null);
        } else {
            updateForm(document.getOrderLines(), document.getSubOrders());
            setOrderDiscount(document.getDiscount());
            if (document.getDocumentType().equals(DocumentType.INVOICE)) {
                setPaymentMethodName(document.getOrder());
            }
            String description;
            // A sales order uses only its own description; other documents combine the order's
            // description and the document's with "\n" as separator.
            if (document instanceof SalesOrder) {
                description = document.getDescription();
            } else {
                description = StringUtils.build("\n", document.getOrder().getDescription(), document.getDescription());
            }
            setOrderDescription(description);
        }
    }

    private void setPaymentMethodName(Order order) {
        Set<Payment> orderPayments = order.getPayments();
        if (!orderPayments.isEmpty()) {
            paymentMethodNamePanel.setVisible(true);
            // Joins each payment's paymentMethodName with ", ". With no payments the panel stays
            // hidden and the old text stays in the label.
            String paymentMethodNames = StringUtils.build(orderPayments, ", ", ", ", "paymentMethodName");
            paymentMethodName.setText(paymentMethodNames);
        }
    }

    public void setPaidTotal(Money paidTotal) {
        this.paidTotal = paidTotal;
        updateTotal();
    }

    public JScrollPane getScrollPane() {
        return scrollPane;
    }

    public OrderLinesTableTable getList() {
        return table;
    }
    
    public static void setInstance(@Nullable OrderLinesTable orderLinesTable) {
        instance = orderLinesTable;
    }
    
    public static OrderLinesTable getInstance() {
        return instance;
    }

    /**
     * Only shows a fixed message, not passed through I18n, when a document is loaded; the shown
     * lines keep their names and descriptions.
     */
    public void languageChanged(Language language) {
        if (listModel != null) {
            UserExceptionDialog.showError("Nazivi in opisi artiklov ne bodo spremenjeni. Spremeniti jih morate ročno.");
        }
    }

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

    /**
     * True only when that text was requested and the panel is disabled, that is, when no order is
     * being edited.
     */
    public boolean isShowingLastDocumentIssued() {
        return showLastDocumentIssuedText && !isEnabled();
    }

    /**
     * The checks run in this order and each throws a UserException, so the first failure's message
     * is shown. The emptiness check runs a second time inside validateOrderBeforeSaving.
     */
    public void validateOrderBeforeIssuingDocument(DocumentType documentType) {
        checkIfLinesAreValidFor(documentType);
        checkIfEmpty();
        checkIfHasPrintableLines();
        validateOrderBeforeSaving();
    }

    private void checkIfLinesAreValidFor(DocumentType documentType) {
        if (OrderLine.containsPurchaseProducts(orderLines) && !documentType.mayContainPurchaseProducts()) {
            throw new UserException(I18n.i18n("OrderLinesTable.OrderLinesNotValidForDocument", "Document cannot be issued, since the order lines include some purchase products."));
        }
    }

    private void checkIfHasPrintableLines() {
        if (!hasPrintableLines()) {
            throw new UserException(I18n.i18n("TouchScreenSalesOrderForm.OrderHasNoPrintableLines", "Order has no lines to be printed on receipt!"));
        }
    }

    private void checkIfEmpty() {
        if (isEmpty()) {
            throw new UserException(I18n.i18n("TouchScreenSalesOrderForm.OrderIsEmpty", "The order is empty!"));
        }
    }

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
     * Prices are changed on the lines directly, without model events, so the total and repaint are
     * done here once after the loop.
     */
    public void refreshOrderLinePrices(PartySummary oldPurchaser, PartySummary newPurchaser, Set<ServicePoint> oldServicePoints, Set<ServicePoint> newServicePoints) {
        for (OrderLine orderLine : orderLines) {
            refreshOrderLinePrice(orderLine, oldPurchaser, newPurchaser, oldServicePoints, newServicePoints);
        }
        updateTotal();
        repaint();
    }

    /**
     * Manually priced lines and lines without a catalog product are skipped. A line is repriced
     * only if it still carries the price the old purchaser and service points gave, so
     * individually changed prices survive.
     */
    private void refreshOrderLinePrice(OrderLine orderLine, PartySummary oldPurchaser, PartySummary newPurchaser, Set<ServicePoint> oldServicePoints, Set<ServicePoint> newServicePoints) {
        if (orderLine.wasPriceEnteredManually()) return;
        if (orderLine.getCatalogProduct() == null) return;
        // Both contexts use the line's own creation time and user, so only the purchaser and the
        // service points differ between the old and new lookup. For example, a line at net 10
        // whose old lookup gives 10 and new lookup 8 takes the new gross price; a line at 9 is
        // left alone.
        RuleContext oldRuleContext = new RuleContext(orderLine.getCreatedTimestamp(), orderLine.getUser(), Workstation.currentWorkstation(), getCustomer(oldPurchaser), oldServicePoints);
        CatalogProductPrice oldActivePrice = orderLine.getCatalogProduct().getActivePrice(oldRuleContext);
        if (priceMatches(orderLine, oldActivePrice)) {
            RuleContext newRuleContext = new RuleContext(orderLine.getCreatedTimestamp(), orderLine.getUser(), Workstation.currentWorkstation(), getCustomer(newPurchaser), newServicePoints);
            CatalogProductPrice newActivePrice = orderLine.getCatalogProduct().getActivePrice(newRuleContext);
            if (newActivePrice != null && !priceMatches(orderLine, newActivePrice)) {
                orderLine.setGrossUnitPrice(newActivePrice.getGrossPrice());
            }
        }
    }

    public InformationPopup getActionsPopup() {
        if (actionsPopup == null) {
            actionsPopup = createActionsPopup();
        }
        return actionsPopup;
    }

    /**
     * Keyed by the OrderLine object, so the reason text is computed once, when the line is first
     * selected.
     */
    public InformationPopup getActionsDisabledPopup(OrderLine orderLine) {
        if (!actionsDisabledPopups.containsKey(orderLine)) {
            actionsDisabledPopups.put(orderLine, createActionsDisabledPopup(OrderLineAgeCheck.getInstance().getDisabledText(orderLine)));
        }
        return actionsDisabledPopups.get(orderLine);
    }

    /**
     * A non-null summary is expected to have a party.
     */
    private Customer getCustomer(PartySummary partySummary) {
        return partySummary == null ? null : partySummary.getParty().getCustomer();
    }

    /**
     * Every model event, whether add, remove or update, recomputes the total, which keeps the
     * footer in step with the list.
     */
    private class UpdateTotalListDataListener implements ListDataListener {
        @Override
        public void intervalAdded(ListDataEvent e) {
            updateTotal();
        }

        @Override
        public void intervalRemoved(ListDataEvent e) {
            updateTotal();
        }

        @Override
        public void contentsChanged(ListDataEvent e) {
            updateTotal();
        }
    }

    public Quantity getProductQuantityOnStock(ProductType productType) {
        return getProductQuantityOnStock(productType, false);
    }

    /**
     * Reads availability from the workstation's default inventory, loaded in the product type's
     * own session. With the flag set, both the reservation and the removal adjustments are
     * replaced by empty maps.
     */
    public Quantity getProductQuantityOnStock(ProductType productType, boolean ignoreReservedAndRemoved) {
        Inventory inventory = HibernateUtils.loadInSession(productType.getSession(), Workstation.currentWorkstation()
                                                                                                                            .getDefaultInventory());
        return productType.getAmountAvailable(inventory, null,
                                              ignoreReservedAndRemoved ? Collections.<ProductType,Quantity>emptyMap() : getReservedQuantitiesMap(), false, ignoreReservedAndRemoved ? Collections.<ProductType, Quantity>emptyMap() : removedQuantities);
    }

    /**
     * Per product type, the net change this table makes: its quantity, minus the original quantity
     * for lines from the stored order. For example, a stored line raised from 2 to 5 reserves 3,
     * and a new line of 1 adds 1, giving 4. The map stays empty while the header shows the last
     * issued document.
     */
    private Map<ProductType, Quantity> getReservedQuantitiesMap() {
        Map<ProductType, Quantity> map = new HashMap<ProductType, Quantity>();
        if (!headerPanel.isShowingLastIssuedDocument()) {
            for (OrderLine orderLine : getOrderLines()) {
                map.put(orderLine.getProductType(), orderLine.getOriginalOrderLine() == null ? orderLine.getQuantity().add(map.get(orderLine.getProductType())) : orderLine.getQuantity().add(map.get(orderLine.getProductType())).subtract(orderLine.getOriginalOrderLine().getQuantity()));
            }
        }
        return map;
    }

    public void checkProductTypeAvailability(ProductType productType, BigDecimal oldQuantity, BigDecimal newQuantity) {
        checkProductTypeAvailability(productType, oldQuantity, newQuantity, false);
    }

    /**
     * Skips the check when negative stock is allowed and the product is not on transient stock,
     * when the product keeps no inventory, or when the quantity does not grow.
     */
    public void checkProductTypeAvailability(ProductType productType, BigDecimal oldQuantity, BigDecimal newQuantity, boolean ignoreReservedAndRemoved) {
        NegativeStockSaleOption negativeStockSaleOption = OrganizationUnitSettings.getInstance().getNegativeStockSaleOption();
        boolean usesTransientlyStock = GlobalSettings.getInstance().isTransientlyStockInUse() && productType.isTransientlyStockInUse();
        if (negativeStockSaleOption == NegativeStockSaleOption.ALLOWED && !usesTransientlyStock) return;
        if (productType.getInventoryKeepingMethod() == InventoryKeepingMethod.NO_INVENTORY) return;
        BigDecimal difference = newQuantity.subtract(oldQuantity);
        if (difference.signum() != 1) return;
        Quantity amountOnStock = getProductQuantityOnStock(productType, ignoreReservedAndRemoved);
        // For example, old 2 and new 5 give a difference of 3. With 1 available, 3 exceeds 1, so
        // the message reports 1 + 2 = 3 on stock. Strict settings or transient stock throw; any
        // other option shows a warning and lets the change go ahead.
        if (difference.compareTo(amountOnStock.getAmount()) > 0) {
            if (negativeStockSaleOption == NegativeStockSaleOption.NOT_ALLOWED || usesTransientlyStock) {
                throw new ValidationException(I18n.i18n("OrderLinesTable.NegativeStockSaleException", "You can not sell the required amount because it exceeds amount on stock.\nAmount on stock is only {0}.", amountOnStock.add(oldQuantity)), amountOnStock.add(oldQuantity).getAmount());
            }
            MgOptionPane.showMessageDialog(this, I18n.i18n("OrderLinesTable.NegativeStockSaleWarning", "Required amount exceeds amount on stock.\nAmount on stock is only {0}.", amountOnStock.add(oldQuantity)), I18n.i18n("OrderLinesTable.NegativeStockSaleTitle", "Negative stock sale"), MgOptionPane.MessageType.WARNING_MESSAGE);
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

    /**
     * Does nothing before the popup exists; hiding it also clears the table selection through its
     * setVisible override.
     */
    public void hideActionsPopup() {
        if (actionsPopup != null) {
            actionsPopup.setVisible(false);
        }
    }

    public void closePurchaserDialogIfVisible() {
        headerPanel.closePurchaserDialogIfVisible();
    }

    public void addPurchaserChangedListener(PurchaserChangedListener listener) {
        headerPanel.addPurchaserChangedListener(listener);
    }

    public void addServicePointsChangedListener(ServicePointsChangedListener listener) {
        headerPanel.addServicePointsChangedListener(listener);
    }

    /**
     * The same listener is attached to two header buttons, the accommodation reservation import
     * and the guest list.
     */
    public void addAccommodationReservationButtonActionListener(ActionListener actionListener) {
        headerPanel.getOrderDataButtonsPanel().getImportAccommodationReservationButton().addActionListener(actionListener);
        headerPanel.getOrderDataButtonsPanel().getReservationGuestListButton().addActionListener(actionListener);
    }
}
