/*
 * Writes invoices for the chosen organization units and interval to a cp1250 text file in the
 * MFERAC layout, one tab-delimited row per item. export loads invoice summaries through
 * ExportAdvantikInvoiceDataSource, then exportInvoices walks them. For each row, writeRow builds
 * the shared header columns and addDailyIncomeByTax or addOrderLineData appends the item columns.
 * Summaries that are not VAT invoices count as daily income and give a row per payment method and
 * tax type. VAT invoices give a row per printed document line. Configurable values all come from
 * the single settings page filled in the constructor.
 */
package si.quasara.blagajna.common.util.export;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.invoice.DocumentPrintLine;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.organization.VatLiableType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.sale.data.PaymentMethodType;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.StringUtils;
import si.quasara.common.util.TextExporter;

public class MferacExportSettings extends ExportSettings {

  private ArrayList<ExportSettingKey> exportBasicSettings = new ArrayList<ExportSettingKey>();

  /**
   * Each row ends with a trailing tab followed by a CR LF line break.
   */
  private static final String EOL = "\t\r\n";
  private static final String OUTPUT_FILE_ENCODING = "cp1250";

  public MferacExportSettings() {
    exportSupportedDataTypes.add(ExportDataType.INVOICES);

    exportBasicSettings.add(ExportSetting.PREPARED_BY_PERSON);
    exportBasicSettings.add(ExportSetting.PREPARED_BY_PHONE);
    exportBasicSettings.add(ExportSetting.PREPARED_BY_FAX);
    exportBasicSettings.add(ExportSetting.PERSON_RESPONSIBLE);

    exportBasicSettings.add(ExportSetting.BUDGET_ACCOUNT);
    exportBasicSettings.add(ExportSetting.ACCOUNT);
    exportBasicSettings.add(ExportSetting.SUB_ACCOUNT);
    exportBasicSettings.add(ExportSetting.COST_CENTER);

    // This value is written as the organization unit code when an invoice's vendor code is null or
    // blank.
    exportBasicSettings.add(ExportSetting.NULL_ORG_UNIT_CODE_VALUE);
  }

  @Override
  public SortedMap<String, List<ExportSettingKey>> getSettingsPages(ExportDataType dataType) {
    SortedMap<String, List<ExportSettingKey>> settingsPages = new TreeMap<String, List<ExportSettingKey>>();
    settingsPages.put(I18n.i18n("ExportSettings.BasicSettingsTabTitle", "Export settings"), exportBasicSettings);
    return settingsPages;
  }

  public String getSettingsPrefix() {
    return "MferacExport";
  }

  @Override
  public List<ExportDataType> getSupportedExportDataTypes() {
    return exportSupportedDataTypes;
  }

  @Override
  public boolean showDateIntervalAndOrgUnitFilter(ExportDataType dataType) {
    return true;
  }

  @Override
  public boolean groupDailyPOSIncome() {
    return true;
  }

  @Override
  public boolean isOutputFileFieldRequired() {
    return true;
  }

  @Override
  public String getOutputFileExtension() {
    return null;
  }

  @Override
  public boolean isOutputDirectoryRequired() {
    return false;
  }

  @Override
  public String getProgressDescription() {
    return null;
  }

  @Override
  public void export(Session session, File outputFile, ExportDataType dataType, DateTimeInterval dateInterval,
      Set<Party> orgUnits, ProgressCallBack progressCallBack, ExportDataSourceMessageHandler messageHandler,
      ProcessedDocumentsCallback processedInvoicesCallback) throws FileNotFoundException,
      UnsupportedEncodingException {
    ExportAdvantikInvoiceDataSource dataSource = new ExportAdvantikInvoiceDataSource(session);
    // The source is limited to the chosen units and groups daily POS income. Already exported
    // invoices are not excluded, and the VAT timestamp is not used.
    dataSource.addRestriction(ExportDataSourceRestriction.ORGANIZATION_UNIT, orgUnits);
    dataSource.setGroupDailyPOSIncome(groupDailyPOSIncome());
    dataSource.setExcludeAlreadyExported(false);
    dataSource.setUseVatTimestamp(false);

    // Ids of processed documents are handed to the callback through a method reference while the
    // list is built.
    List<ExportInvoiceSummary> invoiceSummaries = dataSource.list(dateInterval, messageHandler, processedInvoicesCallback::addProcessedDocumentIds);

    // The writer opens only after listing, and the PrintWriter constructor truncates an existing
    // file. The finally block closes it even when an unsupported type throws.
    PrintWriter writer = new PrintWriter(outputFile, OUTPUT_FILE_ENCODING);
    try {
      if (dataType.equals(ExportDataType.INVOICES)) {
        exportInvoices(dataType, invoiceSummaries, writer, session);
      } else {
        throw new IllegalArgumentException("Export type " + dataType + "is not supported in MFERAC export.");
      }
    } finally {
      writer.close();
    }
  }

