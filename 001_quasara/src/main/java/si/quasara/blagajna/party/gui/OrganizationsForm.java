/*
 * Shows organization parties in a searchable table, which can also serve as a selector, and adds
 * row actions according to the default party and the current user's flags. The table's columns are
 * rebuilt before each search from the party role type chosen in the filter form, so role columns
 * follow the filter. The monthly support action takes each selected organization's last invoice,
 * opens its order as a clone in a standalone sales order editor with a computed dispatch interval
 * and a rewritten comment, and then triggers invoice issuing. When that dialog closes, the
 * organization row is refreshed.
 */
package si.quasara.blagajna.party.gui;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.AbstractStandaloneEditForm;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.LastModifiedColumns;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.gui.edit.DocumentEventForm;
import si.quasara.blagajna.order.gui.edit.InvoiceForm;
import si.quasara.blagajna.order.gui.edit.SalesOrderForm;
import si.quasara.blagajna.order.gui.edit.SalesOrderSummary;
import si.quasara.blagajna.party.PartyFilter;
import si.quasara.blagajna.party.data.common.HardcodedPartyRoleType;
import si.quasara.blagajna.party.data.common.QuasaraCustomer;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartyRoleType;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.MgDialogAdapter;
import si.quasara.common.gui.MgDialogEvent;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.WidgetI18n;
import si.quasara.common.util.DateUtils;

public class OrganizationsForm extends PartiesForm<AbstractPartyForm<Organization>, Organization> {

    public OrganizationsForm() {
        this(false);
    }

    public OrganizationsForm(boolean isSelector) {
        this(isSelector, true);
    }

    public OrganizationsForm(boolean isSelector, boolean createFilterForm) {
        // The first column set is built with a null role type, so no role-specific columns are
        // added until the first search. The filter form is created only when createFilterForm is
        // true.
        super(I18n.i18n("Parties.Parties.OrganizationEditDialogTitle", "Organizations"), new JSuperTable(createTableColumnProviders(null)), createFilterForm ? new PartyFilterForm<Organization>(true) : null, isSelector);

        // Monthly support is offered only when the default party isQuasara and the current user is
        // isTajnicaQuasara or isHardcodedFirstLevel.
        if (Party.defaultParty().isQuasara()
                && (User.currentUser().isTajnicaQuasara() || User.currentUser().isHardcodedFirstLevel())) {
            getSuperTable().addRowAction(new MonthlySupportAction());
        }

        // Bulk editing is available only outside selector mode and only for hardcoded users; the
        // dispatch-documents change is nested inside it as a sub-action.
        if (!isSelector && User.currentUser().isHardcoded()) {
            EditMultiplePartiesAction editMultipleOrganizationsAction = new EditMultiplePartiesAction(false);
            editMultipleOrganizationsAction.addAction(new ChangeDispatchDocumentsAction(false));
            getSuperTable().addRowAction(editMultipleOrganizationsAction);
        }
    }

    @Override
    protected WidgetI18n getJoinButtonWidgetI18n() {
        // Label and tooltip for the inherited join button that merges this organization with
        // another.
        return I18n.widgetI18n("OrganizationsForm.JoinButton", "Join", "Join with another organization");
    }

    @Override
    protected PartyFilter getFilterForJoinForm() {
        // Restricts the parties offered as join targets to organizations.
        return PartyFilter.ORGANIZATIONS_ONLY;
    }

    @Override
    protected PartyForm<Organization> createEditForm() {
        return new PartyForm<Organization>(false, this);
    }

    @Override
    protected void performBeforeSearch() {
        super.performBeforeSearch();

        // The cast expects the filter to be a PartyFilterForm; its selected role type decides
        // which role columns the next result set shows.
        getSuperTable().setTableColumnProviders(createTableColumnProviders(((PartyFilterForm) getFilter()).getPartyRoleType()));
    }

