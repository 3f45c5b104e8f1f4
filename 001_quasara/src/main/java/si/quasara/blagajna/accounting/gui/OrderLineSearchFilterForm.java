/*
 * Builds a Swing search form for order lines and turns the user's choices into one Hibernate HQL
 * query that returns StandaloneOrderLinesTable.OrderLineSummary rows. The constructor lays out the
 * widgets, wires their listeners and hands the buttons panel and advanced panel to the JFilter
 * base through initFilter. addNotify opens a form-owned Hibernate session and refills the tax-type
 * combo, and removeNotify closes that session. getList, the base-class hook that receives its own
 * session, checks the inputs and then concatenates optional WHERE clauses. Each clause's named
 * placeholder is bound later under the same condition, so clause-building and parameter-binding
 * must always change together.
 */
package si.quasara.blagajna.accounting.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Query;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.AdvantikModelConstants;
import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.common.gui.OrganizationUnitComboBox;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.gui.InventoryComboBox;
import si.quasara.blagajna.order.data.NewSalesOrderType;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.data.TaxTypeGroup;
import si.quasara.blagajna.product.gui.JProductTypeField;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.gui.user.UserComboBox;
import si.quasara.common.UserException;
import si.quasara.common.ValidationException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.JDiscountField;
import si.quasara.common.gui.date.JDateIntervalTimeHideableChooser;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgEnumComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * A filter panel typed on OrderLineSummary, so the result of getList must match the row type the
 * base class hands on.
 */
public class OrderLineSearchFilterForm extends JFilter<StandaloneOrderLinesTable.OrderLineSummary> {
    private MgComboBox taxTypeField;
    private JDateIntervalTimeHideableChooser dateIntervalField;
    private JPanel mainPanel;
    private JPanel filterButtonsPanel;
    private JProductTypeField productTypeField;
    private MgCheckBox descriptionCheckBox;
    private MgCheckBox commentCheckBox;
    private MgCheckBox salesOrdersCheckBox;
    private MgCheckBox purchaseOrdersCheckBox;
    private JDiscountField fromDiscountField;
    private JDiscountField toDiscountField;
    private MgCheckBox showOnlyInvoicedLinesCheckBox;
    private MgCheckBox showOnlyItemsWithoutInventoryEventCheckBox;
    private UserComboBox serviceAgentComboBox;
    private OrganizationUnitComboBox orgUnitComboBox;
    private MgTextField searchStringField;
    private MgCheckBox nameCheckBox;
    private JPanel advancedPanel;
    private InventoryComboBox inventoryComboBox;
    private MgEnumComboBox<NewSalesOrderType> orderTypeComboBox;
    private MgCheckBox showOnlyInvoicedItemsByInvoiceDateCheckBox;
    /**
     * Session owned by this form. It is opened in addNotify and closed in removeNotify, and it is
     * only read in addNotify to load tax types, because getList's parameter of the same name
     * shadows it.
     */
    private Session session;
    /**
     * Sentinel combo item meaning "lines with no tax type". getList recognises it by reference,
     * not by equals. It is rebuilt on every addNotify, and only the instance added in that same
     * call can be matched.
     */
    private TaxType nullTaxType;