  private void exportInvoices(ExportDataType dataType, List<ExportInvoiceSummary> invoiceSummaries, PrintWriter writer,
      Session session) {
    // Every date column uses day.month.four-digit-year.
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    for (ExportInvoiceSummary invoiceSummary : invoiceSummaries) {
      boolean isDailyIncome = !invoiceSummary.isVatInvoice();
      if (isDailyIncome) {
        for (Map.Entry<PaymentMethodType, HashMap<TaxType, ExportTaxSummary>> entry : invoiceSummary.getTaxesByPaymentTypeSummaries().entrySet()) {
          for (ExportTaxSummary taxSummary : entry.getValue().values()) {
            boolean isPaymentMethodCash = entry.getKey() == PaymentMethodType.CASH;
            // A fresh header is built for each tax summary. columns records its width so clearFrom
            // can cut the row back to the header after writing.
            TextExporter exporter = writeRow(dataType, dateFormat, invoiceSummary, isDailyIncome, isPaymentMethodCash);
            int columns = exporter.getColumnCount();
            addDailyIncomeByTax(dataType, exporter, taxSummary, isPaymentMethodCash);
            writer.write(exporter.getRowAsTabDelimited() + EOL);
            exporter.clearFrom(columns);
          }
        }
      } else {
        boolean isPaymentMethodCash = invoiceSummary.isPaymentMethodCash(session);
        // For a VAT invoice the header is built once and reused. Each print line appends its
        // columns, the row is written, and clearFrom(columns) drops the line columns so the next
        // line starts from the same header. Cash detection here goes through the session.
        TextExporter exporter = writeRow(dataType, dateFormat, invoiceSummary, isDailyIncome, isPaymentMethodCash);
        int columns = exporter.getColumnCount();
        for (DocumentPrintLine line : Order.getDocumentPrintLines(invoiceSummary.getOrderLines(session), true)) {
          addOrderLineData(dataType, exporter, line, isPaymentMethodCash);
          writer.write(exporter.getRowAsTabDelimited() + EOL);
          exporter.clearFrom(columns);
        }
        exporter.clear();
      }
    }
  }

