/*
 * Builds an HTML report of sales summed per product and shows it in a scrollable editor pane with
 * close and print buttons. The report puts products under product-group headings, with a money
 * subtotal for each group. generateInternal writes a header listing the included document types
 * and product scope, then fetches the sums for the current organization unit through
 * StatisticsUtils.getSumTradeByProductType. It hands those sums to generateReportPanel, which
 * sorts the rows, renders the table and installs a print handler. The handler passes the same
 * sorted list to printTradeByProductTypeStatistics, which chooses a draft or a regular print path
 * based on the workstation's POS printer.
 */
package si.quasara.blagajna.common.cashregister.statistics;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.swing.JEditorPane;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.inventory.report.CondensedInventoryReportPrint;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.printer.DraftPrint;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.sale.gui.ProductTypeStatisticsRowKey;
import si.quasara.blagajna.statistics.PosStatisticsReportData;
import si.quasara.blagajna.statistics.StatisticsUtils;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.RightAlignedPanel;
import si.quasara.common.gui.panel.JStackPanel;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.PrintUtils;
import si.quasara.common.util.StringUtils;

public class StatisticsPanelByProductTypes extends StatisticsPanel {

  /**
   * Document types counted in addition to invoices; passed both to the query and to the printed
   * report data.
   */
  private final Set<DocumentType> additionalDocumentTypes;
  /**
   * Passed to the query and the print data; the on-screen table emits group headings from the row
   * group names whatever this flag holds.
   */
  private final boolean groupByProductTypeGroups;

  public StatisticsPanelByProductTypes(Set<DocumentType> additionalDocumentTypes, SalesStatisticsIntervalType salesStatisticsIntervalType, DateTimeInterval dateTimeInterval,
                                       boolean groupByProductTypeGroups, JStackPanel stackPanel) {
    super(stackPanel, salesStatisticsIntervalType, dateTimeInterval);
    this.additionalDocumentTypes = additionalDocumentTypes;
    this.groupByProductTypeGroups = groupByProductTypeGroups;
  }

  @Override
  protected void generateInternal(Session session) {
    // Invoices are always listed first, and each additional type follows after a comma, so an
    // empty set yields just the invoice label.
    StringBuilder additionalText = new StringBuilder("<font face='Arial'><b>" + I18n.i18n("SalesStatisticsForm.IncludedDocumentTypesLabel", "Included documents:") + "</b> "
        + DocumentType.INVOICE.toLocalizedString());
    for (DocumentType additionalDocumentType : additionalDocumentTypes) {
      additionalText.append(", ").append(additionalDocumentType.toLocalizedString());
    }
    additionalText.append("<br>");
    additionalText.append("<b>").append(I18n.i18n("SalesStatisticsForm.IncludedProductsLabel", "Included products:")).append("</b> ");
    // This privilege only chooses which label is shown; this panel applies no product filter of
    // its own.
    if (User.currentUser().hasPrivilege(Privilege.VIEW_POS_STATISTICS_FOR_ALL_PRODUCT_TYPES)) {
      additionalText.append(I18n.i18n("SalesStatisticsForm.IncludedAllProducts", "All products"));
    } else {
      additionalText.append(I18n.i18n("SalesStatisticsForm.IncludedVisibleProducts", "Products visible in POS statistics"));
    }
    additionalText.append("</font><br>");
    Map<ProductTypeStatisticsRowKey, StatisticsUtils.SumTradeByProductTypeData> resultMap =
        StatisticsUtils.getSumTradeByProductType(session, Party.currentOrganizationUnit(),
            dateTimeInterval, additionalDocumentTypes, groupByProductTypeGroups);
    generateReportPanel(dateTimeInterval, resultMap, additionalText.toString(), groupByProductTypeGroups, additionalDocumentTypes);
  }

