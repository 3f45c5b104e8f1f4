package si.quasara.blagajna.inventory.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.MutableListModelListImpl;
import si.quasara.blagajna.common.gui.NavigationPanel;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.SuperTableModel;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.inventory.data.Department;
import si.quasara.blagajna.inventory.data.InventoryRevision;
import si.quasara.blagajna.inventory.data.InventoryRevisionEntry;
import si.quasara.blagajna.inventory.gui.PhysicalInventoryForm.TableRow;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.gui.JMoneyField;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.RightAlignedPanel;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgList;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.gui.table.DecimalTableCellEditor;
import si.quasara.common.gui.table.IntegerTableCellEditor;
import si.quasara.common.i18n.DateFormatKey;

public class SingleProductPhysicalInventoryForm extends PhysicalInventorySubForm{
   private JPanel mainPanel;
   private NavigationPanel navigationPanel;
   private JLabel superRowLabel;
   private JLabel nextProductLabel;
   private JMoneyField unitPriceField;
   private JSuperTable previousTable;
   private JSuperTable table;
   private JLabel previousInventoryDateLabel;
   private MgButton moveToEndButton;
   private MgButton insertButton;
   private MgLabel previousProductLabel;
   private int currentIndex;
   private TableRow superRow;
   private List<TableRow> inventoryRevisionRows;
   private Map<ProductType, TableRow> inventoryProductTypeToTableRowMap;
   private List<TableRow> superRows;
   private InventoryRevision inventoryRevision;

