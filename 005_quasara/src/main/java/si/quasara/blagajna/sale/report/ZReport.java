/*
 * Prints a sales-interval report as a chain of separate printouts: a master report built from
 * ZMasterData, then the optional sub-reports that ZReportPrintOptions switches on. The sub-reports
 * run in a fixed order: cancelled invoices, taxes by payment method, product type groups,
 * representation, write-off and product types. Each printout goes to the workstation's POS
 * printer, through DraftPrint when that is a draft printer and through MgPosFastReportBuilder
 * otherwise, and a preview always takes the second path. One Hibernate session holds the master
 * data for the whole chain, while the product-type statistics open and close sessions of their
 * own. A separate entry point prints the sales-finished notice, choosing between draft and
 * graphical output in the same way.
 */
package si.quasara.blagajna.sale.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JasperPrint;

import org.hibernate.Session;

import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.inventory.report.CondensedInventoryReportPrint;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.order.report.MgPosFastReportBuilder;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.printer.DraftPrint;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.blagajna.sale.gui.CancelledInvoicesReport;
import si.quasara.blagajna.sale.gui.ProductTypeGroupsReport;
import si.quasara.blagajna.sale.gui.ProductTypeStatisticsRowKey;
import si.quasara.blagajna.sale.gui.SalesOrderUsageReport;
import si.quasara.blagajna.sale.gui.TaxesByPaymentMethodsReport;
import si.quasara.blagajna.statistics.PosStatisticsReportData;
import si.quasara.blagajna.statistics.StatisticsUtils;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.PrintUtils;

public class ZReport {

  /**
   * Uses the options stored for the organization unit and prints straight to the printer, with no
   * preview.
   */
  public static void print(SalesInterval salesInterval) {
    print(salesInterval, false, ZReportPrintOptions.getDefault());
  }

  /**
   * Wraps a bare date-time interval in a SalesInterval, then behaves like the SalesInterval
   * overload.
   */
  public static void print(DateTimeInterval dateTimeInterval) {
    print(
      new SalesInterval(dateTimeInterval),
      false,
      ZReportPrintOptions.getDefault());
  }

  /**
   * Reads the POS printer name from the current workstation once, so every printout in the chain
   * goes to the same printer.
   */
  public static void print(SalesInterval salesInterval, boolean printPreview, ZReportPrintOptions zReportPrintOptions) {
    String posPrinter = Workstation.currentWorkstation().getPosPrinter();
    boolean isDraftPrinter = PrintUtils.isDraftPrinter(posPrinter);
    // A preview forces isDraftPrinter to false, so getPrinter returns MgPosFastReportBuilder even
    // when the printer name belongs to a draft printer.
    if (printPreview) {
      isDraftPrinter = false;
    }
    print(isDraftPrinter, salesInterval, printPreview, posPrinter, zReportPrintOptions);
  }

  private static void print(boolean isDraftPrinter, SalesInterval salesInterval, boolean preview, String posPrinter,
      ZReportPrintOptions zReportPrintOptions) {
    // The session stays open until every sub-report has printed, because masterData was loaded
    // through it and is later passed to the taxes and product type groups reports.
    Session session = HibernateUtils.createSession();
    try {
      ZMasterData masterData = new ZMasterData(salesInterval, session, zReportPrintOptions);
      // The master report always prints; the flags below only add printouts after it.
      new ZMasterReportPrint(masterData.getParameters(), masterData.getDataSource(), getPrinter(isDraftPrinter, posPrinter, masterData.getParameters()), zReportPrintOptions).print(preview);


      if (zReportPrintOptions.isPrintCancelledInvoicesDetailsOnZReport()) {
        printCancelledInvoicesReport(isDraftPrinter, salesInterval, preview, posPrinter);
      }

      if (zReportPrintOptions.isPrintTaxesByPaymentMethodsOnZReport()) {
        printTaxesByPaymentMethodsReport(isDraftPrinter, salesInterval, preview, posPrinter, masterData);
      }

      if (zReportPrintOptions.isPrintProductTypeGroupsReportOnZReport()) {
        printProductTypeGroupsReport(isDraftPrinter, salesInterval, preview, posPrinter, masterData);
      }

      // The same usage report runs twice with different order types, representation first and
      // write-off second.
      if (zReportPrintOptions.isPrintRepresentationOnZReport()) {
        printSalesOrderUsageReport(isDraftPrinter, salesInterval, preview, posPrinter, SalesOrderType.REPRESENTATION);
      }

      if (zReportPrintOptions.isPrintWriteOffOnZReport()) {
        printSalesOrderUsageReport(isDraftPrinter, salesInterval, preview, posPrinter, SalesOrderType.WRITE_OFF);
      }

      // Product types come last and can produce several printouts: one for each document type that
      // has data, plus a combined one.
      if (zReportPrintOptions.isPrintProductTypesOnTheEndOfZReport()) {
        printProductTypesReport(isDraftPrinter, salesInterval, preview, posPrinter, masterData);
      }
    } finally {
      session.close();
    }
  }

