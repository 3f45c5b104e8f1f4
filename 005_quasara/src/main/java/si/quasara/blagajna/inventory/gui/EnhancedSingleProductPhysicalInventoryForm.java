package si.quasara.blagajna.inventory.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.KeyStroke;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.MutableListModelListImpl;
import si.quasara.blagajna.common.gui.NavigationPanel;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.SuperTableModel;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.inventory.data.InventoryRevision;
import si.quasara.blagajna.inventory.data.InventoryRevisionEntry;
import si.quasara.blagajna.inventory.gui.PhysicalInventoryForm.TableRow;
import si.quasara.common.Pair;
import si.quasara.common.gui.JMoneyField;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.PlusMinusIcon;
import si.quasara.common.gui.RightAlignedPanel;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgList;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.table.DecimalTableCellEditor;
import si.quasara.common.gui.table.IntegerTableCellEditor;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.StringUtils;

public class EnhancedSingleProductPhysicalInventoryForm extends PhysicalInventorySubForm {
    private JPanel mainPanel;
    private NavigationPanel navigationPanel;
    private JLabel superRowLabel;
    private JLabel nextProductLabel;
    private JMoneyField unitPriceField;
    private JSuperTable inventory1Table;
    private JSuperTable table;
    private JCheckBox inventory1DateLabel;
    private MgButton moveToEndButton;
    private MgButton insertButton;
    private JLabel sold1Label;
    private JLabel used1Label;
    private JLabel soldUsedRatio1Label;
    private JLabel bought1Label;
    private JLabel salesValue2Label;
    private JLabel purchaseValue2Label;
    private JCheckBox inventory2DateLabel;
    private JLabel salesValue3Label;
    private JLabel purchaseValue3Label;
    private JLabel bought2Label;
    private JLabel sold2Label;
    private JLabel used2Label;
    private JLabel soldUsedRatio2Label;
    private JSuperTable inventory2Table;
    private JPanel inventory1Panel;
    private JPanel inventory2Panel;
    private JCheckBox currentInventoryDateLabel;
    private JPanel currentInventoryPanel;
    private MgLabel previousProductLabel;
    private int currentIndex;
    private TableRow superRow;
    private List<TableRow> inventoryRevisionRows;
    private List<TableRow> superRows;
    private InventoryRevision inventoryRevision;

