/*
 * Holds the seventeen switches that decide what a Z report prints; they are set once through a
 * constructor and read only through getters, since the class has no setters. ZReport reads six of
 * them to choose the sub-reports that follow the master report, and it also passes the whole
 * instance to ZMasterData and ZMasterReportPrint. An instance comes from the FULL constant, from a
 * direct constructor call, or from getDefault, which copies the organization unit settings. The
 * fifteen-argument constructor sets the last two switches to false and delegates to the full
 * constructor.
 */
package si.quasara.blagajna.sale.report;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;

public class ZReportPrintOptions {
  /**
   * Everything is on except hiding cash payments and one report per page: the seventeen arguments
   * are fourteen times true, then false, false and true for
   * specifiyDetailsForVatLiableOrNotLiableCustomers.
   */
  public static final ZReportPrintOptions FULL = new ZReportPrintOptions(true, true, true, true, true, true, true, true, true, true, true, true,
      true, true, false, false, true);

  /**
   * None of these fields is final, but only the full constructor assigns them, so an instance
   * keeps its constructed values.
   */
  private boolean printSalesInterval;
  private boolean showRevenueOnZReport;
  private boolean printInternalOrdersOnZReport;
  private boolean printDispatchDocumentsOnZReport;
  private boolean printInvoiceNumbersOnZReport;
  private boolean printAnyUsersDataOnZReport;
  /**
   * This flag, not printCancelledInvoicesOnZReport, is the one ZReport checks before it prints the
   * cancelled invoices sub-report.
   */
  private boolean printCancelledInvoicesDetailsOnZReport;
  private boolean printTaxesByPaymentMethodsOnZReport;
  private boolean printProductTypeGroupsReportOnZReport;
  private boolean printRepresentationOnZReport;
  private boolean printWriteOffOnZReport;
  private boolean printProductTypesOnTheEndOfZReport;
  private boolean printCancelledInvoicesOnZReport;
  private boolean printCancelledOrdersOnZReport;
  private boolean hideCashPaymentsOnZReport;
  /**
   * getDefault always passes false here, and so does FULL, so only a direct call to the full
   * constructor can set it to true.
   */
  private boolean printEachReportOnSeparatePage;
  private boolean specifiyDetailsForVatLiableOrNotLiableCustomers;

  /**
   * Shorter form that sets printEachReportOnSeparatePage and
   * specifiyDetailsForVatLiableOrNotLiableCustomers to false.
   */
  public ZReportPrintOptions(boolean printSalesInterval, boolean showRevenueOnZReport, boolean printInternalOrdersOnZReport,
      boolean printDispatchDocumentsOnZReport, boolean printInvoiceNumbersOnZReport, boolean printAnyUsersDataOnZReport,
      boolean printCancelledInvoicesDetailsOnZReport, boolean printTaxesByPaymentMethodsOnZReport,
      boolean printProductTypeGroupsReportOnZReport, boolean printRepresentationOnZReport, boolean printWriteOffOnZReport,
      boolean printProductTypesOnTheEndOfZReport,
      boolean printCancelledInvoicesOnZReport,
      boolean printCancelledOrdersOnZReport, boolean hideCashPaymentsOnZReport) {
    this(printSalesInterval, showRevenueOnZReport, printInternalOrdersOnZReport, printDispatchDocumentsOnZReport, printInvoiceNumbersOnZReport,
        printAnyUsersDataOnZReport, printCancelledInvoicesDetailsOnZReport, printTaxesByPaymentMethodsOnZReport,
        printProductTypeGroupsReportOnZReport, printRepresentationOnZReport, printWriteOffOnZReport, printProductTypesOnTheEndOfZReport,
        printCancelledInvoicesOnZReport, printCancelledOrdersOnZReport, hideCashPaymentsOnZReport, false, false);
  }

  /**
   * Every parameter is a boolean, so two swapped arguments still compile; callers must follow the
   * field order, which FULL and getDefault also use.
   */
  public ZReportPrintOptions(boolean printSalesInterval, boolean showRevenueOnZReport, boolean printInternalOrdersOnZReport,
      boolean printDispatchDocumentsOnZReport, boolean printInvoiceNumbersOnZReport, boolean printAnyUsersDataOnZReport,
      boolean printCancelledInvoicesDetailsOnZReport, boolean printTaxesByPaymentMethodsOnZReport,
      boolean printProductTypeGroupsReportOnZReport, boolean printRepresentationOnZReport, boolean printWriteOffOnZReport,
      boolean printProductTypesOnTheEndOfZReport,
      boolean printCancelledInvoicesOnZReport,
      boolean printCancelledOrdersOnZReport, boolean hideCashPaymentsOnZReport, boolean printEachReportOnSeparatePage, boolean specifiyDetailsForVatLiableOrNotLiableCustomers) {
    this.printSalesInterval = printSalesInterval;
    this.showRevenueOnZReport = showRevenueOnZReport;
    this.printInternalOrdersOnZReport = printInternalOrdersOnZReport;
    this.printDispatchDocumentsOnZReport = printDispatchDocumentsOnZReport;
    this.printInvoiceNumbersOnZReport = printInvoiceNumbersOnZReport;
    this.printAnyUsersDataOnZReport = printAnyUsersDataOnZReport;
    this.printCancelledInvoicesDetailsOnZReport = printCancelledInvoicesDetailsOnZReport;
    this.printTaxesByPaymentMethodsOnZReport = printTaxesByPaymentMethodsOnZReport;
    this.printProductTypeGroupsReportOnZReport = printProductTypeGroupsReportOnZReport;
    this.printRepresentationOnZReport = printRepresentationOnZReport;
    this.printWriteOffOnZReport = printWriteOffOnZReport;
    this.printProductTypesOnTheEndOfZReport = printProductTypesOnTheEndOfZReport;
    this.printCancelledInvoicesOnZReport = printCancelledInvoicesOnZReport;
    this.printCancelledOrdersOnZReport = printCancelledOrdersOnZReport;
    this.hideCashPaymentsOnZReport = hideCashPaymentsOnZReport;
    this.printEachReportOnSeparatePage = printEachReportOnSeparatePage;
    this.specifiyDetailsForVatLiableOrNotLiableCustomers = specifiyDetailsForVatLiableOrNotLiableCustomers;
  }