  /**
   * Each PosStatisticsReportData is closed in a finally block, so its resources are released even
   * when printing throws.
   */
  private static void printProductTypesReport(boolean isDraftPrinter, SalesInterval salesInterval, boolean preview,
      String posPrinter, ZMasterData masterData) {
    Set<DocumentType> availableDocumentTypes = getAvailableDocumentTypes();
    for (DocumentType availableDocumentType : availableDocumentTypes) {
      ArrayList<StatisticsUtils.SumTradeByProductTypeData> data = getProductTypeSalesStatisticData(salesInterval, availableDocumentType);
      // A document type with no sales in the interval prints nothing; for example, an interval
      // with no write-offs gets no write-off page.
      if (!data.isEmpty()) {
        PosStatisticsReportData statisticsReportData =
                new PosStatisticsReportData(data, salesInterval.getDateInterval(), false, Collections.singleton(availableDocumentType));
        try {
          new CondensedInventoryReportPrint(statisticsReportData.getParameters(),
              statisticsReportData.getDataSource(), getPrinter(isDraftPrinter, posPrinter, statisticsReportData.getParameters()))
              .print(preview);
        } finally {
          statisticsReportData.close();
        }
      }
    }

    //Pošlji se seznam vseh prodajah artiklov. Prodaje so lahko iz razlicnih dokumentov
    ArrayList<StatisticsUtils.SumTradeByProductTypeData> data = getProductTypeSalesStatisticData(salesInterval, null);
    // The null document type produces the combined report, and unlike the loop above it prints
    // even when data is empty.
    PosStatisticsReportData statisticsReportData =
        new PosStatisticsReportData(data, salesInterval.getDateInterval(), false, null);
    try {
      new CondensedInventoryReportPrint(statisticsReportData.getParameters(), statisticsReportData.getDataSource(),
          getPrinter(isDraftPrinter, posPrinter, statisticsReportData.getParameters()))
          .print(preview);
    } finally {
      statisticsReportData.close();
    }
  }

  /**
   * Reads cancelled invoices for the interval's organization unit and date range, without using
   * the master data or the open session.
   */
  private static void printCancelledInvoicesReport(boolean isDraftPrinter, SalesInterval salesInterval, boolean preview,
      String posPrinter) {
    CancelledInvoicesReport data = new CancelledInvoicesReport(salesInterval.getOrganizationUnit(), salesInterval.getDateInterval());
    try {
      new CancelledInvoicesReportPrint(data.getParameters(), data.getDataSource(),
          getPrinter(isDraftPrinter, posPrinter, data.getParameters())).print(preview);
    } finally {
      data.close();
    }
  }

  /**
   * Built from masterData as well as the interval, so it has to run while the session that loaded
   * masterData is still open.
   */
  private static void printTaxesByPaymentMethodsReport(boolean isDraftPrinter, SalesInterval salesInterval, boolean preview,
      String posPrinter, ZMasterData masterData) {
    TaxesByPaymentMethodsReport data = new TaxesByPaymentMethodsReport(masterData, salesInterval);
    try {
      new TaxesByPaymentMethodsReportPrint(data.getParameters(), data.getDataSource(),
          getPrinter(isDraftPrinter, posPrinter, data.getParameters())).print(preview);
    } finally {
      data.close();
    }
  }