    public EnhancedSingleProductPhysicalInventoryForm() {
        $$$setupUI$$$();
        add(mainPanel);

        navigationPanel.setAddVisible(false);
        navigationPanel.setCloneVisible(false);
        navigationPanel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if ("Navigate.Next".equals(e.getActionCommand())) {
                    table.stopCellEditing();
                    currentIndex++;
                    updateForm();
                } else if ("Navigate.Previous".equals(e.getActionCommand())) {
                    table.stopCellEditing();
                    currentIndex--;
                    updateForm();
                } else if ("Navigate.First".equals(e.getActionCommand())) {
                    table.stopCellEditing();
                    currentIndex = 0;
                    updateForm();
                } else if ("Navigate.Last".equals(e.getActionCommand())) {
                    table.stopCellEditing();
                    currentIndex = superRows.size() - 1;
                    updateForm();
                }
            }
        });

        table.setInlineEditable(true);
        inventory1Table.getTable().setName("SingleProductPhysicalInventoryTable");
        inventory1Table.setInlineEditable(true);
        inventory2Table.setInlineEditable(true);
        initCombobox(inventory1Panel, inventory1DateLabel);
        initCombobox(inventory2Panel, inventory2DateLabel);
        initCombobox(currentInventoryPanel, currentInventoryDateLabel);

        moveToEndButton.setAccelerator(KeyStroke.getKeyStroke("control END"));
        moveToEndButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                TableRow tableRow = superRows.remove(currentIndex);
                superRows.add(tableRow);
                sortInventoryRevisionRows();
                updateForm();
            }
        });

        insertButton.setAccelerator(KeyStroke.getKeyStroke("pressed INSERT"));
        insertButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                List<TableRow> sortedRows = new ArrayList<TableRow>(superRows);
                Collections.sort(sortedRows, new Comparator<TableRow>() {
                    @Override
                    public int compare(TableRow o1, TableRow o2) {
                        return o1.getProductTypeName().compareTo(o2.getProductTypeName());
                    }
                });

                final MgList list = new MgList();
                list.setVisibleRowCount(15);
                list.setModel(new MutableListModelListImpl(sortedRows));

                list.setCellRenderer(new DefaultListCellRenderer() {
                    @Override
                    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                        value = ((TableRow) value).getProductTypeName();
                        return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    }
                });
                list.setSelectedIndex(0);

                JPanel panel = new JPanel(new BorderLayout(5, 5));
                panel.add(new JScrollPane(list));
                JOkCancel okCancel = new JOkCancel();
                okCancel.getCancelButton().setHandleEscape(true);
                panel.add(new RightAlignedPanel(okCancel), BorderLayout.SOUTH);
                final MgDialog dialog = new MgDialog(EnhancedSingleProductPhysicalInventoryForm.this, "Select product to insert", true, panel);
                okCancel.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        dialog.dispose();
                        if ("OK".equals(e.getActionCommand())) {
                            TableRow selectedRow = (TableRow) list.getSelectedValue();
                            int selectedIndex = superRows.indexOf(selectedRow);
                            if (selectedIndex < currentIndex) {
                                currentIndex--;
                            }
                            TableRow tableRow = superRows.remove(selectedIndex);
                            superRows.add(currentIndex, tableRow);
                            sortInventoryRevisionRows();
                            updateForm();
                        }
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

    private void sortInventoryRevisionRows() {
        Collections.sort(inventoryRevisionRows, new Comparator<TableRow>() {
            @Override
            public int compare(TableRow o1, TableRow o2) {
                if (o1.equals(o2))
                    return 0;
                return Integer.valueOf(superRows.indexOf(o1.getSuperRow() == null ? o1 : o1.getSuperRow())).compareTo(
                        superRows.indexOf(o2.getSuperRow() == null ? o2 : o2.getSuperRow()));
            }
        });
    }

    public void startEditing(TableRow tableRow) {
        if (tableRow != null) {
            tableRow = tableRow.getSuperRow() == null ? tableRow : tableRow.getSuperRow();
            currentIndex = superRows.indexOf(tableRow);
        }
        updateForm();
    }

    private void updateForm() {
        if (currentIndex >= superRows.size())
            return;
        superRow = superRows.get(currentIndex);
        updateNavigationPanelAndNextProductLabel();
        superRowLabel.setText(superRow.getProductTypeName());
        unitPriceField.setMoney(superRow.getNetUnitPrice());
        unitPriceField.setEditable(superRow.isNetUnitPriceEditable());
        List<Pair<Long,Date>> previousTwoInventories = getPreviousTwoInventories();
        List<TableRow> myRows = createMyRows(superRow);
        table.setListModel(new MutableListModelListImpl(myRows));

        Set<Long> productTypeIds = new HashSet<Long>();
        for (TableRow tableRow : myRows) {
            productTypeIds.add(tableRow.getProductType().getId());
        }

        Long beforeLastInventoryRevisionId = previousTwoInventories.get(0).getFirst();
        Date beforeLastInventoryRevisionTimestamp = previousTwoInventories.get(0).getSecond();
        Long lastInventoryRevisionId = previousTwoInventories.get(1).getFirst();
        Date lastInventoryRevisionTimestamp = previousTwoInventories.get(1).getSecond();

        initializePreviousTable(inventory1Table, inventory1DateLabel, productTypeIds, beforeLastInventoryRevisionId, beforeLastInventoryRevisionTimestamp);
        initializePreviousTable(inventory2Table, inventory2DateLabel, productTypeIds, lastInventoryRevisionId, lastInventoryRevisionTimestamp);

        MySuperTableModel inventory1TableModel = (MySuperTableModel) inventory1Table.getSuperTableModel();
        MySuperTableModel inventory2TableModel = (MySuperTableModel) inventory2Table.getSuperTableModel();
        MySuperTableModel currentTableModel = (MySuperTableModel) table.getSuperTableModel();

        inventory2TableModel.setUsedLabel(used1Label);
        inventory2TableModel.setSoldUsedRatioLabel(soldUsedRatio1Label);
        inventory2TableModel.setSalesValueLabel(salesValue2Label);
        inventory2TableModel.setPurchaseValueLabel(purchaseValue2Label);
        currentTableModel.setUsedLabel(used2Label);
        currentTableModel.setSoldUsedRatioLabel(soldUsedRatio2Label);
        currentTableModel.setSalesValueLabel(salesValue3Label);
        currentTableModel.setPurchaseValueLabel(purchaseValue3Label);

        inventory2TableModel.setSalesValue(superRow.getProductType().getSalesValue());
        currentTableModel.setSalesValue(superRow.getProductType().getSalesValue());
        inventory2TableModel.setPurchaseValue(superRow.getNetUnitPrice());
        currentTableModel.setPurchaseValue(superRow.getNetUnitPrice());
        inventory2TableModel.setSuperRowMetric(superRow.getSuperRowMetric());
        currentTableModel.setSuperRowMetric(superRow.getSuperRowMetric());

        DataBetweenInventoryRevisions data1 = getDataBetweenInventoryRevisions(beforeLastInventoryRevisionTimestamp, lastInventoryRevisionTimestamp);
        initializeBetweenFields(inventory2TableModel, bought1Label, sold1Label, used1Label, soldUsedRatio1Label, data1);

        DataBetweenInventoryRevisions data2 = getDataBetweenInventoryRevisions(lastInventoryRevisionTimestamp, inventoryRevision.getTimestamp());
        initializeBetweenFields(currentTableModel, bought2Label, sold2Label, used2Label, soldUsedRatio2Label, data2);

        inventory2TableModel.setPreviousTotalQuantity(inventory1TableModel.getTotalQuantity());
        currentTableModel.setPreviousTotalQuantity(inventory2TableModel.getTotalQuantity());

        inventory2TableModel.updateExternalFields();
        currentTableModel.updateExternalFields();

        insertButton.setEnabled(!inventoryRevision.isClosed());
        moveToEndButton.setEnabled(!inventoryRevision.isClosed());
    }

    private void updateNavigationPanelAndNextProductLabel() {
        navigationPanel.setIndex(currentIndex);
        nextProductLabel.setText(currentIndex < superRows.size() - 1 ? superRows.get(currentIndex + 1).getProductTypeName() : null);
        previousProductLabel.setText(currentIndex > 0 ? superRows.get(currentIndex - 1).getProductTypeName() : null);
    }

    private void initializeBetweenFields(MySuperTableModel tableModel, JLabel boughtLabel, JLabel soldLabel, JLabel usedLabel, JLabel soldUsedRatioLabel, DataBetweenInventoryRevisions data) {
        boughtLabel.setText(I18n.i18n(new Quantity(data.boughtAmount, superRow.getSuperRowMetric())));
        soldLabel.setText(I18n.i18n(new Quantity(data.soldAmount, superRow.getSuperRowMetric())));
        tableModel.setChangesSincePreviousRevision(data);
    }

    private DataBetweenInventoryRevisions getDataBetweenInventoryRevisions(Date timestamp1, Date timestamp2) {
        Session session = MgWidgetUtils.getSession(this);
        Query query = session.createQuery("SELECT SUM(ie.amount), ABS(SUM(CASE WHEN pe.class = DispatchEvent THEN ie.amount ELSE 0 END)), ABS(SUM(CASE WHEN pe.class = ReceiptEvent THEN ie.amount ELSE 0 END)) FROM InventoryEvent ie LEFT JOIN ie.orderEvent pe WHERE ie.inventory = :inventory AND ie.productType = :productType "
                + (timestamp1 == null ? "" : "AND ie.timestamp > :timestamp1 ")
                + "AND ie.timestamp < :timestamp2 ")
                .setParameter("productType", superRow.getProductType())
                .setParameter("inventory", inventoryRevision.getInventory())
                .setParameter("timestamp2", timestamp2);
        if (timestamp1 != null)
            query.setParameter("timestamp1", timestamp1);
        Object[] result = (Object[]) query.uniqueResult();
        BigDecimal changeAmount = (BigDecimal) result[0];
        BigDecimal soldAmount = (BigDecimal) result[1];
        BigDecimal boughtAmount = (BigDecimal) result[2];
        return new DataBetweenInventoryRevisions(changeAmount, soldAmount, boughtAmount);
    }

    private void initializePreviousTable(JSuperTable superTable, final JCheckBox dateLabel, Set<Long> productTypeIds, Long inventoryId, Date inventoryTimestamp) {
        List<TableRow> list = new ArrayList<TableRow>();
        if (inventoryId != null) {
            Session session = MgWidgetUtils.getSession(this);
            Query query = session.createQuery("SELECT ire FROM InventoryRevisionEntry ire WHERE ire.productType.id IN (:productTypeIds) AND ire.inventoryRevision.id = :inventoryId ORDER BY ire.productType.id, ire.department.name");
            query.setParameterList("productTypeIds", productTypeIds);
            query.setParameter("inventoryId", inventoryId);
            for (Object obj : query.list()) {
                InventoryRevisionEntry entry = (InventoryRevisionEntry) obj;
                TableRow tableRow = new TableRow(entry.getInventory().getInventory(), entry.getInventory().getTimestamp(), null, entry.getProductType(), entry.getDepartment(), entry.getNumberOfFullContainers(), entry.getNumberOfOpenContainers(),
                        entry.getWeightOfOpenContainers(), entry.getProductType().getAddOnName(), entry.getNumberOfAddOns(), entry.getAdditionalAmount());
                list.add(tableRow);
            }
            sortRows(list);
        }
        superTable.setListModel(new MutableListModelListImpl(list));

        dateLabel.setText(inventoryTimestamp == null ? "(ni inventure)" : I18n.i18n(inventoryTimestamp, DateFormatKey.SHORT_DATETIME));
    }

    private void initCombobox(final JPanel inventoryPanel, final JCheckBox dateLabel) {
        dateLabel.setIcon(dateLabel.isSelected() ? PlusMinusIcon.PLUS_ICON : PlusMinusIcon.MINUS_ICON);
        dateLabel.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                dateLabel.setIcon(dateLabel.isSelected() ? PlusMinusIcon.PLUS_ICON : PlusMinusIcon.MINUS_ICON);
                inventoryPanel.setVisible(dateLabel.isSelected());
            }
        });
    }

    private List<TableRow> createMyRows(TableRow superRow) {
        ArrayList<TableRow> list = new ArrayList<TableRow>(superRow.getSubRows());
        if (list.isEmpty())
            list.add(superRow);
        sortRows(list);
        return list;
    }

    private void sortRows(List<TableRow> list) {
        Collections.sort(list, new Comparator<TableRow>() {
            @Override
            public int compare(TableRow o1, TableRow o2) {
                int compare1 = o1.getProductType().getId().compareTo(o2.getProductType().getId());
                if (compare1 != 0) {
                    return compare1;
                }
                if (o1.getDepartmentName() == null) {
                    return -1;
                } else if (o2.getDepartmentName() == null) {
                    return 1;
                } else {
                    return o1.getDepartmentName().compareTo(o2.getDepartmentName());
                }
            }
        });
    }

    private static List<? extends TableColumnProvider> createTableColumnProviders(final boolean isEditable) {
        boolean showWeighingColumns = true;
        return Arrays.asList(
                decorateAsUnrepeatable(new PropertyPathTableColumnProvider("productTypeName", I18n.i18n("SingleProductPhysicalInventoryForm.ProductTypeColumn", "Product type"), String.class, "productTypeName")),
                decorateAsUnrepeatable(new PropertyPathTableColumnProvider("productTypeCode", I18n.i18n("PhysicalInventoryEntriesForm.ProductCodeColumn", "Product Code"), String.class, "productTypeCode")),
                decorateAsUnrepeatable(new PropertyPathTableColumnProvider("productTypeBarcode", I18n.i18n("PhysicalInventoryEntriesForm.ProductBarcodeColumn", "Product Barcode"), String.class, "productTypeBarcode")),
                decorateAsUnrepeatable(new PropertyPathTableColumnProvider("inCatalog", I18n.i18n("PhysicalInventoryEntriesForm.InCatalogColumn", "In catalog"), Boolean.class, "inCatalog")),
                showWeighingColumns ? decorateAsUnrepeatable(new PropertyPathTableColumnProvider("packagingWeight", I18n.i18n("PhysicalInventoryEntriesForm.PackagingWeight", "Packaging weight"), BigDecimal.class, "packagingWeight")) : null,
                showWeighingColumns ? decorateAsUnrepeatable(new PropertyPathTableColumnProvider("addOnName", I18n.i18n("PhysicalInventoryEntriesForm.AddOnNameColumn", "Add-on"), String.class, "addOnName")) : null,
                new PropertyPathTableColumnProvider("departmentName", I18n.i18n("SingleProductPhysicalInventoryForm.DepartmentNameColumn", "Department"), String.class, "department.name"),
                new PropertyPathTableColumnProvider("numberOfFullContainers", showWeighingColumns ? I18n.i18n("PhysicalInventoryEntriesForm.NumberOfFullContainersColumn", "Whole") : I18n.i18n("PhysicalInventoryEntriesForm.QuantityColumn", "Quantity"), BigDecimal.class, "numberOfFullContainers", new DecimalTableCellEditor()) {
                    @Override
                    public boolean isCellEditable(int rowIndex, Object object) {
                        TableRow entry = (TableRow) object;
                        return isEditable && !entry.isSuperRow() && entry.canContainClosedContainers();
                    }
                },
                showWeighingColumns ? new PropertyPathTableColumnProvider("numberOfOpenContainers", I18n.i18n("PhysicalInventoryEntriesForm.NumberOfOpenContainersColumn", "Open"), Integer.class, "numberOfOpenContainers", new IntegerTableCellEditor()) {
                    @Override
                    public boolean isCellEditable(int rowIndex, Object object) {
                        TableRow entry = (TableRow) object;
                        return isEditable && entry.isInventoryByWeighing() && entry.canContainOpenContainers();
                    }
                } : null,
                showWeighingColumns ? new PropertyPathTableColumnProvider("weightOfOpenContainers", I18n.i18n("PhysicalInventoryEntriesForm.WeightOfOpenContainersColumn", "Weight of open"), Integer.class, "weightOfOpenContainers", new IntegerTableCellEditor()) {
                    @Override
                    public boolean isCellEditable(int rowIndex, Object object) {
                        TableRow entry = (TableRow) object;
                        return isEditable && entry.isInventoryByWeighing() && entry.canContainOpenContainers();
                    }
                } : null,
                showWeighingColumns ? new PropertyPathTableColumnProvider("numberOfAddOns", I18n.i18n("PhysicalInventoryEntriesForm.NumberOfAddOnsColumn", "Number of add-ons"), Integer.class, "numberOfAddOns", new IntegerTableCellEditor()) {
                    @Override
                    public boolean isCellEditable(int rowIndex, Object object) {
                        TableRow entry = (TableRow) object;
                        return isEditable && entry.isInventoryByWeighing() && entry.getProductType().getAddOnWeight() != null && entry.canContainOpenContainers();
                    }
                } : null,
                new PropertyPathTableColumnProvider("additionalQuantity", I18n.i18n("PhysicalInventoryEntriesForm.AdditionalAmount", "Additional amount"), BigDecimal.class, "additionalQuantity",
                        new DecimalTableCellEditor() {
                            @Override
                            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
                                Quantity quantity = (Quantity) value;
                                value = quantity == null ? null : quantity.getAmount();
                                return super.getTableCellEditorComponent(table, value, isSelected, row, column);
                            }
                        }) {
                    public boolean isCellEditable(int rowIndex, Object object) {
                        TableRow entry = (TableRow) object;
                        return isEditable && !entry.isSuperRow();
                    }
                },
                new AbstractTableColumnProvider("quantityAmount", I18n.i18n("PhysicalInventoryEntriesForm.QuantityColumn", "Quantity"), BigDecimal.class, null, new DecimalTableCellEditor(), true, null) {
                    @Override
                    public Object getData(int rowIndex, Object object) {
                        TableRow tableRow = (TableRow) object;
                        return tableRow.getQuantityAmount();
                    }

                    @Override
                    public boolean isCellEditable(int rowIndex, Object object) {
                        return false;
                    }
                }
        );
    }

    private static TableColumnProvider decorateAsUnrepeatable(AbstractTableColumnProvider tableColumnProvider) {
        tableColumnProvider.setShowRepeatedValuesAsBlank(true);
        return tableColumnProvider;
    }

    public TableRow stopEditing() {
        return currentIndex < superRows.size() ? superRows.get(currentIndex) : null;
    }

    public void updateForm(InventoryRevision inventoryRevision, List<TableRow> inventoryRevisionRows) {
        this.inventoryRevision = inventoryRevision;
        this.inventoryRevisionRows = inventoryRevisionRows;
        currentInventoryDateLabel.setText(I18n.i18n(inventoryRevision.getTimestamp(), DateFormatKey.SHORT_DATETIME));

        superRows = new ArrayList<TableRow>();
        Set<TableRow> set = new HashSet<TableRow>();
        for (TableRow row : inventoryRevisionRows) {
            TableRow superRow = row.getSuperRow();
            if (superRow == null) {
                superRow = row;
            }
            if (!set.contains(superRow)) {
                this.superRows.add(superRow);
                set.add(superRow);
            }
        }

        inventory1Table.setTableColumnProviders(createTableColumnProviders(false));
        inventory2Table.setTableColumnProviders(createTableColumnProviders(false));
        table.setTableColumnProviders(createTableColumnProviders(true));

        inventory2Table.getTable().setColumnModel(inventory1Table.getTable().getColumnModel());
        table.getTable().setColumnModel(inventory1Table.getTable().getColumnModel());

        navigationPanel.setLastIndex(superRows.size() - 1);
        navigationPanel.setIndex(0);
        currentIndex = 0;
        startEditing((TableRow) null);
    }

    public void addRows(List<TableRow> inventoryRevisionRows) {
        Set<TableRow> set = new HashSet<TableRow>(this.superRows);
        for (TableRow row : inventoryRevisionRows) {
            TableRow superRow = row.getSuperRow();
            if (superRow == null) {
                superRow = row;
            }
            if (!set.contains(superRow)) {
                this.superRows.add(superRow);
                set.add(superRow);
            }
        }

        navigationPanel.setLastIndex(superRows.size() - 1);
    }

    public void sortAlphabetically() {
        Collections.sort(superRows, new Comparator<TableRow>() {
            @Override
            public int compare(TableRow o1, TableRow o2) {
                return StringUtils.compare(o1.getProductType().getName(), o2.getProductType().getName());
            }
        });
        currentIndex = superRows.indexOf(superRow);
        updateNavigationPanelAndNextProductLabel();
    }

    private void createUIComponents() {
        inventory1Table = new JSuperTable() {
            protected SuperTableModel createSuperTableModel(List<? extends TableColumnProvider> tableColumnProviders) {
                return new MySuperTableModel(tableColumnProviders, false);
            }
        };
        inventory2Table = new JSuperTable() {
            protected SuperTableModel createSuperTableModel(List<? extends TableColumnProvider> tableColumnProviders) {
                return new MySuperTableModel(tableColumnProviders, true);
            }
        };
        table = new JSuperTable() {
            protected SuperTableModel createSuperTableModel(List<? extends TableColumnProvider> tableColumnProviders) {
                return new MySuperTableModel(tableColumnProviders, true);
            }
        };
    }

    public List<Pair<Long, Date>> getPreviousTwoInventories() {
        Session session = MgWidgetUtils.getSession(this);
        List<Object[]> rows = session
                .createQuery("SELECT ir.id, ir.timestamp FROM InventoryRevision ir WHERE ir.timestamp < :myInventoryRevisionTimestamp AND ir.inventory = :myInventory ORDER BY ir.timestamp DESC")
                .setParameter("myInventory", inventoryRevision.getInventory())
                .setParameter("myInventoryRevisionTimestamp", inventoryRevision.getTimestamp())
                .setMaxResults(2).list();
        List<Pair<Long, Date>> list = new ArrayList<Pair<Long, Date>>();
        if (rows.isEmpty()) {
            list.add(new Pair<Long, Date>(null, null));
            list.add(new Pair<Long, Date>(null, null));
        } else if (rows.size() == 1) {
            list.add(new Pair<Long, Date>(null, null));
        }
        for (int i = rows.size() - 1; i >= 0; i--) {
            Object[] row = rows.get(i);
            list.add(new Pair<Long, Date>((Long) row[0], (Date) row[1]));
        }
        return list;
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
        mainPanel.setLayout(new GridLayoutManager(10, 6, new Insets(0, 0, 0, 0), -1, 0));
        superRowLabel = new JLabel();
        superRowLabel.setText("virtual product");
        mainPanel.add(superRowLabel, new GridConstraints(0, 0, 1, 4, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(2, 6, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel1, new GridConstraints(9, 0, 1, 6, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        navigationPanel = new NavigationPanel();
        panel1.add(navigationPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        moveToEndButton = new MgButton();
        moveToEndButton.setText("Move to end");
        moveToEndButton.setToolTipText("Moves the current product to the end of the list.");
        moveToEndButton.setZz_i18n("SingleProductPhysicalInventoryForm.MoveToEndButton");
        panel1.add(moveToEndButton, new GridConstraints(1, 5, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        insertButton = new MgButton();
        insertButton.setText("Insert");
        insertButton.setToolTipText("Opens a window where you can select a product to be inserted before the current product. ");
        insertButton.setZz_i18n("SingleProductPhysicalInventoryForm.InsertButton");
        panel1.add(insertButton, new GridConstraints(1, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        panel1.add(spacer1, new GridConstraints(0, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panel2, new GridConstraints(1, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Next:");
        mgLabel1.setZz_i18n("SingleProductPhysicalInventoryForm.NextProductLabel");
        panel2.add(mgLabel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        nextProductLabel = new JLabel();
        nextProductLabel.setText("nextProductLabel");
        panel2.add(nextProductLabel, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Previous: ");
        mgLabel2.setZz_i18n("EnhancedSingleProductPhysicalInventoryForm.PreviousProductLabel");
        panel2.add(mgLabel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        previousProductLabel = new MgLabel();
        previousProductLabel.setText("previousProductLabel");
        panel2.add(previousProductLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer2 = new Spacer();
        panel1.add(spacer2, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        unitPriceField = new JMoneyField();
        mainPanel.add(unitPriceField, new GridConstraints(0, 5, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        inventory1DateLabel = new JCheckBox();
        inventory1DateLabel.setSelected(true);
        inventory1DateLabel.setText("inventory1Date");
        mainPanel.add(inventory1DateLabel, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Price:");
        mgLabel3.setZz_i18n("SingleProductPhysicalInventoryForm.PriceLabel");
        mainPanel.add(mgLabel3, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        inventory2DateLabel = new JCheckBox();
        inventory2DateLabel.setSelected(true);
        inventory2DateLabel.setText("inventory2Date");
        mainPanel.add(inventory2DateLabel, new GridConstraints(4, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        currentInventoryDateLabel = new JCheckBox();
        currentInventoryDateLabel.setSelected(true);
        currentInventoryDateLabel.setText("Current inventory:");
        mainPanel.add(currentInventoryDateLabel, new GridConstraints(6, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JSeparator separator1 = new JSeparator();
        mainPanel.add(separator1, new GridConstraints(1, 0, 1, 6, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 3), null, 0, false));
        inventory1Panel = new JPanel();
        inventory1Panel.setLayout(new GridLayoutManager(4, 6, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(inventory1Panel, new GridConstraints(3, 0, 1, 6, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, true));
        inventory1Panel.add(inventory1Table.$$$getRootComponent$$$(), new GridConstraints(0, 0, 1, 6, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        final MgLabel mgLabel4 = new MgLabel();
        mgLabel4.setText("Bought:");
        mgLabel4.setZz_i18n("SingleProductPhysicalInventoryForm.BoughtLabel");
        inventory1Panel.add(mgLabel4, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel5 = new MgLabel();
        mgLabel5.setText("Sold:");
        mgLabel5.setZz_i18n("SingleProductPhysicalInventoryForm.SoldLabel");
        inventory1Panel.add(mgLabel5, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel6 = new MgLabel();
        mgLabel6.setText("Used:");
        mgLabel6.setZz_i18n("SingleProductPhysicalInventoryForm.UsedLabel");
        inventory1Panel.add(mgLabel6, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel7 = new MgLabel();
        mgLabel7.setText("Sold/Used:");
        mgLabel7.setZz_i18n("SingleProductPhysicalInventoryForm.SoldUsedRatioLabel");
        inventory1Panel.add(mgLabel7, new GridConstraints(2, 4, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        sold1Label = new JLabel();
        sold1Label.setText("sold");
        inventory1Panel.add(sold1Label, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        used1Label = new JLabel();
        used1Label.setText("used");
        inventory1Panel.add(used1Label, new GridConstraints(2, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        soldUsedRatio1Label = new JLabel();
        soldUsedRatio1Label.setText("soldUsedRatio");
        inventory1Panel.add(soldUsedRatio1Label, new GridConstraints(2, 5, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        bought1Label = new JLabel();
        bought1Label.setText("bought");
        inventory1Panel.add(bought1Label, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JSeparator separator2 = new JSeparator();
        inventory1Panel.add(separator2, new GridConstraints(3, 0, 1, 6, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 3), null, 0, false));
        inventory2Panel = new JPanel();
        inventory2Panel.setLayout(new GridLayoutManager(5, 6, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(inventory2Panel, new GridConstraints(5, 0, 1, 6, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, true));
        inventory2Panel.add(inventory2Table.$$$getRootComponent$$$(), new GridConstraints(0, 0, 1, 6, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        sold2Label = new JLabel();
        sold2Label.setText("sold");
        inventory2Panel.add(sold2Label, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        used2Label = new JLabel();
        used2Label.setText("used");
        inventory2Panel.add(used2Label, new GridConstraints(3, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        soldUsedRatio2Label = new JLabel();
        soldUsedRatio2Label.setText("soldUsedRatio");
        inventory2Panel.add(soldUsedRatio2Label, new GridConstraints(3, 5, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        bought2Label = new JLabel();
        bought2Label.setText("bought");
        inventory2Panel.add(bought2Label, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel8 = new MgLabel();
        mgLabel8.setText("Sales value:");
        mgLabel8.setZz_i18n("SingleProductPhysicalInventoryForm.SalesValueLabel");
        inventory2Panel.add(mgLabel8, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel9 = new MgLabel();
        mgLabel9.setText("Purchase value:");
        mgLabel9.setZz_i18n("SingleProductPhysicalInventoryForm.PurchaseValueLabel");
        inventory2Panel.add(mgLabel9, new GridConstraints(1, 4, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        salesValue2Label = new JLabel();
        salesValue2Label.setText("salesValue");
        inventory2Panel.add(salesValue2Label, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        purchaseValue2Label = new JLabel();
        purchaseValue2Label.setText("purchaseValue");
        inventory2Panel.add(purchaseValue2Label, new GridConstraints(1, 5, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel10 = new MgLabel();
        mgLabel10.setText("Sold:");
        mgLabel10.setZz_i18n("SingleProductPhysicalInventoryForm.SoldLabel");
        inventory2Panel.add(mgLabel10, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel11 = new MgLabel();
        mgLabel11.setText("Used:");
        mgLabel11.setZz_i18n("SingleProductPhysicalInventoryForm.UsedLabel");
        inventory2Panel.add(mgLabel11, new GridConstraints(3, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel12 = new MgLabel();
        mgLabel12.setText("Sold/Used:");
        mgLabel12.setZz_i18n("SingleProductPhysicalInventoryForm.SoldUsedRatioLabel");
        inventory2Panel.add(mgLabel12, new GridConstraints(3, 4, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel13 = new MgLabel();
        mgLabel13.setText("Bought:");
        mgLabel13.setZz_i18n("SingleProductPhysicalInventoryForm.BoughtLabel");
        inventory2Panel.add(mgLabel13, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JSeparator separator3 = new JSeparator();
        inventory2Panel.add(separator3, new GridConstraints(4, 0, 1, 6, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 3), null, 0, false));
        currentInventoryPanel = new JPanel();
        currentInventoryPanel.setLayout(new GridLayoutManager(2, 6, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(currentInventoryPanel, new GridConstraints(7, 0, 2, 6, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, true));
        currentInventoryPanel.add(table.$$$getRootComponent$$$(), new GridConstraints(0, 0, 1, 6, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        salesValue3Label = new JLabel();
        salesValue3Label.setText("salesValue");
        currentInventoryPanel.add(salesValue3Label, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        purchaseValue3Label = new JLabel();
        purchaseValue3Label.setText("purchaseValue");
        currentInventoryPanel.add(purchaseValue3Label, new GridConstraints(1, 5, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel14 = new MgLabel();
        mgLabel14.setText("Sales value:");
        mgLabel14.setZz_i18n("SingleProductPhysicalInventoryForm.SalesValueLabel");
        currentInventoryPanel.add(mgLabel14, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel15 = new MgLabel();
        mgLabel15.setText("Purchase value:");
        mgLabel15.setZz_i18n("SingleProductPhysicalInventoryForm.PurchaseValueLabel");
        currentInventoryPanel.add(mgLabel15, new GridConstraints(1, 4, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

    private static class MySuperTableModel extends SuperTableModel {
        private boolean showExpectedAndDifference;
        private DataBetweenInventoryRevisions changesSincePreviousRevision;
        private BigDecimal previousTotalQuantity;
        private JLabel usedLabel;
        private JLabel soldUsedRatioLabel;
        private JLabel salesValueLabel;
        private JLabel purchaseValueLabel;
        private Money salesValue;
        private Money purchaseValue;
        private Metric superRowMetric;

        public MySuperTableModel(List<? extends TableColumnProvider> tableColumnProviders, boolean showExpectedAndDifference) {
            super(tableColumnProviders);
            this.showExpectedAndDifference = showExpectedAndDifference;
        }

        public int getRowCount() {
            return super.getRowCount() + (showExpectedAndDifference ? 3 : 1);
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            int originalRowCount = super.getRowCount();
            if (rowIndex < originalRowCount)
                return super.getValueAt(rowIndex, columnIndex);
            else if (columnIndex == 0) {
                if (rowIndex == originalRowCount) {
                    return I18n.i18n("EnhancedSingleProductPhysicalInventoryForm.TotalCell", "Total:");
                } else if (rowIndex == originalRowCount + 1) {
                    return I18n.i18n("EnhancedSingleProductPhysicalInventoryForm.ExpectedCell", "Expected:");
                } else if (rowIndex == originalRowCount + 2) {
                    return I18n.i18n("EnhancedSingleProductPhysicalInventoryForm.DifferenceCell", "Difference:");
                }
            } else if (columnIndex == getColumnCount() - 1) {
                if (rowIndex == originalRowCount) {
                    return getTotalQuantity();
                } else if (rowIndex == originalRowCount + 1) {
                    return getExpectedQuantity();
                } else if (rowIndex == originalRowCount + 2) {
                    return getQuantityDifference();
                }
            }
            return null;
        }

        public Object getObjectAt(int rowIndex) {
            int originalRowCount = super.getRowCount();
            if (rowIndex < originalRowCount) {
                return super.getObjectAt(rowIndex);
            } else {
                return null;
            }
        }

        private BigDecimal getQuantityDifference() {
            return getTotalQuantity().subtract(getExpectedQuantity());
        }

        private BigDecimal getExpectedQuantity() {
            if (previousTotalQuantity == null) {
                return changesSincePreviousRevision == null || changesSincePreviousRevision.changeAmount == null ? BigDecimal.ZERO : changesSincePreviousRevision.changeAmount;
            } else {
                return previousTotalQuantity.add(changesSincePreviousRevision.changeAmount == null ? BigDecimal.ZERO : changesSincePreviousRevision.changeAmount);
            }
        }

        private BigDecimal getTotalQuantity() {
            BigDecimal quantity = BigDecimal.ZERO;
            for (int i = 0; i < super.getRowCount(); i++) {
                BigDecimal rowQuantity = (BigDecimal) getValueAt(i, getColumnCount() - 1);
                if (rowQuantity != null) {
                    quantity = quantity == null ? rowQuantity : quantity.add(rowQuantity);
                }
            }
            return quantity;
        }

        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return rowIndex < super.getRowCount() && super.isCellEditable(rowIndex, columnIndex);
        }

        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            super.setValueAt(aValue, rowIndex, columnIndex);
            fireTableRowsUpdated(rowIndex, rowIndex);
            fireTableRowsUpdated(super.getRowCount(), super.getRowCount());
            if (showExpectedAndDifference) {
                fireTableRowsUpdated(super.getRowCount() + 2, super.getRowCount() + 2);
                updateExternalFields();
            }
        }

        public void updateExternalFields() {
            salesValueLabel.setText(salesValue == null ? null : I18n.i18n(salesValue.multiply(getQuantityDifference()).round()));
            purchaseValueLabel.setText(purchaseValue == null ? null : I18n.i18n(purchaseValue.multiply(getQuantityDifference()).round()));
            usedLabel.setText(I18n.i18n(new Quantity(getUsedAmount(), superRowMetric)));
            BigDecimal usedAmount = getUsedAmount() == null || getUsedAmount().compareTo(BigDecimal.ZERO) == 0 ? null : getUsedAmount();
            BigDecimal soldAmount = changesSincePreviousRevision.soldAmount;
            BigDecimal ratio;
            if (soldAmount == null || usedAmount == null || usedAmount.compareTo(BigDecimal.ZERO) < 0) {
                ratio = null;
            } else {
                ratio = soldAmount.divide(usedAmount, new MathContext(4))
                        .subtract(BigDecimal.ONE)
                        .multiply(new BigDecimal(100));
            }
            soldUsedRatioLabel.setText(I18n.i18nPercentage(ratio, 2));
        }

        private BigDecimal getUsedAmount() {
            return previousTotalQuantity.add(changesSincePreviousRevision.boughtAmount).subtract(getTotalQuantity());
        }

        public void setChangesSincePreviousRevision(DataBetweenInventoryRevisions changesSincePreviousRevision) {
            this.changesSincePreviousRevision = changesSincePreviousRevision;
        }

        public void setPreviousTotalQuantity(BigDecimal previousTotalQuantity) {
            this.previousTotalQuantity = previousTotalQuantity;
        }

        public void setPurchaseValue(Money purchaseValue) {
            this.purchaseValue = purchaseValue;
        }

        public void setSalesValue(Money salesValue) {
            this.salesValue = salesValue;
        }

        public void setUsedLabel(JLabel usedLabel) {
            this.usedLabel = usedLabel;
        }

        public void setSoldUsedRatioLabel(JLabel soldUsedRatioLabel) {
            this.soldUsedRatioLabel = soldUsedRatioLabel;
        }

        public void setSalesValueLabel(JLabel salesValueLabel) {
            this.salesValueLabel = salesValueLabel;
        }

        public void setPurchaseValueLabel(JLabel purchaseValueLabel) {
            this.purchaseValueLabel = purchaseValueLabel;
        }

        public void setSuperRowMetric(Metric superRowMetric) {
            this.superRowMetric = superRowMetric;
        }
    }

    private class DataBetweenInventoryRevisions {
        private BigDecimal changeAmount;
        private BigDecimal soldAmount;
        private BigDecimal boughtAmount;

        private DataBetweenInventoryRevisions(BigDecimal changeAmount, BigDecimal soldAmount, BigDecimal boughtAmount) {
            this.changeAmount = changeAmount == null ? BigDecimal.ZERO : changeAmount;
            this.soldAmount = soldAmount == null ? BigDecimal.ZERO : soldAmount;
            this.boughtAmount = boughtAmount == null ? BigDecimal.ZERO : boughtAmount;
        }
    }
}
