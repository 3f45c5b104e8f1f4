/*
 * Shows one debt summary per party in a filterable table, opens the selected row in an
 * IndebtedPartyForm, and prints dunning letters for the selected rows. The filter's date is shared
 * by three paths. After every table refresh it goes into the report parameters. It is copied into
 * the edit form before that form is updated. It is also the end of the date interval used to query
 * and print the dunning-letter invoices. For each selected summary, the dunning print loads the
 * Party in one shared Hibernate session and prints only when invoices qualify. The session is
 * closed at the end.
 */
package si.quasara.blagajna.party.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModelConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.PrintOptions;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.EditFormDecorator;
import si.quasara.blagajna.common.gui.EditFormDecoratorAdapter;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.report.DebtCollectionReportData;
import si.quasara.blagajna.party.data.DebtSummary;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartyDocumentSummary;
import si.quasara.blagajna.party.data.common.ProgramInUse;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.mgwidget.BigForm;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.JasperUtils;

public class IndebtedPartiesForm extends JTableAndEditForm<IndebtedPartyForm, DebtSummary> implements BigForm {
    public IndebtedPartiesForm() {
        // The column list is built by a static method because it is evaluated as a constructor
        // argument, before this instance exists. Every cast of getFilter() in this class relies on
        // the filter passed here being an IndebtedPartySummaryFilterForm.
        super(I18n.i18n("IndebtedPartiesForm.Title", "Indebted parties"), new JSuperTable(getTableColumnProviders()), new IndebtedPartySummaryFilterForm(), false, false, true, false);

        // The three row-level print options differ only in the number (1, 2 or 3) carried into the
        // dunning-letter report data. Each one works on the rows selected when it runs.
        getPrintAction().addRowLevelOption(I18n.i18n("IndebtedPartiesForm.Print1DunningLetters", "Print 1. dunning letters"), new PrintDunningLetterRunnable(1));
        getPrintAction().addRowLevelOption(I18n.i18n("IndebtedPartiesForm.Print2DunningLetters", "Print 2. dunning letters"), new PrintDunningLetterRunnable(2));
        getPrintAction().addRowLevelOption(I18n.i18n("IndebtedPartiesForm.Print3DunningLetters", "Print 3. dunning letters"), new PrintDunningLetterRunnable(3));
    }

    @Override
    public void updateTable(Collection<DebtSummary> debtSummaries) {
        super.updateTable(debtSummaries);

        // This runs after the superclass refresh. It overwrites any earlier "date" entry, so the
        // report parameters always hold the filter's date as read at the latest refresh.
        getReportParameterMap().put("date", ((IndebtedPartySummaryFilterForm) getFilter()).getDate());
    }

    @Override
    protected IndebtedPartyForm createEditForm() {
        return new IndebtedPartyForm();
    }