  private static void printProductTypeGroupsReport(boolean isDraftPrinter, SalesInterval salesInterval, boolean preview,
      String posPrinter, ZMasterData masterData) {
    // Also depends on masterData, so the same session rule applies as for the taxes report.
    ProductTypeGroupsReport data =
        new ProductTypeGroupsReport(masterData, salesInterval.getOrganizationUnit(), salesInterval.getDateInterval());
    try {
      new ProductTypeGroupsReportPrint(data.getParameters(), data.getDataSource(),
          getPrinter(isDraftPrinter, posPrinter, data.getParameters()))
          .print(preview);
    } finally {
      data.close();
    }
  }

  private static void printSalesOrderUsageReport(boolean isDraftPrinter, SalesInterval salesInterval, boolean preview,
      String posPrinter, SalesOrderType orderType) {
    SalesOrderUsageReport data = new SalesOrderUsageReport(salesInterval.getDateInterval(), orderType, salesInterval.getOrganizationUnit());
    try {
      new SalesOrderUsageReportPrint(data.getParameters(), data.getDataSource(), getPrinter(isDraftPrinter, posPrinter, data.getParameters()))
          .print(preview);
    } finally {
      data.close();
    }
  }

  /**
   * Creates a new printer for each report: draft output goes to the named printer through
   * DraftPrint, while the graphical builder gets that report's own parameters instead of the
   * printer name.
   */
  private static PosPrinter getPrinter(boolean isDraftPrinter, String posPrinter, Map<String, Object> parameters) {
    return isDraftPrinter ? new DraftPrint(posPrinter) : new MgPosFastReportBuilder(parameters);
  }

  /**
   * Opens and closes a session of its own on every call. A null documentType leaves the set empty
   * and makes the last argument false; DocumentType.WRITE_OFF gives the set {WRITE_OFF} and true.
   * The organization unit comes from Party.currentOrganizationUnit(), not from salesInterval.
   */
  private static ArrayList<StatisticsUtils.SumTradeByProductTypeData> getProductTypeSalesStatisticData(SalesInterval salesInterval, DocumentType documentType) {
    Session session = HibernateUtils.createSession();
    try {
      Set<DocumentType> documentTypes = new HashSet<>();
      if (documentType != null) {
        documentTypes.add(documentType);
      }
      Map<ProductTypeStatisticsRowKey, StatisticsUtils.SumTradeByProductTypeData> resultMap =
          StatisticsUtils.getSumTradeByProductType(session, Party.currentOrganizationUnit(), salesInterval.getDateInterval(), documentTypes, false,
              !documentTypes.isEmpty());
      ArrayList<StatisticsUtils.SumTradeByProductTypeData> data = new ArrayList<>(resultMap.values());
      // Sorts with the natural ordering of SumTradeByProductTypeData, so the rows print in the
      // order its compareTo defines.
      Collections.sort(data);
      return data;
    } finally {
      session.close();
    }
  }

  /**
   * Builds a new HashSet on each call, so the five per-type reports print in the set's iteration
   * order, not in the order the types are added.
   */
  private static Set<DocumentType> getAvailableDocumentTypes() {
    Set<DocumentType> documentTypes = new HashSet<>();
    documentTypes.add(DocumentType.REPRESENTATION);
    documentTypes.add(DocumentType.DISPATCH_DOCUMENT);
    documentTypes.add(DocumentType.INTERNAL_CONSUMPTION);
    documentTypes.add(DocumentType.CONSUMPTION);
    documentTypes.add(DocumentType.WRITE_OFF);
    return documentTypes;
  }

  /**
   * This path has no preview. A draft printer gets the text printout directly; any other printer
   * gets a JasperPrint sent together with the given name string.
   */
  public static void printSalesFinishedInformation(SalesInterval currentSalesInterval) {
    String posPrinter = Workstation.currentWorkstation().getPosPrinter();
    boolean isDraftPrinter = PrintUtils.isDraftPrinter(posPrinter);
    if (isDraftPrinter) {
      DraftPrint draftPrint = new SalesFinishInformationDraftPrint(posPrinter, currentSalesInterval);
      draftPrint.printToDraftPrinter(posPrinter);
    } else {
      SalesFinishInformationGraphicalPrint print = new SalesFinishInformationGraphicalPrint(currentSalesInterval);
      JasperPrint jasperPrint = print.getJasperPrint();
      PrintUtils.print(jasperPrint, posPrinter, "SalesFinishInformationGraphicalPrint");
    }
  }
}
