package si.quasara.blagajna.inventory.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jetbrains.annotations.Nullable;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.JSuperTabbedPane;
import si.quasara.blagajna.common.gui.SummaryAbstractEditForm;
import si.quasara.blagajna.common.gui.action.MgAction;
import si.quasara.blagajna.common.workstation.DataLockingUtils;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.StockUpdateTimestampOption;
import si.quasara.blagajna.inventory.dao.InventoryRevisionDAO;
import si.quasara.blagajna.inventory.data.Department;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.data.InventoryRevision;
import si.quasara.blagajna.inventory.data.InventoryRevisionEntry;
import si.quasara.blagajna.inventory.data.InventoryRevisionSummary;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.common.Pair;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.date.JDateTimeChooser;
import si.quasara.common.gui.mgwidget.BigForm;
import si.quasara.common.gui.mgwidget.ConditionallySearchable;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;

public class PhysicalInventoryForm extends SummaryAbstractEditForm<InventoryRevision, InventoryRevisionSummary>
    implements BigForm {

    public static class TableRow implements ConditionallySearchable {

        private Inventory inventory;
        private Date inventoryRevisionTimestamp;
        private ProductType productType;
        private Department department;
        private boolean isInventoryEntry;
        private String addOnName;
        private BigDecimal numberOfFullContainers;
        private Integer numberOfOpenContainers;
        private Integer numberOfAddOns;
        private Integer weightOfOpenContainers;
        private BigDecimal additionalAmount;
        private BigDecimal inventoryProductTypeAmount;
        private BigDecimal quantityAmount;
        private Money netUnitPrice;
        private boolean netUnitPriceEditable;
        private TableRow superRow;
        private java.util.Set<TableRow> subRows = new TreeSet<TableRow>(SubRowComparator.INSTANCE);

        public TableRow(Inventory inventory, Date inventoryRevisionTimestamp, ProductType productType) {
            this.inventory = inventory;
            this.inventoryRevisionTimestamp = inventoryRevisionTimestamp;
            this.productType = productType;
            isInventoryEntry = false;
        }

        public TableRow(
                Inventory inventory,
                Date inventoryRevisionTimestamp,
                TableRow superRow,
                ProductType productType,
                Department department,
                BigDecimal numberOfFullContainers,
                Integer numberOfOpenContainers,
                Integer weightOfOpenContainers,
                String addOnName,
                Integer numberOfAddOns,
                BigDecimal additionalAmount) {

            this.inventory = inventory;
            this.inventoryRevisionTimestamp = inventoryRevisionTimestamp;
            this.superRow = superRow;
            this.productType = productType;
            this.department = department;
            this.numberOfFullContainers = numberOfFullContainers;
            this.numberOfOpenContainers = numberOfOpenContainers;
            this.weightOfOpenContainers = weightOfOpenContainers;
            this.addOnName = addOnName;
            this.numberOfAddOns = numberOfAddOns;
            this.additionalAmount = additionalAmount;
            recalculateQuantity();
            isInventoryEntry = true;
        }

        public String getProductTypeName() {
            return productType.getName();
        }

        public String getProductTypeCode() {
            return productType.getCode();
        }

        public BigDecimal getPackagingWeight() {
            return productType.getPackagingWeight();
        }

        public String getProductTypeBarcode() {
            return productType.getBarcode();
        }

        public String getInventoryName() {
            return inventory.getName();
        }

        public Department getDepartment() {
            return department;
        }

        public String getDepartmentName() {
            return getDepartment() == null ? null : getDepartment().getName();
        }

        public Boolean isInCatalog() {
            return productType.isInCatalog();
        }

        public boolean isInventoryEntry() {
            return isInventoryEntry;
        }

        public java.util.Set<TableRow> getSubRows() {
            return subRows;
        }

        public TableRow getSuperRow() {
            return superRow;
        }

        public boolean isSubRow() {
            return superRow != null;
        }

        public boolean isSuperRow() {
            return !subRows.isEmpty();
        }

        private BigDecimal getRowQuantityAmount() {
            if (isSubRow()) {
                BigDecimal pieceQuantity = InventoryRevisionEntry.calculatePieceQuantity(
                        productType,
                        inventoryRevisionTimestamp,
                        quantityAmount,
                        getMetricCode()
                );
                if (pieceQuantity != null) {
                    return pieceQuantity;
                }
                if (quantityAmount != null
                        && !productType.getBillOfMaterialSnapshot(inventoryRevisionTimestamp).isEmpty()) {

                    return productType.getInventoryProductTypeAmount(inventoryRevisionTimestamp).multiply(quantityAmount);
                }
                return quantityAmount;
            }
            return quantityAmount;
        }

        public BigDecimal getQuantityAmount() {
            if (isSuperRow()) {
                return getQuantityAmountOfAllSubRows();
            }
            return getRowQuantityAmount();
        }

        private BigDecimal getQuantityAmountOfAllSubRows() {
            BigDecimal amount = null;
            for (TableRow subRow : subRows) {
                BigDecimal subRowQuantity = subRow.getQuantityAmount();
                if (subRowQuantity != null) {
                    if (amount == null) {
                        amount = BigDecimal.ZERO;
                    }
                    amount = amount.add(subRowQuantity);
                }
            }
            return amount;
        }

        public String getMetricCode() {
            return isSubRow() ? superRow.getMetricCode() : productType.getMetric().getCode();
        }

        public boolean canEnterQuantity() {
            return isInventoryEntry && !isInventoryByWeighing() && !isSuperRow();
        }

        public boolean canEnterAdditionalQuantity() {
            return isInventoryEntry
                    && isSubRow()
                    && getProductType().getInventoryKeepingMethod() == InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES;
        }

        public void setWeightOfOpenContainers(Integer weightOfOpenContainers) {
            this.weightOfOpenContainers = weightOfOpenContainers;
            recalculateQuantity();
        }

        public String getAddOnName() {
            return addOnName;
        }

        public Integer getNumberOfAddOns() {
            return numberOfAddOns;
        }

        public void setNumberOfAddOns(Integer numberOfAddOns) {
            this.numberOfAddOns = numberOfAddOns;
            recalculateQuantity();
        }

        private void recalculateQuantity() {
            quantityAmount = InventoryRevisionEntry.calculateTotalQuantity(
                    productType,
                    inventoryRevisionTimestamp,
                    numberOfFullContainers,
                    numberOfOpenContainers,
                    weightOfOpenContainers,
                    numberOfAddOns,
                    additionalAmount
            );
        }

        public BigDecimal getNumberOfFullContainers() {
            return numberOfFullContainers;
        }

        public void setNumberOfFullContainers(BigDecimal numberOfFullContainers) {
            this.numberOfFullContainers = numberOfFullContainers;
            recalculateQuantity();
        }

        public Integer getNumberOfOpenContainers() {
            return numberOfOpenContainers;
        }

        public void setNumberOfOpenContainers(Integer numberOfOpenContainers) {
            this.numberOfOpenContainers = numberOfOpenContainers;
            recalculateQuantity();
        }

        public Integer getWeightOfOpenContainers() {
            return weightOfOpenContainers;
        }

        public Quantity getAdditionalQuantity() {
            if (additionalAmount != null) {
                return new Quantity(additionalAmount, getSuperRowMetric());
            }
            return null;
        }

        public void setAdditionalQuantity(BigDecimal additionalAmount) {
            this.additionalAmount = additionalAmount;
            recalculateQuantity();
        }

        public BigDecimal getAdditionalAmount() {
            return additionalAmount;
        }

        public String getSuperRowMetricCode() {
            Metric metric = getSuperRowMetric();
            return metric == null ? null : metric.getCode();
        }

        public Metric getSuperRowMetric() {
            return superRow == null ? getProductType().getMetric() : superRow.getProductType().getMetric();
        }

        public boolean isInventoryByWeighing() {
            return productType.isInventoryByWeighing();
        }

        public Money getNetUnitPrice() {
            return netUnitPrice;
        }

        public void setNetUnitPrice(Money money) {
            netUnitPrice = money;
        }

        public boolean isNetUnitPriceEditable() {
            return netUnitPriceEditable;
        }

        public void setNetUnitPriceEditable(boolean editable) {
            netUnitPriceEditable = editable;
        }

        public ProductType getProductType() {
            return productType;
        }

        @Override
        public boolean isSearchable() {
            return !isSuperRow();
        }

        public boolean copyFrom(InventoryRevisionEntry entry) {
            if (entry.getNumberOfFullContainers() == null
                    && entry.getNumberOfOpenContainers() == null
                    && entry.getNumberOfAddOns() == null
                    && entry.getWeightOfOpenContainers() == null
                    && entry.getAdditionalAmount() == null) {

                return false;
            }
            setNumberOfFullContainers(entry.getNumberOfFullContainers());
            setNumberOfOpenContainers(entry.getNumberOfOpenContainers());
            setNumberOfAddOns(entry.getNumberOfAddOns());
            setWeightOfOpenContainers(entry.getWeightOfOpenContainers());
            setAdditionalQuantity(entry.getAdditionalAmount());
            return true;
        }

        @Override
        public String toString() {
            return getProductTypeName() + (getDepartment() == null ? "" : "  [" + getDepartmentName() + "]");
        }

        public void updateData(InventoryRevisionEntry entry) {
            entry.setNumberOfFullContainers(getNumberOfFullContainers());
            entry.setNumberOfOpenContainers(getNumberOfOpenContainers());
            entry.setWeightOfOpenContainers(getWeightOfOpenContainers());
            entry.setNumberOfAddOns(getNumberOfAddOns());
            entry.setAdditionalAmount(getAdditionalAmount());
        }

        public boolean isModified(InventoryRevisionEntry entry) {
            return ObjectUtils.isDifferent(getNumberOfFullContainers(), entry.getNumberOfFullContainers()) ||
                   ObjectUtils.isDifferent(getNumberOfOpenContainers(), entry.getNumberOfOpenContainers()) ||
                   ObjectUtils.isDifferent(getWeightOfOpenContainers(), entry.getWeightOfOpenContainers()) ||
                   ObjectUtils.isDifferent(getNumberOfAddOns(), entry.getNumberOfAddOns()) ||
                   ObjectUtils.isDifferent(getAdditionalAmount(), entry.getAdditionalAmount());
        }

        public boolean canContainClosedContainers() {
            return getDepartment() == null || getDepartment().isContainsClosedContainers();
        }

        public boolean canContainOpenContainers() {
            return getDepartment() == null || getDepartment().isContainsOpenContainers();
        }

        private Pair<ProductType, Department> toProductTypeDepartmentPair() {
            return new Pair<ProductType, Department>(getProductType(), getDepartment());
        }
    }

    static class SubRowComparator implements Comparator<TableRow> {
        public static final SubRowComparator INSTANCE = new SubRowComparator();

        @Override
        public int compare(TableRow o1, TableRow o2) {
            int compare = StringUtils.compare(o1.getProductType().getName(), o2.getProductType().getName());
            if (compare != 0) {
                return compare;
            }
            compare = o1.getProductType().getId().compareTo(o2.getProductType().getId());
            if (compare != 0) {
                return compare;
            }
            if (o1.getDepartment() == null && o2.getDepartment() != null) {
                return -1;
            }
            if (o1.getDepartment() != null && o2.getDepartment() == null) {
                return 1;
            }
            if (o1.getDepartment() != null && o2.getDepartment() != null) {
                compare = StringUtils.compare(o1.getDepartment().getName(), o2.getDepartment().getName());
                if (compare != 0) {
                    return compare;
                }
                return o1.getDepartment().getId().compareTo(o2.getDepartment().getId());
            }
            return 0;
        }
    }

    public static final Logger LOG = Logger.getLogger(PhysicalInventoryForm.class);

    private javax.swing.JPanel mainPanel;
    private JDateTimeChooser dateTimeField;

    private javax.swing.JLabel inventoryNameLabel;
    private MgTextArea descriptionTextArea;
    private MgButton reopenButton;
    private MgLabel warningNoteLabel;
    private JSuperTabbedPane tabbedPane;
    private javax.swing.JPanel buttonsPanel;
    private MgLabel inventoryLabel;
    private MgLabel timeExplanationLabel;
    private MgTextArea notesTextArea;

    private MultiProductPhysicalInventoryForm multiProductForm;
    private SingleProductPhysicalInventoryForm singleProductForm;
    private EnhancedSingleProductPhysicalInventoryForm enhancedSingleProductForm;

    private AddPhysicalInventoryForm addForm;

    private Inventory inventory;
    private java.util.Date inventoryRevisionTimestamp;

    private List<TableRow> inventoryRevisionRows = new ArrayList<TableRow>();
    private Map<ProductType, TableRow> inventoryProductTypeToTableRowMap;

    private final MgButton addProductsButton;
    private final MgButton sortAlphabeticallyButton;
    private final MgButton sortByGroupsButton;
    private final MgButton sortByCodeButton;
    private static boolean isClosed;

    public PhysicalInventoryForm() {
        super(I18n.i18n("PhysicalInventoryForm.Title", "Physical Inventory"));
        $$$setupUI$$$();
        add(mainPanel);
        reopenButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                DataLockingUtils.assertNotLocked(Party.currentOrganizationUnit(), data.getTimestamp());
                MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
                        PhysicalInventoryForm.this,
                        "Izbrana inventura je bila \u017ee razknji\u017eena. Ste prepri\u010dani, da jo \u017eelite spremeniti?",
                        "Pozor",
                        MgOptionPane.OptionType.OK_CANCEL_OPTION
                );
                if (answer == MgOptionPaneAnswer.OK) {
                    Session mySession = HibernateUtils.createSession();
                    try {
                        InventoryRevision myInventoryRevision = HibernateUtils
                                .loadInSession(mySession, data);
                        Transaction tx = mySession.beginTransaction();
                        myInventoryRevision.reopen(mySession);

                        InventoryUtils.recalculateInventory(mySession);

                        tx.commit();
                    } finally {
                        mySession.close();
                    }
                    session.refresh(data);
                    updateForm(false);
                    fireActionPerformed(new ActionEvent(this, 0, "RefreshRow"));
                }
            }
        });

        boolean isUseProductTypeGroups = GlobalSettings.getInstance().isUseProductTypesGroups();

        addProductsButton = new MgButton(
                I18n.widgetI18n(
                        "PhysicalInventoryForm.AddProductsButton",
                        "Add products",
                        "Add additional products to this inventory revision"
                )
        );
        addProductsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                final AddProductsToInventoryRevisionForm form = new AddProductsToInventoryRevisionForm(session);
                final MgDialog dialog = new MgDialog(
                        PhysicalInventoryForm.this,
                        I18n.i18n("PhysicalInventoryForm.AddProductsDialog.Title", "Add products"),
                        true,
                        form
                );
                form.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        dialog.dispose();
                        if ("OK".equals(e.getActionCommand())) {
                            List<ProductTypeGroup> productTypeGroups = new ArrayList<ProductTypeGroup>();
                            if (isUseProductTypeGroups) {
                                productTypeGroups = form.getProductTypeGroups();
                            } else {
                                productTypeGroups.add(null);
                            }
                            handleAddProductsButton(productTypeGroups);
                        }
                    }
                });
                dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
                dialog.setResizable(false);
                dialog.setSizeAndPositionSaveable(false);
                dialog.pack();
                dialog.setVisible(true);
            }
        });
        buttonsPanel.add(addProductsButton);

        sortAlphabeticallyButton = new MgButton(
                new MgAction(ActionGroup.EDIT,
                        I18n.actionI18n(
                                "PhysicalInventoryEntriesTable.SortAlphabetically",
                                "Sort alphabetically",
                                "control S",
                                "Sorts the inventory entries alphabetically."
                        )
                ) {
                    @Override
                    public void performAction(ActionEvent e) {
                        Collections.sort(inventoryRevisionRows, new Comparator<TableRow>() {
                            @Override
                            public int compare(TableRow o1, TableRow o2) {
                                return StringUtils.compare(o1.getProductType().getName(), o2.getProductType().getName());
                            }
                        });
                        if (multiProductForm != null) {
                            multiProductForm.refreshTable();
                        }
                        if (enhancedSingleProductForm != null) {
                            enhancedSingleProductForm.sortAlphabetically();
                        }
                    }
                }
        );
        buttonsPanel.add(sortAlphabeticallyButton);

        sortByGroupsButton = new MgButton(
                new MgAction(ActionGroup.EDIT,
                        I18n.actionI18n(
                                "PhysicalInventoryEntriesTable.SortByGroups",
                                "Sort by groups",
                                "control G",
                                "Sorts the inventory entries by groups."
                        )
                ) {
                    @Override
                    public void performAction(ActionEvent e) {
                        Collections.sort(inventoryRevisionRows, new Comparator<TableRow>() {
                            @Override
                            public int compare(TableRow o1, TableRow o2) {
                                ProductTypeGroup g1 = o1.getProductType().getProductTypeGroup();
                                ProductTypeGroup g2 = o2.getProductType().getProductTypeGroup();
                                String groupName1 = g1 != null ? g1.getName() : "";
                                String groupName2 = g2 != null ? g2.getName() : "";
                                if (!groupName1.equals(groupName2)) {
                                    return StringUtils.compare(groupName1, groupName2);
                                } else {
                                    return StringUtils.compare(o1.getProductType().getName(), o2.getProductType().getName());
                                }
                            }
                        });
                        if (multiProductForm != null) {
                            multiProductForm.refreshTable();
                        }
                    }
                }
        );
        buttonsPanel.add(sortByGroupsButton);

        sortByCodeButton = new MgButton(
                new MgAction(
                        ActionGroup.EDIT,
                        I18n.actionI18n(
                                "PhysicalInventoryEntriesTable.SortByCode",
                                "Sort by code",
                                "control O",
                                "Sorts the inventory entries by code."
                        )
                ) {
                    @Override
                    public void performAction(ActionEvent e) {
                        Collections.sort(inventoryRevisionRows, new Comparator<TableRow>() {
                            @Override
                            public int compare(TableRow o1, TableRow o2) {
                                String code1 = ObjectUtils.coalesce(o1.getProductType().getCode(), "");
                                String code2 = ObjectUtils.coalesce(o2.getProductType().getCode(), "");
                                if (!code1.equals(code2)) {
                                    return StringUtils.compare(code1, code2);
                                } else {
                                    return StringUtils.compare(o1.getProductType().getName(), o2.getProductType().getName());
                                }
                            }
                        });
                        if (multiProductForm != null) {
                            multiProductForm.refreshTable();
                        }
                    }
                }
        );
        buttonsPanel.add(sortByCodeButton);

        boolean timeEnabled = OrganizationUnitSettings.getInstance().getStockUpdateTimestampOption()
            != StockUpdateTimestampOption.BEFORE_MIDNIGHT;
        dateTimeField.setTimeEnabled(timeEnabled);
        timeExplanationLabel.setVisible(!timeEnabled);

        boolean useEnhanced = true;
        multiProductForm = new MultiProductPhysicalInventoryForm();
        tabbedPane.addTab(I18n.i18n("PhysicalInventoryForm.AllProductsTab", "All products"), multiProductForm);
        if (useEnhanced) {
            enhancedSingleProductForm = new EnhancedSingleProductPhysicalInventoryForm();
            tabbedPane.addTab(I18n.i18n("PhysicalInventoryForm.SingleProductTab", "Single product"), enhancedSingleProductForm);
        } else {
            singleProductForm = new SingleProductPhysicalInventoryForm();
            tabbedPane.addTab(I18n.i18n("PhysicalInventoryForm.SingleProductTab", "Single product"), singleProductForm);
        }

        notesTextArea.setEnabled(false);
        notesTextArea.setEditable(false);
        notesTextArea.setVisible(OrganizationUnitSettings.getInstance().isInventoryRevisionServiceIntegrated());
    }

    private void handleAddProductsButton(List<ProductTypeGroup> productTypeGroups) {
        List<InventoryRevisionEntry> entries = InventoryRevision.createEntries(
                session, productTypeGroups, inventory, null, data);
        addRows(entries, getSelectedDateWithTime(), null);
        if (multiProductForm != null) {
            multiProductForm.addRows(data, inventoryRevisionRows, inventoryProductTypeToTableRowMap);
        }
        if (enhancedSingleProductForm != null) {
            enhancedSingleProductForm.addRows(inventoryRevisionRows);
        }
    }

    @Override
    public void updateForm(boolean isClone) {
        if (data == null) {
            data = new InventoryRevision(addForm.getInventory(), decorateDate(addForm.getDate()), addForm.getDescription());
            data.addEntries(InventoryRevision.createEntries(
                session,
                    addForm.getProductTypeGroups(),
                    addForm.getInventory(),
                    addForm.getInventoryRevisionEntrySorter(),
                    data
            ));
            if (addForm.isCopyAddOnNumbersSelected() || addForm.isCopyNumbersSelected()) {
                copyValuesFromPreviousInventoryRevision();
            }
            isClosed = false;
        } else {
            isClosed = data.isClosed() && !isClone;
        }
        // disable editing
        dateTimeField.setEnabled(!isClosed);
        inventoryNameLabel.setEnabled(!isClosed);
        descriptionTextArea.setEnabled(!isClosed);
        addProductsButton.setEnabled(!isClosed);
        sortAlphabeticallyButton.setEnabled(!isClosed);
        sortByGroupsButton.setEnabled(!isClosed);
        sortByCodeButton.setEnabled(!isClosed);

        if (isClosed) {
            warningNoteLabel.setText(
                I18n.i18n("PhysicalInventoryForm.ClosedWarningNote", "* The inventory is already closed!")
            );
            reopenButton.setWidgetI18n(
                I18n.widgetI18n("PhysicalInventoryForm.OpenAgainButton", "Open again")
            );
        }
        reopenButton.setVisible(isClosed);
        warningNoteLabel.setVisible(isClosed);
        sortByGroupsButton.setVisible(GlobalSettings.getInstance().isUseProductTypesGroups());
        sortByCodeButton.setVisible(GlobalSettings.getInstance().isCodeOnProductTypeOptionVisible());

        dateTimeField.setDate(data.getTimestamp());
        inventoryNameLabel.setText(data.getInventory().getName());
        inventory = data.getInventory();
        descriptionTextArea.setText(data.getDescription());
        if (!data.getNotes().isEmpty()) {
            data.getNotes().stream().map(note -> getDepartmentName(note.getDepartmentId(), inventory) + ":"
                                                 + note.getValue()).reduce((s1, s2) -> s1 + "\n\n" + s2)
                .ifPresent(s -> notesTextArea.setText(s));
        }
        inventoryProductTypeToTableRowMap = new HashMap<ProductType, TableRow>();
        inventoryRevisionRows = new ArrayList<TableRow>();
        inventoryRevisionTimestamp = data.getTimestamp();
        boolean someItemsSkipped = addRows(data.getEntries(), data.getTimestamp(), data);
        if (someItemsSkipped) {
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    MgOptionPane.showMessageDialog(
                            PhysicalInventoryForm.this,
                            I18n.i18n("PhysicalInventoryEntriesTable.SomeItemsNotShown.Message",
                                     "Some products will not be shown, because they were deleted or changed after creating this inventory revision."
                                     ),
                            I18n.i18n("PhysicalInventoryEntriesTable.SomeItemsNotShown.Title", "Warning"),
                            MgOptionPane.MessageType.WARNING_MESSAGE
                    );
                }
            });
        }

        if (multiProductForm != null) {
            multiProductForm.updateForm(data, inventoryRevisionRows, inventoryProductTypeToTableRowMap);
        }
        if (singleProductForm != null) {
            singleProductForm.updateForm(data, inventoryRevisionRows, inventoryProductTypeToTableRowMap);
        }
        if (enhancedSingleProductForm != null) {
            enhancedSingleProductForm.updateForm(data, inventoryRevisionRows);
        }

        startEditingCurrentTab(null);
        boolean hasMultipleInventories = InventoryUtils.hasMultipleInventories();
        inventoryLabel.setVisible(hasMultipleInventories);
        inventoryNameLabel.setVisible(hasMultipleInventories);
    }

    private String getDepartmentName(Long departmentId, Inventory inventory) {
        if (departmentId == null) {
            return "*";
        }
        for (Department department : inventory.getDepartments()) {
            if (department.getId().equals(departmentId)) {
                return department.getName();
            }
        }
        return "?";
    }

    private void copyValuesFromPreviousInventoryRevision() {
        InventoryRevisionDAO dao = InventoryRevisionDAO.getInstance(session);
        for (InventoryRevisionEntry entry : data.getEntries()) {
            InventoryRevisionEntry previousEntry = dao.findPreviousInventoryRevisionEntry(
                    data.getTimestamp(), entry.getProductType(), entry.getDepartment()
            );
            if (previousEntry != null) {
                if (addForm.isCopyAddOnNumbersSelected()) {
                    entry.setNumberOfAddOns(previousEntry.getNumberOfAddOns());
                }
                if (addForm.isCopyNumbersSelected()) {
                    entry.setNumberOfFullContainers(previousEntry.getNumberOfFullContainers());
                    entry.setNumberOfOpenContainers(previousEntry.getNumberOfOpenContainers());
                    entry.setWeightOfOpenContainers(previousEntry.getWeightOfOpenContainers());
                    entry.setAdditionalAmount(previousEntry.getAdditionalAmount());
                }
            }
        }
    }

    @Override
    public void updateData() {
        Transaction tx = session.beginTransaction();
        session.createSQLQuery("SET CONSTRAINTS ALL DEFERRED").executeUpdate();

        Date date = getSelectedDateWithTime();
        if (data == null) {
            data = new InventoryRevision(inventory, date);
        } else {
            data.setTimestamp(date);
        }
        data.setDescription(descriptionTextArea.getText());
        stopEditingCurrentTab();

        Map<Pair<ProductType, Department>, InventoryRevisionEntry> map = getMapFromInventoryRevisionEntryList(
                data.getEntries());
        for (TableRow tableRow : inventoryRevisionRows) {
            InventoryRevisionEntry entry = map.get(tableRow.toProductTypeDepartmentPair());
            if (entry == null) {
                entry = new InventoryRevisionEntry(data, tableRow.getDepartment(), tableRow.getProductType());
                data.addEntry(entry);
            }
            tableRow.updateData(entry);
        }
        sortEntries(data, inventoryRevisionRows);
        Map<ProductType, Money> prices = data.getPrices();
        prices.clear();
        for (TableRow tableRow : inventoryProductTypeToTableRowMap.values()) {
            if (tableRow.isNetUnitPriceEditable() && tableRow.getNetUnitPrice() != null) {
                prices.put(tableRow.getProductType(), tableRow.getNetUnitPrice());
            }
        }

        data.save(session);
        tx.commit();
    }

    @Nullable
    private Date getSelectedDateWithTime() {
        return decorateDate(dateTimeField.getDate());
    }

    /**
     * Applies the inventory revision time if time entry is disabled.
     */
    @Nullable
    private Date decorateDate(Date date) {
        if (!dateTimeField.isTimeEnabled()) {
            return InventoryUtils.getInventoryRevisionTime(date);
        }
        return date;
    }

    private void sortEntries(InventoryRevision data, List<TableRow> rows) {

        data.removeNullEntries();
        Map<Pair<ProductType, Department>, Integer> pairToIndexMap = new HashMap<Pair<ProductType, Department>, Integer>();
        int i = 0;
        for (TableRow row : rows) {
            pairToIndexMap.put(row.toProductTypeDepartmentPair(), i++);
        }
        data.sortEntries(new Comparator<InventoryRevisionEntry>() {
            @Override
            public int compare(InventoryRevisionEntry o1, InventoryRevisionEntry o2) {
                return getIndex(o1).compareTo(getIndex(o2));
            }

            private Integer getIndex(InventoryRevisionEntry entry) {
                return ObjectUtils.coalesce(
                    pairToIndexMap.get(entry.toProductTypeDepartmentPair()),
                    Integer.MAX_VALUE
                );
            }
        });
    }

    private Map<Pair<ProductType, Department>, InventoryRevisionEntry> getMapFromInventoryRevisionEntryList(
            List<InventoryRevisionEntry> entries) {

        Map<Pair<ProductType, Department>, InventoryRevisionEntry> map =
                new HashMap<Pair<ProductType, Department>, InventoryRevisionEntry>(entries.size());
        for (InventoryRevisionEntry entry : entries) {
            if (entry == null) {
                continue;
            }
            map.put(entry.toProductTypeDepartmentPair(), entry);
        }
        return map;
    }

    @Override
    public boolean isModified() {
        if (data == null) {
            // new data created
            return true;
        }
        return ObjectUtils.isDifferent(DateUtils.truncToMinute(getSelectedDateWithTime()),
                    DateUtils.truncToMinute(data.getTimestamp()))
                || ObjectUtils.isDifferent(descriptionTextArea.getText(), data.getDescription())
                || multiProductForm.isModified(data);
    }

    public void setAddInventoryRevisionForm(AddPhysicalInventoryForm addForm) {
        this.addForm = addForm;
    }

    /**
     * @return true if some entries were skipped.
     */
    private boolean addRows(
            List<InventoryRevisionEntry> entries,
            Date timestamp,
            InventoryRevision inventoryRevision) {

        Set<Long> inventoryProductTypeIds = new HashSet<Long>();
        LOG.info("Removing deleted inventory revision entries");
        List<InventoryRevisionEntry> filteredEntries = removeDeletedEntries(entries, inventoryRevision, true);
        boolean inventoryHasDepartments = !inventory.getDepartments().isEmpty();
        for (InventoryRevisionEntry entry : filteredEntries) {
            ProductType productType = entry.getProductType();
            ProductType inventoryProductType = entry.getInventoryProductType();
            inventoryProductTypeIds.add(inventoryProductType.getId());
            TableRow tableRow = inventoryProductTypeToTableRowMap.get(inventoryProductType);
            if (tableRow == null) {
                // This inventoryProductType is not in the inventory revision yet.
                if (!inventoryHasDepartments && productType.getInventoryKeepingMethod()
                        != InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES) {
                    TableRow newRow = createTableRow(entry, productType, null);
                    inventoryProductTypeToTableRowMap.put(inventoryProductType, newRow);
                    inventoryRevisionRows.add(newRow);
                } else {
                    TableRow superRow = new TableRow(inventory, inventoryRevisionTimestamp, inventoryProductType);
                    inventoryProductTypeToTableRowMap.put(inventoryProductType, superRow);

                    TableRow subRow = createTableRow(entry, productType, superRow);
                    superRow.getSubRows().add(subRow);

                    inventoryRevisionRows.add(subRow);
                }
            } else if (tableRow.isSuperRow()) {
                // This inventoryProductType is already a super row.
                TableRow subRow = createTableRow(entry, productType, tableRow);
                tableRow.getSubRows().add(subRow);

                inventoryRevisionRows.add(subRow);
            } else if (productType.getInventoryKeepingMethod()
                    == InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES) {

                // The existing row is split: a super row for the inventory product type
                // groups the existing row and the new entry as sub rows.

                TableRow superRow = new TableRow(inventory, inventoryRevisionTimestamp, inventoryProductType);
                inventoryProductTypeToTableRowMap.put(inventoryProductType, superRow);

                // Move the existing row down to the sub row level
                TableRow subRow1 = createTableRow(tableRow, superRow);
                superRow.getSubRows().add(subRow1);
                inventoryRevisionRows.set(inventoryRevisionRows.indexOf(tableRow), subRow1);

                // Add the new entry
                TableRow subRow2 = createTableRow(entry, productType, superRow);
                superRow.getSubRows().add(subRow2);
                inventoryRevisionRows.add(subRow2);
            }
        }

        LOG.info("Reading unit values");
        Map<Long, Money> unitValues = inventory.getUnitValues(inventoryProductTypeIds, timestamp);
        for (TableRow tableRow : inventoryProductTypeToTableRowMap.values()) {
            if (tableRow.getNetUnitPrice() == null) {
                Money netUnitValue = unitValues.get(tableRow.getProductType().getId());
                if (netUnitValue == null) {
                    tableRow.setNetUnitPrice(
                        inventoryRevision == null ? null : inventoryRevision.getPrices().get(tableRow.getProductType())
                    );
                    tableRow.setNetUnitPriceEditable(true);
                } else {
                    tableRow.setNetUnitPrice(netUnitValue);
                    tableRow.setNetUnitPriceEditable(false);
                }
            }
        }
        return filteredEntries.size() != entries.size();
    }

    private TableRow createTableRow(TableRow tableRow, TableRow superRow) {
        return new TableRow(
                inventory,
                inventoryRevisionTimestamp,
                superRow,
                tableRow.getProductType(),
                tableRow.getDepartment(),
                tableRow.getNumberOfFullContainers(),
                tableRow.getNumberOfOpenContainers(),
                tableRow.getWeightOfOpenContainers(),
                tableRow.getProductType().getAddOnName(),
                tableRow.getNumberOfAddOns(),
                tableRow.getAdditionalAmount()
        );
    }

    private TableRow createTableRow(InventoryRevisionEntry entry, ProductType productType, TableRow superRow) {
        return new TableRow(
                inventory,
                inventoryRevisionTimestamp,
                superRow,
                productType,
                entry.getDepartment(),
                entry.getNumberOfFullContainers(),
                entry.getNumberOfOpenContainers(),
                entry.getWeightOfOpenContainers(),
                productType.getAddOnName(),
                entry.getNumberOfAddOns(),
                entry.getAdditionalAmount()
        );
    }

    public static List<InventoryRevisionEntry> removeDeletedEntries(
            List<InventoryRevisionEntry> entries, InventoryRevision inventoryRevision, boolean logWarnings) {

        int index = -1;
        List<InventoryRevisionEntry> filteredEntries = new ArrayList<InventoryRevisionEntry>();
        for (InventoryRevisionEntry entry : entries) {
            index++;
            if (entry == null) {
                if (logWarnings) {
                    LOG.warn("InventoryRevision " + inventoryRevision.getId() + " has a null entry "
                             + "(it's index is " + index + ")!");
                }
                continue;
            }
            ProductType productType = entry.getProductType();
            if (productType.isDeleted() && entry.isEmpty()) {
                if (logWarnings) {
                    LOG.warn("Skipping deleted " + productType);
                }
                continue;
            }
            ProductType inventoryProductType = entry.getInventoryProductType();
            if (inventoryProductType == null) {
                if (logWarnings) {
                     LOG.warn("Skipping " + productType);
                }
                continue;
            }
            filteredEntries.add(entry);
        }
        return filteredEntries;
    }

    public static Map<ProductType, Money> removeDeletedEntries(Map<ProductType, Money> prices) {
        Map<ProductType, Money> map = new HashMap<ProductType, Money>();
        for (Map.Entry<ProductType, Money> entry : prices.entrySet()) {
            if (entry == null) {
                continue;
            }
            if (entry.getKey() == null || entry.getKey().isDeleted()) {
                continue;
            }
            map.put(entry.getKey(), entry.getValue());
        }
        return map;
    }

    private void createUIComponents() {
        tabbedPane = new JSuperTabbedPane() {
            @Override
            public void setSelectedIndex(int index) {
                // Carry the edited row over to the newly selected tab.
                TableRow tableRow = stopEditingCurrentTab();
                super.setSelectedIndex(index);
                startEditingCurrentTab(tableRow);
            }
        };
    }

    private TableRow stopEditingCurrentTab() {
        PhysicalInventorySubForm currentTab = ((PhysicalInventorySubForm) tabbedPane.getSelectedComponent());
        if (currentTab != null) {
            return currentTab.stopEditing();
        }
        return null;
    }

    private void startEditingCurrentTab(TableRow tableRow) {
        PhysicalInventorySubForm currentTab = ((PhysicalInventorySubForm) tabbedPane.getSelectedComponent());
        if (currentTab != null) {
            currentTab.startEditing(tableRow);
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
        createUIComponents();
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(6, 6, new Insets(0, 0, 0, 0), -1, -1));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel1, new GridConstraints(3, 2, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        reopenButton = new MgButton();
        reopenButton.setText("Edit");
        reopenButton.setZz_i18n("TableForm.EditButton");
        panel1.add(reopenButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        warningNoteLabel = new MgLabel();
        warningNoteLabel.setText(" The inventory is already closed.");
        panel1.add(warningNoteLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mainPanel.add(tabbedPane, new GridConstraints(4, 0, 1, 6, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        final MgLabel label1 = new MgLabel();
        label1.setText("Description:");
        label1.setZz_i18n("PhysicalInventoryForm.DescriptionLabel");
        mainPanel.add(label1, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JScrollPane scrollPane1 = new JScrollPane();
        mainPanel.add(scrollPane1, new GridConstraints(0, 3, 3, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(269, 51), null, 0, false));
        descriptionTextArea = new MgTextArea();
        descriptionTextArea.setEnabled(false);
        descriptionTextArea.setRows(3);
        scrollPane1.setViewportView(descriptionTextArea);
        buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
        mainPanel.add(buttonsPanel, new GridConstraints(5, 0, 1, 6, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        final MgLabel label2 = new MgLabel();
        label2.setText("Date:");
        label2.setZz_i18n("PhysicalInventoryForm.DateLabel");
        mainPanel.add(label2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        inventoryLabel = new MgLabel();
        inventoryLabel.setText("Inventory:");
        inventoryLabel.setZz_i18n("PhysicalInventoryForm.InventoryLabel");
        mainPanel.add(inventoryLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        dateTimeField = new JDateTimeChooser();
        dateTimeField.setEnabled(false);
        dateTimeField.setExcessiveDateOffsetWarningEnabled(false);
        dateTimeField.setRequired(true);
        mainPanel.add(dateTimeField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        inventoryNameLabel = new JLabel();
        inventoryNameLabel.setText("inventory name");
        mainPanel.add(inventoryNameLabel, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        timeExplanationLabel = new MgLabel();
        timeExplanationLabel.setText("Time of inventory will be automatically set to 23:59.");
        timeExplanationLabel.setZz_i18n("AddPhysicalInventoryForm.TimeExplanationLabel");
        mainPanel.add(timeExplanationLabel, new GridConstraints(1, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel label3 = new MgLabel();
        label3.setText("Notes:");
        label3.setZz_i18n("PhysicalInventoryForm.NotesLabel");
        mainPanel.add(label3, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JScrollPane scrollPane2 = new JScrollPane();
        mainPanel.add(scrollPane2, new GridConstraints(0, 5, 3, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        notesTextArea = new MgTextArea();
        notesTextArea.setEnabled(false);
        notesTextArea.setRows(3);
        scrollPane2.setViewportView(notesTextArea);
        label1.setLabelFor(descriptionTextArea);
        label3.setLabelFor(notesTextArea);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

    @Override
    protected InventoryRevisionSummary createDataSummary() {
        return new InventoryRevisionSummary(data);
    }
}
