/*
 * Builds a Jasper report of non-cancelled invoice lines summed per product type, over one or more
 * date intervals, optionally split by organization unit and by product type group. Each line is
 * valued at a computed inventory unit value, or else at the product's purchase price. The
 * constructor keeps a sorted copy of the intervals, and `getReport` sets a page break on the first
 * report group. The data source runs one HQL query up front. As `next()` advances, it adds each
 * row's value and VAT into per-currency grand totals, which the grand-total fields format. Which
 * columns the query selects depends on the `showOrgUnits` and `showProductTypeGroups` flags.
 */
package si.quasara.blagajna.sale.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JasperReport;

import org.hibernate.Hibernate;
import org.hibernate.Query;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.CurrencyUserType;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.statistics.StatisticsUtils;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.StringUtils;

public class SaleByPurchasePriceReport extends AbstractReportData
{
  private boolean showOrgUnits;
  private List<DateTimeInterval> dateIntervals;
  private Collection<Party> organizationUnits;

  private boolean newPagePerOrgUnit;
  private boolean showProductTypes;
  private boolean showProductTypeGroups;

  public SaleByPurchasePriceReport(DateTimeInterval dateInterval,
                                   Collection<Party> organizationUnits,
                                   boolean showOrgUnits,
                                   boolean newPagePerOrgUnit,
                                   boolean showProductTypes,
                                   boolean showProductTypeGroups)
  {
    // The single-interval form wraps the interval in a one-element collection and delegates.
    this(Collections.singleton(dateInterval), organizationUnits,
         showOrgUnits, newPagePerOrgUnit,
         showProductTypes, showProductTypeGroups);
  }

  public SaleByPurchasePriceReport(Collection<DateTimeInterval> dateIntervals,
                                   Collection<Party> organizationUnits,
                                   boolean showOrgUnits,
                                   boolean newPagePerOrgUnit,
                                   boolean showProductTypes,
                                   boolean showProductTypeGroups)
  {
    super("/si/quasara/blagajna/sale/report/" +
          "SaleByPurchasePriceReport.jasper",
          I18n.i18n("SaleByPurchasePriceReport.Title",
                    "Sale by purchase price"),
          dateIntervals);

    this.showOrgUnits = showOrgUnits;
    // The intervals are copied before sorting, so the caller's collection is left as it is. The
    // header then lists them in order, and `Collections.sort` requires `DateTimeInterval` to be
    // comparable.
    this.dateIntervals = new ArrayList<DateTimeInterval>(dateIntervals);
    Collections.sort(this.dateIntervals);
    // Kept by reference. It is used both for the header list and, when `showOrgUnits` is set, as
    // the query's `IN` list.
    this.organizationUnits = organizationUnits;

    this.newPagePerOrgUnit = newPagePerOrgUnit;
    this.showProductTypes = showProductTypes;
    this.showProductTypeGroups = showProductTypeGroups;
  }

  @Override
  public Map<String, Object> getParameters()
  {
    Map<String, Object> parameters = new HashMap<String, Object>();

    parameters.put("showOrgUnits", showOrgUnits);
    parameters.put("organization",
                   Party.currentOrganizationUnit().getName());
    parameters.put("printDate",
                   I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));

    // The unit list is printed whether or not `showOrgUnits` is set.
    parameters.put("allOrgUnits",
                   StringUtils.build(organizationUnits, "\n", "\n", "name"));
    parameters.put("includedDateIntervals",
                   StringUtils
                   .build(dateIntervals, "\n", "\n", "localizedString"));

    parameters.put("showProductTypes", showProductTypes);
    parameters.put("showProductTypeGroups", showProductTypeGroups);