  @NotNull
  private TextExporter writeRow(ExportDataType dataType, SimpleDateFormat dateFormat, ExportInvoiceSummary invoiceSummary,
      boolean isDailyIncome, boolean isCashPaymentMethod) {
    // A null or whitespace-only vendor code falls back to the NULL_ORG_UNIT_CODE_VALUE setting.
    String orgUnitCode =
        invoiceSummary.getVendorCode() == null || invoiceSummary.getVendorCode().trim().isEmpty()
            ? getStringSettingValue(ExportSetting.NULL_ORG_UNIT_CODE_VALUE, dataType)
            : invoiceSummary.getVendorCode();

    TextExporter exporter = new TextExporter();
    exporter.add(orgUnitCode, 10); // racun uporabnika
    exporter.add(this.getFormatedVatLiableType(invoiceSummary.getVendorVatLiableType())); // ddv obvezn
    // Uses the invoice number when present. Without a number, a VAT invoice gets an empty field.
    // Daily income gets "G" for cash or "K" otherwise, followed by the formatted document date.
    exporter.add(invoiceSummary.getNumber() == null
        ? invoiceSummary.isVatInvoice() ? "" : (isCashPaymentMethod ? "G" : "K") + dateFormat.format(
            invoiceSummary.getDocumentTimestamp())
        : invoiceSummary.getNumber().toString(), 20); // st faktrure
    // Codes of five or more characters are cut to their first four, so "123456" becomes "1234".
    // Shorter codes and null pass unchanged.
    exporter.add(orgUnitCode != null && orgUnitCode.length() >= 5 ? orgUnitCode.substring(0, 4) : orgUnitCode, 10);
    exporter.add("T4");
    // Daily income has no purchaser, so its VAT id column is empty and the next column holds
    // "777777". VAT invoices get the VAT id and an empty next column.
    exporter.add(isDailyIncome ? "" : getFormatedPurchaserVATId(invoiceSummary), 10);
    exporter.add(isDailyIncome ? "777777" : "", 10);
    exporter.add(getFormatedVatLiableType(invoiceSummary.getPurchaserVatLiableType()));
    exporter.add("", 255);
    exporter.add("", 35);
    exporter.add(dateFormat.format(invoiceSummary.getDocumentTimestamp())); // datum izdaje racuna
    // Without a dispatch-from date, the document date is written.
    exporter.add(dateFormat.format(invoiceSummary.getDispatchFromDate() == null ? invoiceSummary.getDocumentTimestamp()
        : invoiceSummary.getDispatchFromDate()));
    // A missing due date becomes the document date for daily income and an empty field for VAT
    // invoices.
    exporter.add(invoiceSummary.getPaymentDueDate() == null ? (!invoiceSummary.isVatInvoice()
        ? dateFormat.format(invoiceSummary.getDocumentTimestamp()) : "") : dateFormat.format(
        invoiceSummary.getPaymentDueDate()), 10);
    exporter.add("", 10); // datum zamudne obresti
    // Writes the earlier of the dispatch-to date and the document date. It uses the document date
    // when dispatch-to is null or not before it.
    exporter.add(dateFormat.format(invoiceSummary.getDispatchToDate() != null && invoiceSummary.getDispatchToDate().before(
        invoiceSummary.getDocumentTimestamp()) ? invoiceSummary.getDispatchToDate() : invoiceSummary.getDocumentTimestamp()));
    exporter.add("", 2); // vrsta akta
    exporter.add("", 22); // reference akta
    exporter.add("", 15); // SKLIC - model
    exporter.add("", 15); // SKLIC - številka
    exporter.add("", 35); // opis akta
    // These setting values are identical on every row of the run.
    exporter.add(getStringSettingValue(ExportSetting.PREPARED_BY_PERSON, dataType), 35);
    exporter.add(getStringSettingValue(ExportSetting.PREPARED_BY_PHONE, dataType), 20);
    exporter.add(getStringSettingValue(ExportSetting.PREPARED_BY_FAX, dataType), 20);
    exporter.add(getStringSettingValue(ExportSetting.PERSON_RESPONSIBLE, dataType), 35);
    exporter.add("", 2000); // 1. pogodbena polja
    exporter.add(StringUtils.emptyIfNull(invoiceSummary.getComment()), 2000); // 2. pogodbena polja
    exporter.add("", 10); // oddelek
    exporter.add("", 3); // vrsta obracuna
    return exporter;
  }

  private void addDailyIncomeByTax(ExportDataType dataType, TextExporter exporter, ExportTaxSummary taxSummary,
      boolean isPaymentMethodCash) {

    // Daily income is written as quantity one at a unit price equal to the summary's net amount.
    // Gross is net plus tax, so net 100.00 with tax 22.00 gives 122.00; the discount column stays
    // empty.
    exporter.add("!Dnevni iztr\u017eek!", 60); // naziv storitve
    exporter.add(formatDecimal(BigDecimal.ONE, 26)); // kolicina

    exporter.add("znesek", 35); // mere enote
    exporter.add(formatTo4Decimal(taxSummary.getNetAmount(), 26)); // neto cena
    exporter.add("", 26); // procent rabata
    exporter.add(formatDecimal(taxSummary.getPercentage(), 26)); // procent DDV

    exporter.add(formatDecimal(taxSummary.getNetAmount(), 26)); // znesek cene neto neto
    exporter.add(formatDecimal(taxSummary.getTaxAmount().add(taxSummary.getNetAmount()), 26)); // znesek cene neto bruto

    exporter.add(getStringSettingValue(ExportSetting.BUDGET_ACCOUNT, dataType), 6); // proracunska postavka
    exporter.add(getStringSettingValue(ExportSetting.ACCOUNT, dataType), 4); // konto
    exporter.add(getStringSettingValue(ExportSetting.SUB_ACCOUNT, dataType), 6); // podkonto
    exporter.add(getStringSettingValue(ExportSetting.COST_CENTER, dataType), 10); // PS/mesto stroskov
    exporter.add("", 2000); // 1. pogodbena polja
    exporter.add("", 2); // oddelek
    exporter.add("E", 1); // vrsta postavke

    exporter.add("", 8);
    exporter.add("", 1);
    exporter.add("", 2);

    // The order type depends on payment: GSCB for cash, SCVE otherwise.
    exporter.add(isPaymentMethodCash ? "GSCB" : "SCVE", 4); // vrsta naloga
    exporter.add("", 1);
  }