  public boolean isPrintSalesInterval() {
    return printSalesInterval;
  }

  public boolean isShowRevenueOnZReport() {
    return showRevenueOnZReport;
  }

  public boolean isPrintInternalOrdersOnZReport() {
    return printInternalOrdersOnZReport;
  }

  public boolean isPrintDispatchDocumentsOnZReport() {
    return printDispatchDocumentsOnZReport;
  }

  public boolean isPrintInvoiceNumbersOnZReport() {
    return printInvoiceNumbersOnZReport;
  }

  public boolean isPrintAnyUsersDataOnZReport() {
    return printAnyUsersDataOnZReport;
  }

  public boolean isPrintCancelledInvoicesDetailsOnZReport() {
    return printCancelledInvoicesDetailsOnZReport;
  }

  public boolean isPrintTaxesByPaymentMethodsOnZReport() {
    return printTaxesByPaymentMethodsOnZReport;
  }

  public boolean isPrintProductTypeGroupsReportOnZReport() {
    return printProductTypeGroupsReportOnZReport;
  }

  public boolean isPrintRepresentationOnZReport() {
    return printRepresentationOnZReport;
  }

  public boolean isPrintWriteOffOnZReport() {
    return printWriteOffOnZReport;
  }

  /**
   * When true, ZReport ends with the per-document-type and combined product type printouts.
   */
  public boolean isPrintProductTypesOnTheEndOfZReport() {
    return printProductTypesOnTheEndOfZReport;
  }

  public boolean isPrintCancelledInvoicesOnZReport() {
    return printCancelledInvoicesOnZReport;
  }

  public boolean isPrintCancelledOrdersOnZReport() {
    return printCancelledOrdersOnZReport;
  }

  public boolean isHideCashPaymentsOnZReport() {
    return hideCashPaymentsOnZReport;
  }

  public boolean isPrintEachReportOnSeparatePage() {
    return printEachReportOnSeparatePage;
  }

  public boolean isSpecifiyDetailsForVatLiableOrNotLiableCustomers() {
    return specifiyDetailsForVatLiableOrNotLiableCustomers;
  }

  /**
   * Reads OrganizationUnitSettings.getInstance() on every call, so each result reflects the
   * current settings. Sixteen switches mirror a setting, and printEachReportOnSeparatePage is
   * always false.
   */
  public static ZReportPrintOptions getDefault() {
    OrganizationUnitSettings organizationUnitSettings = OrganizationUnitSettings.getInstance();

    return new ZReportPrintOptions(
        organizationUnitSettings.isPrintSalesIntervalOnZReport(),
        organizationUnitSettings.isShowRevenueOnZReport(),
        organizationUnitSettings.isPrintInternalOrdersOnZReport(),
        organizationUnitSettings.isPrintDispatchDocumentsOnZReport(),
        organizationUnitSettings.isPrintInvoiceNumbersOnZReport(),
        organizationUnitSettings.isPrintAnyUsersDataOnZReport(),
        organizationUnitSettings.isPrintCancelledInvoicesDetailsOnZReport(),
        organizationUnitSettings.isPrintTaxesByPaymentMethodsOnZReport(),
        organizationUnitSettings.isPrintProductTypeGroupsReportOnZReport(),
        organizationUnitSettings.isPrintRepresentationOnZReport(),
        organizationUnitSettings.isPrintWriteOffOnZReport(),
        organizationUnitSettings.isPrintProductTypesOnTheEndOfZReport(),
        organizationUnitSettings.isPrintCancelledInvoicesOnZReport(),
        organizationUnitSettings.isPrintCancelledOrdersOnZReport(),
        organizationUnitSettings.isHideCashPaymentOnZReport(),
        false,
        organizationUnitSettings.isSpecifyDetailsForVatLiableOrNotLiableOnZReport()
    );
  }
}