    private static List<? extends TableColumnProvider> createTableColumnProviders(PartyRoleType partyRoleType) {
        // Selecting a role hides the description column by default, because its flag is passed as
        // !roleSelected.
        boolean roleSelected = (partyRoleType != null);
        boolean showUsers = (partyRoleType != null && partyRoleType.isHardcodedType(HardcodedPartyRoleType.HardcodedPartyRoleTypeType.USER));

        // Column order follows this array. The final branch entry is null unless the default party
        // isQuasara.
        List<AbstractTableColumnProvider> list = new ArrayList<AbstractTableColumnProvider>(Arrays.asList(new AbstractTableColumnProvider[] {
            PartyColumns.codeColumn(false),
            PartyColumns.nameColumn(true),
            PartyColumns.vatNumberColumn(false),
            OrganizationColumns.vatLiableColumn(false),
            PartyColumns.geographicAddressColumn(false),
            PartyColumns.defaultGeographicAddressLine(true),
            PartyColumns.defaultZipCodeColumn(true),
            PartyColumns.defaultCityColumn(true),

            PartyColumns.defaultCountryColumn(false),
            PartyColumns.phoneNumberColumn(false),
            PartyColumns.emailColumn(false),
            PartyColumns.responsiblePersonsEmailAddressColumn(Organization.defaultParty().isQuasara()),
            PartyColumns.responsiblePersonsPhoneNumber(Organization.defaultParty().isQuasara()),
            PartyColumns.descriptionColumn(!roleSelected),
            PartyColumns.isOperating(),
            PartyColumns.operatingFrom(),
            PartyColumns.operatingTo(),
            PartyColumns.isDeleted(false),
            PartyColumns.eInvoiceOptionColumn(false),
            Party.defaultParty().isQuasara()? OrganizationColumns.branchColumn(false): null
        }));

        // Role-specific columns are appended after the fixed ones, based on the role type (null on
        // first construction).
        list.addAll(createPartyRoleColumns(partyRoleType));

        // The news-list email column is added only when the default party isQuasara.
        if (Organization.defaultParty().isQuasara()) {
            list.add(PartyColumns.newsListEmailColumn(true));
        }
        // Last-modified columns always come last, after any role and news-list columns.
        LastModifiedColumns.addTo(list);
        return list;
    }

    /**
     * Column providers for organization-only properties; each maps a property path on the row
     * object to a String column with its own default visibility.
     */
    protected static class OrganizationColumns {

        private static PropertyPathTableColumnProvider vatLiableColumn(boolean visibleDefault) {
            return new PropertyPathTableColumnProvider("vatLiableType", I18n.i18n("OrganizationsForm.VatLiableTypeColumn", "Vat liable"), String.class, "vatLiableType", visibleDefault);
        }

        private static PropertyPathTableColumnProvider branchColumn(boolean visibleDefault) {
            return new PropertyPathTableColumnProvider("branch", I18n.i18n("OrganizationsForm.BranchColumn", "Branch"), String.class, "branch", visibleDefault);
        }
    }

    /**
     * Row action that prepares a support invoice for each selected organization by cloning the
     * order behind its most recent invoice.
     */
    private class MonthlySupportAction extends SuperTableAction {

        public MonthlySupportAction() {
            // Declared in the EDIT group with F7 as its shortcut text.
            super(ActionGroup.EDIT, I18n.actionI18n("OrganizationsForm.NewMonthlySupportInvoice", "Monthly support", "F7", "Monthly support"), true, false, true);
        }

        @Override
        public void performAction(ActionEvent e) {
            // Organizations are handled one after another. A UserException thrown for one stops
            // the loop, so the organizations after it are not processed.
            for (final Organization organization: getSelectedDataObjects()) {
                cloneLastInvoice(organization);
            }
        }

