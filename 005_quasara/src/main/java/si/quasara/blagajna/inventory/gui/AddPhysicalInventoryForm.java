package si.quasara.blagajna.inventory.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.gui.JSelectListField;
import si.quasara.blagajna.common.gui.TextRenderer;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.inventory.dao.InventoryDAO;
import si.quasara.blagajna.inventory.dao.InventoryRevisionDAO;
import si.quasara.blagajna.inventory.data.Department;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.data.InventoryRevision;
import si.quasara.blagajna.inventory.data.InventoryRevisionEntry;
import si.quasara.blagajna.inventory.data.InventoryRevisionEntrySorter;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.blagajna.product.dao.ProductTypeGroupDAO;
import si.quasara.blagajna.product.data.EanCode;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.common.Pair;
import si.quasara.common.gui.date.JDateTimeChooser;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.Localized;
import si.quasara.common.util.StringUtils;

public class AddPhysicalInventoryForm extends JPanel{
    private JPanel mainPanel;
    private JDateTimeChooser dateTimeField;
    private MgComboBox inventoryComboBox;
    private JOkCancel okCancel;
    private MgLabel dateLabel;
    private MgTextArea descriptionTextArea;
    private JSelectListField productGroupsSelectListField;
    private MgLabel descriptionLabel;
    private JScrollPane descriptionScrollPane;
    private MgLabel dateExplanationLabel;
    private MgCheckBox includeProductTypesWithNoEventsCheckBox;
    private MgCheckBox copyAddOnNumbersCheckbox;
    private MgComboBox sortLikeInventoryRevisionComboBox;
    private MgCheckBox showProductGroupsMgCheckBox;
    private MgCheckBox showSalePriceCheckBox;
    private MgComboBox priceListComboBox;
    private MgLabel sortLikeLabel;
    private MgCheckBox copyNumbersCheckBox;
    private boolean printInventorySheetForm;