   public SingleProductPhysicalInventoryForm() {
      $$$setupUI$$$();
      add(mainPanel);

      // navigation panel
      {
         navigationPanel.setAddVisible(false);
         navigationPanel.setCloneVisible(false);
         navigationPanel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               if ("Navigate.Next".equals(e.getActionCommand())) {
                  currentIndex++;
                  updateForm();
               } else if ("Navigate.Previous".equals(e.getActionCommand())) {
                  currentIndex--;
                  updateForm();
               } else if ("Navigate.First".equals(e.getActionCommand())) {
                  currentIndex = 0;
                  updateForm();
               } else if ("Navigate.Last".equals(e.getActionCommand())) {
                  currentIndex = superRows.size() - 1;
                  updateForm();
               }
            }
         });
      }

      table.getTable().setName("SingleProductPhysicalInventoryTable");
      table.setInlineEditable(true);
      previousTable.setInlineEditable(true);

      // move to end button
      {
         moveToEndButton.setAccelerator(KeyStroke.getKeyStroke("control END"));
         moveToEndButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               TableRow tableRow = superRows.remove(currentIndex);
               superRows.add(tableRow);
               updateForm();
            }
         });
      }

      // insert button
      {
         insertButton.setAccelerator(KeyStroke.getKeyStroke("pressed INSERT"));
         insertButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               List<TableRow> tmp = new ArrayList<TableRow>(superRows);
               Collections.sort(tmp, new Comparator<TableRow>() {
                  @Override
                  public int compare(TableRow o1, TableRow o2) {
                     return o1.getProductTypeName().compareTo(o2.getProductTypeName());
                  }
               });

               MgList list = new MgList();
               list.setVisibleRowCount(15);
               list.setModel(new MutableListModelListImpl(tmp));
               list.setCellRenderer(new DefaultListCellRenderer() {
                  @Override
                  public Component getListCellRendererComponent(JList list, Object value, int index,
                                                                boolean isSelected, boolean cellHasFocus)
                  {
                     value = ((TableRow)value).getProductTypeName();
                     return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                  }
               });

               JPanel panel = new JPanel(new BorderLayout(5, 5));
               panel.add(new JScrollPane(list));
               JOkCancel okCancel = new JOkCancel();
               okCancel.getCancelButton().setHandleEscape(true);
               panel.add(new RightAlignedPanel(okCancel), BorderLayout.SOUTH);
               final MgDialog dialog = new MgDialog(SingleProductPhysicalInventoryForm.this, "Select product to insert", true, panel);
               okCancel.addActionListener(new ActionListener() {
                  @Override
                  public void actionPerformed(ActionEvent e) {
                     dialog.dispose();
                     if ("OK".equals(e.getActionCommand())) {
                        TableRow selectedRow = (TableRow)list.getSelectedValue();
                        int selectedIndex = superRows.indexOf(selectedRow);
                        // nothing selected
                        if (selectedIndex < 0) {
                           return;
                        }
                        if (selectedIndex < currentIndex) {
                           currentIndex--;
                        }
                        TableRow tableRow = superRows.remove(selectedIndex);
                        superRows.add(currentIndex, tableRow);
                        updateForm();
                     }
                  }
               });
               dialog.setVisible(true);
            }
         });
      }
   }

   @Override
   public void startEditing(TableRow tableRow) {
      if (tableRow != null) {
         // only one product type at a time can be edited at a time
         tableRow = (tableRow.getSuperRow() == null ? tableRow : tableRow.getSuperRow());
         currentIndex = superRows.indexOf(tableRow);
      }
      updateForm();
   }

   private void updateForm() {
      if (currentIndex >= superRows.size()) {
         return;
      }
      superRow = superRows.get(currentIndex);
      navigationPanel.setIndex(currentIndex);
      superRowLabel.setText(superRow.getProductTypeName());
      unitPriceField.setMoney(superRow.getNetUnitPrice());
      unitPriceField.setEditable(superRow.isNetUnitPriceEditable());

      List<MyRow> myRows = createMyRows(superRow);
      table.setListModel(new MutableListModelListImpl(myRows));
      previousTable.setListModel(new MutableListModelListImpl(createPreviousMyRows(myRows)));
      nextProductLabel.setText(currentIndex < superRows.size() - 1 ? superRows.get(currentIndex + 1).getProductTypeName() : null);
      previousProductLabel.setText(currentIndex > 0 ? superRows.get(currentIndex - 1).getProductTypeName() : null);
   }

   private List createPreviousMyRows(List<MyRow> myRows) {
      Session session = MgWidgetUtils.getSession(this);
      Set<Long> productTypeIds = new HashSet<Long>();
      for (MyRow myRow : myRows) {
         productTypeIds.add(myRow.getProductTypeId());
      }

      Long previousInventoryId = (Long)session.createQuery("SELECT ir.id FROM InventoryRevision ir WHERE ir.timestamp < :myInventoryRevisionTimestamp AND ir.inventory = :myInventory ORDER BY ir.timestamp DESC")
         .setParameter("myInventory", inventoryRevision.getInventory())
         .setParameter("myInventoryRevisionTimestamp", inventoryRevision.getTimestamp())
         .setMaxResults(1)
         .uniqueResult();
      if (previousInventoryId == null) {
         return Collections.emptyList();
      }

      Query query = session.createQuery("SELECT ire FROM InventoryRevisionEntry ire WHERE ire.productType.id IN (:productTypeIds) AND ire.inventoryRevision.id = :previousInventoryId");
      query.setParameterList("productTypeIds", productTypeIds);
      query.setParameter("previousInventoryId", previousInventoryId);
      Map<Long, MyRow> map = new TreeMap<Long, MyRow>();
      List<InventoryRevisionEntry> list = query.list();
      for (InventoryRevisionEntry inventoryRevisionEntry : list) {
         Long productTypeId = inventoryRevisionEntry.getProductType().getId();
         MyRow myRow = map.get(productTypeId);
         if (myRow == null) {
            myRow = new MyRow(superRow);
            map.put(productTypeId, myRow);
         }
         myRow.add(new TableRow(inventoryRevisionEntry.getInventory().getInventory(), inventoryRevisionEntry.getInventory().getTimestamp(),
                                null, inventoryRevisionEntry.getProductType(), inventoryRevisionEntry.getDepartment(),
                                inventoryRevisionEntry.getNumberOfFullContainers(),
                                inventoryRevisionEntry.getNumberOfOpenContainers(),
                                inventoryRevisionEntry.getWeightOfOpenContainers(), inventoryRevisionEntry.getProductType().getAddOnName(),
                                inventoryRevisionEntry.getNumberOfAddOns(), inventoryRevisionEntry.getAdditionalAmount()));
      }
      return new ArrayList<MyRow>(map.values());
   }

   private List<MyRow> createMyRows(TableRow superRow) {
      Map<Long, MyRow> map = new TreeMap<Long, MyRow>();
      for (TableRow subRow : superRow.getSubRows()) {
         MyRow myRow = map.get(subRow.getProductType().getId());
         if (myRow == null) {
            myRow = new MyRow(superRow);
            map.put(subRow.getProductType().getId(), myRow);
         }
         myRow.add(subRow);
      }

      ArrayList<MyRow> list = new ArrayList<MyRow>(map.values());
      if (list.isEmpty()) {
         list.add(new MyRow(superRow));
      }

      return list;
   }

   private static List<? extends TableColumnProvider> createTableColumnProviders(InventoryRevision inventoryRevision, final boolean editable) {
      List<TableColumnProvider> list = new ArrayList<TableColumnProvider>();

      // product type name
      list.add(new PropertyPathTableColumnProvider("productTypeName", I18n.i18n("SingleProductPhysicalInventoryForm.ProductTypeColumn", "Product type"),
                                                   PhysicalInventoryForm.TableRow.class, "productTypeName"));

      // product type code
      list.add(new PropertyPathTableColumnProvider("productTypeCode", I18n.i18n("SingleProductPhysicalInventoryForm.ProductCodeColumn", "Product Code"),
                                                   String.class, "productTypeCode")
      );

      // product type barcode
      list.add(new PropertyPathTableColumnProvider("productTypeBarcode", I18n.i18n("SingleProductPhysicalInventoryForm.ProductBarcodeColumn", "Product Barcode"),
                                                   String.class, "productTypeBarcode")
      );

      // metric
      list.add(new PropertyPathTableColumnProvider("metric", I18n.i18n("SingleProductPhysicalInventoryForm.MetricColumn", "Metric"),
                                                   String.class, "metricCode")
      );

      // packaging weight
      list.add(new PropertyPathTableColumnProvider("packagingWeight", I18n.i18n("SingleProductPhysicalInventoryForm.PackagingWeight", "Packaging weight"),
                                                   Quantity.class, "packagingWeight")
      );

      // add-on
      list.add(new PropertyPathTableColumnProvider("addOnName", I18n.i18n("SingleProductPhysicalInventoryForm.AddOnNameColumn", "Add-on"),
                                                   String.class, "addOnName")
      );

      // columns for departments
      for (final Department department : inventoryRevision.getInventory().getDepartments()) {
         if (department.isContainsClosedContainers()) {
            // number of closed (whole) containers
            list.add(new AbstractTableColumnProvider("numberOfFullContainers", I18n.i18n("SingleProductPhysicalInventoryForm.NumberOfFullContainersColumn", "{0} Whole", department.getName()),
                                                     BigDecimal.class, new MgTableCellRenderer(), new DecimalTableCellEditor(), true, null) {
               @Override
               public Object getData(int rowIndex, Object object) {
                  MyRow myRow = (MyRow)object;
                  return myRow.getNumberOfFullContainers(department);
               }

               @Override
               public void setData(int rowIndex, Object object, Object data) {
                  MyRow myRow = (MyRow)object;
                  myRow.setNumberOfFullContainers(department, (BigDecimal)data);
               }

               @Override
               public boolean isCellEditable(int rowIndex, Object object) {
                  return editable;
               }
            });
         }

         if (department.isContainsOpenContainers()) {
            // number of opened containers
            list.add(new AbstractTableColumnProvider("numberOfOpenContainers", I18n.i18n("SingleProductPhysicalInventoryForm.NumberOfOpenContainersColumn", "{0} Open", department.getName()),
                                                     Integer.class, new MgTableCellRenderer(), new IntegerTableCellEditor(), true, null) {
               @Override
               public Object getData(int rowIndex, Object object) {
                  MyRow myRow = (MyRow)object;
                  return myRow.getNumberOfOpenContainers(department);
               }

               @Override
               public void setData(int rowIndex, Object object, Object data) {
                  MyRow myRow = (MyRow)object;
                  myRow.setNumberOfOpenContainers(department, (Integer)data);
               }

               @Override
               public boolean isCellEditable(int rowIndex, Object object) {
                  MyRow entry = (MyRow)object;
                  return editable && entry.isInventoryByWeighing();
               }
            });
            // weight of opened containers
            list.add(new AbstractTableColumnProvider("weightOfOpenContainers", I18n.i18n("SingleProductPhysicalInventoryForm.WeightOfOpenContainersColumn", "{0} Weight of open", department.getName()),
                                                     Integer.class, new MgTableCellRenderer(), new IntegerTableCellEditor(), true, null) {
               @Override
               public Object getData(int rowIndex, Object object) {
                  MyRow myRow = (MyRow)object;
                  return myRow.getWeightOfOpenContainers(department);
               }

               @Override
               public void setData(int rowIndex, Object object, Object data) {
                  MyRow myRow = (MyRow)object;
                  myRow.setWeightOfOpenContainers(department, (Integer)data);
               }

               @Override
               public boolean isCellEditable(int rowIndex, Object object) {
                  MyRow entry = (MyRow)object;
                  return editable && entry.isInventoryByWeighing();
               }
            });
            // number of add-ons
            list.add(new AbstractTableColumnProvider("numberOfAddOns", I18n.i18n("SingleProductPhysicalInventoryForm.NumberOfAddOnsColumn", "{0} Number of add-ons", department.getName()),
                                                     Integer.class, new MgTableCellRenderer(), new IntegerTableCellEditor(), true, null) {
               @Override
               public Object getData(int rowIndex, Object object) {
                  MyRow myRow = (MyRow)object;
                  return myRow.getNumberOfAddOns(department);
               }

               @Override
               public void setData(int rowIndex, Object object, Object data) {
                  MyRow myRow = (MyRow)object;
                  myRow.setNumberOfAddOns(department, (Integer)data);
               }

               @Override
               public boolean isCellEditable(int rowIndex, Object object) {
                  MyRow entry = (MyRow)object;
                  return editable && entry.isInventoryByWeighing() && entry.getAddOnWeight() != null;
               }
            });
         }
      }

      // quantity
      list.add(new AbstractTableColumnProvider("quantityAmount", I18n.i18n("PhysicalInventoryEntriesForm.QuantityColumn", "Quantity"),
                                               BigDecimal.class, null, new DecimalTableCellEditor(), true, null) {
         @Override
         public Object getData(int rowIndex, Object object) {
            MyRow myRow = (MyRow)object;
            return myRow.getQuantityAmount();
         }

         @Override
         public boolean isCellEditable(int rowIndex, Object object) {
            return false;
         }
      });

      // done
      return list;
   }

   @Override
   public TableRow stopEditing() {
      return null;
   }

   public void updateForm(InventoryRevision inventoryRevision, List<TableRow> inventoryRevisionRows, Map<ProductType, TableRow> inventoryProductTypeToTableRowMap) {
      this.inventoryRevision = inventoryRevision;
      this.inventoryRevisionRows = inventoryRevisionRows;
      this.inventoryProductTypeToTableRowMap =  inventoryProductTypeToTableRowMap;
      InventoryRevision previousInventoryRevision = inventoryRevision.getPrevious(MgWidgetUtils.getSession(this));
      previousInventoryDateLabel.setText(previousInventoryRevision == null ? null : I18n.i18n(previousInventoryRevision.getTimestamp(), DateFormatKey.SHORT_DATETIME));
      superRows = new ArrayList<TableRow>();
      Set<TableRow> set = new HashSet<TableRow>();
      for (TableRow row : inventoryRevisionRows) {
         TableRow superRow = row.getSuperRow();
         if (superRow == null) {
            superRow = row;
         }
         if (! set.contains(superRow)) {
            superRows.add(superRow);
            set.add(superRow);
         }

      }

      table.setTableColumnProviders(createTableColumnProviders(inventoryRevision, true));
      previousTable.setTableColumnProviders(createTableColumnProviders(inventoryRevision, false));
      previousTable.getTable().setColumnModel(table.getTable().getColumnModel());

      navigationPanel.setLastIndex(superRows.size() - 1);
      navigationPanel.setIndex(0);
      currentIndex = 0;

      startEditing(null);
   }

   private static class MyRow {
      private static final Metric GRAM_METRIC = new Metric("g", "gram", "gram");
      private Map<Department, TableRow> map = new HashMap<Department, TableRow>();
      private TableRow superRow;
      private Long productTypeId;

      private MyRow(TableRow superRow) {
         this.superRow = superRow;
      }

      public Long getProductTypeId() {
         return getFirstTableRow().getProductType().getId();
      }

      public String getProductTypeName() {
         String productName = getFirstTableRow().getProductTypeName();
         if (productName == null) {
            return null;
         }
         String shortenedName = productName.replace(superRow.getProductTypeName(), "").trim();
         return shortenedName.length() == 0 ? productName : shortenedName;
      }

      public String getProductTypeCode() {
         return getFirstTableRow().getProductTypeCode();
      }

      public String getProductTypeBarcode() {
         return getFirstTableRow().getProductTypeBarcode();
      }

      public String getMetricCode() {
         return getFirstTableRow().getMetricCode();
      }

      public Quantity getPackagingWeight() {
         BigDecimal packagingWeightInGrams = getFirstTableRow().getPackagingWeight();
         // packaging weight is represented in grams; therefore, must be converted to GRAMS
         return packagingWeightInGrams == null ? null : new Quantity(packagingWeightInGrams, GRAM_METRIC);
      }

      public String getAddOnName() {
         return getFirstTableRow().getAddOnName();
      }

      public TableRow getFirstTableRow() {
         return map.isEmpty() ? superRow : map.values().iterator().next();
      }

      public BigDecimal getNumberOfFullContainers(Department department) {
         TableRow tableRow = map.get(department);
         return tableRow == null ? null :  tableRow.getNumberOfFullContainers();
      }

      public Integer getNumberOfOpenContainers(Department department) {
         TableRow tableRow = map.get(department);
         return tableRow == null ? null :  tableRow.getNumberOfOpenContainers();
      }

      public Integer getWeightOfOpenContainers(Department department) {
         TableRow tableRow = map.get(department);
         return tableRow == null ? null :  tableRow.getWeightOfOpenContainers();
      }

      public Integer getNumberOfAddOns(Department department) {
         TableRow tableRow = map.get(department);
         return tableRow == null ? null :  tableRow.getNumberOfAddOns();
      }

      public void add(TableRow subRow) {
         map.put(subRow.getDepartment(), subRow);
      }

      public boolean isInventoryByWeighing() {
         return getFirstTableRow().isInventoryByWeighing();
      }

      public Object getAddOnWeight() {
         return getFirstTableRow().getProductType().getAddOnWeight();
      }

      public void setNumberOfFullContainers(Department department, BigDecimal numberOfFullContainers) {
         TableRow tableRow = map.get(department);
         tableRow.setNumberOfFullContainers(numberOfFullContainers);
      }

      public void setNumberOfOpenContainers(Department department, Integer numberOfOpenContainers) {
         TableRow tableRow = map.get(department);
         tableRow.setNumberOfOpenContainers(numberOfOpenContainers);
      }

      public void setWeightOfOpenContainers(Department department, Integer weightOfOpenContainers) {
         TableRow tableRow = map.get(department);
         tableRow.setWeightOfOpenContainers(weightOfOpenContainers);
      }

      public void setNumberOfAddOns(Department department, Integer numberOfAddOns) {
         TableRow tableRow = map.get(department);
         tableRow.setNumberOfAddOns(numberOfAddOns);
      }

      public BigDecimal getQuantityAmount() {
         BigDecimal amount = null;
         for (TableRow tableRow : map.values()) {
            BigDecimal quantityAmount = tableRow.getQuantityAmount();
            if (quantityAmount != null) {
               amount = amount == null ? quantityAmount : amount.add(quantityAmount);
            }
         }
         return amount;
      }
   }

   private void createUIComponents() {
      previousTable = new JSuperTable(){
         @Override
         protected SuperTableModel createSuperTableModel(List<? extends TableColumnProvider> tableColumnProviders) {
            return new MySuperTableModel(tableColumnProviders);
         }
      };
      table = new JSuperTable(){
         @Override
         protected SuperTableModel createSuperTableModel(List<? extends TableColumnProvider> tableColumnProviders) {
            return new MySuperTableModel(tableColumnProviders);
         }
      };
   }

   private static class MySuperTableModel extends SuperTableModel {
      public MySuperTableModel(List<? extends TableColumnProvider> tableColumnProviders) {
         super(tableColumnProviders);
      }

      @Override
      public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
         super.setValueAt(aValue, rowIndex, columnIndex);
         fireTableRowsUpdated(rowIndex, rowIndex);
      }
   }