        /**
         * The organization must have a QuasaraCustomer role and a previous invoice. If either is
         * missing, a UserException with a translated message is raised. An invoice without an
         * order ends the method silently.
         */
        private void cloneLastInvoice(final Organization organization) {
            final QuasaraCustomer quasaraCustomer = organization.getQuasaraCustomer();
            if (quasaraCustomer == null) {
                throw new UserException(I18n.i18n("OrganizationsForm.NewMonthlySupportInvoice.NotMgCustomer", "This organization does not has MgCustomer role."));
            }

            QuasaraCustomer.DocumentSummary lastInvoice = quasaraCustomer.getLastInvoice();
            if (lastInvoice == null) {
                throw new UserException(I18n.i18n("OrganizationsForm.NewMonthlySupportInvoice.NoPreviousInvoice", "There is no previous invoice for the selected organization."));
            }

            Session session = HibernateUtils.createSession();
            try {
                // The invoice is looked up by the id from the customer's last-invoice summary. The
                // session stays open only for this method, because the finally block closes it.
                final Invoice invoice = (Invoice) session.load(Invoice.class, lastInvoice.getId());
                Order order = invoice.getOrder();
                if (order == null) {
                    return;
                }
                SalesOrderSummary orderSummary = new SalesOrderSummary(order);
                // Yearly payers get the current-year interval derived from the customer's invoice
                // date; everyone else gets the current calendar month.
                final DateTimeInterval dispatchDateInterval = quasaraCustomer.isYearlyMaintenancePaymentFrequency()
                        ? DateTimeInterval.createCurrentYearInterval(quasaraCustomer.getInvoiceDate())
                        : DateTimeInterval.createThisMonthDateInterval();
                // The nested anonymous subclasses swap in an InvoiceForm that, after filling
                // itself from the invoice data, overwrites the dispatch interval with the one
                // computed above.
                final AbstractStandaloneEditForm<SalesOrderForm, SalesOrderSummary> standaloneEditForm = new AbstractStandaloneEditForm<SalesOrderForm, SalesOrderSummary>(orderSummary, true) {

                    @Override
                    protected SalesOrderForm createForm() {
                        return new SalesOrderForm() {

                            @Override
                            protected DocumentEventForm getInvoiceForm() {
                                return new InvoiceForm(this, true) {

                                    @Override
                                    public void updateForm(Invoice data) {
                                        super.updateForm(data);
                                        getInvoiceFieldsForm().setDispatchDateInterval(dispatchDateInterval);
                                    }

                                };
                            }
                        };
                    }

                };
                // Marks the edit as a clone, so the order summary serves as a template rather than
                // the record being edited.
                standaloneEditForm.setIsClone(true);

                MgDialogAdapter dialogListener = new MgDialogAdapter() {

                    @Override
                    public void dialogOpened(MgDialogEvent event) {
                        // The comment copied from the previous order is rewritten when the dialog
                        // opens, because the form's widgets exist only from that point.
                        MgTextArea commentTextArea =  standaloneEditForm.getEditForm().getBasicsForm().getCommentTextArea();
                        if (quasaraCustomer.isYearlyMaintenancePaymentFrequency()) {
                            // For yearly payers, the new comment is the maintenance comment for
                            // the new interval followed by whatever remains of the old text once
                            // last year's maintenance comment is removed.
                            String commentText = quasaraCustomer.getMaintenancePaymentComment(dispatchDateInterval) + " " + getCommentSuffix(commentTextArea.getText());
                            commentTextArea.setText(commentText);
                        } else {
                            changeComment(commentTextArea);
                        }

                        // The click is deferred to the event queue so it runs after the open
                        // handling finishes. It fires only if the issue-invoice button is actually
                        // on screen.
                        EventQueue.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                if (standaloneEditForm.getEditForm().issueInvoiceButton.isShowing()) {
                                    standaloneEditForm.getEditForm().issueInvoiceButton.doClick();
                                }
                            }
                        });
                    }

                    private String getCommentSuffix(String comment) {
                        // Rebuilds last year's maintenance comment through a full-year interval
                        // for the current year minus one, so it can be cut from the old text.
                        String previousYearComment = quasaraCustomer.getMaintenancePaymentComment(DateTimeInterval.createYearInterval(DateUtils.getCurrentYear() - 1));
                        return comment.replace(previousYearComment, "").trim();
                    }

                    private void changeComment(MgTextArea commentTextArea) {
                        String comment = commentTextArea.getText();
                        Date now = new Date();
                        comment = replaceMonth(comment, now);
                        comment = replaceYear(comment, now);

                        commentTextArea.setText(comment);
                    }

                    // Truncating to the month and subtracting one day gives the last day of the
                    // previous month. For example, in an English locale in March, previousMonth is
                    // "february" and currentMonthShort is "Mar". So "support february" becomes
                    // "support Mar", and if only "febr" or "feb" appears, that prefix is replaced
                    // instead.
                    private String replaceMonth(String comment, Date now) {
                        String currentMonthShort = new SimpleDateFormat("MMM").format(now);
                        String previousMonth = new SimpleDateFormat("MMMM").format(DateUtils.addDays(DateUtils.truncToMonth(now), -1)).toLowerCase();
                        if (comment.contains(previousMonth)) {
                            comment = comment.replace(previousMonth, currentMonthShort);
                        } else if (previousMonth.length() > 4 && comment.contains(previousMonth.substring(0, 4))) {
                            comment = comment.replace(previousMonth.substring(0, 4),  currentMonthShort);
                        } else if (previousMonth.length() > 3 && comment.contains(previousMonth.substring(0, 3))) {
                            comment = comment.replace(previousMonth.substring(0, 3),  currentMonthShort);
                        }

                        return comment;
                    }

                    private String replaceYear(String comment, Date now) {
                        // The year is bumped only when the month index is 0. In that case, every
                        // occurrence of last year's number as text in the comment becomes this
                        // year's number.
                        boolean isJanuary = DateUtils.getMonth(now) == 0;
                        if (isJanuary) {
                            int year = DateUtils.getYear(now);
                            comment = comment.replace(String.valueOf(year - 1), String.valueOf(year));
                        }

                        return comment;
                    }

                    @Override
                    public void dialogClosed(MgDialogEvent event) {
                        super.dialogClosed(event);

                        // Refreshes the organization after the editor closes, so the table
                        // reflects the newly issued invoice.
                        performUpdate(organization);
                    }

                };

                // The dialog is opened with the table as its parent, and the listener above
                // attached.
                standaloneEditForm.showDialog(superTable, false, dialogListener);
            } finally {
                // Closing in finally releases the session even when loading or opening the dialog
                // fails.
                session.close();
            }
        }
    }

}
