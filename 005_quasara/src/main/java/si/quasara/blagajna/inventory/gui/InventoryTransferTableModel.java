/*
 * Swing table model for an editable grid of inventory transfer lines, with a blank row at the end
 * where choosing a product type adds a new line. The constructor builds the columns once: four
 * fixed columns, then one column per price list provider, then the bar code column, which
 * getColumnCount leaves out when the organization unit does not use bar codes. getValueAt maps
 * each column index to data from the line, hands price list columns to their providers, and works
 * out temporary stock from the source inventory and date given through setFromInventory and
 * setDate. The model keeps the caller's list itself, so setValueAt and deleteRow change that list
 * directly.
 */
package si.quasara.blagajna.inventory.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.data.InventoryTransferLine;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.gui.PriceListColumnProvider;

public class InventoryTransferTableModel
  extends AbstractTableModel
{
  private List<InventoryTransferLine> list;
  private List<String> columnNames;
  private List<Class> columnClassesList = new ArrayList();
  private JTable table;
  private Inventory fromInventory;
  private Date date;
  private boolean isUseBarcode;
  private List<? extends TableColumnProvider> tableColumnProviders;
  
  public InventoryTransferTableModel(JTable table)
  {
    // Starts with an empty ArrayList, since setValueAt appends new lines to it.
    this(table, new ArrayList());
  }
  
  public InventoryTransferTableModel(JTable table, List<InventoryTransferLine> list) {
    this.table = table;
    setData(list);
    // The setting is read only once, here, and fixes whether getColumnCount shows the bar code
    // column.
    this.isUseBarcode = OrganizationUnitSettings.getInstance().isUseBarcode();
    
    List<TableColumnProvider> pricelistsColumns = new ArrayList();
    pricelistsColumns.addAll(
      PriceListColumnProvider.createColumnProvidersForAllPriceLists(
          OrganizationUnitSettings.getInstance().getCatalog()));
    // Providers keep the same order as the columns appended after the four fixed ones, so provider
    // i is column 4 + i.
    this.tableColumnProviders = new ArrayList(pricelistsColumns);
    
    this.columnNames = new ArrayList(Arrays.asList(new String[] {
      I18n.i18n("InventoryTransferTableModel.ProductTypeColumn", "Product type"), 
      I18n.i18n("InventoryTransferTableModel.AmountColumn", "Amount"), 
      I18n.i18n("InventoryTransferTableModel.MetricColumn", "Metric"), 
      I18n.i18n("InventoryTransferTableModel.TemporaryStockColumn", "Temp. stock") }));
    
    // This list must stay in step with columnNames, index for index, including the price list
    // entries appended below.
    Class[] columnClasses = { ProductType.class, BigDecimal.class, Metric.class, Quantity.class };
    this.columnClassesList = new ArrayList(Arrays.asList(columnClasses));
    for (TableColumnProvider pricelistsColumn : pricelistsColumns) {
      this.columnNames.add(pricelistsColumn.getTitle());
      this.columnClassesList.add(pricelistsColumn.getDataClass());
    }
    // The bar code column is always last; it is hidden through getColumnCount when bar codes are not used.
    this.columnNames.add(I18n.i18n("InventoryTransferTableModel.BarCodeColumn", "Bar code"));
    this.columnClassesList.add(String.class);
  }
  
  public void setData(List<InventoryTransferLine> list)
  {
    this.list = list;
    
    fireTableDataChanged();
  }
  
  private TableColumnProvider getColumn(int columnIndex) {
    return this.tableColumnProviders.get(columnIndex);
  }
  
  public String getColumnName(int column)
  {
    return this.columnNames.get(column);
  }
  
  // One extra empty row at the end is used for entering a new line.
  public int getRowCount()
  {
    return this.list.size() + 1;
  }
  
  public int getColumnCount()
  {
    // Example: with 2 price lists the model has 4 + 2 + 1 = 7 columns; without bar codes it
    // reports 6, so column index 6 is never requested.
    return this.isUseBarcode ? this.columnClassesList.size() : this.columnClassesList.size() - 1;
  }
  
  public Class getColumnClass(int col)
  {
    return this.columnClassesList.get(col);
  }
  
  public Object getValueAt(int rowIndex, int columnIndex)
  {
    // The blank trailing row (rowIndex equal to list size) skips this block and shows null in
    // every column.
    if ((this.list.size() > 0) && (rowIndex < this.list.size())) {
      InventoryTransferLine line = this.list.get(rowIndex);
      if (columnIndex == 0) {
        return line.getProductType();
      }
      if (columnIndex == 1) {
        return line.getAmount();
      }
      if (columnIndex == 2) {
        return line.getProductType().getMetric().toLocalizedString();
      }
      
      if (columnIndex == 3) {
        if (this.fromInventory != null) {
          // Stock just before the transfer time, excluding the transfer itself.
          Date date = this.date == null ? null : new Date(this.date.getTime() - 1L);
          // When no date has been set, a null date is passed on unchanged.
          return line.getProductType().getAmountAvailable(this.fromInventory, date);
        }
        return null;
      }
      // Example: with 3 price lists, columns 4 to 6 map to providers 0 to 2, and column 7 is the
      // bar code.
      if ((columnIndex >= 4) && (columnIndex <= 3 + this.tableColumnProviders.size())) {
        TableColumnProvider tableColumnProvider = getColumn(columnIndex - 4);
        return tableColumnProvider.getData(rowIndex, line.getProductType());
      }
      // Only the column after the last price list column reaches this point.
      if (this.isUseBarcode)
        if (line.getProductType() != null) {
          return line.getProductType().getBarcode();
        }
      }
    return null;
  }
  
  
  public void setValueAt(Object aValue, int rowIndex, int columnIndex)
  {
    boolean rowWasAdded = false;
    InventoryTransferLine line;
    // Editing the blank row creates a line, but the line is kept only when a non-null product type
    // is set in column 0, so an amount typed there first goes to a discarded line.
    if (rowIndex >= this.list.size()) {
      line = new InventoryTransferLine();
      boolean addingProductType = (aValue != null) && (columnIndex == 0);
      if (addingProductType) {
        this.list.add(line);
        rowWasAdded = true;
      }
    } else {
      line = this.list.get(rowIndex);
    }
    if ((aValue != null) && (columnIndex == 0)) {
      line.setProductType((ProductType)aValue);
      // A null amount becomes zero; any other amount, zero included, is kept when the product type
      // changes.
      line.setAmount((line.getAmount() != null) && (!BigDecimal.ZERO.equals(line.getAmount())) ? line.getAmount() : BigDecimal.ZERO);
    } else if (columnIndex == 1) {
      // Clearing the amount stores zero rather than null; the cast expects the editor to supply a
      // BigDecimal.
      line.setAmount(aValue == null ? BigDecimal.ZERO : (BigDecimal)aValue);
    }
    fireTableDataChanged();
    if (rowWasAdded) {
      // The last view row is the blank entry row, just below the line that was added.
      this.table.scrollRectToVisible(this.table.getCellRect(this.table.getRowCount() - 1, 0, false));
    }
  }
  
  public boolean isCellEditable(int rowIndex, int columnIndex)
  {
    // Every cell reports as editable, but setValueAt acts only on columns 0 and 1 and ignores the
    // rest.
    return true;
  }
  
  public List<InventoryTransferLine> getList() {
    return this.list;
  }
  
  public void deleteRow(int rowIndex) {
    // Out-of-range indices, including the blank row, are ignored without an error.
    if ((rowIndex >= 0) && (rowIndex < this.list.size())) {
      this.list.remove(rowIndex);
      fireTableDataChanged();
    }
  }
  
  public void setFromInventory(Inventory fromInventory) {
    this.fromInventory = fromInventory;
    fireDataChanged();
  }
  
  private void fireDataChanged() {
    // With no lines there is nothing that depends on the inventory or date, so no event is fired.
    if (this.list.size() > 0) {
      fireTableDataChanged();
    }
  }
  
  public void setDate(Date date) {
    this.date = date;
    fireDataChanged();
  }
}