    /**
     * The currency is read once, and its minimum digits set the precision of all four money
     * columns. Those four columns are summable. The oldest due date uses a short zero-padded date
     * renderer, while the communication timestamp column gets no explicit renderer.
     */
    private static List<? extends TableColumnProvider> getTableColumnProviders() {
        Currency currency = OrganizationUnitSettings.getInstance().getCurrency();

        List<AbstractTableColumnProvider> providers = new ArrayList<>(Arrays.asList(
                new PropertyPathTableColumnProvider("partyName", I18n.i18n("IndebtedPartiesForm.PartyColumn", "Party"), String.class, "partyName"),
                new PropertyPathTableColumnProvider("vatNumber", I18n.i18n("IndebtedPartiesForm.VatNumber", "VAT number"), String.class, "vatNumber"),
                new PropertyPathTableColumnProvider("address", I18n.i18n("IndebtedPartiesForm.AddressColumn", "Address"), String.class, "address"),
                new PropertyPathTableColumnProvider("additionalAddress", I18n.i18n("IndebtedPartiesForm.AdditionalAddressColumn", "Additional address"), String.class, "additionalAddressLine"),
                new PropertyPathTableColumnProvider("zipCode", I18n.i18n("IndebtedPartiesForm.ZipCodeColumn", "Zip code"), String.class, "zipCode"),
                new PropertyPathTableColumnProvider("city", I18n.i18n("IndebtedPartiesForm.CityColumn", "City"), String.class, "city"),
                new PropertyPathTableColumnProvider("mobilePhoneNumber", I18n.i18n("IndebtedPartiesForm.MobilePhoneNumber", "GSM"), String.class, "mobilePhoneNumber"),
                new PropertyPathTableColumnProvider("partyDescription", I18n.i18n("IndebtedPartiesForm.PartyDescriptionColumn", "Party description"), String.class, "partyDescription"),
                new PropertyPathTableColumnProvider("oldestPaymentDueDate", I18n.i18n("IndebtedPartiesForm.OldestPaymentDueDateColumn", "Oldest due date"), Date.class, "oldestPaymentDueDate",
                        new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD))),
                new PropertyPathTableColumnProvider("invoicesAmount", I18n.i18n("IndebtedPartiesForm.CreditColumn", "Credit"), Money.class, "invoicesAmount",
                        new MgTableCellRenderer(currency.getMinDigits())).makeSummable(),
                new PropertyPathTableColumnProvider("payedAmount", I18n.i18n("IndebtedPartiesForm.DebitColumn", "Debit"), Money.class, "payedAmount",
                        new MgTableCellRenderer(currency.getMinDigits())).makeSummable(),
                new PropertyPathTableColumnProvider("debt", I18n.i18n("IndebtedPartiesForm.DebtColumn", "Debt"), Money.class, "debt",
                        new MgTableCellRenderer(currency.getMinDigits())).makeSummable(),
                new PropertyPathTableColumnProvider("overdueDebt", I18n.i18n("IndebtedPartiesForm.OverdueDebtColumn", "Overdue debt"), Money.class, "overdueDebt",
                        new MgTableCellRenderer(currency.getMinDigits())).makeSummable(),
                new PropertyPathTableColumnProvider("communicationTimestamp", I18n.i18n("IndebtedPartiesForm.LastCommunicationTimestamp", "Last communication timestamp"), Date.class, "communicationTimestamp"),
                new PropertyPathTableColumnProvider("communicationInitiatorName", I18n.i18n("IndebtedPartiesForm.LastCommunicationInitiatorName", "Last communication initiator"), String.class, "communicationInitiatorName"),
                new PropertyPathTableColumnProvider("communicationRecipientName", I18n.i18n("IndebtedPartiesForm.LastCommunicationRecipientName", "Last communication recipient"), String.class, "communicationRecipientName")

        ));

        // These three columns are appended after the standard ones only when the default party
        // reports isQuasara.
        if (Party.defaultParty().isQuasara()) {
            providers.add(new PropertyPathTableColumnProvider("customerOwner", I18n.i18n("IndebtedPartiesForm.CustomerOwner", "Customer owner"), String.class, "customerOwner"));
            providers.add(new PropertyPathTableColumnProvider("programInUse", I18n.i18n("IndebtedPartiesForm.ProgramInUse", "Program in use"), ProgramInUse.class, "programInUse"));
            providers.add(new PropertyPathTableColumnProvider("mailingEmail", I18n.i18n("IndebtedPartiesForm.MailingEmail", "Mailing email"), String.class, "mailingEmail"));
        }

        return providers;
    }

    @Override
    protected EditFormDecorator<IndebtedPartyForm> getEditFormDecorator() {
        // Before the edit form reloads, the decorator hands it the filter's date.
        // IndebtedPartyForm.updateForm uses that date as the end of its document interval, so the
        // detail view matches the table's cutoff.
        return new EditFormDecoratorAdapter<IndebtedPartyForm>() {
            @Override
            public void decorateBeforeUpdateForm(IndebtedPartyForm editForm) {
                IndebtedPartySummaryFilterForm partySummaryFilterForm = (IndebtedPartySummaryFilterForm) getFilter();
                editForm.setDate(partySummaryFilterForm.getDate());
            }
        };
    }

    /**
     * Prints one dunning letter per selected party, using the letter number fixed at construction.
     */
    private class PrintDunningLetterRunnable implements Runnable {
        /**
         * Passed unchanged into DebtCollectionReportData as the letter's sequence number.
         */
        private int dunningLetterNumber;

        private PrintDunningLetterRunnable(int dunningLetterNumber) {
            this.dunningLetterNumber = dunningLetterNumber;
        }

        @Override
        public void run() {
            printDunningLetters();
        }

        private void printDunningLetters() {
            // With an empty selection the loop does nothing, but a session is still opened and
            // closed.
            List<DebtSummary> debtSummaries = getSelectedDataObjects();
            Session session = HibernateUtils.createSession();

            try {
                for (DebtSummary debtSummary : debtSummaries) {
                    // All selected parties are loaded and queried through this single session.
                    // Hibernate's get returns null when no Party has the id.
                    Party party = (Party) session.get(Party.class, debtSummary.getPartyId());
                    List<PartyDocumentSummary> invoicesForDunningLetter = getInvoicesForDunningLetter(party, session);

                    // A party with no qualifying invoices gets no report, so no empty letter is
                    // printed for it.
                    if (!invoicesForDunningLetter.isEmpty()) {
                        showDunningLetterReport(party, invoicesForDunningLetter, dunningLetterNumber);
                    }
                }
            } finally {
                // The session is closed in finally, so it is released even if a query or a print
                // throws.
                session.close();
            }
        }

        private List<PartyDocumentSummary> getInvoicesForDunningLetter(Party party, Session session) {
            // Rows are capped at MAX_QUERY_RESULTS for this party and interval. PartyDocumentsForm
            // then narrows them to the invoices that belong on a dunning letter.
            return PartyDocumentsForm.getInvoicesForDunningLetter(PartyDocumentFilterForm.findRows(session, AdvantikModelConstants.MAX_QUERY_RESULTS, party, getDateTimeInterval(), true, false, true));
        }

        private DateTimeInterval getDateTimeInterval() {
            IndebtedPartySummaryFilterForm indebtedPartySummaryFilterForm = (IndebtedPartySummaryFilterForm) getFilter();
            // The interval has a null start and ends at the filter date. The method reads the
            // filter on each call, so the query and the report each read the date separately.
            return new DateTimeInterval(null, indebtedPartySummaryFilterForm.getDate());
        }

        private void showDunningLetterReport(Party party, List<PartyDocumentSummary> invoicesForDunningLetter, int dunningLetterNumber) {
            DebtCollectionReportData debtCollectionReportData = new DebtCollectionReportData(party, invoicesForDunningLetter, DocumentType.DUNNING_LETTER, dunningLetterNumber, getDateTimeInterval());

            // The second PrintOptions flag is true exactly when this workstation has no A4 printer
            // set. The logo flag follows the organization unit's A4 receipt setting.
            String a4Printer = Workstation.currentWorkstation().getA4Printer();
            JasperUtils.printReport(IndebtedPartiesForm.this, debtCollectionReportData, true,
                    new PrintOptions(false, a4Printer== null, OrganizationUnitSettings.getInstance().isLogoUsedOnA4Receipt(), false, a4Printer, false, false)
            );
        }
    }
}