    /**
     * The two flags set the starting state of the sales and purchase order checkboxes.
     * $$$setupUI$$$ must run first, because every widget field is null until it creates them, and
     * only then can mainPanel be added to this component.
     */
    public OrderLineSearchFilterForm(boolean salesOrdersSelected, boolean purchaseOrdersSelected) {
        super(Integer.valueOf(AdvantikModelConstants.MAX_QUERY_RESULTS));
        $$$setupUI$$$();
        add(mainPanel);

        // With a null entry meaning "all", choosing no organization unit drops the organization
        // condition from the query. The listener keeps the date chooser's organization unit equal
        // to the combo's selection.
        orgUnitComboBox.setNullElementEnabled(true);
        orgUnitComboBox.setNullMeansAll(true);
        orgUnitComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                updateDateIntervalChooser();
            }
        });
        // Pushes the starting selection to the date chooser, because the listener only fires on
        // later changes.
        updateDateIntervalChooser();

        // Enables an empty choice and starts on it, so by default the query gets no inventory
        // condition.
        inventoryComboBox.setNullOptionEnabled(true);
        inventoryComboBox.setInventory(null);

        // The available types are copied into an ArrayList because a list from Arrays.asList is
        // fixed-size, and add(0, null) on it would throw. The leading null becomes the "any order
        // type" entry.
        List<NewSalesOrderType> salesOrderTypes = new ArrayList<>(Arrays.asList(NewSalesOrderType.getAvailableTypesBasedOnSettings()));
        salesOrderTypes.add(0, null);
        orderTypeComboBox.setModel(new DefaultComboBoxModel(salesOrderTypes.toArray()));
        salesOrdersCheckBox.setSelected(salesOrdersSelected);
        // Registered before the purchase checkbox gets its starting value, so a constructor
        // argument of true also fires it. Checking purchase orders disables and clears the
        // invoiced-lines checkbox. Unchecking re-enables it but still leaves it cleared.
        purchaseOrdersCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // For an item listener on a checkbox, the event item is the checkbox itself, so
                // this cast reads its new state.
                boolean selected = ((MgCheckBox) e.getItem()).isSelected();
                showOnlyInvoicedLinesCheckBox.setEnabled(!selected);
                showOnlyInvoicedLinesCheckBox.setSelected(false);
            }
        });
        purchaseOrdersCheckBox.setSelected(purchaseOrdersSelected);

        // The service agent combo is shown or hidden from a check on the default party. Its
        // selection is still read in getList either way.
        serviceAgentComboBox.setVisible(Party.defaultParty().isQuasara());

        // Shows the "by invoice date" switch only when the Mediator check is true. That switch
        // decides which timestamp getDateFilterField returns.
        showOnlyInvoicedItemsByInvoiceDateCheckBox.setVisible(Mediator.getInstance().isQuasara());

        // Shows each tax type by name. The leading null entry renders through the same renderer.
        taxTypeField.setRenderer(MgListCellRenderer.<TaxType>createNameRenderer());

        // Called last, after every widget is configured, so the base class receives fully built
        // panels.
        initFilter(filterButtonsPanel, advancedPanel);
    }

    /**
     * Runs each time the form joins a displayed hierarchy. The session is created only when none
     * is open, but the tax-type list is cleared and rebuilt on every call. The resulting order is:
     * null (any tax type), the nullTaxType sentinel (no tax type), then every type from
     * TaxTypeDAO. The rebuild drops any previous selection.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        if (session == null) {
            session = HibernateUtils.createSession();
            HibernateUtils.registerSession(this, session);
        }
        // A new sentinel is made here, and the one added two lines later is the same instance that
        // getList compares against.
        nullTaxType = new TaxType(TaxTypeGroup.VAT, "null", I18n.i18n("TaxType.NoVAT", "Without VAT"), "", BigDecimal.ZERO, true, true);
        taxTypeField.removeAllItems();
        taxTypeField.addItem(null);
        taxTypeField.addItem(nullTaxType);
        taxTypeField.addItems(TaxTypeDAO.getInstance(session).findAll());
    }

    /**
     * Passes the combo's current organization unit, possibly null, to the date chooser.
     */
    private void updateDateIntervalChooser() {
        dateIntervalField.setOrganizationUnit(orgUnitComboBox.getOrganizationUnit());
    }

    /**
     * Closes the session and nulls the field so the next addNotify opens a fresh one instead of
     * reusing a closed session.
     */
    @Override
    public void removeNotify() {
        super.removeNotify();
        if (session != null) {
            session.close();
            session = null;
        }
    }

    /**
     * Checks the inputs before building anything, then creates the query on the session passed in.
     * At least one text field (name, description or comment) and at least one order kind must be
     * selected, otherwise a ValidationException is thrown. These two rules keep the later OR
     * groups in the query from being empty.
     */
    @Override
    protected Collection<? extends StandaloneOrderLinesTable.OrderLineSummary> getList(Session session, Integer maxResults) {
        if (!nameCheckBox.isSelected() && !descriptionCheckBox.isSelected() && !commentCheckBox.isSelected()) {
            throw new ValidationException(I18n.i18n("OrderLineSearchFilterForm.NoSearchFieldsIncluded", "You should include at least one search field."));
        }

        if (!salesOrdersCheckBox.isSelected() && !purchaseOrdersCheckBox.isSelected()) {
            throw new ValidationException(I18n.i18n("OrderLineSearchFilterForm.noOrdersIncluded", "You should include at least one order type."));
        }

        // The discount range must be either fully blank or fully filled. A from value alone, a to
        // value alone, or a from value above the to value all throw. For example, from 10 and to 5
        // throws, and from 10 and to 10 passes because greaterThan is false for equal values.
        Discount fromDiscount = fromDiscountField.getDiscount();
        Discount toDiscount = toDiscountField.getDiscount();

        if (fromDiscount != null) {
            if (toDiscount == null || fromDiscount.greaterThan(toDiscount)) {
                throw new UserException(I18n.i18n("OrderLineSearchFilterForm.ToDiscountShouldBeGraterThenFromDiscount", "'To discount' should be grater then 'from discount'."));
            }
        } else if (toDiscount != null) {
            throw new UserException(I18n.i18n("OrderLineSearchFilterForm.ToDiscountShouldBeGraterThenFromDiscount", "'To discount' should be grater then 'from discount'."));
        }

        // Trimmed so that whitespace-only input counts as empty, and an empty string adds no text
        // condition at all.
        String searchString = searchStringField.getText().trim();
        // A null selection means "any tax type". The nullTaxType sentinel means "no tax type".
        TaxType taxType = (TaxType) taxTypeField.getSelectedItem();
        DateTimeInterval dateInterval = dateIntervalField.getDateTimeInterval();
        User serviceAgent = (User) serviceAgentComboBox.getSelectedItem();
        Party orgUnit = orgUnitComboBox.getOrganizationUnit();
        Inventory inventory = inventoryComboBox.getInventory();
        // The product type is resolved through the session passed to getList, not through the
        // form's own field.
        ProductType productType = productTypeField.getProductType(session);
        // A null selection here means no order-type restriction. It is only applied while sales
        // orders are selected.
        NewSalesOrderType salesOrderType = orderTypeComboBox.getSelectedItem();

        // The overall percentage off after the line discount and then the order discount are
        // applied in sequence, with a missing percentage counting as 0. Example: a line discount
        // of 10 and an order discount of 20 give 100 - (100 - 10) * (1 - 20/100) = 100 - 72 = 28.
        // The same expression is used in the SELECT and in the BETWEEN range test.
        String totalOrderLineDiscount = "100 - (100 - coalesce(ol.discount.percentage, 0)) * (1 - coalesce(o.discount.percentage, 0)/100)";

        // The constructor expression's argument order must match the OrderLineSummary constructor
        // exactly. Left joins keep lines that lack an invoice, tax, agent or party. WHERE 1=1 lets
        // every optional clause start with AND, and 1 != 1 seeds the text OR group. The
        // organization unit is compared with the purchaser's party for purchase orders and the
        // vendor's party otherwise. The invoiced-lines option keeps product lines whose order has
        // an invoice and no DispatchEvent. The order-kind group is never empty because of the
        // earlier validation.
        Query q = session.createQuery("SELECT new si.quasara.blagajna.accounting.gui.StandaloneOrderLinesTable$OrderLineSummary(" +
                "o.id, o.createdTimestamp, (CASE WHEN o.class = PurchaseOrder THEN o.purchaseOrderNumber ELSE o.salesOrderNumber END), i.number, i.dispatchDateInterval, " +
                "v.name, p.name, sa.name, ini.name, " +
                "delp.id, del.name, del.geographicAddress.addressLine, del.geographicAddress.post.zipCode, del.geographicAddress.post.city, " +
                "ol.productName, ol.quantity, pt.barcode, pt.code, ol.grossUnitPrice, " + totalOrderLineDiscount + ", " + OrderLine.Hql.netTotalWithBothDiscounts("o", "ol") + ", " + OrderLine.Hql.grossTotalWithBothDiscounts("o", "ol") + ", par.name, ol.taxOnLine" +
                ") FROM OrderLine ol\n" +
                "JOIN ol.order o\n" +
                "JOIN ol.productType pt\n" +
                "LEFT JOIN ol.serviceAgent ser\n" +
                "LEFT JOIN ser.party par\n" +
                "LEFT JOIN ol.taxOnLine.taxType tt\n" +
                "LEFT JOIN o.vendor v\n" +
                "LEFT JOIN o.purchaser p\n" +
                "LEFT JOIN o.salesAgent sa\n" +
                "LEFT JOIN o.orderInitiator ini\n" +
                "LEFT JOIN o.deliveryReceiver del\n" +
                "LEFT JOIN o.deliveryReceiverParty delp\n" +
                "LEFT JOIN ol.invoice i\n" +
                "WHERE 1=1 " +
                (taxType != null ? (taxType == nullTaxType ? "AND tt IS NULL " : "AND tt = :taxType ") : "") +
                (productType != null ? " AND pt = :selectedProductType " : "") +
                (searchString.isEmpty() ? "" : (
                        " AND (1 != 1 " +
                                (nameCheckBox.isSelected() ? " OR (lower(ol.productName) LIKE lower(:searchString) OR lower(pt.name) LIKE lower(:searchString)) " : "") +
                                (descriptionCheckBox.isSelected() ? " OR lower(ol.description) LIKE lower(:searchString) " : "") +
                                (commentCheckBox.isSelected() ? " OR lower(ol.comment) LIKE lower(:searchString) " : "") +
                                ") "
                )) +
                (fromDiscount != null && toDiscount != null ? " AND (" + totalOrderLineDiscount + " BETWEEN :fromDiscount AND :toDiscount) " : "") +
                DateTimeInterval.Hql.createDateIntervalCondition(" AND ", dateInterval, getDateFilterField()) +
                " AND (" +
                "(" +
                (purchaseOrdersCheckBox.isSelected() ? "o.class = PurchaseOrder " : "") +
                (purchaseOrdersCheckBox.isSelected() && salesOrdersCheckBox.isSelected() ? "OR " : "") +
                (salesOrdersCheckBox.isSelected() ? "o.class = SalesOrder " : "") +
                ") " +
                (showOnlyInvoicedLinesCheckBox.isSelected() ? " AND o IN (SELECT i.order FROM Invoice i WHERE i.order NOT IN (SELECT de.order FROM DispatchEvent de)) AND pt.type = 'PRODUCT' " : "") +
                (showOnlyItemsWithoutInventoryEventCheckBox.isSelected() ? " AND ol.inventoryChangingEvent IS NULL AND pt.type = 'PRODUCT' " : "") +
                (serviceAgent != null ? " AND ol.serviceAgent = :serviceAgent " : "") +
                (orgUnit != null ? " AND (CASE WHEN o.class = PurchaseOrder THEN p.party.id ELSE v.party.id END) = :orgUnit " : "") +
                (inventory != null ? " AND ol.inventory = :inventory " : "") +
                (salesOrdersCheckBox.isSelected() && salesOrderType != null ? " AND o.salesOrderType = :salesOrderType " : "") +
                ")"
        );

        // Binds the date parameters for the condition that DateTimeInterval.Hql built from the
        // same interval. The two helpers must receive the same dateInterval.
        DateTimeInterval.Hql.setQueryParameters(q, dateInterval);
        // Wrapping the text in % on both sides makes LIKE match it anywhere in the field. Applying
        // lower on both sides makes the match ignore case.
        if (!searchString.isEmpty()) {
            q.setParameter("searchString", "%" + searchString + "%");
        }
        // The sentinel adds "tt IS NULL" without any placeholder, so it is excluded here.
        // Hibernate rejects binding a name the query does not contain.
        if (taxType != null && taxType != nullTaxType) {
            q.setParameter("taxType", taxType);
        }
        if (productType != null) {
            q.setParameter("selectedProductType", productType);
        }
        // Only fromDiscount is checked here, but validation guarantees that both discounts are set
        // or neither is. That keeps the pair in step with the BETWEEN clause.
        if (fromDiscount != null) {
            q.setParameter("fromDiscount", fromDiscount.getPercentage());
        }
        if (toDiscount != null) {
            q.setParameter("toDiscount", toDiscount.getPercentage());
        }
        if (serviceAgent != null) {
            q.setParameter("serviceAgent", serviceAgent);
        }
        // The query compares party ids, so the id is bound rather than the Party entity.
        if (orgUnit != null) {
            q.setParameter("orgUnit", orgUnit.getId());
        }
        if (inventory != null) {
            q.setParameter("inventory", inventory);
        }
        // Uses the same two-part condition as the clause that adds :salesOrderType. Binding with
        // only one of the checks could name a parameter that is absent from the query.
        if (salesOrdersCheckBox.isSelected() && salesOrderType != null) {
            q.setParameter("salesOrderType", salesOrderType);
        }

        // Runs the query and returns the constructed summary objects.
        return q.list();
    }

    /**
     * Chooses which timestamp the date interval filters on. With the switch on, it is the
     * invoice's documentTimestamp through the left-joined invoice alias i. Otherwise it is the
     * order's creation time.
     */
    @NotNull
    private String getDateFilterField() {
        return showOnlyInvoicedItemsByInvoiceDateCheckBox.isSelected() ? "i.documentTimestamp" : "o.createdTimestamp";
    }

    /**
     * Sets the inventory filter from outside. Passing null selects the empty option enabled in the
     * constructor.
     */
    public void setInventory(Inventory inventory) {
        inventoryComboBox.setInventory(inventory);
    }

    /**
     * Replaces the date range used by the next getList call.
     */
    public void setDateTimeInterval(DateTimeInterval dateTimeInterval) {
        dateIntervalField.setDateTimeInterval(dateTimeInterval);
    }

    /**
     * A changed selection also fires the item listener from the constructor, which updates the
     * date chooser's organization unit.
     */
    public void setOrganizationUnit(Party organizationUnit) {
        orgUnitComboBox.setOrganizationUnit(organizationUnit);
    }

    /**
     * Sets the product type that getList reads through productTypeField.
     */
    public void setProductType(ProductType productType) {
        productTypeField.setProductType(productType);
    }

    /**
     * Creates and lays out the form's components.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Three rows and five columns. Row 0 holds the query label, the text field, the date
        // label, the date chooser and the buttons panel. Row 1 holds the date note under the
        // chooser. Row 2 holds the advanced panel spanning all five columns.
        mainPanel.setLayout(new GridLayoutManager(3, 5, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Query:");
        mgLabel1.setZz_i18n("DocumentFilterForm.QueryLabel");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        searchStringField = new MgTextField();
        searchStringField.setColumns(20);
        mainPanel.add(searchStringField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(80, -1), new Dimension(150, -1), null, 0, false));
        advancedPanel = new JPanel();
        // Twelve rows of label and field pairs: search-in, organization unit, inventory, product
        // type, tax type, discount range, order kinds, order type, three checkboxes, then service
        // agent.
        advancedPanel.setLayout(new GridLayoutManager(12, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(advancedPanel, new GridConstraints(2, 0, 1, 5, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Product type");
        mgLabel2.setZz_i18n("OrderLineSearchFilterForm.ProductTypeRadioButton");
        advancedPanel.add(mgLabel2, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        productTypeField = new JProductTypeField();
        advancedPanel.add(productTypeField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Discount from:");
        mgLabel3.setZz_i18n("OrderLineSearchFilterForm.ShowOnlyInDiscountRangeFromLabel");
        advancedPanel.add(mgLabel3, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // Holds the discount range. The fields are added out of order, but the column indices put
        // from in column 0, the "to:" label in column 1 and to in column 2.
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        advancedPanel.add(panel1, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        toDiscountField = new JDiscountField();
        panel1.add(toDiscountField, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel4 = new MgLabel();
        mgLabel4.setText("to:");
        mgLabel4.setZz_i18n("OrderLineSearchFilterForm.ShowOnlyInDiscountRangeToLabel");
        panel1.add(mgLabel4, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        fromDiscountField = new JDiscountField();
        panel1.add(fromDiscountField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        showOnlyItemsWithoutInventoryEventCheckBox = new MgCheckBox();
        showOnlyItemsWithoutInventoryEventCheckBox.setText("Show only items without inventory event");
        showOnlyItemsWithoutInventoryEventCheckBox.setZz_i18n("OrderLineSearchFilterForm.ShowOnlyItemsWithoutInventoryEventCheckBox");
        advancedPanel.add(showOnlyItemsWithoutInventoryEventCheckBox, new GridConstraints(9, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        serviceAgentComboBox = new UserComboBox();
        advancedPanel.add(serviceAgentComboBox, new GridConstraints(11, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel5 = new MgLabel();
        mgLabel5.setText("Service agent:");
        mgLabel5.setZz_i18n("OrderLineSearchFilterForm.ServiceAgent");
        advancedPanel.add(mgLabel5, new GridConstraints(11, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showOnlyInvoicedLinesCheckBox = new MgCheckBox();
        showOnlyInvoicedLinesCheckBox.setText("Show only invoiced lines that should be dispatch");
        showOnlyInvoicedLinesCheckBox.setZz_i18n("OrderLineSearchFilterForm.showOnlyInvoicedLinesCheckBox");
        advancedPanel.add(showOnlyInvoicedLinesCheckBox, new GridConstraints(8, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel6 = new MgLabel();
        mgLabel6.setText("Search in:");
        mgLabel6.setZz_i18n("OrderLineSearchFilterForm.SearchInLabel");
        advancedPanel.add(mgLabel6, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        advancedPanel.add(panel2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        // All three search-field checkboxes start selected, so the "at least one search field"
        // check in getList passes on a fresh form.
        nameCheckBox = new MgCheckBox();
        nameCheckBox.setSelected(true);
        nameCheckBox.setSelectedDefault(true);
        nameCheckBox.setText("Product name");
        nameCheckBox.setZz_i18n("OrderLineSearchFilterForm.NameCheckBox");
        panel2.add(nameCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        descriptionCheckBox = new MgCheckBox();
        descriptionCheckBox.setActionCommand("");
        descriptionCheckBox.setLabel("Description");
        descriptionCheckBox.setSelected(true);
        descriptionCheckBox.setSelectedDefault(true);
        descriptionCheckBox.setText("Description");
        descriptionCheckBox.setZz_i18n("OrderLineSearchFilterForm.DescriptionRadioButton");
        panel2.add(descriptionCheckBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        commentCheckBox = new MgCheckBox();
        commentCheckBox.setActionCommand("");
        commentCheckBox.setLabel("Comment");
        commentCheckBox.setSelected(true);
        commentCheckBox.setSelectedDefault(true);
        commentCheckBox.setText("Comment");
        commentCheckBox.setZz_i18n("OrderLineSearchFilterForm.CommentRadioButton");
        panel2.add(commentCheckBox, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel7 = new MgLabel();
        mgLabel7.setText("Issued in:");
        mgLabel7.setZz_i18n("DocumentFilterForm.IssuedInLabel");
        advancedPanel.add(mgLabel7, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        orgUnitComboBox = new OrganizationUnitComboBox();
        advancedPanel.add(orgUnitComboBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel8 = new MgLabel();
        mgLabel8.setText("Order type:");
        mgLabel8.setZz_i18n("OrderLineSearchFilterForm.IncludeOrderTypesLabel");
        advancedPanel.add(mgLabel8, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        advancedPanel.add(panel3, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        // Both order-kind checkboxes start unselected here. The constructor then sets them from
        // its arguments.
        salesOrdersCheckBox = new MgCheckBox();
        salesOrdersCheckBox.setText("Sales orders");
        salesOrdersCheckBox.setZz_i18n("OrderLineSearchFilterForm.SalesOrdersCheckBox");
        panel3.add(salesOrdersCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        purchaseOrdersCheckBox = new MgCheckBox();
        purchaseOrdersCheckBox.setText("Purchase orders");
        purchaseOrdersCheckBox.setZz_i18n("OrderLineSearchFilterForm.PurchaseOrdersCheckBox");
        panel3.add(purchaseOrdersCheckBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel9 = new MgLabel();
        mgLabel9.setEnabled(true);
        mgLabel9.setText("Tax type");
        mgLabel9.setZz_i18n("OrderLineSearchFilterForm.TaxTypeRadioButton");
        advancedPanel.add(mgLabel9, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // Created empty. addNotify fills it each time the form is shown.
        taxTypeField = new MgComboBox();
        advancedPanel.add(taxTypeField, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        inventoryComboBox = new InventoryComboBox();
        advancedPanel.add(inventoryComboBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel10 = new MgLabel();
        mgLabel10.setText("Inventory:");
        mgLabel10.setZz_i18n("OrderLineSearchFilterForm.InventoryLabel");
        advancedPanel.add(mgLabel10, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel11 = new MgLabel();
        mgLabel11.setText("Order type:");
        mgLabel11.setZz_i18n("OrderLineSearchFilterForm.OrderTypeLabel");
        advancedPanel.add(mgLabel11, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // Created without items. The constructor sets its model with a leading null entry.
        orderTypeComboBox = new MgEnumComboBox<NewSalesOrderType>();
        advancedPanel.add(orderTypeComboBox, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showOnlyInvoicedItemsByInvoiceDateCheckBox = new MgCheckBox();
        showOnlyInvoicedItemsByInvoiceDateCheckBox.setText("Show only items without inventory event");
        showOnlyInvoicedItemsByInvoiceDateCheckBox.setZz_i18n("OrderLineSearchFilterForm.ShowOnlyInvoicedItemsByInvoiceDateCheckBox");
        advancedPanel.add(showOnlyInvoicedItemsByInvoiceDateCheckBox, new GridConstraints(10, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // Left empty here. The panel is passed to initFilter in the constructor.
        filterButtonsPanel = new JPanel();
        filterButtonsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(filterButtonsPanel, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_SOUTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel12 = new MgLabel();
        mgLabel12.setText("Date from:");
        mgLabel12.setZz_i18n("OrderLineSearchFilterForm.DateIntervalLabel");
        mainPanel.add(mgLabel12, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // The chooser receives its organization unit from updateDateIntervalChooser as soon as the
        // constructor runs.
        dateIntervalField = new JDateIntervalTimeHideableChooser();
        mainPanel.add(dateIntervalField, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel13 = new MgLabel();
        mgLabel13.setText("* date of order creation");
        mgLabel13.setZz_i18n("OrderLineSearchFilterForm.DateFilterDescription");
        mainPanel.add(mgLabel13, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // Associates each label with the combo it describes, so a label mnemonic moves focus to
        // that combo.
        mgLabel5.setLabelFor(serviceAgentComboBox);
        mgLabel7.setLabelFor(orgUnitComboBox);
        mgLabel10.setLabelFor(inventoryComboBox);
    }

    /**
     * Returns the same mainPanel that the constructor adds to this component.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
