/*
 * Builds a read-only history table of a product type's bills of material, with one or more rows
 * for each bill. createList walks the bills in sorted order and turns each one into flat
 * BillOfMaterialSummary rows, and the table columns read those rows through property paths that
 * match the summary's getters. A bill that keeps inventory through included product types gets one
 * row per component. Only its first row carries the bill's date, method and audit data, so the
 * rows must stay in the order they are built.
 */
package si.quasara.blagajna.product.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.JLabel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.gui.DummyForm;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.product.data.BillOfMaterial;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.i18n.DateFormatKey;

/**
 * The generic types pair a placeholder edit form with the summary row type, because the table
 * shows derived rows and not entities.
 */
public class InventoryManagementHistoryForm extends JTableAndEditForm<InventoryManagementHistoryForm.MyDummyForm, InventoryManagementHistoryForm.BillOfMaterialSummary> {

  /**
   * Each column provider takes an id, a localized header, a value class and a property path into
   * BillOfMaterialSummary. The two date columns add a renderer so that the valid-from date shows
   * as a short date and the entry time shows as a short date-time.
   */
  public InventoryManagementHistoryForm(ProductType productType) {
    super(
      I18n.i18n("InventoryManagementHistoryForm.Title", "Inventory management history: {0}", productType.getName()),
      new JSuperTable(
        Arrays.asList(
          new PropertyPathTableColumnProvider(
            "fromDate",
            I18n.i18n("InventoryManagementHistoryForm.ValidFromColumn", "Valid From"),
            Date.class,
            "fromDate",
            new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD), JLabel.LEFT)),
          new PropertyPathTableColumnProvider(
            "inventoryKeepingMethod",
            I18n.i18n("InventoryManagementHistoryForm.InventoryKeepingMethodColumn", "Keeping Method"),
            String.class,
            "inventoryKeepingMethod"),
          new PropertyPathTableColumnProvider(
            "componentQuantity",
            I18n.i18n("InventoryManagementHistoryForm.ComponentQuantityColumn", "Quantity"),
            Quantity.class,
            "componentQuantity"),
          new PropertyPathTableColumnProvider(
            "componentName",
            I18n.i18n("InventoryManagementHistoryForm.ComponentColumn", "Component"),
            String.class,
            "componentName"),
          new PropertyPathTableColumnProvider(
            "lastModifiedBy",
            I18n.i18n("InventoryManagementHistoryForm.EnteredByUser", "Entered by"),
            String.class,
            "lastModifiedBy"),
          new PropertyPathTableColumnProvider(
            "lastModifiedTimestamp",
            I18n.i18n("InventoryManagementHistoryForm.EnteredTimestamp", "Entered on"),
            Date.class,
            "lastModifiedTimestamp",
            new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATETIME_ZEROPAD), JLabel.LEFT))
        )),
      false, false, false, false);

    // Sorting is turned off because the continuation rows of a multi-component bill have null
    // dates and would lose their place under the bill's first row.
    getSuperTable().setSortable(false);

    JClose closeButton = new JClose();
    getSuperTable().addRowActionButton(closeButton);
    // Clicks on the close button are passed on to this form through a ForwardingActionListener.
    closeButton.addActionListener(new ForwardingActionListener(this));

    // The table is filled once, here, from the bills the product type holds when the form is
    // built.
    updateTable(createList(productType));
  }

  private List<BillOfMaterialSummary> createList(ProductType productType) {
    List<BillOfMaterialSummary> list = new ArrayList<>();
    // The TreeSet puts the bills in their natural (Comparable) order, so the history lists in a
    // fixed sequence; bills that compare as equal would collapse into one row.
    TreeSet<BillOfMaterial> sortedBoms = new TreeSet<>(productType.getBillsOfMaterial());

    for (BillOfMaterial bom : sortedBoms) {
      // Both the no-inventory and by-product-type methods give a single row with no component name
      // or quantity.
      if (bom.getInventoryKeepingMethod() == InventoryKeepingMethod.NO_INVENTORY) {
        // no inventory
        list.add(
          new BillOfMaterialSummary(
            bom.getValidFrom(),
            bom.getInventoryKeepingMethod().toLocalizedString(),
            null,
            null,
            bom.getLastModifiedBy(),
            bom.getLastModifiedTimestamp()
          )
        );
      } else if (bom.getInventoryKeepingMethod() == InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE) {
        // inventory by product type
        list.add(
          new BillOfMaterialSummary(
            bom.getValidFrom(),
            bom.getInventoryKeepingMethod().toLocalizedString(),
            null,
            null,
            bom.getLastModifiedBy(),
            bom.getLastModifiedTimestamp()
          )
        );
      } else if (bom.getInventoryKeepingMethod() == InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES) {
        // inventory by included product type
        boolean isFirst = true;
        // Each component map entry becomes one row. For example, components A→2 and B→0.5 give a
        // first row holding the date, method, "A", 2 in A's metric and the audit fields, then a
        // second row holding only "B" and 0.5 in B's metric. A bill with an empty component map
        // adds no row at all.
        for (Map.Entry<ProductType, BigDecimal> entry : bom.getComponents().entrySet()) {
          if (isFirst) {
            list.add(
              new BillOfMaterialSummary(
                bom.getValidFrom(),
                bom.getInventoryKeepingMethod().toLocalizedString(),
                entry.getKey().getName(),
                new Quantity(entry.getValue(), entry.getKey().getMetric()),
                bom.getLastModifiedBy(),
                bom.getLastModifiedTimestamp()
              )
            );
            // Once the first row has been added, the rest of the bill's components fall to the
            // else branch.
            isFirst = false;
          } else {
            // Continuation rows leave the date, method and audit fields null, so those cells show
            // empty under the bill's first row.
            list.add(
              new BillOfMaterialSummary(
                null,
                null,
                entry.getKey().getName(),
                new Quantity(entry.getValue(), entry.getKey().getMetric()),
                null,
                null
              )
            );
          }
        }
      } else {
        // Any keeping method other than the three handled above makes building the list fail, and
        // with it the constructor.
        throw new IllegalStateException("Not implemented for inventoryKeepingMethod: " + bom.getInventoryKeepingMethod());
      }
    }
    return list;
  }

  /**
   * A flat, immutable row object; its getter names are the property paths that the column
   * providers resolve.
   */
  public static class BillOfMaterialSummary {
    private Date fromDate;
    private String inventoryKeepingMethod;
    private String componentName;
    private Quantity componentQuantity;
    private String lastModifiedBy;
    private Date lastModifiedTimestamp;

    public BillOfMaterialSummary(Date fromDate, String inventoryKeepingMethod, String componentName, Quantity componentQuantity, String lastModifiedBy, Date lastModifiedTimestamp) {
      this.fromDate = fromDate;
      this.inventoryKeepingMethod = inventoryKeepingMethod;
      this.componentName = componentName;
      this.componentQuantity = componentQuantity;
      this.lastModifiedBy = lastModifiedBy;
      this.lastModifiedTimestamp = lastModifiedTimestamp;
    }

    public Date getFromDate() {
      return fromDate;
    }

    public String getInventoryKeepingMethod() {
      return inventoryKeepingMethod;
    }

    public String getComponentName() {
      return componentName;
    }

    public Quantity getComponentQuantity() {
      return componentQuantity;
    }

    public String getLastModifiedBy() {
      return lastModifiedBy;
    }

    public Date getLastModifiedTimestamp() {
      return lastModifiedTimestamp;
    }
  }

  /**
   * Serves only as the edit-form type argument and adds nothing to DummyForm.
   */
  public static class MyDummyForm extends DummyForm<BillOfMaterialSummary> {
  }
}