  private void addOrderLineData(ExportDataType dataType, TextExporter exporter, DocumentPrintLine line,
      boolean isPaymentMethodCash) {
    exporter.add(line.getProductName(), 60); // naziv storitve
    exporter.add(formatDecimal(line.getAmount(), 26)); // kolicina

    exporter.add(getMetricName(line), 35); // mere enote
    exporter.add(formatTo4Decimal(line.getNetUnitPrice().getAmount(), 26)); // neto cena
    // A missing discount or tax is written as 0.00 because formatDecimal turns null into zero.
    exporter.add(formatDecimal(line.getDiscount() == null ? null : line.getDiscount().getPercentage(), 26)); // procent
                                                                                                             // rabata
    exporter.add(formatDecimal(line.getTaxOnLine() == null ? null : line.getTaxOnLine().getPercentage(), 26)); // procent
                                                                                                              // DDV

    exporter.add(formatDecimal(line.getTotalNetPrice().getAmount(), 26)); // znesek cene neto neto
    exporter.add(formatDecimal(line.getTotalGrossPrice().getAmount(), 26)); // znesek cene neto bruto

    exporter.add(getStringSettingValue(ExportSetting.BUDGET_ACCOUNT, dataType), 6); // proracunska postavka
    exporter.add(getStringSettingValue(ExportSetting.ACCOUNT, dataType), 4); // konto
    exporter.add(getStringSettingValue(ExportSetting.SUB_ACCOUNT, dataType), 6); // podkonto
    exporter.add(getStringSettingValue(ExportSetting.COST_CENTER, dataType), 10); // PS/mesto stroskov
    exporter.add(line.getDescription(), 2000); // 1. pogodbena polja
    exporter.add("", 2); // oddelek
    exporter.add("E", 1); // vrsta postavke

    exporter.add("", 8);
    exporter.add("", 1);
    exporter.add("", 2);

    // VAT invoice line rows carry SCVE whatever the payment method, unlike daily-income rows.
    exporter.add("SCVE", 4); // vrsta naloga
    exporter.add("", 1);

  }

  private String getMetricName(DocumentPrintLine line) {
    // "merica" and "porcija", in any letter case, are written as "kos"; other unit names pass
    // through.
    String name = line.getMetric().getName();
    if (name.equalsIgnoreCase("merica") || name.equalsIgnoreCase("porcija"))
      return "kos";
    return name;
  }

  private String getFormatedVatLiableType(VatLiableType type) {
    // Only YES gives "D"; null and every other value give "N".
    return (type == null || !type.equals(VatLiableType.YES)) ? "N" : "D";
  }

  private String getFormatedPurchaserVATId(ExportInvoiceSummary invoiceSummary) {
    String vatNumber = invoiceSummary.getPurchaserVATId() == null ? "" : invoiceSummary.getPurchaserVATId();
    // The SI prefix is removed in any letter case, so "si123" becomes "123"; a null id becomes an
    // empty string.
    if (vatNumber.toUpperCase().startsWith("SI"))
      vatNumber = vatNumber.substring(2);
    return vatNumber;
  }

  private String formatDecimal(BigDecimal value, int numberOfPlaces) {
    // Null becomes zero, then the value is rounded half-up to two places, so 2.345 gives "2.35".
    // String.format uses the default locale, which decides the decimal separator.
    value = value == null ? BigDecimal.ZERO : value;
    value = value.setScale(2, BigDecimal.ROUND_HALF_UP);
    String format = "%.2f";
    return String.format(format, value);
  }

  private String formatTo4Decimal(BigDecimal value, int numberOfPlaces) {
    // Same as formatDecimal but with four places, so 1.23456 gives "1.2346".
    value = value == null ? BigDecimal.ZERO : value;
    value = value.setScale(4, BigDecimal.ROUND_HALF_UP);
    String format = "%.4f";
    return String.format(format, value);
  }

}
