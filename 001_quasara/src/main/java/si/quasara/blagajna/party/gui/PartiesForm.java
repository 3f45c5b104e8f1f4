/*
 * Lists parties in a searchable, editable table that works either as a picker or as a management
 * screen, chosen once by the constructor's isSelector flag. In picker mode a double-click runs the
 * optional validator and then fires a "PartySelected" action event. In management mode a join
 * button passes the selected row to showJoinForm, which merges two parties in its own Hibernate
 * session and transaction. Deleting several rows validates all of them first, then deletes them
 * one at a time with a single confirmation. Nested factory classes build table column providers,
 * some of them null when a feature is off, and createPartyRoleColumns picks a set by party role.
 */
package si.quasara.blagajna.party.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SortOrder;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.paymentplugin.adyen.paymentplatform.PaymentPlatformMgInternalService;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.exception.UserExceptionDialog;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.MutableListModelListImpl;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.action.EditMultipleRecordsAction;
import si.quasara.blagajna.common.gui.action.InvoiceLinkTableCellRenderer;
import si.quasara.blagajna.common.gui.action.MgAction;
import si.quasara.blagajna.common.gui.action.QuotationTableCellRenderer;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.Quotation;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.JoinPartiesForm;
import si.quasara.blagajna.party.PartyFilter;
import si.quasara.blagajna.party.PartyJoiner;
import si.quasara.blagajna.party.PartyRoleTypeManager;
import si.quasara.blagajna.party.data.common.Customer;
import si.quasara.blagajna.party.data.common.HardcodedPartyRoleType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartyRoleType;
import si.quasara.blagajna.party.data.common.address.ElectronicAddress;
import si.quasara.blagajna.party.data.common.address.ElectronicAddressType;
import si.quasara.blagajna.party.data.common.address.PhoneNumber;
import si.quasara.blagajna.party.data.common.address.PhoneNumberType;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.user.data.Employment;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.UserException;
import si.quasara.common.ValidationException;
import si.quasara.common.Version;
import si.quasara.common.data.DateInterval;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.Validator;
import si.quasara.common.gui.mgwidget.BigForm;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgRadioButton;
import si.quasara.common.gui.renderer.LocalizedTableCellRenderer;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.WidgetI18n;
import si.quasara.common.util.StringUtils;

/**
 * FORM is the edit form bound to the row type DATA, and DATA must be a Party. Because of this, the
 * selection getters below can cast table objects to Party. Subclasses supply the join button label
 * and the filter used by the join dialog.
 */
