/*
 * Narrows the general inventory report filter so that inventory choice plays no part. It hides the
 * group and inventory pickers and binds no inventory parameters. Stock increase counts only
 * purchase-order receipts in the date range.
 */
package si.quasara.blagajna.inventory.gui;

import org.hibernate.Query;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.data.InventoryGroup;

public class LarixInventoryReportFilterForm extends InventoryReportFilterForm {

  /**
   * Builds correlated HQL subqueries on the outer alias pt. Per product it sums the amount, and
   * the value (each event's amount times its actual price, rounded to 2 decimals), over
   * purchase-order events between :fromDate and :toDate that belong to no revision. With
   * groupGrouping, only the value column is emitted.
   */
  @NotNull
  @Override
  protected String getAmountAndValueIncreaseQueryPart(boolean groupGrouping) {
    return  (!groupGrouping ? "(SELECT SUM(ie.amount)\n" +
            "  FROM InventoryEventTable ie\n" +
            "  JOIN ie.orderEvent oe \n" +
            "  JOIN oe.order o \n" +
            "  WHERE ie.productType.id = pt.id \n" +
            "  AND o.class = PurchaseOrder \n" +
            "  AND ie.timestamp BETWEEN :fromDate AND :toDate\n" +
            "  AND ie.inventoryRevision.id IS NULL\n" +
            " ),\n" : "") +
            "(SELECT SUM(ROUND(ie.amount * ie.actualPrice.amount, 2))\n" +
            "  FROM InventoryEventTable ie\n" +
            "  JOIN ie.orderEvent oe \n" +
            "  JOIN oe.order o \n" +
            "  WHERE ie.productType.id = pt.id \n" +
            "  AND o.class = PurchaseOrder \n" +
            "  AND ie.timestamp BETWEEN :fromDate AND :toDate\n" +
            "  AND ie.inventoryRevision.id IS NULL\n" +
            " )\n";
  }

  @Override
  protected void handleInventoryComboBoxes() {
    super.handleInventoryComboBoxes();
    inventoryGroupComboBox.setVisible(false);
    inventoryComboBox.setVisible(false);
  }

  /**
   * Left empty, so no inventory or group parameter is bound on the query.
   */
  @Override
  protected void setInventoryQueryParameters(InventoryGroup inventoryGroup, Inventory inventory, Query query) {
  }
}