    public AddPhysicalInventoryForm(boolean isPrintInventorySheetForm) {
        super(new BorderLayout());
        add(mainPanel);
        printInventorySheetForm = isPrintInventorySheetForm;
        productGroupsSelectListField.setRenderer(new TextRenderer() {
            public String render(Object obj) {
                ProductTypeGroup productGroup = (ProductTypeGroup)obj;
                return productGroup == null
                       ? I18n.i18n("AddPhysicalInventoryForm.ProductTypesWithNoGroupDefined", "Product types with no group defined")
                       : productGroup.getName();
            }
        });
        inventoryComboBox.setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object
                    value, int index, boolean isSelected, boolean cellHasFocus)
            {
                Inventory inventory = (Inventory) value;
                return super.getListCellRendererComponent(list,
                        inventory == null ? null : inventory.getName(),
                        index, isSelected, cellHasFocus);
            }
        });
        okCancel.addActionListener(new ForwardingActionListener(this));
        dateTimeField.setDate(new Date());
        dateTimeField.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                updateIncludeProductTypesWithNoEventsCheckBox();
            }
        });

        dateExplanationLabel.setVisible(false);

        includeProductTypesWithNoEventsCheckBox.setVisible(isPrintInventorySheetForm);
        updateIncludeProductTypesWithNoEventsCheckBox();

        showProductGroupsMgCheckBox.setVisible(isPrintInventorySheetForm);

        showSalePriceCheckBox.setVisible(isPrintInventorySheetForm);
        priceListComboBox.setVisible(isPrintInventorySheetForm);

        sortLikeInventoryRevisionComboBox.setRenderer(new DefaultListCellRenderer() {

            @Override
            public java.awt.Component getListCellRendererComponent(JList list,
                                                                   Object value,
                                                                   int index,
                                                                   boolean isSelected,
                                                                   boolean cellHasFocus) {

                if(value != null){
                    if(value instanceof InventorySort){
                        InventorySort inventorySort = (InventorySort)value;
                        value = inventorySort.toLocalizedString();
                    }else if(value instanceof InventoryRevision){
                        InventoryRevision inventoryRevision = (InventoryRevision)value;
                        value = I18n.i18n(
                                "AddPhysicalInventoryForm.SortLineComboBoxValue",
                                "Inventory revision {0}",
                                I18n.i18n(inventoryRevision.getTimestamp(),
                                        DateFormatKey.SHORT_DATETIME));
                    }
                }
                return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            }
        });
        inventoryComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    sortLikeInventoryRevisionComboBox.removeAllItems();
                    sortLikeInventoryRevisionComboBox.addItems(getAllInventorySortItems());
                }
            }
        });


        List<PriceList> priceLists;
        Session session = HibernateUtils.createSession();
        try {
            priceLists = PriceList.findAll(session);
        } finally {
            session.close();
        }

        priceListComboBox.addItems(priceLists);
        priceListComboBox.setRenderer(MgListCellRenderer.createNameRenderer());
        priceListComboBox.setVisible(isPrintInventorySheetForm && priceLists.size() > 1);
        showSalePriceCheckBox.setSelected(false);
        showSalePriceCheckBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                priceListComboBox.setEnabled(showSalePriceCheckBox.isSelected());
            }
        });
        priceListComboBox.setEnabled(showSalePriceCheckBox.isSelected());
    }

    private void updateIncludeProductTypesWithNoEventsCheckBox(){
        boolean dateEntered = dateTimeField.getDate() != null;
        includeProductTypesWithNoEventsCheckBox.setEnabled(dateEntered);
        if(!dateEntered)
            includeProductTypesWithNoEventsCheckBox.setSelected(true);
    }
    
    public void updateForm(Session session){
        List<ProductTypeGroup> groups =
                ProductTypeGroupDAO.getInstance(session).findAll();
        groups.add(null);
        productGroupsSelectListField.setOptions(groups);

        productGroupsSelectListField.setVisible(GlobalSettings.getInstance().isUseProductTypesGroups());

        inventoryComboBox.setModel(new DefaultComboBoxModel(
                InventoryDAO.getInstance(session).findAll().toArray()));
        inventoryComboBox.setSelectedItem(null);
        inventoryComboBox.setSelectedItem(Workstation.currentWorkstation().getDefaultInventory(session));

    }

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

    public Inventory getInventory(){
        return (Inventory) inventoryComboBox.getSelectedItem();
    }

    public InventoryRevision createPhysicalInventory(){
        return new InventoryRevision(
                getInventory(), dateTimeField.getDate(), descriptionTextArea.getText());
    }

    public boolean isCopyAddOnNumbersSelected(){
        return copyAddOnNumbersCheckbox.isSelected();
    }

    public boolean isCopyNumbersSelected() {
        return copyNumbersCheckBox.isSelected();
    }

    public Date getDate() {
        return dateTimeField.getDate();
    }

    public List<ProductTypeGroup> getProductTypeGroups(){
        return productGroupsSelectListField.getSelectedOptions();
    }

    public boolean isShowProductGroups() {
        return showProductGroupsMgCheckBox.isSelected();
    }

    public void setDateRequired(boolean required){
    	if (!required) {
            dateTimeField.setDate(null);
    	}
        updateIncludeProductTypesWithNoEventsCheckBox();
        dateTimeField.setRequired(required);
        dateExplanationLabel.setVisible(!required);
    }

    public boolean isIncludeProductTypesWithNoEvents(){
        return includeProductTypesWithNoEventsCheckBox.isSelected();
    }

    public void setDescriptionVisible(boolean visible){
        descriptionScrollPane.setVisible(visible);
        descriptionLabel.setVisible(visible);
    }

    public boolean isShowSalePrice() {
        return showSalePriceCheckBox.isSelected();
    }

    // Stock is known only at an entered date; without one the sheet's stock stays empty.
    public boolean isShowStock() {
        return getDate() != null;
    }

    public PriceList getPriceList() {
        return (PriceList) priceListComboBox.getSelectedItem();
    }

    public String getDescription() {
        return descriptionTextArea.getText();
    }

    public InventoryRevisionEntrySorter getInventoryRevisionEntrySorter(){
        Object selectedItem = sortLikeInventoryRevisionComboBox.getSelectedItem();
        if (selectedItem instanceof InventorySort) {
            InventorySort inventorySort = (InventorySort)selectedItem;
            return inventorySort.getSorter();
        } else if (selectedItem instanceof InventoryRevision) {
            InventoryRevision inventoryRevision = (InventoryRevision)selectedItem;
            return new ByPreviousInventoryInventoryRevisionEntrySorter(inventoryRevision);
        } else {
            return null;
        }
    }

    public InventorySort getSelectedInventorySort() {
            return (InventorySort) sortLikeInventoryRevisionComboBox.getSelectedItem();
    }

