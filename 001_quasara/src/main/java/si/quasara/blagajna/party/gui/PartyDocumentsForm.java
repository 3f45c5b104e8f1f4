/*
 * Shows a party's documents (debits, credits, debt and due dates) in a table, with a debt chart
 * and footer rows that add a balance row and, optionally, total interest. The filter form selects
 * the rows. The table keeps a reference back to this form so its footer can read showInterest and
 * getInterest. setParty must run before the send and print actions, because they read the party
 * field. Rows whose debt is negative are drawn in red. Those rows also decide whether the
 * admission-of-debt and dunning actions are enabled and which invoices go into the debt-collection
 * report.
 */
package si.quasara.blagajna.party.gui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SortOrder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.sf.jasperreports.engine.JasperPrint;

import org.hibernate.Session;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.PrintOptions;
import si.quasara.blagajna.common.gui.AbstractStandaloneEditForm;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.ChartTimeXYDatasetProvider;
import si.quasara.blagajna.common.gui.DummyForm;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JSuperTimeXYChart;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.OrderLinkTableCellRenderer;
import si.quasara.blagajna.common.gui.PrintOptionsForm;
import si.quasara.blagajna.common.gui.PrintTablePrintActionOption;
import si.quasara.blagajna.common.gui.PropertyPathMinusProvider;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.TableRowDecorator;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.interest.InterestCalculator;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.order.gui.edit.OrderForm;
import si.quasara.blagajna.order.report.DebtCollectionReportData;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartyDocumentSummary;
import si.quasara.blagajna.party.data.common.PartyDocumentSummaryType;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.data.ToDateBeforeFromDateException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.i18n.ActionI18n;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.JasperUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;

public class PartyDocumentsForm extends JTableAndEditForm<DummyForm<PartyDocumentSummary>, PartyDocumentSummary> {

  private Party party;

  private boolean showInterest;