  private void generateReportPanel(final DateTimeInterval dateInterval, Map<ProductTypeStatisticsRowKey, StatisticsUtils.SumTradeByProductTypeData> resultMap,
                                   String additionalHeader, boolean groupByProductTypeGroups, Set<DocumentType> additionalDocumentTypes) {
    String header = I18n.i18n("StatisticsForToday.ShowStatisticsByProductTypes.Header", "{0} - sale interval:", Party.currentOrganizationUnit().getName());
    // When the interval has no end date, the current time is shown as its end.
    String header2 = I18n.i18n("StatisticsForToday.ShowStatisticsByProductTypes.Header2", "from {0} to {1}",
        I18n.i18n(dateInterval.getFromDate(), DateFormatKey.SHORT_DATETIME),
        I18n.i18n(dateInterval.getToDate() == null ? Calendar.getInstance().getTime() : dateInterval.getToDate(), DateFormatKey.SHORT_DATETIME));
    StringBuffer productLines = new StringBuffer("<table width='100%' cellpadding='5'>");

    String bgColor1 = "#CCD3DD";
    String bgColor2 = "#EAEAEA";
    boolean isOddLine = false;

    // The map values are copied into a list and sorted by the row type's natural ordering.
    // Grouping below relies on rows of one group being adjacent after this sort; otherwise a group
    // heading and its subtotal would appear more than once.
    final ArrayList<StatisticsUtils.SumTradeByProductTypeData> data = new ArrayList<StatisticsUtils.SumTradeByProductTypeData>(resultMap.values());
    Collections.sort(data);
    // Null until the first row, which forces a heading for it; afterwards it holds the current
    // group name, with null stored as an empty string.
    String productTypeGroup = null;
    BigDecimal moneyGroupSum = new BigDecimal(0);
    for (StatisticsUtils.SumTradeByProductTypeData dataRow : data) {
      // Example: rows A (group X, 10), B (group X, 5) and C (group Y, 3). A opens heading X with
      // sum 10, and B raises it to 15. C differs, so the subtotal 15 is written, the sum resets,
      // heading Y opens and the sum becomes 3; the final 3 is written after the loop.
      if (isGroupChanged(productTypeGroup, dataRow)) {
        // Skipped on the first row, since there is no earlier group to close with a subtotal yet.
        if (productTypeGroup != null) {
          appendGroupSum(productLines, bgColor1, bgColor2, isOddLine, moneyGroupSum);
        }
        moneyGroupSum = new BigDecimal(0);
        // Stored normalized so that rows with a null group name compare equal in isGroupChanged,
        // while the heading below still shows the unknown-group text for them.
        productTypeGroup = StringUtils.emptyIfNull(dataRow.getProductGroupName());
        productLines.append("<tr><td colspan='3' bgcolor='").append("#FFFFFF")
            .append("'><font face='Arial' size='6'><b>").append(dataRow.getProductGroupName() == null ?
            I18n.i18n("CondensedInventoryReports", "* Unknown group name *") :
            dataRow.getProductGroupName())
            .append("</b></font></td></tr>");
      }
      productLines
          .append("<tr><td bgcolor='").append(isOddLine ? bgColor1 : bgColor2)
          .append("'><font face='Arial' size='5'>").append(dataRow.getProductName())
          .append("</font></td><td bgcolor='").append(isOddLine ? bgColor1 : bgColor2)
          .append("' align='right'><font face='Arial' size='4'>").append(dataRow.getQuantity().toLocalizedString())
          .append("</font></td><td bgcolor='").append(isOddLine ? bgColor1 : bgColor2)
          .append("' width='150' align='right'><font face='Arial' size='4'>").append(dataRow.getMoneyValue().toLocalizedString())
          .append("</font></td></tr>");
      // Only the amount is accumulated; a Money is rebuilt from the plain sum when the subtotal
      // row is rendered.
      moneyGroupSum=moneyGroupSum.add(dataRow.getMoneyValue().getAmount());
      // Flips after each product row only; headings and subtotal rows do not advance the stripe.
      isOddLine = !isOddLine;
    }
    // Closes the last group. With no rows the loop never runs, and this still appends a single
    // zero subtotal row with no heading above it.
    appendGroupSum(productLines, bgColor1, bgColor2, isOddLine, moneyGroupSum);
    productLines.append("</table>");
    JEditorPane content = getStatisticContentJEditPane();
    content.setText("<html><font face='Arial' size='12'>" + header + "</font><br><b><font face='Arial' size='6'>" + header2 + "</font></b><br>" +
        (additionalHeader == null ? "" : additionalHeader) + productLines + "</html>");
    // The handler captures the sorted list, so printing uses the same rows in the same order as
    // the screen.
    RightAlignedPanel closeButtonPanel = getCloseAndPrintButtonOnRightPanel(new PrintHandler() {
      @Override
      public void handlePrint() {
        printTradeByProductTypeStatistics(data, dateInterval, groupByProductTypeGroups, additionalDocumentTypes);
      }
    });

    add(decorateWithJScrollPane(content), BorderLayout.CENTER);
    add(closeButtonPanel, BorderLayout.PAGE_END);
  }