/**
 * Method generated by IntelliJ IDEA GUI Designer
 * >>> IMPORTANT!! <<<
 * DO NOT edit this method OR call it in your code!
 * @noinspection ALL
 */
   private void $$$setupUI$$$() {
      createUIComponents();
      mainPanel = new JPanel();
      mainPanel.setLayout(new GridLayoutManager(7, 3, new Insets(0, 0, 0, 0), -1, -1));
      superRowLabel = new JLabel();
      superRowLabel.setText("virtual product");
      mainPanel.add(superRowLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      mainPanel.add(table.$$$getRootComponent$$$(), new GridConstraints(4, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
      final JPanel panel1 =
            new JPanel();
      panel1.setLayout(new GridLayoutManager(1, 6, new Insets(0, 0, 0, 0), -1, -1));
      mainPanel.add(panel1, new GridConstraints(6, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
      navigationPanel = new NavigationPanel();
      panel1.add(navigationPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
      moveToEndButton = new MgButton();
      moveToEndButton.setText("Move to end");
      moveToEndButton.setZz_i18n("SingleProductPhysicalInventoryForm.MoveToEndButton");
      panel1.add(moveToEndButton, new GridConstraints(0, 5, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      insertButton = new MgButton();
      insertButton.setText("Insert");
      insertButton.setZz_i18n("SingleProductPhysicalInventoryForm.InsertButton");
      panel1.add(insertButton, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      final JPanel panel2 =
            new JPanel();
      panel2.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
      panel1.add(panel2, new GridConstraints(0, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
      final MgLabel mgLabel1 =
            new MgLabel();
      mgLabel1.setText("Next:");
      mgLabel1.setZz_i18n("SingleProductPhysicalInventoryForm.NextProductLabel");
      panel2.add(mgLabel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      nextProductLabel = new JLabel();
      nextProductLabel.setText("nextProductLabel");
      panel2.add(nextProductLabel, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      final MgLabel mgLabel2 =
            new MgLabel();
      mgLabel2.setText("Previous:");
      mgLabel2.setZz_i18n("SingleProductPhysicalInventoryForm.PreviousProductLabel");
      panel2.add(mgLabel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      previousProductLabel = new MgLabel();
      previousProductLabel.setText("previousProductLabel");
      panel2.add(previousProductLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      final Spacer spacer1 =
            new Spacer();
      panel1.add(spacer1, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
      final MgLabel mgLabel3 =
            new MgLabel();
      mgLabel3.setText("Price:");
      mgLabel3.setZz_i18n("SingleProductPhysicalInventoryForm.PriceLabel");
      mainPanel.add(mgLabel3, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      unitPriceField = new JMoneyField();
      mainPanel.add(unitPriceField, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      mainPanel.add(previousTable.$$$getRootComponent$$$(), new GridConstraints(2, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
      final Spacer spacer2 =
            new Spacer();
      mainPanel.add(spacer2, new GridConstraints(5, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
      previousInventoryDateLabel = new JLabel();
      previousInventoryDateLabel.setText("Label");
      mainPanel.add(previousInventoryDateLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      final MgLabel mgLabel4 =
            new MgLabel();
      mgLabel4.setText("Current inventory:");
      mgLabel4.setZz_i18n("SingleProductPhysicalInventoryForm.CurrentInventoryLabel");
      mainPanel.add(mgLabel4, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
   }

   /**
    * @noinspection ALL
    */
   public JComponent $$$getRootComponent$$$() {
      return mainPanel;
   }
}