    return parameters;
  }

  @Override
  public JasperReport getReport() throws JRException
  {
    JasperReport report = super.getReport();
    // The template must define at least one group; group 0 gets its start-new-page setting from
    // the flag on every call.
    report.getGroups()[0].setStartNewPage(newPagePerOrgUnit);

    return report;
  }

  @Override
  public JRDataSource getDataSource()
  {
    return new MyDataSource();
  }

  private class MyDataSource implements JRDataSource
  {
    private Iterator iterator;
    private Object[] row;
    private Currency currency;

    /**
     * These totals grow as `next()` reads rows, so the grand-total fields only reflect rows read
     * so far. They are complete only once the last row has been read.
     */
    private Map<Currency, Money> grandTotalsMap =
                                         new HashMap<Currency, Money>();
    private Map<Currency, Money> grandTotalsVATMap =
                                         new HashMap<Currency, Money>();
    private List<Object[]> rows;

    public MyDataSource()
    {
      // The currency may be null; the price and VAT fields then build `Money` without a currency.
      currency = OrganizationUnitSettings.getInstance().getCurrency();
      // The column layout is: 0 id, 1 name, 2 quantity sum, 3 sum of inventory unit value times
      // quantity, 4 metric, 5 VAT percentage, 6 purchase price, 7 org unit name, then 8 and 9 for
      // group id and name. When units are not shown, the `''` placeholder keeps index 7 filled, so
      // the group columns stay at 8 and 9. Because grouping includes percentage and purchase
      // price, one product can yield several rows.
      Query query = getSession()
                    .createQuery("SELECT pt.id, " +
                                 "pt.name, " +
                                 "SUM(ol.quantity.amount), " +
                                 "SUM(calculate_inventory_unit_value(pt.id, " +
                                 "ol.inventory.group.id, " +
                                 "i.documentTimestamp, :currency) * " +
                                 "ol.quantity.amount), " +
                                 "pt.metric.name, " +
                                 "t.percentage, " +
                                 "pt.purchasePrice" +
                                 (showOrgUnits ? ", ou.name\n" : ", ''\n") +
                                 (showProductTypeGroups ?
                                  ", ptg.id " +
                                  ", ptg.name\n" :
                                  "\n") +
                                 "FROM Invoice i \n" +
                                 (showOrgUnits ?
                                  "JOIN i.order o " +
                                  "JOIN o.vendorParty ou \n" :
                                  "") +
                                 "JOIN i.orderLines ol\n" +
                                 "JOIN ol.productType pt\n" +
                                 "LEFT OUTER JOIN pt.inputTaxType t " +
                                 (showProductTypeGroups ?
                                  "LEFT OUTER JOIN pt.productTypeGroup ptg \n" :
                                  "") +
                                 "WHERE i.cancelled = false\n" +
                                 (showOrgUnits ? " AND ou IN (:orgUnits)\n" : "") +
                                 DateTimeInterval.Hql
                                 .createDateIntervalsCondition
                                 ("AND",
                                  dateIntervals,
                                  "i.documentTimestamp") +
                                 " GROUP BY " +
                                 (showOrgUnits ? "ou.name, " : "") +
                                 (showProductTypeGroups ?
                                  "ptg.id, ptg.name, " :
                                  "") +
                                 "pt.id, " +
                                 "pt.name, " +
                                 "pt.metric.name, " +
                                 "t.percentage, " +
                                 "pt.purchasePrice \n" +
                                 "ORDER BY " +
                                 (showOrgUnits ? "ou.name, " : "") +
                                 (showProductTypeGroups ?
                                  "ptg.name," :
                                  "") +
                                 "pt.name ");
      // Binds the parameters of the interval conditions built from the same sorted list.
      DateTimeInterval.Hql.setQueryParameters(query, dateIntervals);
      // The currency is bound through `CurrencyUserType`, so the custom-mapped value reaches the
      // database function in its mapped form.
      query.setParameter("currency",
                         currency,
                         Hibernate.custom(CurrencyUserType.class));
      if (showOrgUnits)
      {
        query.setParameterList("orgUnits", organizationUnits);
      }
      // Unlike the guest report, all rows are loaded eagerly here with `list()`.
      rows = (List<Object[]>) query.list();

      iterator = rows.iterator();
    }

    @Override
    public boolean next() throws JRException
    {
      if (iterator.hasNext())
      {
        row = (Object[]) iterator.next();
        // A row whose value cannot be determined is still shown but adds nothing to either total.
        BigDecimal decimalAmount = getPurchasePriceAmount(row);

        if (decimalAmount != null)
        {
          Money amount = new Money(decimalAmount, currency);
          StatisticsUtils.addAmountToGrandTotals(grandTotalsMap, amount);

          // For a value of 200 and a percentage of 22, the VAT added is 200 × 0.22 = 44. Dividing
          // by 100 always terminates, so `divide` without a scale cannot throw here.
          BigDecimal VATpercentage = (BigDecimal) row[5];
          if (VATpercentage != null)
          {
            StatisticsUtils.addAmountToGrandTotals(grandTotalsVATMap,
                                                   amount.multiply(VATpercentage
                                                                   .divide(new BigDecimal(100))));
          }
        }

        return true;
      }
      return false;
    }

    @Override
    public Object getFieldValue(JRField field) throws JRException
    {
      // The value is computed on every field request, even for fields that do not use it.
      BigDecimal priceAmount = getPurchasePriceAmount(row);
      if ("productName".equals(field.getName()))
      {
        return row[1];
      }
      else if ("productId".equals(field.getName()))
      {
        return row[0];
      }
      else if ("orgUnit".equals(field.getName()))
      {
        // Without unit grouping, column 7 holds the `''` placeholder, so null is returned instead.
        return (showOrgUnits ? row[7] : null);
      }
      else if ("metric".equals(field.getName()))
      {
        return row[4];
      }
      else if ("amount".equals(field.getName()))
      {
        // The summed quantity is returned as localized text rather than as a number.
        return I18n.i18nQuantity((BigDecimal) row[2]);
      }
      else if ("price".equals(field.getName()))
      {
        if (priceAmount != null)
        {
          if (currency != null)
          {
            // The value is rounded half-up to four decimals, for example 12.34565 becomes 12.3457.
            return new Money(priceAmount.setScale(4, BigDecimal.ROUND_HALF_UP),
                             currency);
          }
          else
          {
            return new Money(priceAmount.setScale(4, BigDecimal.ROUND_HALF_UP));
          }
        }
        return null;
      }
      else if ("VAT".equals(field.getName()))
      {
        if (priceAmount != null)
        {
          // The VAT is computed per row from the same value, for example 10.50 at 9.5% gives
          // 0.99750, shown as 0.9975.
          BigDecimal vatPercentage = (BigDecimal) row[5];
          if (vatPercentage != null)
          {
            if (currency != null)
            {
              return new Money(priceAmount
                               .multiply(vatPercentage
                                         .divide(new BigDecimal(100)))
                               .setScale(4, BigDecimal.ROUND_HALF_UP),
                               currency);
            }
            else
            {
              return new Money(priceAmount
                               .multiply(vatPercentage
                                         .divide(new BigDecimal(100)))
                               .setScale(4, BigDecimal.ROUND_HALF_UP));
            }
          }
        }
        return null;
      }
      else if ("productTypeGroupId".equals(field.getName()))
      {
        return showProductTypeGroups ? row[8] : null;
      }
      else if ("productTypeGroupName".equals(field.getName()))
      {
        // The group comes from a left outer join, so products without a group have a null name and
        // get the localized placeholder label.
        return (showProductTypeGroups ?
                (row[9] == null ?
                 I18n.i18n("ProductTypeSaleReport.NoProductTypeGroup",
                           "* no product type group") :
                 row[9])
                : null);
      }
      else if ("grandTotalVATSums".equals(field.getName()))
      {
        // Both grand-total fields format the per-currency maps accumulated by `next()`.
        return StatisticsUtils
               .generateGrandTotalsString(grandTotalsVATMap);
      }
      else if ("grandTotalSums".equals(field.getName()))
      {
        return StatisticsUtils
               .generateGrandTotalsString(grandTotalsMap);
      }

      // Any unrecognised field name yields null.
      return null;
    }

    // Uses the calculated inventory value, or else the product's purchase
    // price when it is in the report currency.
    private BigDecimal getPurchasePriceAmount(Object[] row)
    {
      // A non-null sum of computed inventory values takes precedence over the purchase price.
      if (row[3] != null)
      {
        return (BigDecimal) row[3];
      }
      else if (row[2] != null && row[6] != null)
      {
        // As a fallback, the unit purchase price is multiplied by the summed quantity, for example
        // 2.50 × 4 = 10.00. A purchase price in another currency gives null, so the row shows no
        // price and is left out of the totals.
        BigDecimal amount = (BigDecimal) row[2];
        Money purchasePrice = (Money) row[6];
        return (purchasePrice.getCurrency().equals(currency) ?
                purchasePrice.getAmount().multiply(amount) :
                null);
      }
      else
      {
        return null;
      }
    }
  }
}