public abstract class PartiesForm<FORM extends AbstractPartyForm<DATA>, DATA extends Party>
        extends JTableAndEditForm<FORM, DATA>
        implements BigForm {

    /**
     * Fixed by the constructor. When true, a double-click selects the row instead of opening the
     * editor, and no join button exists.
     */
    private boolean isSelector;
    /**
     * Reset to false each time the form is added to a displayable hierarchy. It is set by
     * firePartySelected just before the "PartySelected" event, so listeners can tell a newly
     * created party from an existing one.
     */
    private boolean isNewParty;
    /**
     * Optional check run on the selected party before a selection event. While it is null,
     * firePartySelected skips validation entirely.
     */
    private Validator<Party> validator;
    /**
     * Caches the user's delete confirmation for one handleDelete batch. Null means the user has
     * not been asked yet in the current batch. handleDelete resets it at its start so every new
     * batch asks again.
     */
    private Boolean deletionConfirmationAnswer;

    /**
     * The last flag passed to the superclass is the negation of isSelector, so picker and
     * management modes configure the base table-and-edit form differently. The filter argument
     * must be a PartyFilterForm, because getPartyFilterForm casts back to that type.
     */
    public PartiesForm(String title, JSuperTable superTable, PartyFilterForm filter, boolean isSelector) {
        super(title, superTable, filter, true, true, true, !isSelector);
        // Limits the table's preferred height to eight visible rows.
        getSuperTable().getTable().setVisibleRowCount(8);

        // A picker asks the base form to create a new session. Only the management mode gets the
        // join button wired to performJoin.
        if (isSelector) {
            setCreateNewSession(true);
        } else {
            MgButton joinButton = new MgButton(getJoinButtonWidgetI18n());
            // The join button requires EDIT_PARTY, the same privilege that is set for editing a
            // few lines below.
            joinButton.setPrivilege(Privilege.EDIT_PARTY);

            getSuperTable().addRowActionButton(joinButton);
            joinButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    performJoin();
                }
            });
        }
        // Assigned after the branch. The code above reads the constructor parameter, not this
        // field, so the order does not matter there.
        this.isSelector = isSelector;

        // Editing and deleting are guarded separately: the form as a whole needs EDIT_PARTY, while
        // the delete action is narrowed to DELETE_PARTY.
        setPrivileges(Privilege.EDIT_PARTY);
        getDeleteAction().setPrivilege(Privilege.DELETE_PARTY);
    }

    @Override
    protected void performBeforeSearch() {
        super.performBeforeSearch();
        getSuperTable().setDeletedEntriesVisible(getPartyFilterForm().isShowDeleted());
    }

    /**
     * The cast holds as long as the filter given to the constructor is a PartyFilterForm.
     */
    protected PartyFilterForm getPartyFilterForm() {
        return (PartyFilterForm) getFilter();
    }

    /**
     * The selected row is the party that is kept. showJoinForm returns the other party, which was
     * merged into it, or null when nothing happened. On success the kept party is reloaded in the
     * list session so its row shows the merged data, and the absorbed party's row is removed from
     * the table model. A null selection makes showJoinForm return null at once, so nothing
     * changes.
     */
    protected void performJoin() {
        Party party = (Party) getSuperTable().getSelectedObject();
        Party joinedParty = showJoinForm(this, party, getFilterForJoinForm());
        if (joinedParty != null) {
            HibernateUtils.reloadInSession(getListSession(), party);
            getSuperTable().getSuperTableModel().removeElement(joinedParty);
        }
    }

    /**
     * Called from this class's constructor, so an implementation runs before the subclass's own
     * fields are initialised and must not depend on them.
     */
    protected abstract WidgetI18n getJoinButtonWidgetI18n();

    public Party getSelectedParty() {
        return (Party) getSuperTable().getSelectedObject();
    }

    /**
     * Unchecked cast. It assumes every selected table object is a Party.
     */
    public List<Party> getSelectedParties() {
        return (List<Party>) getSuperTable().getSelectedObjects();
    }

    /**
     * Acts only when a filter form exists and the new filter is a different object from the
     * current one (compared by reference). In that case the table is emptied with a fresh empty
     * list model, so rows matching the old filter disappear until the next search. Passing the
     * same filter again leaves the rows as they are.
     */
    public void setFilter(PartyFilter filter) {
        AbstractPartyFilter filterForm = (AbstractPartyFilter) getFilter();

        if (filterForm != null && filterForm.getPartyFilter() != filter) {
            filterForm.setPartyFilter(filter);
            getSuperTable().setListModel(new MutableListModelListImpl(new ArrayList()));
        }
    }

    @Override
    protected void handleRowDoubleClicked() {
        // In picker mode a double-click counts as choosing an existing party, so isNewParty is
        // false. Otherwise the base behaviour runs, which is editing the row.
        if (isSelector) {
            firePartySelected(false);
        } else {
            super.handleRowDoubleClicked();
        }
    }

    @Override
    protected void handleDelete(boolean isHardDelete) {
        deletionConfirmationAnswer = null;
        // Captured before clearSelection. After the selection is cleared, getSelectedDataObjects
        // would no longer return these rows.
        List<DATA> selectedDataObjects = getSelectedDataObjects();
        validateDelete(selectedDataObjects);
        getSuperTable().clearSelection();
        // The base delete works on the current selection, so each party is selected on its own in
        // turn. Example: with rows A, B and C, B is deleted while it is the only selected row.
        for (DATA data : selectedDataObjects) {
            getSuperTable().setSelectedItem(data);
            try {
                super.handleDelete(isHardDelete);
            } catch (UserException userException) {
                // With several rows, a UserException for one row is swallowed and the loop goes on
                // with the next. Example: three rows where the second fails means the first and
                // third are still processed and no dialog appears. With a single row the error is
                // shown to the user.
                if (selectedDataObjects.size() == 1) {
                    UserExceptionDialog.showError(this, userException);
                }
            }
        }
    }

    @Override
    protected boolean confirmDeletion(boolean isHardDelete) {
        if (deletionConfirmationAnswer == null) {
            deletionConfirmationAnswer = super.confirmDeletion(isHardDelete);
        }
        return deletionConfirmationAnswer;
    }

    /**
     * Checks every party before any deletion starts, so a protected customer anywhere in the
     * selection stops the whole batch.
     */
    private void validateDelete(List<DATA> selectedDataObjects) {
        for (DATA data : selectedDataObjects) {
            validateParty(data,
                    "PartyBasicsForm.canNotRemoveQuasaraCustomer",
                    "Customer {0}\\nhas a valid support contract and cannot be deleted.");
        }
    }

    /**
     * Throws a BusinessException, with the party name as {0}, when the party has a quasara
     * customer whose contract is valid. A null party, or a party without a quasara customer,
     * passes without error.
     */
    private static void validateParty(Party party, String messageKey, String defaultMessage) {
        if (party != null) {
            if (party.getQuasaraCustomer() != null && party.getQuasaraCustomer().isValidContract()) {
                throw new BusinessException(I18n.i18n(messageKey,
                        defaultMessage, new Object[]{party.getName()}));
            }
        }
    }

    @Override
    public void addNotify() {
        super.addNotify();
        isNewParty = false;
        if (getClientProperty("AlreadyShown") == Boolean.TRUE) {
            Session listSession = getListSession();
            // Walks every row currently in the list model, from index 0 to size minus one. An
            // empty model re-attaches nothing.
            for (int i = 0; i < getListModel().getSize(); i++) {
                listSession.update(getListModel().getElementAt(i));
            }
        } else if (getClientProperty("AlreadyShown") == null) {
            putClientProperty("AlreadyShown", Boolean.TRUE);
        }
    }

    public boolean isNewParty() {
        return isNewParty;
    }

    public void setValidator(Validator<Party> validator) {
        this.validator = validator;
    }

    @Override
    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_FIRST, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    /**
     * When a validator is set, it checks the selected party first. A ValidationException is
     * replaced by a new one that carries only the localized message. It propagates, so no event is
     * fired and isNewParty keeps its old value.
     */
    protected void firePartySelected(boolean isNewParty) {
        if (validator != null) {
            try {
                validator.validate(getSelectedParty());
            } catch (ValidationException ex) {
                throw new ValidationException(ex.getLocalizedMessage());
            }
        }
        // Set before firing so that listeners calling isNewParty() during the event read the value
        // for this selection.
        this.isNewParty = isNewParty;
        fireActionPerformed("PartySelected");
    }

    /**
     * Returns null at once for a null selection. Otherwise it opens a modal join dialog backed by
     * a session created here. The listener does the join on OK, and the session is closed after
     * the dialog returns. The result is the party that was merged into selectedParty and deleted.
     * It is null when the user cancels, declines the confirmation, or the join fails.
     */
    public static Party showJoinForm(JComponent component, Party selectedParty, PartyFilter filter) {
        if (selectedParty == null) {
            return null;
        }

        // holds the joined party set from inside the listener
        final Party[] joinedParty = new Party[1];
        // Stays null unless a join commits, so every path except a successful join returns null.
        joinedParty[0] = null;

        // A separate session keeps the join dialog's loading and the join transaction apart from
        // the caller's list session. performJoin reloads its own copy afterwards.
        final Session session = HibernateUtils.createSession();
        try {
            final JoinPartiesForm joinPartiesForm = new JoinPartiesForm(session, filter, selectedParty);

            // Only ORGANIZATIONS_ONLY gets the organization label. Any other filter, including
            // null, gets the person label.
            joinPartiesForm.setPartyFieldLabel(
                    (filter == PartyFilter.ORGANIZATIONS_ONLY)
                    ? I18n.i18n("PartyUtils.JoinWithOrganizationLabel", "Join with organization:")
                    : I18n.i18n("PartyUtils.JoinWithPersonLabel", "Join with person:"));

            // The dialog is modal, so setVisible below blocks until the listener disposes it.
            final MgDialog dialog = new MgDialog(component,
                    I18n.i18n("PartyUtils.JoinWith", "Join with"), true, joinPartiesForm);

            joinPartiesForm.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Any command other than "OK" skips the join and only disposes the dialog.
                    if ("OK".equals(e.getActionCommand())) {

                        // The party chosen in the dialog. It is merged into selectedParty and, as
                        // the message says, deleted afterwards.
                        Party oldParty = joinPartiesForm.getParty();
                        // Throws for a party with a valid contract. The exception leaves this
                        // listener before dispose is reached, and nothing is joined.
                        validateParty(oldParty,
                                "PartyBasicsForm.canNotJoinQuasaraCustomer",
                                "Customer {0}\\nhas a valid support contract and cannot be joined.");
                        // Only a YES answer continues. NO and CANCEL fall through to dispose with
                        // no changes.
                        if (MgOptionPane.showConfirmDialog(component,
                                I18n.i18n("PartyUtils.JoinConfirmMessage",
                                "Parties will be joined and '{0}' will be deleted afterwards. Are you sure you wish to continue?", new Object[]{oldParty.getName(), selectedParty.getName()}),
                                I18n.i18n("PartyUtils.JoinConfirmTitle", "Confirmation"),
                                MgOptionPane.OptionType.YES_NO_CANCEL_OPTION)
                                == MgOptionPaneAnswer.YES) {

                            Transaction tx = session.beginTransaction();
                            try {
                                // selectedParty may belong to the caller's session, so it is
                                // loaded into this session before the join. The party picked in
                                // the join form is passed as it is.
                                Party newParty = HibernateUtils.loadInSession(session, selectedParty);
                                PartyJoiner partyJoiner = new PartyJoiner(newParty, oldParty, session);
                                partyJoiner.doJoin();
                                tx.commit();
                            } catch (RuntimeException ex) {
                                tx.rollback();
                                throw ex;
                            }
                            // Recorded only after a successful commit, so a non-null result always
                            // means the join was saved.
                            joinedParty[0] = oldParty;
                        }
                    }

                    // Reached on every path that does not throw: cancel, a NO answer, or a
                    // committed join.
                    dialog.dispose();
                }
            });

            // Blocks here until the listener disposes the dialog. After that, the finally block
            // closes the session.
            dialog.setVisible(true);

        } finally {
            session.close();
        }

        // Read after the modal dialog has closed, so it holds whatever the listener stored.
        return joinedParty[0];
    }

    /**
     * Builds the extra table columns for a party role. CUSTOMER, USER and the quasara stranka
     * role each get their own list. A null role, any other role, and any other hardcoded type get
     * an empty immutable list. The returned lists may contain null entries, because several column
     * factories return null when their feature is switched off.
     */
    protected static Collection<? extends AbstractTableColumnProvider> createPartyRoleColumns(PartyRoleType partyRoleType) {
        if (partyRoleType instanceof HardcodedPartyRoleType) {
            HardcodedPartyRoleType hardcodedPartyRoleType = (HardcodedPartyRoleType) partyRoleType;
            // Only CUSTOMER and USER return inside the switch. Any other hardcoded type falls
            // through to the empty list at the end.
            switch (hardcodedPartyRoleType.getType()) {
                case CUSTOMER:
                    // Three base customer columns come first. Two certificate columns are added
                    // when the default party is quasara, and one more when the payment platform
                    // service is enabled. Example: with both conditions true the list has six
                    // entries.
                    List<PropertyPathTableColumnProvider> columns = new ArrayList<>();

                    columns.addAll(Arrays.asList(new PropertyPathTableColumnProvider[]{
                                CustomerColumns.discountColumn(true),
                                CustomerColumns.paymentDueDaysColumn(true),
                                CustomerColumns.cardNumberColumn(false)}));

                    if (Party.defaultParty().isQuasara()) {
                        columns.add(CustomerColumns.payingForCertificateInStoreColumn(true));
                        columns.add(CustomerColumns.mgAuthorizeToClaimFursCertificateColumn(true));
                    }

                    if (PaymentPlatformMgInternalService.isEnabled()) {
                        columns.add(CustomerColumns.adyenFundTransferInUseColumn(true));
                    }
                    return columns;

                case USER:
                    // Seven base user columns. The two validity columns are null unless user date
                    // restriction is enabled, and the iButton column is null unless iButton is
                    // enabled. Example: with both settings off and both extras on, the list has
                    // nine entries, three of them null.
                    List<AbstractTableColumnProvider> userColumns = new ArrayList<>();
                    userColumns.addAll(Arrays.asList(new AbstractTableColumnProvider[]{
                                UserColumns.usernameColumn(true),
                                UserColumns.validFromColumn(false),
                                UserColumns.validToColumn(false),
                                UserColumns.rolesColumn(true),
                                UserColumns.quickLoginColumn(true),
                                UserColumns.iButtonLoginColumn(true),
                                UserColumns.maximumDiscountColumn(false)
                            }));

                    // The shared-tip percentage column is added only when the tips calculator
                    // module is enabled.
                    if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.TIPS_CALCULATOR)) {
                        userColumns.add(UserColumns.hourPercentageForSharedTipColumn(false));
                    }

                    // The employment type column is added only when the organization unit uses
                    // that work log setting.
                    if (OrganizationUnitSettings.getInstance().isUseWorkLogZEPDSVA()) {
                        userColumns.add(UserColumns.employmentType(false));
                    }

                    return userColumns;
            }
        } else if (partyRoleType != null
                && partyRoleType.equals(PartyRoleTypeManager.getInstance().getQuasaraStrankaPartyRoleType())) {
            return Arrays.asList(new PropertyPathTableColumnProvider[]{
                        QuasaraCustomerColumns.relatedOrganizationNameColumn(),
                        QuasaraCustomerColumns.organizationUnitsColumn(),
                        QuasaraCustomerColumns.relatedOrganizationEmailsColumn(),
                        QuasaraCustomerColumns.relatedOrganizationAddressLineColumn(),
                        QuasaraCustomerColumns.relatedOrganizationCityColumn(),
                        QuasaraCustomerColumns.relatedOrganizationZipCodeColumn(),
                        QuasaraCustomerColumns.relatedOrganizationVatNumberColumn(),
                        QuasaraCustomerColumns.customerOwnerColumn(),
                        QuasaraCustomerColumns.servicedByColumn(),
                        QuasaraCustomerColumns.currentProgramColumn(),
                        QuasaraCustomerColumns.previousSoftwareColumn(),
                        QuasaraCustomerColumns.installationDateColumn(),
                        QuasaraCustomerColumns.endOfUseColumn(),
                        QuasaraCustomerColumns.initiatorColumn(),
                        QuasaraCustomerColumns.initiatorToColumn(),
                        QuasaraCustomerColumns.debtCollectorColumn(),
                        QuasaraCustomerColumns.maintenanceContractTypeColumn(),
                        QuasaraCustomerColumns.maintenanceContractValidityFromColumn(),
                        QuasaraCustomerColumns.maintenanceContractValidityToColumn(),
                        QuasaraCustomerColumns.maintenanceContractIssuedInvoiceColumn(),
                        QuasaraCustomerColumns.maintenanceContractChargingFromColumn(),
                        QuasaraCustomerColumns.maintenanceContractChargingToColumn(),
                        QuasaraCustomerColumns.maintenancePaymentFrequencyColumn(),
                        QuasaraCustomerColumns.maintenanceDescriptionColumn(),
                        QuasaraCustomerColumns.programVersionNumbersColumn(),
                        QuasaraCustomerColumns.highestProgramVersionNumberColumn(),
                        QuasaraCustomerColumns.numberOfWorkstationsColumn(),
                        QuasaraCustomerColumns.numberOfOfficesColumn(),
                        QuasaraCustomerColumns.numberOfOrdermansColumn(),
                        QuasaraCustomerColumns.numberOfConnectorUnitsColumn(),
                        QuasaraCustomerColumns.numberOfSpecialitiesColumn(),
                        QuasaraCustomerColumns.numberOfRoomsColumn(),
                        QuasaraCustomerColumns.numberOfAndroidPosColumn(),
                        QuasaraCustomerColumns.numberOfSimPosColumn(),
                        QuasaraCustomerColumns.descriptionColumn(),
                        QuasaraCustomerColumns.numberOfLicencesAlterTimestampColumn(),
                        QuasaraCustomerColumns.lastInvoiceNumberForMaintenanceContractColumn(),
                        QuasaraCustomerColumns.lastInvoiceCommentForMaintenanceContractColumn(),
                        QuasaraCustomerColumns.lastInvoiceSalesAgentNameColumn(),
                        QuasaraCustomerColumns.lastCreditNoteNumberForMaintenanceContractColumn(),
                        QuasaraCustomerColumns.daysFromLastPaymentColumn(),
                        QuasaraCustomerColumns.lastPaymentAmountColumn(),
                        QuasaraCustomerColumns.lastInvoiceOrderStatusColumn(),
                        QuasaraCustomerColumns.lastQuotationNumberForMaintenanceContractColumn(),
                        QuasaraCustomerColumns.lastQuotationDateForMaintenanceContractColumn(),
                        QuasaraCustomerColumns.grossTotalForLastQuotationColumn(),
                        QuasaraCustomerColumns.paidTotalForLastQuotationColumn(),
                        QuasaraCustomerColumns.additionalDescription1Column(),
                        QuasaraCustomerColumns.additionalDescription2Column(),
                        QuasaraCustomerColumns.managerReportEnabledFromColumn(),
                        QuasaraCustomerColumns.managerReportEnabledToColumn(),
                        QuasaraCustomerColumns.hasValidContractColumn(),
                        QuasaraCustomerColumns.postgresqlVersion(),
                        QuasaraCustomerColumns.operatingSystems(),
                        QuasaraCustomerColumns.isFiscalVersionEnabled(),
                        QuasaraCustomerColumns.canGetFiscalVersion(),
                        QuasaraCustomerColumns.operatingPeriod(),
                        QuasaraCustomerColumns.isBuyingThermalPaper(),
                        QuasaraCustomerColumns.eInvoiceMailRecipients(),
                        QuasaraCustomerColumns.relatedOrganizationPayingForCertificateInStoreColumn(),
                        QuasaraCustomerColumns.relatedOrganizationMgAuthorizeToClaimFursCertificateColumn(),
                        QuasaraCustomerColumns.fursCertificateValidToColumn(),
                        QuasaraCustomerColumns.lastReportedCertificateDateColumn(),
                        QuasaraCustomerColumns.sameNextPeriodicInvoiceDataColumn(),
                        QuasaraCustomerColumns.lastOrderDiscountColumn(),
                        QuasaraCustomerColumns.calculatedBonPasswordColumn(),
                        QuasaraCustomerColumns.touristVouchersEnabledColumn(),
                        QuasaraCustomerColumns.currentPosTerminalProviderColumn(),
                        QuasaraCustomerColumns.posTerminalIntegratedWithEcrColumn(),
                        CustomerColumns.adyenFundTransferInUseColumn(true)
                    });
        }
        // Shared immutable empty list. Callers must not try to add to it.
        return Collections.<PropertyPathTableColumnProvider>emptyList();
    }

    public PartyRoleType getSelectedPartyRoleType() {
        // Null when there is no filter form. Otherwise the role type currently chosen in that
        // form.
        return getPartyFilterForm() == null ? null : getPartyFilterForm().getSelectedPartyRoleType();
    }

    /**
     * Subclasses supply the filter for the join dialog. ORGANIZATIONS_ONLY also selects the
     * organization wording of its label.
     */
    protected abstract PartyFilter getFilterForJoinForm();

    /**
     * Column factories shared by every party type. Each provider combines a column identifier, a
     * localized header, a value type and a property path read from the row object. Some factories
     * return null when their field or feature is hidden, so lists built from them may contain
     * nulls.
     */
    protected static  class PartyColumns {

        /**
         * Reads the party's displayName and passes ascending sort order. The renderer argument is
         * null.
         */
        protected static AbstractTableColumnProvider nameColumn(boolean visibleDefault) {
            return new PropertyPathTableColumnProvider("partyName",
                    I18n.i18n("Parties.Parties.PartnerNameColumn", "Party name"),
                    String.class, "displayName", null, visibleDefault, SortOrder.ASCENDING);
        }

        /**
         * Returns null when the code field is hidden in the general info panel, so the code column
         * appears only when that field does.
         */
        protected static PropertyPathTableColumnProvider codeColumn(boolean visibleDefault) {
            if (!PartyGeneralInfoPanel.isCodeFieldVisible()) {
                return null;
            }
            return new PropertyPathTableColumnProvider("code", I18n.i18n("OrganizationsForm.CodeColumn", "Code"),
                    String.class, "code", visibleDefault);
        }

        /**
         * Only a hardcoded current user gets this column. For everyone else the factory returns
         * null.
         */
        protected static PropertyPathTableColumnProvider isDeleted(boolean visibleDefault) {
            if (!User.currentUser().isHardcoded()) {
                return null;
            }
            return new PropertyPathTableColumnProvider("deleted",
                    I18n.i18n("OrganizationsForm.isDeletedColumn", "Is deleted"),
                    String.class, "deleted", visibleDefault);
        }

        /**
         * Plain property-path columns: the value is read from the named property, with no custom
         * renderer.
         */
        protected static PropertyPathTableColumnProvider labelOnReceiptColumn(boolean visibleDefault) {
            return new PropertyPathTableColumnProvider("labelOnReceipt",
                    I18n.i18n("OrganizationsForm.labelOnReceiptColumn",
                    "Label on receipt"), String.class, "labelOnReceipt", visibleDefault);
        }

        protected static PropertyPathTableColumnProvider eInvoiceOptionColumn(boolean visibleDefault) {
            return new PropertyPathTableColumnProvider("eInvoiceOptionText",
                    I18n.i18n("OrganizationsForm.eInvoiceOptionColumn",
                    "eInvoice"), String.class, "eInvoiceOptionText", visibleDefault);
        }

        protected static PropertyPathTableColumnProvider descriptionColumn(boolean visibleDefault) {
            return new PropertyPathTableColumnProvider("remark",
                    I18n.i18n("OrganizationsForm.DescriptionColumn", "Remark"),
                    String.class, "description", visibleDefault);
        }

        /**
         * Returns null unless Mediator reports quasara. The column is hidden by default.
         */
        protected static PropertyPathTableColumnProvider isOperating() {
            return Mediator.getInstance().isQuasara()
                    ? new PropertyPathTableColumnProvider("isOperating",
                    I18n.i18n("Parties.Parties.IsOperatingColumn", "Operating"),
                    boolean.class, "operating", null, false)
                    : null;
        }

        /**
         * Offered only when the configured database name starts with advantik_quasara;
         * otherwise null. operatingTo uses the same condition.
         */
        protected static PropertyPathTableColumnProvider operatingFrom() {
            // The database name is read from the configuration on each call, so the result depends
            // on the configuration at the moment the column is built.
            return Configuration.getProperty("database.name").startsWith("advantik_quasara")
                    ? new PropertyPathTableColumnProvider("operatingFrom",
                    I18n.i18n("Parties.Parties.OperatingFrom", "Operating from"),
                    boolean.class, "operatingFrom", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)), false)
                    : null;
        }

        protected static PropertyPathTableColumnProvider operatingTo() {
            return Configuration.getProperty("database.name").startsWith("advantik_quasara")
                    ? new PropertyPathTableColumnProvider("operatingTo",
                    I18n.i18n("Parties.Parties.OperatingTo", "Operating to"),
                    boolean.class, "operatingTo", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)), false)
                    : null;
        }

        /**
         * Lists every phone number of the party, whatever its type. Each number is added after a
         * ", " separator, and substring(2) then drops the leading one. Example: numbers A and B
         * give ", A, B" and then "A, B". A party with no numbers gives "".
         */
        protected static AbstractTableColumnProvider phoneNumberColumn(boolean visibleDefault) {
            return new AbstractTableColumnProvider("phoneNumber",
                    I18n.i18n("Parties.Parties.FirstPhoneColumn", "Phone"),
                    String.class, null, visibleDefault) {

                public Object getData(int rowIndex, Object object) {
                    Party party = (Party) object;

                    StringBuilder phoneNumbers = new StringBuilder();
                    for (PhoneNumber phoneNumber : party.getPhoneNumbers()) {
                        phoneNumbers.append(", ").append(phoneNumber.getNumber());
                    }

                    return phoneNumbers.length() > 0 ? phoneNumbers.substring(2) : "";
                }
            };
        }

        /**
         * Shows the first mobile number, or "" when the party has none.
         */
        protected static AbstractTableColumnProvider firstMobileNumberColumn(boolean visibleDefault) {
            return new AbstractTableColumnProvider("mobileNumber1",
                    I18n.i18n("Parties.Parties.FirstMobileColumn", "Mobile 1"),
                    String.class, null, visibleDefault) {

                public Object getData(int rowIndex, Object object) {
                    Party party = (Party) object;
                    return getFirstMobileNumber(party);
                }
            };
        }

        /**
         * Shows the second mobile number, or "" when the party has fewer than two.
         */
        protected static AbstractTableColumnProvider secondMobileNumberColumn(boolean visibleDefault) {
            return new AbstractTableColumnProvider("mobileNumber2",
                    I18n.i18n("Parties.Parties.SecondMobileColumn", "Mobile 2"),
                    String.class, null, visibleDefault) {

                public Object getData(int rowIndex, Object object) {
                    Party party = (Party) object;
                    return getSecondMobileNumber(party);
                }
            };
        }

        /**
         * Collects only electronic addresses whose type has EMAIL as its main type, joined with ",
         * " in the same way as the phone column. Example: one email and one other address give
         * just the email. No emails give "".
         */
        protected static AbstractTableColumnProvider emailColumn(boolean visibleDefault) {
            return new AbstractTableColumnProvider("email",
                    I18n.i18n("Parties.Parties.FirstEmailColumn", "Email"),
                    String.class, null, visibleDefault) {

                public Object getData(int rowIndex, Object object) {
                    Party party = (Party) object;

                    StringBuilder emails = new StringBuilder();
                    for (ElectronicAddress eAddress : party.getElectronicAddresses()) {
                        if (eAddress.getType().getMainType() == ElectronicAddressType.EMAIL) {
                            emails.append(", ").append(eAddress.getAddress());
                        }
                    }

                    return emails.length() > 0 ? emails.substring(2) : "";
                }
            };
        }

        /**
         * Reads the address property of the party's news list email through a dotted property
         * path.
         */
        protected static AbstractTableColumnProvider newsListEmailColumn(boolean visibleDefault) {
            return new PropertyPathTableColumnProvider("emailAddress",
                    I18n.i18n("Parties.Parties.NewsListEmail", "News list email"),
                    String.class, "newsListEmailAddress.address", visibleDefault);
        }

        protected static AbstractTableColumnProvider responsiblePersonsEmailAddressColumn(boolean visibleDefault) {
            return new PropertyPathTableColumnProvider("responsiblePersonsEmailAddress",
                    I18n.i18n("Parties.Parties.ResponsiblePersonsEmailAddress", "Responsible persons email address"),
                    String.class, "responsiblePersonsEmailAddress.address", visibleDefault);
        }

        protected static AbstractTableColumnProvider responsiblePersonsPhoneNumber(boolean visibleDefault) {
            return new PropertyPathTableColumnProvider("responsiblePersonsPhoneNumber",
                    I18n.i18n("Parties.Parties.ResponsiblePersonsPhoneNumber", "Responsible persons phone number"),
                    String.class, "responsiblePersonsPhoneNumber", visibleDefault);
        }

        /**
         * Shows the default address's full text. The following factories read single fields of
         * that same default address.
         */
        protected static AbstractTableColumnProvider geographicAddressColumn(boolean visibleDefault) {
            return new PropertyPathTableColumnProvider("address",
                    I18n.i18n("Parties.Parties.FirstGeographicAddressColumn", "Address"),
                    String.class, "defaultAddress.fullAddress", visibleDefault);
        }

        protected static AbstractTableColumnProvider defaultGeographicAddressLine(boolean visibleDefault) {
            return new PropertyPathTableColumnProvider("defaultGeographicAddressLine",
                    I18n.i18n("Parties.Parties.DefaultGeographicAddressLine", "Address line"),
                    String.class, "defaultAddress.fields.addressLine", visibleDefault);
        }

        protected static AbstractTableColumnProvider defaultZipCodeColumn(boolean visibleDefault) {
            return new PropertyPathTableColumnProvider("zipCode",
                    I18n.i18n("Parties.Parties.ZipCode", "Zip code"),
                    String.class, "defaultAddress.fields.post.zipCode", visibleDefault);
        }

        protected static AbstractTableColumnProvider defaultCityColumn(boolean visibleDefault) {
            return new PropertyPathTableColumnProvider("city",
                    I18n.i18n("Parties.Parties.City", "City"),
                    String.class, "defaultAddress.fields.post.city", visibleDefault);
        }

        protected static AbstractTableColumnProvider defaultCountryColumn(boolean visibleDefault) {
            return new PropertyPathTableColumnProvider("country",
                    I18n.i18n("Parties.Parties.Country", "Country"),
                    String.class, "defaultAddress.fields.country", visibleDefault);
        }

        /**
         * The null argument means these columns use no custom renderer.
         */
        protected static AbstractTableColumnProvider vatNumberColumn(boolean visibleDefault) {
            return new PropertyPathTableColumnProvider("vatPayerNumber",
                    I18n.i18n("Parties.Parties.VatPayerNumberColumn", "VAT payer number"),
                    String.class, "vatNumber", null, visibleDefault);
        }

        protected static AbstractTableColumnProvider registrationNumberColumn(boolean visibleDefault) {
            return new PropertyPathTableColumnProvider("registrationNumber",
                    I18n.i18n("Parties.Parties.RegistrationNumberColumn", "Registration number"),
                    String.class, "registrationNumber", null, visibleDefault);
        }

    }

    
    public static String getFirstMobileNumber(Party party) {
        return getMobileNumberByIndex(party, 1);
    }

    public static String getSecondMobileNumber(Party party) {
        return getMobileNumberByIndex(party, 2);
    }
    
    /**
     * recordNumber is 1-based over the party's mobile numbers in the order getPhoneNumbers returns
     * them. The counter is incremented before the comparison, so the first mobile matches 1.
     * Example: mobiles X, Y and Z with recordNumber 2 compare 1 with 2, then 2 with 2, and return
     * Y. A recordNumber of zero, a negative one, or one beyond the count returns "".
     */
    public static String getMobileNumberByIndex(Party party, int recordNumber) {
        int numberOfMobileNumbers = 0;

            for (PhoneNumber phoneNumber : party.getPhoneNumbers(PhoneNumberType.MOBILE)) {
                String number = phoneNumber.getNumber();
                if (recordNumber == ++numberOfMobileNumbers) {
                     return number;
                }
            }
        return "";
            
    }


    /**
     * Customer columns. Each property path starts at the party's customer record.
     */
    protected static class CustomerColumns {

        protected static PropertyPathTableColumnProvider paymentDueDaysColumn(boolean visibleDefault) {
            return new PropertyPathTableColumnProvider("paymentDueDays",
                    I18n.i18n("OrganizationsForm.PaymentDueDaysColumn", "Payment due (days)"),
                    Integer.class, "customer.paymentDueDays", visibleDefault);
        }

        /**
         * Shows the percentage of the customer's discount as a BigDecimal.
         */
        protected static PropertyPathTableColumnProvider discountColumn(boolean visibleDefault) {
            return new PropertyPathTableColumnProvider("discount",
                    I18n.i18n("OrganizationsForm.FirstDiscountColumn", "Discount"),
                    BigDecimal.class, "customer.discount.percentage", visibleDefault);
        }

        protected static PropertyPathTableColumnProvider cardNumberColumn(boolean visibleDefault) {
            return new PropertyPathTableColumnProvider("cardNumber",
                    I18n.i18n("OrganizationsForm.CardNumberColumn", "Card number"),
                    String.class, "customer.cardNumber", visibleDefault);
        }

        protected static PropertyPathTableColumnProvider payingForCertificateInStoreColumn(boolean visibleDefault) {
            return new PropertyPathTableColumnProvider("payingForCertificateInStore",
                    I18n.i18n("PartiesForm.PayingForCertificateInStoreColumn", "Paying for certificate store"),
                    Boolean.class, "customer.payingForCertificateStore", visibleDefault);
        }

        protected static PropertyPathTableColumnProvider mgAuthorizeToClaimFursCertificateColumn(boolean visibleDefault) {
            return new PropertyPathTableColumnProvider("mgAuthorizeToClaimFursCertificate",
                    I18n.i18n("PartiesForm.MgAuthorizeToClaimFursCertificate", "Examplesoft authorized to claim certificate"),
                    Boolean.class, "customer.mgAuthorizedToClaimFursCertificate", visibleDefault);
        }

        protected static PropertyPathTableColumnProvider maxDebtAllowedColumn(boolean visibleDefault) {
            return new PropertyPathTableColumnProvider("maxDebtAllowed",
                    I18n.i18n("OrganizationsForm.MaxDebtAllowedColumn", "Max debt allowed"),
                    Money.class, "customer.maxDebtAllowed", visibleDefault);
        }
        
        /**
         * Also used at the end of the quasara stranka column list, not only in the customer list.
         */
        protected static PropertyPathTableColumnProvider adyenFundTransferInUseColumn(boolean visibleDefault) {
            return new PropertyPathTableColumnProvider("adyenFundTransferInUse",
                    I18n.i18n("PartiesForm.AdyenFundTransferInUseColumn", "Adyen fund transfer in use"),
                    Boolean.class, "customer.adyenFundTransferInUse", visibleDefault);
        }
    }

    /**
     * User columns. Their paths read through the party's user record.
     */
    protected static  class UserColumns {

        protected static PropertyPathTableColumnProvider quickLoginColumn(boolean visibleDefault) {
            return new PropertyPathTableColumnProvider("displayInUserLists",
                    I18n.i18n("UserListForm.QuickLoginColumn", "Quick login"),
                    Boolean.class, "user.displayInUserLists", visibleDefault);
        }

        /**
         * A null row object returns null, and a party without a user shows "". Otherwise
         * StringUtils.build joins the "name" property of the user's roles, using "," as the
         * arguments show.
         */
        protected static AbstractTableColumnProvider rolesColumn(boolean visibleDefault) {
            return new AbstractTableColumnProvider("roles",
                    I18n.i18n("UserListForm.RolesColumn", "Roles"),
                    String.class, null, visibleDefault) {

                @Override
                public Object getData(int rowIndex, Object object) {
                    if (object != null) {
                        Party party = (Party) object;
                        User user = party.getUser();
                        return user == null ? "" : StringUtils.build(user.getRoles(), ",", ",", "name");
                        
                    } else {
                        return object;
                    }
                }
            };
        }

        /**
         * Null unless user date restriction is enabled. Otherwise the end of the user's validity
         * interval is shown as a short zero-padded date. validFromColumn below follows the same
         * rule for the start date.
         */
        protected static PropertyPathTableColumnProvider validToColumn(boolean visibleDefault) {
            if (GlobalSettings.getInstance().isUserDatePeriodRestrictionEnabled()) {
                return new PropertyPathTableColumnProvider("validTo",
                        I18n.i18n("UserListForm.ValidToColumn", "Valid to"),
                        Date.class, "user.validityInterval.toDate", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)), visibleDefault);
            } else {
                return null;
            }
        }

        protected static PropertyPathTableColumnProvider validFromColumn(boolean visibleDefault) {
            if (GlobalSettings.getInstance().isUserDatePeriodRestrictionEnabled()) {
                return new PropertyPathTableColumnProvider("validFrom",
                        I18n.i18n("UserListForm.ValidFromColumn", "Valid from"),
                        Date.class, "user.validityInterval.fromDate", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)), visibleDefault);
            } else {
                return null;
            }
        }

        /**
         * Sorted ascending by username.
         */
        protected static PropertyPathTableColumnProvider usernameColumn(boolean visibleDefault) {
            return new PropertyPathTableColumnProvider("username",
                    I18n.i18n("UserListForm.UsernameColumn", "Username"),
                    String.class, "user.username", null, visibleDefault, SortOrder.ASCENDING);
        }

        /**
         * createPartyRoleColumns adds this column only when the tips calculator module is enabled.
         */
        protected static PropertyPathTableColumnProvider hourPercentageForSharedTipColumn(boolean visibleDefault) {
            return new PropertyPathTableColumnProvider("hourPercentageForSharedTip",
                    I18n.i18n("UserListForm.HourPercentageForSharedTipColumn", "Hour percentage for shared tip"),
                    BigDecimal.class, "user.additionalProperties.hourPercentageForSharedTip", null, visibleDefault);
        }

        /**
         * Null unless iButton login is enabled in the global settings.
         */
        protected static PropertyPathTableColumnProvider iButtonLoginColumn(boolean visibleDefault) {
            if (GlobalSettings.getInstance().isIButtonEnabled()) {
                return new PropertyPathTableColumnProvider("iButton",
                        I18n.i18n("UsersForm.IButtonColumn", "iButton"),
                        boolean.class, "user.loginWithIButtonEnabled", visibleDefault);
            } else {
                return null;
            }
        }

        protected static PropertyPathTableColumnProvider maximumDiscountColumn(boolean visibleDefault) {
            return new PropertyPathTableColumnProvider("maxDiscount",
                    I18n.i18n("UsersForm.MaxDiscountColumn", "Max discount"),
                    Discount.class, "user.maxDiscount", visibleDefault);
        }

        /**
         * Shows the user's employment type through a localized cell renderer.
         */
        protected static PropertyPathTableColumnProvider employmentType(boolean visibleDefault) {
            return new PropertyPathTableColumnProvider("employmentType",
                    I18n.i18n("UsersForm.EmploymentTypeColumn", "Employment type"),
                    Employment.class, "user.employment.type", new LocalizedTableCellRenderer(), visibleDefault);
        }
    }

    /**
     * Column factories for the quasara stranka role. Some columns take their default visibility
     * from isUserTajnicaQuasara(). That value is read for the user logged in when the column is
     * created, not when the table is later shown.
     */
    public static class QuasaraCustomerColumns {

        /**
         * Reads User.currentUser() on every call, so each factory that uses it takes the current
         * user's value at that moment.
         */
        private static boolean isUserTajnicaQuasara() {
            return User.currentUser().isTajnicaQuasara();
        }

        /**
         * Visible by default only when isUserTajnicaQuasara() returns true. The same rule applies
         * to every factory below that passes that call as its last argument.
         */
        protected static PropertyPathTableColumnProvider relatedOrganizationNameColumn() {
            return new PropertyPathTableColumnProvider("relatedOrganizationsNames",
                    I18n.i18n("Parties.Parties.relatedOrganizationsNames", "Related organizations names"),
                    String.class, "quasaraCustomer.relatedOrganizationsNames", null, isUserTajnicaQuasara());
        }

        protected static PropertyPathTableColumnProvider organizationUnitsColumn() {
            return new PropertyPathTableColumnProvider("organizationUnits",
                    I18n.i18n("Parties.Parties.organizationUnits", "Organization units"),
                    String.class, "quasaraCustomer.organizationUnits", null, isUserTajnicaQuasara());
        }

        protected static PropertyPathTableColumnProvider relatedOrganizationEmailsColumn() {
            return new PropertyPathTableColumnProvider("relatedOrganizationsEmails",
                    I18n.i18n("Parties.Parties.relatedOrganizationsEmails", "Related organizations emails"),
                    String.class, "quasaraCustomer.relatedOrganizationsEmails", null, isUserTajnicaQuasara());
        }

        /**
         * The related organization's address, zip code, city and VAT number columns are hidden by
         * default, whatever the user.
         */
        protected static PropertyPathTableColumnProvider relatedOrganizationAddressLineColumn() {
            return new PropertyPathTableColumnProvider("relatedOrganizationAddressLine",
                    I18n.i18n("Parties.Parties.relatedOrganizationAddressLine", "Related organization address line"),
                    String.class, "quasaraCustomer.relatedOrganizationAddressLine", null, false);
        }

        protected static PropertyPathTableColumnProvider relatedOrganizationZipCodeColumn() {
            return new PropertyPathTableColumnProvider("relatedOrganizationZipCode",
                    I18n.i18n("Parties.Parties.relatedOrganizationZipCode", "Related organization zip code"),
                    String.class, "quasaraCustomer.relatedOrganizationZipCode", null, false);
        }

        protected static PropertyPathTableColumnProvider relatedOrganizationCityColumn() {
            return new PropertyPathTableColumnProvider("relatedOrganizationCity",
                    I18n.i18n("Parties.Parties.relatedOrganizationCity", "Related organization city"),
                    String.class, "quasaraCustomer.relatedOrganizationCity", null, false);
        }

        protected static PropertyPathTableColumnProvider relatedOrganizationVatNumberColumn() {
            return new PropertyPathTableColumnProvider("relatedOrganizationVatNumber",
                    I18n.i18n("Parties.Parties.relatedOrganizationVatNumber", "Related organization VAT number"),
                    String.class, "quasaraCustomer.relatedOrganizationVatNumber", null, false);
        }

        private static PropertyPathTableColumnProvider customerOwnerColumn() {
            return new PropertyPathTableColumnProvider("customerOwner",
                    I18n.i18n("Parties.Parties.CustomerOwner", "Customer owner"),
                    String.class, "quasaraCustomer.customerOwner", null, false);
        }

        private static PropertyPathTableColumnProvider servicedByColumn() {
            return new PropertyPathTableColumnProvider("servicedBy",
                    I18n.i18n("Parties.Parties.ServicedBy", "Serviced by"),
                    String.class, "quasaraCustomer.servicedBy", null, false);
        }

        private static PropertyPathTableColumnProvider currentProgramColumn() {
            return new PropertyPathTableColumnProvider("currentProgram",
                    I18n.i18n("Parties.Parties.CurrentProgram", "Current program"),
                    String.class, "quasaraCustomer.programInUse", null, isUserTajnicaQuasara());
        }

        private static PropertyPathTableColumnProvider currentPosTerminalProviderColumn() {
            return new PropertyPathTableColumnProvider("currentPosTerminalProvider",
                    I18n.i18n("Parties.Parties.CurrentPosTerminalProvider", "Current POS terminal provider"),
                    String.class, "quasaraCustomer.currentPosTerminalProvider", null, false);
        }

        private static PropertyPathTableColumnProvider posTerminalIntegratedWithEcrColumn() {
            return new PropertyPathTableColumnProvider("posTerminalIntegratedWithEcr",
                    I18n.i18n("Parties.Parties.PosTerminalIntegratedWithEcr", "POS terminal integrated"),
                    Boolean.class, "quasaraCustomer.posTerminalIntegratedWithEcr", null, false);
        }

        private static PropertyPathTableColumnProvider previousSoftwareColumn() {
            return new PropertyPathTableColumnProvider("previousSoftware",
                    I18n.i18n("Parties.Parties.PreviousSoftware", "Previous software"),
                    String.class, "quasaraCustomer.previousSoftware", null, false);
        }

        /**
         * Date columns such as this one use the short zero-padded date format.
         */
        private static PropertyPathTableColumnProvider installationDateColumn() {
            return new PropertyPathTableColumnProvider("installationDate",
                    I18n.i18n("Parties.Parties.InstallationDate", "Installation date"),
                    Date.class, "quasaraCustomer.installationDate", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)), false);
        }

        private static PropertyPathTableColumnProvider endOfUseColumn() {
            return new PropertyPathTableColumnProvider("endOfUse",
                    I18n.i18n("Parties.Parties.EndOfUse", "End of use"),
                    Date.class, "quasaraCustomer.endOfUse", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)), false);
        }

        private static PropertyPathTableColumnProvider initiatorColumn() {
            return new PropertyPathTableColumnProvider("initiator",
                    I18n.i18n("Parties.Parties.Initiator", "Initiator"),
                    String.class, "quasaraCustomer.initiator.publicName", null, false);
        }

        private static PropertyPathTableColumnProvider initiatorToColumn() {
            return new PropertyPathTableColumnProvider("initiatorTo",
                    I18n.i18n("Parties.Parties.InitiatorTo", "Initiator to"),
                    Date.class, "quasaraCustomer.initiatorTo", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)), false);
        }

        private static PropertyPathTableColumnProvider debtCollectorColumn() {
            return new PropertyPathTableColumnProvider("debtCollector",
                    I18n.i18n("Parties.Parties.DebtCollector", "Debt collector"),
                    String.class, "quasaraCustomer.debtCollector.publicName", null, false);
        }

        /**
         * Public, unlike most factories here, so code outside this class can reuse the contract
         * columns.
         */
        public static PropertyPathTableColumnProvider maintenanceContractTypeColumn() {
            return new PropertyPathTableColumnProvider("contractType",
                    I18n.i18n("Parties.Parties.ContractType", "Contract type"),
                    String.class, "quasaraCustomer.lastContractType", null, false);
        }

        public static PropertyPathTableColumnProvider maintenanceContractValidityFromColumn() {
            return new PropertyPathTableColumnProvider("contractValidityFrom",
                    I18n.i18n("Parties.Parties.ContractValidityFrom", "Contract validity from"),
                    Date.class, "quasaraCustomer.ContractValidity.fromDate", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)), isUserTajnicaQuasara());
        }

        public static PropertyPathTableColumnProvider maintenanceContractValidityToColumn() {
            return new PropertyPathTableColumnProvider("contractValidityTo",
                    I18n.i18n("Parties.Parties.ContractValidityTo", "Contract validity to"),
                    Date.class, "quasaraCustomer.ContractValidity.toDate", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)), false);
        }

        /**
         * Formatted as month and day only, unlike the other dates here. The charging from and to
         * columns use the same short format.
         */
        private static PropertyPathTableColumnProvider maintenanceContractIssuedInvoiceColumn() {
            return new PropertyPathTableColumnProvider("invoiceDate",
                    I18n.i18n("Parties.Parties.InvoiceDate", "Issued invoice date"),
                    Date.class, "quasaraCustomer.invoiceDate", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.MONTH_DAY_SHORT)), false);
        }

        public static PropertyPathTableColumnProvider maintenanceContractChargingFromColumn() {
            return new PropertyPathTableColumnProvider("chargingFrom",
                    I18n.i18n("Parties.Parties.chargingFrom", "Charging from"),
                    Date.class, "quasaraCustomer.ChargingDateInterval.fromDate", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.MONTH_DAY_SHORT)), isUserTajnicaQuasara());
        }

        public static PropertyPathTableColumnProvider maintenanceContractChargingToColumn() {
            return new PropertyPathTableColumnProvider("chargingTo",
                    I18n.i18n("Parties.Parties.chargingTo", "Charging to"),
                    Date.class, "quasaraCustomer.ChargingDateInterval.toDate", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.MONTH_DAY_SHORT)), isUserTajnicaQuasara());
        }

        /**
         * The value type is DateInterval, so the cell shows the interval object that the property
         * returns.
         */
        public static PropertyPathTableColumnProvider maintenancePaymentFrequencyColumn() {
            return new PropertyPathTableColumnProvider("maintenancePaymentFrequency",
                    I18n.i18n("Parties.Parties.MaintenancePaymentFrequency", "Payment frequency"),
                    DateInterval.class, "quasaraCustomer.maintenancePaymentFrequency", null, isUserTajnicaQuasara());
        }

        public static PropertyPathTableColumnProvider maintenanceDescriptionColumn() {
            return new PropertyPathTableColumnProvider("maintenanceDescription",
                    I18n.i18n("Parties.Parties.LastMaintenanceContractDescription", "Maintenance contract description"),
                    String.class, "quasaraCustomer.lastContractDescription", null, false);
        }

        private static PropertyPathTableColumnProvider programVersionNumbersColumn() {
            return new PropertyPathTableColumnProvider("programVersionNumbers",
                    I18n.i18n("Parties.Parties.ProgramVersionNumbers", "Program version numbers"),
                    String.class, "quasaraCustomer.programVersionNumbers", null, false);
        }

        /**
         * Typed as Version, so the cell shows the Version object as its renderer presents it.
         */
        private static PropertyPathTableColumnProvider highestProgramVersionNumberColumn() {
            return new PropertyPathTableColumnProvider("highestProgramVersionNumber",
                    I18n.i18n("Parties.Parties.HighestProgramVersionNumber", "Highest program version number"),
                    Version.class, "quasaraCustomer.highestProgramVersionNumber", null, false);
        }

        /**
         * The number-of columns are Integer counts, each hidden by default.
         */
        private static PropertyPathTableColumnProvider numberOfWorkstationsColumn() {
            return new PropertyPathTableColumnProvider("numberOfWorkstations",
                    I18n.i18n("Parties.Parties.numberOfWorkstations", "Number of workstations"),
                    Integer.class, "quasaraCustomer.numberOfWorkstations", null, false);
        }

        private static PropertyPathTableColumnProvider numberOfOfficesColumn() {
            return new PropertyPathTableColumnProvider("numberOfOffices",
                    I18n.i18n("Parties.Parties.numberOfOffices", "Number of offices"),
                    Integer.class, "quasaraCustomer.numberOfOffices", null, false);
        }

        private static PropertyPathTableColumnProvider numberOfOrdermansColumn() {
            return new PropertyPathTableColumnProvider("numberOfOrdermans",
                    I18n.i18n("Parties.Parties.numberOfOrdermans", "Number of ordermans"),
                    Integer.class, "quasaraCustomer.numberOfOrdermans", null, false);
        }

        private static PropertyPathTableColumnProvider numberOfConnectorUnitsColumn() {
            return new PropertyPathTableColumnProvider("numberOfConnectorUnits",
                    I18n.i18n("Parties.Parties.numberOfConnectorUnits", "Number of connector units"),
                    Integer.class, "quasaraCustomer.numberOfConnectorUnits", null, false);
        }

        private static PropertyPathTableColumnProvider numberOfSpecialitiesColumn() {
            return new PropertyPathTableColumnProvider("numberOfSpecialities",
                    I18n.i18n("Parties.Parties.numberOfSpecialities", "Number of specialities"),
                    Integer.class, "quasaraCustomer.numberOfSpecialities", null, false);
        }

        private static PropertyPathTableColumnProvider numberOfRoomsColumn() {
            return new PropertyPathTableColumnProvider("numberOfRooms",
                    I18n.i18n("Parties.Parties.numberOfRooms", "Number of rooms"),
                    Integer.class, "quasaraCustomer.numberOfRooms", null, false);
        }

        private static PropertyPathTableColumnProvider numberOfAndroidPosColumn() {
            return new PropertyPathTableColumnProvider("numberOfAndroidPos",
                    I18n.i18n("Parties.Parties.numberOfAndroidPos", "Number of android pos"),
                    Integer.class, "quasaraCustomer.numberOfAndroidPos", null, false);
        }

        private static PropertyPathTableColumnProvider numberOfSimPosColumn() {
            return new PropertyPathTableColumnProvider("numberOfSimPos",
                    I18n.i18n("Parties.Parties.numberOfSimPos", "Number of SimPos"),
                    Integer.class, "quasaraCustomer.numberOfSimPos", null, false);
        }

        private static PropertyPathTableColumnProvider descriptionColumn() {
            return new PropertyPathTableColumnProvider("description",
                    I18n.i18n("Parties.Parties.description", "Description"),
                    String.class, "quasaraCustomer.description", null, false);
        }

        private static PropertyPathTableColumnProvider numberOfLicencesAlterTimestampColumn() {
            return new PropertyPathTableColumnProvider("numberOfLicencesAlterTimestamp",
                    I18n.i18n("Parties.Parties.licencesAlterTimestamp", "Licences alter timestamp"),
                    Date.class, "quasaraCustomer.numberOfLicencesAlterTimestamp", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)), false);
        }

        private static PropertyPathTableColumnProvider lastQuotationNumberForMaintenanceContractColumn() {
            return new PropertyPathTableColumnProvider("lastQuotationNumberForMaintenanceContract",
                    I18n.i18n("Parties.Parties.lastQuotationNumberForMaintenanceContract", "Last quotation number for maintenance contract"),
                    DocumentNumber.class, "quasaraCustomer.lastQuotation.number", new QuotationTableCellRenderer<Organization>() {
                // Loads the quotation by id in the session handed to the renderer. This assumes
                // the row's quasara customer and its last quotation are both non-null; if
                // either is null, a NullPointerException is thrown here.
                @Override
                protected Quotation getQuotation(Organization value, Session session) {
                    // Session.get returns the quotation with this id from the renderer's session,
                    // or null when no such row exists.
                    long id = value.getQuasaraCustomer().getLastQuotation().getId();
                    return (Quotation) session.get(Quotation.class, id);
                }
            }, false);
        }

        private static PropertyPathTableColumnProvider lastInvoiceNumberForMaintenanceContractColumn() {
            return new PropertyPathTableColumnProvider("lastInvoiceNumberForMaintenanceContract",
                    I18n.i18n("Parties.Parties.lastInvoiceNumberForMaintenanceContract", "Last invoice number for maintenance contract"),
                    DocumentNumber.class, "quasaraCustomer.lastInvoice.number", new InvoiceLinkTableCellRenderer<Organization>() {
                // Loads the invoice by id in the renderer's session. The row's quasara customer
                // and its last invoice must be non-null.
                @Override
                protected Invoice getInvoice(Organization value, Session session) {
                    long id = value.getQuasaraCustomer().getLastInvoice().getId();
                    return (Invoice) session.get(Invoice.class, id);
                }
            }, isUserTajnicaQuasara());
        }

        /**
         * Works like the last invoice column but reads the last credit note. It therefore needs
         * both the quasara customer and its last credit note to be non-null.
         */
        private static PropertyPathTableColumnProvider lastCreditNoteNumberForMaintenanceContractColumn() {
            return new PropertyPathTableColumnProvider("lastCreditNoteNumberForMaintenanceContract",
                    I18n.i18n("Parties.Parties.lastCreditNoteNumberForMaintenanceContract", "Last credit note number for maintenance contract"),
                    DocumentNumber.class, "quasaraCustomer.lastCreditNote.number", new InvoiceLinkTableCellRenderer<Organization>() {
                @Override
                protected Invoice getInvoice(Organization value, Session session) {
                    long id = value.getQuasaraCustomer().getLastCreditNote().getId();
                    return (Invoice) session.get(Invoice.class, id);
                }
            }, isUserTajnicaQuasara());

        }

        /**
         * Shows the comment of the last invoice. Default visibility follows
         * isUserTajnicaQuasara().
         */
        private static PropertyPathTableColumnProvider lastInvoiceCommentForMaintenanceContractColumn() {
            return new PropertyPathTableColumnProvider("lastInvoiceCommentForMaintenanceContract",
                    I18n.i18n("Parties.Parties.lastInvoiceCommentForMaintenanceContract", "Last invoice comment for maintenance contract"),
                    String.class, "quasaraCustomer.lastInvoice.comment", isUserTajnicaQuasara());

        }

        private static PropertyPathTableColumnProvider daysFromLastPaymentColumn() {
            return new PropertyPathTableColumnProvider("daysFromLastPayment",
                    I18n.i18n("Parties.Parties.DaysFromLastPayment", "Days from last payment"),
                    Long.class, "quasaraCustomer.daysFromLastPayment", isUserTajnicaQuasara());
        }

        private static PropertyPathTableColumnProvider lastPaymentAmountColumn() {
            return new PropertyPathTableColumnProvider("lastPaymentAmount",
                    I18n.i18n("Parties.Parties.LastPaymentAmount", "Last payment amount"),
                    Long.class, "quasaraCustomer.lastPaymentAmount", isUserTajnicaQuasara());
        }

        /**
         * Shows the status of the last invoice, typed as OrderStatus.
         */
        private static PropertyPathTableColumnProvider lastInvoiceOrderStatusColumn() {
            return new PropertyPathTableColumnProvider("lastInvoiceOrderStatus",
                    I18n.i18n("Parties.Parties.lastInvoiceOrderStatus", "Last invoice order status"),
                    OrderStatus.class, "quasaraCustomer.lastInvoice.status", false);
        }

        private static PropertyPathTableColumnProvider lastQuotationDateForMaintenanceContractColumn() {
            return new PropertyPathTableColumnProvider("lastQuotationDateForMaintenanceContract",
                    I18n.i18n("Parties.Parties.lastQuotationDateForMaintenanceContract", "Last quotation date for maintenance contract"),
                    Date.class, "quasaraCustomer.lastQuotation.date", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)), false);
        }

        /**
         * Money columns for the last quotation's gross total and total paid. Both are hidden by
         * default.
         */
        private static PropertyPathTableColumnProvider grossTotalForLastQuotationColumn() {
            return new PropertyPathTableColumnProvider("grossTotalForLastQuotation",
                    I18n.i18n("Parties.Parties.GrossTotalForLastQuotationColumn", "Gross total for last quotation"),
                    Money.class, "quasaraCustomer.lastQuotation.grossTotal", null, false);
        }

        private static PropertyPathTableColumnProvider paidTotalForLastQuotationColumn() {
            return new PropertyPathTableColumnProvider("paidTotalForLastQuotation",
                    I18n.i18n("Parties.Parties.PaidTotalForLastQuotationColumn", "Paid total for last quotation"),
                    Money.class, "quasaraCustomer.lastQuotation.totalPaid", null, false);
        }

        private static PropertyPathTableColumnProvider additionalDescription1Column() {
            return new PropertyPathTableColumnProvider("additionalDescription1",
                    I18n.i18n("Parties.Parties.AdditionalDescription1", "Additional description 1"),
                    String.class, "quasaraCustomer.additionalDescription1", null, false);
        }

        private static PropertyPathTableColumnProvider additionalDescription2Column() {
            return new PropertyPathTableColumnProvider("additionalDescription2",
                    I18n.i18n("Parties.Parties.AdditionalDescription2", "Additional description 2"),
                    String.class, "quasaraCustomer.additionalDescription2", null, false);
        }

        private static PropertyPathTableColumnProvider managerReportEnabledFromColumn() {
            return new PropertyPathTableColumnProvider("managerReportEnabledFrom",
                    I18n.i18n("Parties.Parties.ManagerReportEnabledFrom", "Manager report enabled from"),
                    Date.class, "quasaraCustomer.managerReportEnabledFrom", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)), false);
        }

        private static PropertyPathTableColumnProvider managerReportEnabledToColumn() {
            return new PropertyPathTableColumnProvider("managerReportEnabledTo",
                    I18n.i18n("Parties.Parties.ManagerReportEnabledTo", "Manager report enabled to"),
                    Date.class, "quasaraCustomer.managerReportEnabledTo", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)), false);
        }

        /**
         * Reads the quasaraCustomer's validContract property. That value is also what
         * validateParty checks through isValidContract before a delete or join.
         */
        private static PropertyPathTableColumnProvider hasValidContractColumn() {
            return new PropertyPathTableColumnProvider("hasValidContract",
                    I18n.i18n("Parties.Parties.HasValidContract", "Has valid contract"),
                    boolean.class, "quasaraCustomer.validContract", false);
        }

        public static PropertyPathTableColumnProvider postgresqlVersion() {
            return new PropertyPathTableColumnProvider("postgresqlVersion",
                    I18n.i18n("Parties.Parties.postgresqlVersion", "Postgresql version"),
                    String.class, "quasaraCustomer.postgresqlVersion", null, false);
        }

        public static PropertyPathTableColumnProvider operatingSystems() {
            return new PropertyPathTableColumnProvider("operatingSystems",
                    I18n.i18n("Parties.Parties.operatingSystems", "Operating systems"),
                    String.class, "quasaraCustomer.operatingSystems", null, false);
        }

        public static PropertyPathTableColumnProvider operatingPeriod() {
            return new PropertyPathTableColumnProvider("operatingPerios",
                    I18n.i18n("Parties.Parties.operatingPeriod", "Operating period"),
                    String.class, "quasaraCustomer.operatingPeriod", null, false);
        }

        public static PropertyPathTableColumnProvider isFiscalVersionEnabled() {
            return new PropertyPathTableColumnProvider("fiscalVersionEnabled",
                    I18n.i18n("Parties.Parties.hasVersion31", "Has version 3.1"),
                    String.class, "quasaraCustomer.isFiscalVersionEnabled", null, false);
        }

        public static PropertyPathTableColumnProvider canGetFiscalVersion() {
            return new PropertyPathTableColumnProvider("canUpgradeTo30",
                    I18n.i18n("Parties.Parties.canUpgradeToFiscalVersion", "Can upgrade to 3.0.200"),
                    String.class, "quasaraCustomer.canUpgradeTo30", null, false);
        }

        private static PropertyPathTableColumnProvider isBuyingThermalPaper() {
            return new PropertyPathTableColumnProvider("isBuyingThermalPaper",
                    I18n.i18n("Parties.Parites.isBuyingThermalPaper", "Buying therm. paper"),
                    boolean.class, "quasaraCustomer.isBuyingThermalPaper", false);
        }

        private static PropertyPathTableColumnProvider eInvoiceMailRecipients() {
            return new PropertyPathTableColumnProvider("eInvoiceMailRecipients",
                    I18n.i18n("Parties.Parites.eInvoiceEmailRecipients", "eInvoice recipients"),
                    String.class, "quasaraCustomer.eInvoiceMailRecipients", false);
        }
        
        /**
         * Uses the same header key as the customer certificate store column, but reads the related
         * organization's value through quasaraCustomer.
         */
        protected static PropertyPathTableColumnProvider relatedOrganizationPayingForCertificateInStoreColumn() {
            return new PropertyPathTableColumnProvider("relatedOrganizationPayingForCertificateInStore",
                    I18n.i18n("PartiesForm.PayingForCertificateInStoreColumn", "Paying for certificate store"),
                    Boolean.class, "quasaraCustomer.relatedOrganizationPayingForCertificateStore", false);
        }
        
        private static PropertyPathTableColumnProvider relatedOrganizationMgAuthorizeToClaimFursCertificateColumn() {
            return new PropertyPathTableColumnProvider("relatedOrganizationMgAuthorizeToClaimFursCertificate",
                    I18n.i18n("PartiesForm.MgAuthorizeToClaimFursCertificate", "Examplesoft authorized to claim certificate"),
                    Boolean.class, "quasaraCustomer.relatedOrganizationMgAuthorizeToClaimFursCertificate", false);
        }

        /**
         * The two certificate date columns use the short zero-padded date format and are hidden by
         * default.
         */
        protected static PropertyPathTableColumnProvider fursCertificateValidToColumn() {
            return new PropertyPathTableColumnProvider("fursCertificateValidTo",
                    I18n.i18n("PartiesForm.FursCertificateValidTo", "FURS certificate valid to"),
                    Date.class, "quasaraCustomer.fursCertificateValidTo", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)), false);
        }

        protected static PropertyPathTableColumnProvider lastReportedCertificateDateColumn() {
            return new PropertyPathTableColumnProvider("lastReportedCertificateDate",
                    I18n.i18n("PartiesForm.LastReportedCertificateDate", "Last reported certificate valid to date"),
                    Date.class, "quasaraCustomer.lastReportedCertificateDate", 
                    new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)), false);
        }

        /**
         * Shows a Boolean. Default visibility follows isUserTajnicaQuasara().
         */
        private static PropertyPathTableColumnProvider sameNextPeriodicInvoiceDataColumn() {
            return new PropertyPathTableColumnProvider("sameNextPeriodicInvoice",
                    I18n.i18n("Parties.Parties.SameNextPeriodicInvoiceColumn", "Same next periodic invoice"),
                    Boolean.class, "quasaraCustomer.sameNextPeriodicInvoice", isUserTajnicaQuasara());
        }

        private static PropertyPathTableColumnProvider lastOrderDiscountColumn() {
            return new PropertyPathTableColumnProvider("lastOrderDiscount",
                    I18n.i18n("Parties.Parties.LastOrderDiscountColumn", "Last order discount"),
                    Discount.class, "quasaraCustomer.lastOrderDiscount", isUserTajnicaQuasara());
        }
        
        public static PropertyPathTableColumnProvider calculatedBonPasswordColumn() {
            return new PropertyPathTableColumnProvider("calculatedBonPassword",
                    I18n.i18n("Parties.Parties.CalculatedBonPasswordColumn", "BON API password"),
                    Discount.class, "quasaraCustomer.calculatedBonPassword", isUserTajnicaQuasara());
        }
        
        public static PropertyPathTableColumnProvider touristVouchersEnabledColumn() {
            return new PropertyPathTableColumnProvider("touristVouchersEnabled",
                    I18n.i18n("Parties.Parties.TouristVouchersEnabledColumn", "BON API enabled"),
                    Boolean.class, "quasaraCustomer.touristVouchersEnabled", isUserTajnicaQuasara());
        }

        /**
         * Last column factory in this class. Default visibility follows isUserTajnicaQuasara().
         */
        private static PropertyPathTableColumnProvider lastInvoiceSalesAgentNameColumn() {
            return new PropertyPathTableColumnProvider("lastInvoiceSalesAgentName",
                    I18n.i18n("Parties.Parties.lastInvoiceSalesAgentName", "Last invoice sales agent name"),
                    String.class, "quasaraCustomer.lastInvoiceSalesAgentName", isUserTajnicaQuasara());
        }
    }

    /**
     * Edits several selected parties at once. This subclass supplies only the wording of the
     * "select at least two" message and the outer form's table.
     */
    protected class EditMultiplePartiesAction extends EditMultipleRecordsAction {

        /**
         * True for persons, false for organizations. It chooses which message wording is returned.
         */
        private final boolean isPerson;

        public EditMultiplePartiesAction(boolean isPerson) {
            this.isPerson = isPerson;
        }

        @Override
        public String getSelectAtLeastTwoMessage() {
            if (isPerson) {
                return I18n.i18n("Parties.Parties.PleaseSelectAtLeastTwoPersons", "Please select at least two persons.");
            } else {
                return I18n.i18n("Parties.Parties.PleaseSelectAtLeastTwoOrganizations", "Please select at least two organizations.");
            }
        }

        @Override
        public JSuperTable getSuperTable() {
            return PartiesForm.this.superTable;
        }
    }

    /**
     * Sets the dispatch document permission for the customers of all selected parties in one step,
     * after a radio-button choice.
     */
    protected class ChangeDispatchDocumentsAction extends MgAction {

        private final boolean isPerson;

        protected ChangeDispatchDocumentsAction(boolean isPerson) {
            super(ActionGroup.EDIT,
                    I18n.actionI18n(
                            "Parties.Parties.EditMultipleRecords.ChangeDispatchDocumentsAction", "Change document dispatch option"));
            this.isPerson = isPerson;
        }

        @Override
        public void performAction(ActionEvent e) {
            // The two buttons are added in this order, and the dialog offers them in the same
            // order.
            ArrayList<MgRadioButton> radioButtons = new ArrayList<MgRadioButton>();

            MgRadioButton noDispatchDocumentsRadioButton = new MgRadioButton();
            // English default text, with a separate i18n key set for translation.
            noDispatchDocumentsRadioButton.setText("This customer is not allowed to be issued dispatch documents");
            noDispatchDocumentsRadioButton.setZz_i18n("CustomerForm.NoDispatchDocumentsRadioButton");
            radioButtons.add(noDispatchDocumentsRadioButton);

            MgRadioButton unlimitedDispatchDocumentsRadioButton = new MgRadioButton();
            unlimitedDispatchDocumentsRadioButton.setText("This customer can be issued dispatch documents without any limitations");
            unlimitedDispatchDocumentsRadioButton.setZz_i18n("CustomerForm.UnlimitedDispatchDocumentsRadioButton");
            radioButtons.add(unlimitedDispatchDocumentsRadioButton);

            // Returns the button the user picked, or null when the dialog is dismissed without a
            // choice.
            MgRadioButton selected = MgOptionPane.showRadioButtonDialog(PartiesForm.this,
                    I18n.i18n("Parties.Parties.EditMultipleRecords.ChangeDispatchDocumentsAction.DocumentsDispatchOption", "Documents dispatch option"),
                    isPerson ? I18n.i18n("Parties.Parties.EditMultiplePersons.Title", "Change multiple persons")
                    : I18n.i18n("Parties.Parties.EditMultipleOrganizations.Title", "Change multiple organizations"),
                    radioButtons);

            // Without a choice nothing is loaded or changed.
            if (selected != null) {
                List<Party> selectedObjects = getSelectedParties();
                // True only for the "without any limitations" choice. The "not allowed" choice
                // gives false.
                boolean newValue = selected.equals(unlimitedDispatchDocumentsRadioButton);

                // A new session just for this change, closed in the finally block even when
                // loading or committing fails.
                Session session = HibernateUtils.createSession();
                try {
                    // Loads copies of the selected parties into the new session. Changes made to
                    // those copies are the ones that get committed.
                    List<Party> parties = HibernateUtils.loadInSession(session, selectedObjects);
                    Transaction tx = session.beginTransaction();
                    updateParties(newValue, parties);
                    tx.commit();

                    // Applies the same value to the table's own instances and refreshes their
                    // rows, so the table shows the change without a new search.
                    updateParties(newValue, selectedObjects);
                    superTable.updateObjects(selectedObjects);
                } finally {
                    session.close();
                }

            }
        }

        /**
         * Parties without a customer record are skipped. Example: three selected parties, one with
         * no customer, update two customers.
         */
        private void updateParties(boolean newValue, List<Party> parties) {
            for (Party org : parties) {
                Customer customer = org.getCustomer();
                if (customer != null) {
                    customer.setCanBeIssuedDispatchDocument(newValue);
                }
            }
        }
    }
}
