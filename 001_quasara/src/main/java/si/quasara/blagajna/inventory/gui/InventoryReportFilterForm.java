package si.quasara.blagajna.inventory.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Query;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.AdvantikModelConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.data.InventoryGroup;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.date.JDateIntervalTimeHideableChooser;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;

public class InventoryReportFilterForm extends JFilter<InventoryReportRow> {

    private JPanel filterButtonsPanel;
    private JPanel mainPanel;
    private JDateIntervalTimeHideableChooser dateIntervalChooser;
    private MgCheckBox groupByProductTypeGroupsCheckBox;
    private MgComboBox groupLevelComboBox;
    protected InventoryGroupComboBox inventoryGroupComboBox;
    protected InventoryComboBox inventoryComboBox;
    private MgLabel negativeReceiptsNoteLabel;

    public InventoryReportFilterForm() {
        super(AdvantikModelConstants.MAX_QUERY_RESULTS);

        $$$setupUI$$$();

        handleInventoryComboBoxes();

        groupLevelComboBox.addItem(null);
        for (int i =1; i<=5; i++) groupLevelComboBox.addItem(i);

        groupByProductTypeGroupsCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                groupLevelComboBox.setEnabled(groupByProductTypeGroupsCheckBox.isSelected());
            }
        });

        negativeReceiptsNoteLabel.setVisible(!Party.defaultParty().isCasinoLarix());
        
        add(mainPanel);
        initFilter(filterButtonsPanel);
    }

    protected void handleInventoryComboBoxes() {
        // hide inventoryGroupComboBox if no inventory groups
        if (inventoryGroupComboBox.getItemCount() ==1 && inventoryGroupComboBox.getItemAt(1) == null) {
            inventoryGroupComboBox.setVisible(false);
            inventoryComboBox.setSelectedIndex(0);
        } else { // hide inventory combo box
            inventoryComboBox.setVisible(false);
            inventoryGroupComboBox.setSelectedIndex(0);
        }
    }

    public DateTimeInterval getDateInterval() {
        return dateIntervalChooser.getDateTimeInterval();
    }

    public InventoryGroup getInventoryGroup() {
        return (InventoryGroup) inventoryGroupComboBox.getSelectedItem();
    }


    @Override
    protected List<InventoryReportRow> getList(Session session, Integer maxResults) {

        boolean groupGrouping = groupByProductTypeGroupsCheckBox.isSelected();
        boolean groupByLevel = groupByProductTypeGroupsCheckBox.isSelected() && groupLevelComboBox.getSelectedItem() != null;

        InventoryGroup inventoryGroup = (InventoryGroup) inventoryGroupComboBox.getSelectedItem();
        Inventory inventory = (Inventory) inventoryComboBox.getSelectedItem();

        if (!(dateIntervalChooser.getFromDate() != null && dateIntervalChooser.getToDate() != null)) {
            throw new UserException(I18n.i18n("InventoryReportFilterForm.PleaseSelectInterval", "Please select date interval."));
        }

        String query = "SELECT new si.quasara.blagajna.inventory.gui.InventoryReportRow("

                + (groupGrouping ?
                "ptgroup.name, ptgroup.id, " : "pt.name, pt.id, ") + "\n"
                + "tt, \n"
                + (!groupGrouping ? "SUM(get_inventory_amount(" +
                addInventoryGroupParameterIfNecessary()
                +  "pt.id, :fromDate" + addInventoryParameterIfNecessary() + ")), \n" : "")
                + "SUM(get_inventory_amount(" +
                addInventoryGroupParameterIfNecessary()
                + "pt.id, :fromDate" + addInventoryParameterIfNecessary() + ") * calculate_inventory_unit_value(pt.id, "+
                addInventoryGroupParameterIfNecessary()
                +":fromDate, :currency)), \n"
                + (!groupGrouping ? "SUM(get_inventory_amount(" +
                addInventoryGroupParameterIfNecessary()
                + "pt.id, :toDate" + addInventoryParameterIfNecessary() + ")), \n" : "")
                + "SUM(get_inventory_amount("+
                addInventoryGroupParameterIfNecessary()
                + "pt.id, :toDate" + addInventoryParameterIfNecessary() + ") * calculate_inventory_unit_value(pt.id, "+
                addInventoryGroupParameterIfNecessary()
                + ":toDate, :currency)), \n"
                + getAmountAndValueIncreaseQueryPart(groupGrouping) + " ) "
                + "FROM ProductType pt\n"
                + "LEFT JOIN pt.inputTaxType tt \n"
                + (groupByLevel ? ", ProductTypeGroupsFlattenedView ptgfv \n" +
                " LEFT JOIN ptgfv.level" + groupLevelComboBox.getSelectedItem() + " ptgroup \n" : "")
                + (groupGrouping && !groupByLevel ? "LEFT JOIN pt.productTypeGroup ptgroup \n" : " ")
                + "WHERE pt.id IN (" +
                "    SELECT ptiep.inventoryEntryProductType " +
                "    FROM PackageTypeToInventoryEntryProductTypeMapping ptiep " +
                "    WHERE :fromDate <= coalesce(ptiep.dateInterval.toDate, :maxDate) " +
                "     AND :toDate >= coalesce(ptiep.dateInterval.fromDate, :minDate))\n"
                + (groupByLevel ? "AND pt = ptgfv.productType \n" : "")
                + "GROUP BY pt.id, pt.name, pt, tt " + (groupGrouping ? ", ptgroup.id, ptgroup.name" : "") + " ORDER BY pt.name";

        Query q = session.createQuery(query);
        q.setTimestamp("fromDate", ObjectUtils.coalesce(dateIntervalChooser.getFromDate(), DateUtils.MIN_DATE));
        q.setTimestamp("toDate", ObjectUtils.coalesce(dateIntervalChooser.getToDate(), DateUtils.MAX_DATE));
        q.setTimestamp("minDate", DateUtils.MIN_DATE);
        q.setTimestamp("maxDate", DateUtils.MAX_DATE);
        q.setParameter("currency", Money.getDefaultCurrency().getCode());

        setInventoryQueryParameters(inventoryGroup, inventory, q);

        // group grouping
        if (groupGrouping) {
            // and let's merge data
            Iterator<InventoryReportRow> itt = q.iterate();
            Map<Long, InventoryReportRow> dataMap = new LinkedHashMap<Long, InventoryReportRow>();
            while (itt.hasNext()) {
                InventoryReportRow row = itt.next();
                Long rowId = row.getId();
                if (dataMap.containsKey(rowId)) {
                    dataMap.get(rowId).merge(row);
                } else {
                    dataMap.put(rowId, row);
                }
            }
            return new ArrayList<InventoryReportRow>(dataMap.values());
        } else {
            return q.list();
        }
    }

    protected void setInventoryQueryParameters(InventoryGroup inventoryGroup, Inventory inventory, Query q) {
        if (isInventoryGroupSelected()) {
            q.setParameter("inventoryGroup", inventoryGroup.getId());
        } else {
            q.setParameter("inventory", inventory.getId());
        }
    }


    @NotNull
    protected String getAmountAndValueIncreaseQueryPart(boolean groupGrouping) {
        return (!groupGrouping ? "(SELECT SUM(ie.amount)\n" +
                "  FROM InventoryEventTable ie\n" +
                "  JOIN ie.inventory inv \n" +
                "  LEFT JOIN ie.inventoryTransfer it \n" +
                "  LEFT JOIN it.from fromInventory \n" +
                "  LEFT JOIN it.to toInventory \n" +
                "  LEFT JOIN ie.workOrder wo \n" +
                "  WHERE ie.productType.id = pt.id\n" +
                " AND wo IS NULL \n" + (isInventoryGroupSelected() ? " AND inv.group.id = :inventoryGroup " : " AND inv.id = :inventory ") +
                "  AND ie.timestamp BETWEEN :fromDate AND :toDate\n" +
                "  AND ie.inventoryRevision.id IS NULL\n" +
                " AND ie.salesOrderType IS NULL\n" +
                (isInventoryGroupSelected() ?
                        "  AND (it IS NULL OR (fromInventory.group.id != inv.group.id OR toInventory.group.id != inv.group.id))\n" :
                        " AND (it IS NULL OR (fromInventory != inv OR toInventory != inv))\n"
                ) + " ),\n" : "") +
                "(SELECT SUM(ie.amount * ie.actualPrice.amount)\n" +
                "  FROM InventoryEventTable ie\n" +
                "  JOIN ie.inventory inv \n" +
                "  LEFT JOIN ie.inventoryTransfer it \n" +
                "  LEFT JOIN it.from fromInventory \n" +
                "  LEFT JOIN it.to toInventory \n" +
                "  LEFT JOIN ie.workOrder wo \n" +
                "  WHERE ie.productType.id = pt.id\n" +
                "  AND wo IS NULL \n" + (isInventoryGroupSelected() ? "  AND inv.group.id = :inventoryGroup \n" :
                " AND inv.id = :inventory ")
                + "  AND ie.timestamp BETWEEN :fromDate AND :toDate\n" +
                (isInventoryGroupSelected() ?
                        "  AND (it IS NULL OR (fromInventory.group.id != inv.group.id OR toInventory.group.id != inv.group.id))\n" :
                        " AND (it IS NULL OR (fromInventory != inv OR toInventory != inv))\n"
                ) +
                "  AND ie.inventoryRevision.id IS NULL\n" +
                " AND ie.salesOrderType IS NULL\n" +
                " )\n";
    }

    protected boolean isInventoryGroupSelected() {
        return inventoryGroupComboBox.getSelectedItem() != null;
    }

    private String addInventoryGroupParameterIfNecessary() {
        return isInventoryGroupSelected() ? ":inventoryGroup, " : "";
    }

    private String addInventoryParameterIfNecessary() {
        return isInventoryGroupSelected() ? "" : ", cast(:inventory as integer)";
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
        mainPanel.setLayout(new GridLayoutManager(4, 5, new Insets(0, 0, 0, 0), -1, -1));
        dateIntervalChooser = new JDateIntervalTimeHideableChooser();
        mainPanel.add(dateIntervalChooser, new GridConstraints(0, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Interval");
        mgLabel1.setZz_i18n("InventoryReportFilterForm.IntervalLabel");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        groupByProductTypeGroupsCheckBox = new MgCheckBox();
        groupByProductTypeGroupsCheckBox.setText("group by product type groups");
        groupByProductTypeGroupsCheckBox.setZz_i18n("InventoryReportFilterForm.GroupByProductTypeGroupsCheckBox");
        mainPanel.add(groupByProductTypeGroupsCheckBox, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        filterButtonsPanel = new JPanel();
        filterButtonsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(filterButtonsPanel, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Group level");
        mgLabel2.setZz_i18n("InventoryReportFilterForm.GroupLevelLabel");
        mainPanel.add(mgLabel2, new GridConstraints(3, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        groupLevelComboBox = new MgComboBox();
        mainPanel.add(groupLevelComboBox, new GridConstraints(3, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        inventoryGroupComboBox = new InventoryGroupComboBox();
        mainPanel.add(inventoryGroupComboBox, new GridConstraints(1, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Inventory group");
        mgLabel3.setZz_i18n("InevntoryReportFilterForm.InventoryGroupLabel");
        mainPanel.add(mgLabel3, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel4 = new MgLabel();
        mgLabel4.setText("Inventory");
        mgLabel4.setZz_i18n("InevntoryReportFilterForm.InventoryLabel");
        mainPanel.add(mgLabel4, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        inventoryComboBox = new InventoryComboBox();
        mainPanel.add(inventoryComboBox, new GridConstraints(2, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        negativeReceiptsNoteLabel = new MgLabel();
        negativeReceiptsNoteLabel.setText("Pojasnilo: negativne ...");
        negativeReceiptsNoteLabel.setZz_i18n("InventoryReportFilterForm.NegativeReceiptDocumentNote");
        mainPanel.add(negativeReceiptsNoteLabel, new GridConstraints(3, 4, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mgLabel1.setLabelFor(dateIntervalChooser);
        mgLabel2.setLabelFor(groupLevelComboBox);
        mgLabel3.setLabelFor(inventoryGroupComboBox);
        mgLabel4.setLabelFor(inventoryComboBox);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
