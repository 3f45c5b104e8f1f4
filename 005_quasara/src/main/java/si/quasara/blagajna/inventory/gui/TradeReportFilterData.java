/*
 * Holds the filter for a trade report: an inventory, a price list, a date interval and a tax flag.
 * All four are set once in the constructor and only read through getters afterwards, because there
 * are no setters.
 */
package si.quasara.blagajna.inventory.gui;

import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.common.data.DateTimeInterval;

public class TradeReportFilterData
{
  private Inventory inventory;
  private PriceList priceList;
  private DateTimeInterval dateInterval;
  private boolean includeTax;


  /**
   * Stores each argument exactly as given, with no null checks and no copying, so callers share
   * the same entity and interval objects.
   */
  public TradeReportFilterData(Inventory inventory, PriceList priceList, DateTimeInterval dateInterval, boolean includeTax)
  {
    this.inventory = inventory;
    this.priceList = priceList;
    this.dateInterval = dateInterval;
    this.includeTax = includeTax;
  }


  public Inventory getInventory()
  {
    return inventory;
  }

  public PriceList getPriceList()
  {
    return priceList;
  }

  public DateTimeInterval getDateInterval()
  {
    return dateInterval;
  }

  public boolean isIncludeTax()
  {
    return includeTax;
  }
}