{
// GUI initializer generated by IntelliJ IDEA GUI Designer
// >>> IMPORTANT!! <<<
// DO NOT EDIT OR ADD ANY CODE HERE!
$$$setupUI$$$();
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
mainPanel.setLayout(new GridLayoutManager(12, 2, new Insets(0, 0, 0, 0), -1, -1));
dateLabel = new MgLabel();
dateLabel.setText("Date:");
dateLabel.setZz_i18n("AddPhysicalInventoryForm.DateLabel");
mainPanel.add(dateLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
dateTimeField = new JDateTimeChooser();
dateTimeField.setExcessiveDateOffsetWarningEnabled(true);
dateTimeField.setRequired(true);
mainPanel.add(dateTimeField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
final MgLabel mgLabel1 = new MgLabel();
mgLabel1.setText("Inventory:");
mgLabel1.setZz_i18n("AddPhysicalInventoryForm.InventoryLabel");
mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
inventoryComboBox = new MgComboBox();
mainPanel.add(inventoryComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
okCancel = new JOkCancel();
mainPanel.add(okCancel, new GridConstraints(11, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
descriptionLabel = new MgLabel();
descriptionLabel.setText("Description:");
descriptionLabel.setVerticalAlignment(0);
descriptionLabel.setZz_i18n("AddPhysicalInventoryForm.DescriptionLabel");
mainPanel.add(descriptionLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
descriptionScrollPane = new JScrollPane();
mainPanel.add(descriptionScrollPane, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
descriptionTextArea = new MgTextArea();
descriptionTextArea.setColumns(50);
descriptionTextArea.setRows(3);
descriptionScrollPane.setViewportView(descriptionTextArea);
final MgLabel mgLabel2 = new MgLabel();
mgLabel2.setText("Product groups:");
mgLabel2.setZz_i18n("AddPhysicalInventoryForm.ProductGroupsLabel");
mainPanel.add(mgLabel2, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
productGroupsSelectListField = new JSelectListField();
mainPanel.add(productGroupsSelectListField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
dateExplanationLabel = new MgLabel();
dateExplanationLabel.setFont(new Font(dateExplanationLabel.getFont().getName(), dateExplanationLabel.getFont().getStyle(), 10));
dateExplanationLabel.setText("If no date is entered inventory state will be empty");
dateExplanationLabel.setZz_i18n("AddPhysicalInventoryForm.DateExplanationLabel");
mainPanel.add(dateExplanationLabel, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
includeProductTypesWithNoEventsCheckBox = new MgCheckBox();
includeProductTypesWithNoEventsCheckBox.setSelected(true);
includeProductTypesWithNoEventsCheckBox.setText("Include product types with no events");
includeProductTypesWithNoEventsCheckBox.setZz_i18n("AddPhysicalInventoryForm.IncludeProductTypesWithNoEvents");
mainPanel.add(includeProductTypesWithNoEventsCheckBox, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
copyAddOnNumbersCheckbox = new MgCheckBox();
copyAddOnNumbersCheckbox.setSelected(true);
copyAddOnNumbersCheckbox.setText("Copy add-on numbers from previous revision");
copyAddOnNumbersCheckbox.setZz_i18n("AddPhysicalInventoryForm.CopyAddOnNumbersCheckBox");
mainPanel.add(copyAddOnNumbersCheckbox, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
sortLikeLabel = new MgLabel();
sortLikeLabel.setText("Sort like:");
sortLikeLabel.setVerticalAlignment(0);
sortLikeLabel.setZz_i18n("AddPhysicalInventoryForm.SortLikeLabel");
mainPanel.add(sortLikeLabel, new GridConstraints(10, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
final JPanel panel1 = new JPanel();
panel1.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
mainPanel.add(panel1, new GridConstraints(9, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
priceListComboBox = new MgComboBox();
panel1.add(priceListComboBox, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
final MgLabel mgLabel3 = new MgLabel();
mgLabel3.setText("Price list:");
mgLabel3.setZz_i18n("AddPhysicalInventoryForm.PriceListLabel");
panel1.add(mgLabel3, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
showSalePriceCheckBox = new MgCheckBox();
showSalePriceCheckBox.setEnabled(true);
showSalePriceCheckBox.setSelected(true);
showSalePriceCheckBox.setSelectedDefault(true);
showSalePriceCheckBox.setText("Show sale price");
showSalePriceCheckBox.setZz_i18n("AddPhysicalInventoryForm.ShowSalesValueCheckBox");
panel1.add(showSalePriceCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
copyNumbersCheckBox = new MgCheckBox();
copyNumbersCheckBox.setSelected(true);
copyNumbersCheckBox.setText("Copy numbers from previous revision");
copyNumbersCheckBox.setZz_i18n("AddPhysicalInventoryForm.CopyNumbersCheckBox");
mainPanel.add(copyNumbersCheckBox, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
showProductGroupsMgCheckBox = new MgCheckBox();
showProductGroupsMgCheckBox.setSelected(true);
showProductGroupsMgCheckBox.setSelectedDefault(true);
showProductGroupsMgCheckBox.setText("Show product groups");
showProductGroupsMgCheckBox.setZz_i18n("AddPhysicalInventoryForm.ShowProductGroupsCheckBox");
mainPanel.add(showProductGroupsMgCheckBox, new GridConstraints(8, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
sortLikeInventoryRevisionComboBox = new MgComboBox();
mainPanel.add(sortLikeInventoryRevisionComboBox, new GridConstraints(10, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
mgLabel2.setLabelFor(productGroupsSelectListField);
sortLikeLabel.setLabelFor(sortLikeInventoryRevisionComboBox);
mgLabel3.setLabelFor(priceListComboBox);
}

/**
 * @noinspection ALL
 */
public JComponent $$$getRootComponent$$$() {
return mainPanel;
}

    public static enum InventorySort implements Localized{
        NAME(
            new InventoryRevisionEntrySorter() {
                public void sort(List<InventoryRevisionEntry> entries) {
                    Collections.sort(entries, new Comparator<InventoryRevisionEntry>() {
                        public int compare(InventoryRevisionEntry o1, InventoryRevisionEntry o2) {
                            String name1 = StringUtils.emptyIfNull(o1.getProductType().getName());
                            String name2 = StringUtils.emptyIfNull(o2.getProductType().getName());
                            return name1.compareTo(name2);
                        }
                    });
                }
            }
        ),
        CODE(
            new InventoryRevisionEntrySorter() {
                public void sort(List<InventoryRevisionEntry> entries) {
                    Collections.sort(entries, new Comparator<InventoryRevisionEntry>() {
                        public int compare(
                                InventoryRevisionEntry o1, InventoryRevisionEntry o2)
                        {
                            String code1 =
                                    StringUtils.emptyIfNull(o1.getProductType().getCode());
                            String code2 =
                                    StringUtils.emptyIfNull(o2.getProductType().getCode());
                            return code1.compareTo(code2);
                        }
                    });
                }
            }
        ),
        EAN_CODE(
            new InventoryRevisionEntrySorter() {
                public void sort(List<InventoryRevisionEntry> entries) {
                    Collections.sort(entries, new Comparator<InventoryRevisionEntry>() {
                        public int compare(InventoryRevisionEntry o1, InventoryRevisionEntry o2) {
                            EanCode eanCode1 = o1.getProductType().getEanCode();
                            EanCode eanCode2 = o2.getProductType().getEanCode();
                            return eanCode1.compareTo(eanCode2);
                        }
                    });
                }
            }
        );

        private InventoryRevisionEntrySorter sorter;


        InventorySort(InventoryRevisionEntrySorter sorter) {
            this.sorter = sorter;
        }

        public InventoryRevisionEntrySorter getSorter() {
            return sorter;
        }

        public String toLocalizedString() {
            return I18n.i18n("InventorySort." + name());
        }
    }

    public List<Object> getAllInventorySortItems(){
        List<Object> invetorySortItems = new ArrayList<Object>();
        invetorySortItems.add(InventorySort.NAME);
        invetorySortItems.add(InventorySort.CODE);
        invetorySortItems.add(InventorySort.EAN_CODE);
        if(!printInventorySheetForm){
            Session session = HibernateUtils.createSession();
            try{
                List<InventoryRevision> inventories =
                        InventoryRevisionDAO.getInstance(session).find(
                            (Inventory)inventoryComboBox.getSelectedItem());
                for (InventoryRevision inventory : inventories) {
                    invetorySortItems.add(inventory);
                }
            }finally{
                session.close();
            }
        }
        return invetorySortItems;
    }

    private static class ByPreviousInventoryInventoryRevisionEntrySorter
            implements InventoryRevisionEntrySorter
    {
        private InventoryRevision inventoryRevision;

        public ByPreviousInventoryInventoryRevisionEntrySorter(
                InventoryRevision inventoryRevision)
        {
            this.inventoryRevision = inventoryRevision;
        }

        public void sort(List<InventoryRevisionEntry> entries) {
            Session session = HibernateUtils.createSession();
            try{
                inventoryRevision = HibernateUtils.loadInSession(
                        session, inventoryRevision);
                int index = 0;
                final Map<Pair<Long,Long>,Integer> map = new HashMap<Pair<Long, Long>, Integer>();
                for(InventoryRevisionEntry entry : inventoryRevision.getEntries()){
                    map.put(createKey(entry), index++);
                }
                Collections.sort(entries, new Comparator<InventoryRevisionEntry>() {
                    public int compare(
                            InventoryRevisionEntry entry1, InventoryRevisionEntry entry2) {
                        Integer index1 = map.get(createKey(entry1));
                        Integer index2 = map.get(createKey(entry2));
                        if(index1 == null)
                            if(index2 == null){
                                int compare0 =
                                        entry1.getProductType().getName().compareTo(
                                                entry2.getProductType().getName());
                                if(compare0 == 0){
                                    Department department1 = entry1.getDepartment();
                                    Department department2 = entry2.getDepartment();
                                    int compare1 = (department1 != null && department2 != null)
                                            ? department1.getName().compareTo(department2.getName())
                                            : 0;
                                    if(compare1 == 0)
                                        return entry1.getGuid().compareTo(entry2.getGuid());
                                    else
                                        return compare1;
                                }else{
                                    return compare0;
                                }
                            }else{
                                return 1;
                            }
                        if(index2 == null)
                            return -1;
                        return index1.compareTo(index2);
                    }
                });
            }finally{
                session.close();
            }
        }
        
        private static Pair<Long,Long> createKey(InventoryRevisionEntry entry){
            return new Pair<Long, Long>(
                    entry.getProductType().getId(),
                    entry.getDepartment() == null
                        ? null
                        : entry.getDepartment().getId());
        }
    }

}