  private void printTradeByProductTypeStatistics(final ArrayList<StatisticsUtils.SumTradeByProductTypeData> dataArray,
                                                 final DateTimeInterval dateInterval, final boolean useProductTypeGroups, Set<DocumentType> additionalDocumentTypes) {
    String posPrinter = Workstation.currentWorkstation().getPosPrinter();

    PosStatisticsReportData reportData = new PosStatisticsReportData(dataArray, dateInterval, useProductTypeGroups,
        additionalDocumentTypes, true, I18n.i18n("SalesStatisticsForm.ByProductType.Text", "By product type"));
    // A draft printer gets the condensed inventory layout printed through DraftPrint; any other
    // printer goes through PrintUtils.print with the report data.
    if (PrintUtils.isDraftPrinter(posPrinter)) {
      new CondensedInventoryReportPrint(reportData.getParameters(), reportData.getDataSource(), new DraftPrint(posPrinter)).print(false);
    } else {
      PrintUtils.print(reportData, posPrinter, "Condensed inventory report");
    }
  }


  /**
   * True for the first row, when no group is set yet, or when the row's group name (null read as
   * empty) differs from the current one.
   */
  private boolean isGroupChanged(String productTypeGroup, StatisticsUtils.SumTradeByProductTypeData dataRow) {
    return productTypeGroup == null || !productTypeGroup.equals(StringUtils.emptyIfNull(dataRow.getProductGroupName()));
  }

  /**
   * Renders a subtotal row of two empty cells and the sum formatted as Money, using the stripe
   * colour the next product row would get.
   */
  private void appendGroupSum(StringBuffer productLines, String bgColor1, String bgColor2, boolean oddLine, BigDecimal sum) {
    productLines
        .append("<tr><td bgcolor='").append(oddLine ? bgColor1 : bgColor2)
        .append("'><font face='Arial' size='5'>").append("")
        .append("</font></td><td bgcolor='").append(oddLine ? bgColor1 : bgColor2)
        .append("' align='right'><font face='Arial' size='4'>").append("")
        .append("</font></td><td bgcolor='").append(oddLine ? bgColor1 : bgColor2)
        .append("' width='150' align='right'><font face='Arial' size='4'>").append(new Money(sum).toLocalizedString())
        .append("</font></td></tr>");
  }

  private void appendSum(StringBuffer productLines, String bgColor1, String bgColor2, boolean oddLine, BigDecimal sumQuantity, BigDecimal sumTotal) {
    productLines
        .append("<tr><td bgcolor='").append(oddLine ? bgColor1 : bgColor2)
        .append("'><font face='Arial' size='5'>").append(I18n.i18n("SalesStatisticsForm.Totals", "Totals") + ":")
        .append("</font></td><td bgcolor='").append(oddLine ? bgColor1 : bgColor2)
        .append("' align='right'><font face='Arial' size='4'>").append(I18n.i18n(sumQuantity))
        .append("</font></td><td bgcolor='").append(oddLine ? bgColor1 : bgColor2)
        .append("' width='150' align='right'><font face='Arial' size='4'>").append(new Money(sumTotal).toLocalizedString())
        .append("</font></td></tr>");
  }

}