  public PartyDocumentsForm() {
    // The super constructor cannot receive this, so the table is built first and linked to the
    // form on the next lines.
    super(I18n.i18n("PartyDocumentsForm.Title", "Party card"), new MySuperTable(), new PartyDocumentFilterForm(), false, false, false, false,
          getChart());

    final MySuperTable superTable = (MySuperTable)getSuperTable();
    // The footer model calls back into this form for showInterest and getInterest, so the link
    // must be set before any footer row is read.
    superTable.setPartyDocumentsForm(this);

    superTable.setRowDecorator(new TableRowDecorator() {
      @Override
      public Color getRowTextColor(int rowIndex, Object rowData) {
        PartyDocumentSummary summary = (PartyDocumentSummary)rowData;
        // Null leaves the table's default text color in place, so only rows that hasDebt accepts
        // turn red.
        return hasDebt(summary) ? Color.RED : null;
      }
    });

    getSuperTable().addTableAction(new SendTableAction());

    // Admission of debt uses the two-argument constructor, so its number is 0. The dunning actions
    // pass 1, 2 and 3 for the first, second and final letter.
    final SuperTableAction printAdmissionOfDebtAction = new MyTableAction(I18n.actionI18n("PartyDocumentsForm.PrintAdmissionOfDebt",
                                                                                          "Print Admission Of Debt"),
                                                                          DocumentType.ADMISSION_OF_DEBT);
    getSuperTable().addRowAction(printAdmissionOfDebtAction);

    final SuperTableAction print1stDunningLetterAction =
        new MyTableAction(I18n.actionI18n("PartyDocumentsForm.PrintDunnigButton", "Print 1st dunning"), DocumentType.DUNNING_LETTER, 1);
    getSuperTable().addRowAction(print1stDunningLetterAction);
    final SuperTableAction print2ndDunningLetterAction =
        new MyTableAction(I18n.actionI18n("PartyDocumentsForm.Print2ndDunningButton", "Print 2nd dunning"), DocumentType.DUNNING_LETTER, 2);
    getSuperTable().addRowAction(print2ndDunningLetterAction);
    final SuperTableAction printFinalDunningLetterAction =
        new MyTableAction(I18n.actionI18n("PartyDocumentsForm.PrintFinalDunningButton", "Print final dunning"), DocumentType.DUNNING_LETTER, 3);
    getSuperTable().addRowAction(printFinalDunningLetterAction);

    // canPrint looks at every row in the model, not at the selection. A selection change is only
    // used as the moment to recompute, and MyTableAction.setEnabled ignores the passed value
    // anyway.
    superTable.getTable().getViewSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        printAdmissionOfDebtAction.setEnabled(canPrint());
        print1stDunningLetterAction.setEnabled(canPrint());
        print2ndDunningLetterAction.setEnabled(canPrint());
        printFinalDunningLetterAction.setEnabled(canPrint());
      }
    });
  }

  @Override
  protected void performBeforeSearch() {
    super.performBeforeSearch();

    // The interest flag is captured just before each search. A change to the filter checkbox
    // therefore changes the footer's row count only after the next search.
    showInterest = ((PartyDocumentFilterForm)getFilter()).isInterestVisible();
  }

  /**
   * A summary counts as debt only when its debt amount is present and negative. A null summary or
   * a null debt gives false.
   */
  public static boolean hasDebt(PartyDocumentSummary partyDocumentSummary) {
    if (partyDocumentSummary != null) {
      return partyDocumentSummary.getDebt() != null && partyDocumentSummary.getDebt().isNegative();
    }
    return false;
  }

  private List<PartyDocumentSummary> getInvoicesForDunningLetter() {
    return getInvoicesForDunningLetter((List<PartyDocumentSummary>)getSuperTable().getSuperTableModel().getList());
  }

  /**
   * Keeps rows with negative debt, plus rows whose debit amount is negative. The order follows
   * tableList. Every element must be non-null, because getDebitAmount is called on it directly.
   */
  public static List<PartyDocumentSummary> getInvoicesForDunningLetter(List<PartyDocumentSummary> tableList) {
    final List<PartyDocumentSummary> list = new ArrayList<PartyDocumentSummary>();

    for (PartyDocumentSummary summary : tableList) {

      if (hasDebt(summary) || (summary.getDebitAmount() != null && summary.getDebitAmount().isNegative())) {
        list.add(summary);
      }
    }

    return list;
  }

  /**
   * Builds the interest from the dunning rows. Each debit amount is added from its payment due
   * date, and each attached payment is added as a credit from its document date. The result is
   * calculated up to the filter's end date. Rows missing either a debit amount or a due date add
   * no debt, but their payments are still added.
   */
  public Money getInterest() {
    final InterestCalculator interestCalculator = new InterestCalculator();

    for (PartyDocumentSummary documentSummary : getInvoicesForDunningLetter()) {

      if (documentSummary.getDebitAmount() != null && documentSummary.getPaymentDueDate() != null) {
        interestCalculator.addDebt(documentSummary.getPaymentDueDate(), documentSummary.getDebitAmount());
      }

      if (!documentSummary.getPaymentSummaries().isEmpty()) {
        for (PartyDocumentSummary paymentSummary : documentSummary.getPaymentSummaries()) {
          interestCalculator.addPayment(paymentSummary.getDocumentDate(), paymentSummary.getCreditAmount());
        }
      }
    }

    try {
      Date toDate = ((PartyDocumentFilterForm)getFilter()).getDateInterval().getToDate();

      // An open-ended filter interval means interest runs until today. A set end date is truncated
      // to the date only, so the time of day does not shift the result.
      if (toDate == null) {
        toDate = DateUtils.today();
      }
      else {
        toDate = DateUtils.truncToDate(toDate);
      }

      return interestCalculator.calculateInterest(toDate);
    }
    catch (ToDateBeforeFromDateException e) {
      return null;
    }
  }

  /**
   * Returns true as soon as any row has debt. An empty table gives false, which disables every
   * print action.
   */
  private boolean canPrint() {
    for (PartyDocumentSummary summary : (List<PartyDocumentSummary>)getSuperTable().getSuperTableModel().getList()) {
      if (hasDebt(summary)) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected DummyForm<PartyDocumentSummary> createEditForm() {
    return null;
  }

  private static List<? extends TableColumnProvider> getTableColumnProviders() {
    // Providers are listed in column order, and the footer model relies on that order. Index 3 is
    // debitAmount and index 4 is creditAmount. Debit, credit and debt are summable, which fills
    // footer row 0 with their totals.
    return Arrays.asList(new AbstractTableColumnProvider[] {
        new PropertyPathTableColumnProvider("documentDate",
                                            I18n.i18n("PartyDocumentsForm.DateColumn", "Document date"),
                                            Date.class,
                                            "documentDate",
                                            new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)), true,
                                            SortOrder.ASCENDING),
        new PropertyPathTableColumnProvider("documentType",
                                            I18n.i18n("PartyDocumentsForm.AocumentTypeColumn", "Document"),
                                            PartyDocumentSummaryType.class,
                                            "documentType", new MgTableCellRenderer()),
        new PropertyPathTableColumnProvider("orderNumber",
                                            I18n.i18n("PartyDocumentsForm.OrderNumberColumn", "Order number"),
                                            DocumentNumber.class,
                                            "orderNumber",
                                            new OrderLinkTableCellRenderer<PartyDocumentSummary>() {
                                              // After the order form opens from the order number
                                              // link, it is also told to show the payment the
                                              // clicked row refers to.
                                              @Override
                                              protected void performAfterEditFormShown(AbstractStandaloneEditForm<? extends OrderForm, ?> standaloneEditForm,
                                                                                       PartyDocumentSummary value,
                                                                                       Session session) {
                                                super.performAfterEditFormShown(standaloneEditForm, value, session);
                                                standaloneEditForm.getEditForm().showPayment(value.getPayment());
                                              }

                                              @Override
                                              protected Order getOrder(PartyDocumentSummary value, Session session) {
                                                return value.getOrder();
                                              }
                                            }),
        new PropertyPathTableColumnProvider("debitAmount",
                                            I18n.i18n("PartyDocumentsForm.DebitAmountColumn", "Debit"),
                                            Money.class,
                                            "debitAmount", new MgTableCellRenderer()).makeSummable(),
        new PropertyPathTableColumnProvider("creditAmount",
                                            I18n.i18n("PartyDocumentsForm.CreditAmountColumn", "Credit"),
                                            Money.class,
                                            "creditAmount",
                                            new MgTableCellRenderer()).makeSummable(),
        new PropertyPathTableColumnProvider("documentNumber",
                                            I18n.i18n("PartyDocumentsForm.DocumentNumberColumn", "Document Number"),
                                            String.class,
                                            "documentNumber",
                                            new MgTableCellRenderer()),
        new PropertyPathTableColumnProvider("invoiceNumber",
                                            I18n.i18n("PartyDocumentsForm.InvoiceNumber", "Invoice number"),
                                            String.class,
                                            "invoiceNumber",
                                            new MgTableCellRenderer()),
        new PropertyPathTableColumnProvider("paymentDueDate",
                                            I18n.i18n("PartyDocumentsForm.PaymentDueDays", "Payment due date"),
                                            Date.class,
                                            "paymentDueDate",
                                            new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD))),
        new PropertyPathTableColumnProvider("debt",
                                            I18n.i18n("PartyDocumentsForm.DebtAmount", "Debt"),
                                            Money.class,
                                            "debt",
                                            new MgTableCellRenderer()).makeSummable()
    });
  }

  private static JSuperTimeXYChart getChart() {
    // Plots the row's debitAmount.amount minus creditAmount.amount against each row's
    // documentDate, as one red series.
    return new JSuperTimeXYChart<PartyDocumentSummary>(I18n.i18n("PartyDocumentsForm.Chart.TabName",
                                                                  "Debt balance view"),

                                                       new ChartTimeXYDatasetProvider(I18n.i18n("PartyDocumentsForm.Chart.DebtBalance", "Debt"),
                                                                                      I18n.i18n("PartyDocumentsForm.Chart.DebtDomainLabel", "Date"),
                                                                                      "documentDate", Color.RED,
                                                                                      true,
                                                                                      new PropertyPathMinusProvider("debitAmount.amount",
                                                                                                                    "creditAmount.amount")));
  }

  /**
   * Sets the party in three places: this field (used by the send and print actions), the filter
   * (which scopes the search) and the report parameter map (under the key "party").
   */
  public void setParty(Party party) {
    this.party = party;
    ((PartyDocumentFilterForm)getFilter()).setParty(party);
    getReportParameterMap().put("party", party);
  }

  /**
   * Lets callers open the card preset to an interval and document kinds. The search runs through
   * the filter form, so performBeforeSearch still refreshes showInterest.
   */
  public void setFilterDataAndDoSearch(DateTimeInterval dateInterval, boolean includeInvoices, boolean includeReceiptDocuments) {
    PartyDocumentFilterForm documentFilterForm = (PartyDocumentFilterForm)getFilter();
    documentFilterForm.setDateInterval(dateInterval);
    documentFilterForm.setIncludeInvoices(includeInvoices);
    documentFilterForm.setIncludeReceiptDocuments(includeReceiptDocuments);
    documentFilterForm.doSearch();
  }

  private class SendTableAction extends SuperTableAction {
    public SendTableAction() {
      super(ActionGroup.FILE, I18n.actionI18n("PartyDocumentsForm.SendTableAction", "Send to...", null, "Send report to...", "",
                                              "/icons16/Mail_16x16.png"), false);
    }

    /**
     * Sends a report built from this form's table as a PDF attachment. The recipient is the
     * party's main email address, or null when it has none. The subject is the localized text plus
     * the party's display name, with line breaks turned into spaces.
     */
    public void performAction(ActionEvent e) {
      JasperPrint jasperPrint = PrintTablePrintActionOption.buildReport2(PartyDocumentsForm.this, false, 10);
      String recipient = party.getMainEmail() == null ? null : party.getMainEmail().getAddress();
      JasperUtils.sendReport(jasperPrint,
                             I18n.i18n("PartyDocumentsForm.EmailAttachmentFileName", "balance.pdf"),
                             recipient,
                             null,
                             null,
                             I18n.i18n("PartyDocumentsForm.EmailSubject", "Sending...") + " - " +
                             StringUtils.convertNewLinesToSpaces(party.getDisplayName()),
                             StringUtils.convertToHtml(I18n.i18n("PartyDocumentsForm.EmailBody", "Please find attached...")));
    }
  }

  /**
   * One action class serves all four debt-collection prints. documentType chooses the report and
   * number chooses the dunning level.
   */
  private class MyTableAction extends SuperTableAction {
    private DocumentType documentType;
    private int number;

    public MyTableAction(ActionI18n actionI18n, DocumentType documentType) {
      this(actionI18n, documentType, 0);
    }

    public MyTableAction(ActionI18n actionI18n, DocumentType documentType, int number) {
      super(ActionGroup.EDIT, actionI18n, true, false, true);
      this.documentType = documentType;
      this.number = number;
    }

    /**
     * A cancelled or closed options dialog returns null and stops the print. Otherwise the report
     * gets the party, the current dunning rows, the type, the level and the filter interval. The
     * header/footer, logo and signature choices are copied over before the preview opens.
     */
    public void performAction(ActionEvent e) {
      PrintOptions printOptions =
          showPrintOptionDialog(PartyDocumentsForm.this, PrintOptionsForm.Mode.PREVIEW, false, true, true, false, 1);
      if (printOptions == null) {
        return;
      }

      DebtCollectionReportData debtCollectionReportData =
          new DebtCollectionReportData(party, getInvoicesForDunningLetter(), documentType, number, ((PartyDocumentFilterForm)getFilter())
              .getDateInterval());
      debtCollectionReportData.setHeaderAndFooterVisible(printOptions.isHeaderAndFooter());
      debtCollectionReportData.setLogoVisible(printOptions.isLogo());
      debtCollectionReportData.setSignatureVisible(printOptions.isSignature());

      JasperUtils.showReport(PartyDocumentsForm.this, debtCollectionReportData);
    }

    /**
     * The requested value is ignored and the state is always recomputed from the table. The effect
     * is the same whichever caller toggles it.
     */
    @Override
    public void setEnabled(boolean newValue) {
      super.setEnabled(canPrint());
    }

    private PrintOptions showPrintOptionDialog(JComponent owner,
                                               PrintOptionsForm.Mode mode,
                                               boolean enablePrintOnPOSOption, boolean enableHeaderFooterCheckbox,
                                               boolean showSignatureCheckBox,
                                               boolean showDeliveredReceivedCheckBox, int numberOfCopies) {
      // The one-element array lets the anonymous listener store a result, since a captured local
      // variable cannot be reassigned. It stays null unless OK is pressed.
      final PrintOptions[] printOptions = new PrintOptions[] { null };

      final PrintOptionsForm printOptionsForm = new PrintOptionsForm(mode, enablePrintOnPOSOption, enableHeaderFooterCheckbox,
                                                                     showSignatureCheckBox, showDeliveredReceivedCheckBox);
      printOptionsForm.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);

      // The dialog is modal (third argument true), so setVisible below blocks until the listener
      // disposes it. Only after that is printOptions[0] read and returned.
      final MgDialog dialog = new MgDialog(owner, mode.getDialogTitle(), true);
      dialog.setDefaultCloseOperation(MgDialog.DISPOSE_ON_CLOSE);
      dialog.setContentPane(printOptionsForm);
      printOptionsForm.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Any command other than "OK" closes the dialog without saving the options, so the
          // caller sees null.
          if ("OK".equals(e.getActionCommand())) {
            PrintOptions data = printOptionsForm.getPrintOptions();
            printOptions[0] = data;
          }
          dialog.dispose();
        }
      });
      dialog.pack();
      dialog.setLocationRelativeTo(owner);
      dialog.setVisible(true);
      return printOptions[0];
    }
  }


  private static class MySuperTable extends JSuperTable {

    /**
     * Assigned by PartyDocumentsForm's constructor right after the table is built. The footer
     * methods below read it.
     */
    private PartyDocumentsForm partyDocumentsForm;

    public MySuperTable() {
      super(PartyDocumentsForm.getTableColumnProviders());
    }

    @Override
    protected SummableFooterTableModel createSummableFooterTableModel() {
      return new SummableFooterTableModel(this) {

        @Override
        public int getRowCount() {
          // Row 0 holds the column totals and row 1 holds the balance. A third interest row exists
          // only when showInterest was on at the last search.
          return partyDocumentsForm.showInterest ? 3 : 2;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
          if (rowIndex == 0) {
            return super.getValueAt(rowIndex, columnIndex);
          }

          if (rowIndex == 1) {
            // Reads the totals from footer row 0. A missing debit or credit total counts as zero,
            // so the balance row still works when one column is empty.
            Money debit =
                ObjectUtils.coalesce((Money)super.getValueAt(0, 3), new Money(BigDecimal.ZERO));
            Money credit =
                ObjectUtils.coalesce((Money)super.getValueAt(0, 4), new Money(BigDecimal.ZERO));
            if (columnIndex == 3) {
              // The net balance goes in exactly one column. For example, debit 100 and credit 30
              // give 70 under debit and nothing under credit. With debit 30 and credit 100, the
              // debit value is -70 and is hidden, while credit shows 70. Equal totals show a zero
              // debit and an empty credit.
              Money debitBalance = debit.subtract(credit);
              return debitBalance.isNegative() ? null : debitBalance;
            }
            if (columnIndex == 4) {
              Money creditBalance = credit.subtract(debit);
              return creditBalance.isNegative() || creditBalance.isZero() ? null : creditBalance;
            }
            return null;
          }

          // Last row shows the total interest
          if (columnIndex == 7) {
            // Interest is recalculated from the table's rows each time this cell is asked for its
            // value.
            return partyDocumentsForm.getInterest();
          }

          return null;
        }

        @Override
        public String getRowLabel(int rowIndex) {
          if (rowIndex == 0) {
            return super.getRowLabel(rowIndex);
          }
          if (rowIndex == 1) {
            return I18n.i18n("PartyDocumentsForm.Balance", "Balance:");
          }
          // Any row past 1 is the interest row, because getRowCount allows a third row only when
          // interest is shown.
          return I18n.i18n("PartyDocumentsForm.TotalInterest", "Total interest:");
        }
      };
    }

    public void setPartyDocumentsForm(PartyDocumentsForm partyDocumentsForm) {
      this.partyDocumentsForm = partyDocumentsForm;
    }
  }
}
