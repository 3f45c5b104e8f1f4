/*
 * Provides a lookup text field for choosing a party from a table of matching rows, plus extra rows
 * to edit the chosen party or create a new one. Typing calls findOptions on the inner
 * MyLookupFieldModel, which runs an HQL query into lightweight PartyDataSummary rows, caches them
 * and narrows them in memory while the search text only grows. Choosing a row stores its summary
 * as the selected item, and getParty later fetches the entity again by id in a session, optionally
 * validating it. The special rows are handled in setSelectedItem and open PartySelectorForm
 * dialogs, after which the cache is dropped so a new party can be found. The model and the cell
 * renderer share lastVipPartyIndex to draw a border at the end of the VIP block, and a transfer
 * handler lets a single dropped party be set on the text field.
 */
package si.quasara.blagajna.order.gui.selectors;

import java.awt.Color;
import java.awt.Component;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.border.Border;

import org.hibernate.Query;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.EditFormDecorator;
import si.quasara.blagajna.common.gui.EditFormDecoratorAdapter;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.TextRenderer;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.party.PartyFilter;
import si.quasara.blagajna.party.PartyUtils;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.GeographicAddressFields;
import si.quasara.blagajna.party.data.common.address.PhoneNumber;
import si.quasara.blagajna.party.data.common.address.PhoneNumberTypeHelper;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.party.gui.AbstractPartyForm;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.DataSummary;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.MgLineBorder;
import si.quasara.common.gui.Validator;
import si.quasara.common.gui.dnd.LocalObjectDataFlavor;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.common.util.TouchScreenUtils;

public class JPartyField extends JLookupTableField {


    // used to indicate that a new party was selected
    public static final String ACTION_COMMAND = "PartySelected";

    /**
     * Components
     */
    private PartySelectorForm partySelectorForm;
    private MgDialog partySelectorDialog;

    /**
     * Other
     */
    private PartyFilter filter;
    /**
     * Copied from the selector form when it reports a selection, and kept until the next selection
     * reported there.
     */
    private boolean isNewParty;
    /**
     * Applied by getParty when validation is requested, and also handed to the selector form on
     * every createSelectorForm call.
     */
    private Validator<Party> validator;
    private boolean addressOfSelectedPartyVisible = true;
    /**
     * When false, query rows of one party with several addresses are merged into a single row that
     * lists every address.
     */
    private boolean showOneEntryForEachAddress = false;

    /**
     * Special rows are compared by reference in setSelectedItem, so each must stay this single
     * final instance.
     */
    private final PartyDataSummary editOption = new SpecialOption(I18n.i18n("JPartyField.EditOption.Text", "<< Edit >>"));
    private final PartyDataSummary createPersonOption = new SpecialOption(I18n.i18n("JPartyField.CreatePersonOption.Text", "<< Add person >>"));
    /**
     * The label depends on whether persons are used; when they are not, this is the only create
     * row addCreateOptions can offer.
     */
    private final PartyDataSummary createOrganizationOption = GlobalSettings.getInstance().isUsePersons() ?
            new SpecialOption(I18n.i18n("JPartyField.CreateOrganizationOption.Text", "<< Add organization >>")) :
            new SpecialOption(I18n.i18n("JPartyField.CreateCustomerOption.Text", "<< Add customer >>"));

    private boolean specialOptionsEnabled = true;
    /**
     * Left out of every option list by id, see shouldIncludePartyInList.
     */
    private Party hiddenParty;
    /**
     * Row index of the last row added before the non-VIP parties, written by findOptions and read
     * by the renderer to draw a border; -1 when there are no VIP parties.
     */
    private int lastVipPartyIndex = -1;
    /**
     * One-shot decorator for the next add-organization dialog; showAddOrganizationDialog prefers
     * it over the text-based decorator and then clears it.
     */
    private EditFormDecorator<AbstractPartyForm<Organization>> editFormDecoratorForNewOrganization;


    public JPartyField() {
        this(PartyFilter.ALL_PARTIES);
    }

    public JPartyField(PartyFilter filter) {
        setTableColumnProviders(createTableColumnProviders());

        setName("JPartyField");
        setActionCommand(ACTION_COMMAND);
        setColumns(25);
        // Shows the summary's name, followed by ", " and its full address when addresses are
        // enabled and the summary has one; a null item shows as empty text.
        setTextRenderer(new TextRenderer() {
            @Override
            public String render(Object item) {
                PartyDataSummary partyDataSummary = (PartyDataSummary) item;
                if (partyDataSummary == null) return "";
                return partyDataSummary.getName() +
                        (isAddressOfSelectedPartyVisible() && partyDataSummary.getAddress() != null ? ", " +
                                partyDataSummary.getAddress().getFullAddress(false) : "");
            }
        });

        // setFilter also installs the lookup model, so the field has no model until this call.
        setFilter(filter);

        // Sorting stays off because findOptions builds a fixed order (edit row, VIP parties, other
        // parties, create rows) and lastVipPartyIndex refers to row positions in that order.
        getTable().getTable().setSortable(false);

        getTextField().setDropMode(DropMode.INSERT);
        // The text field's own handler is wrapped, so ordinary text paste and drop still reach it
        // when the data is not a single local object.
        getTextField().setTransferHandler(new MyTransferHandler(getTextField().getTransferHandler()));
    }


    public boolean isAddressOfSelectedPartyVisible() {
        return addressOfSelectedPartyVisible;
    }

    public void setAddressOfSelectedPartyVisible(boolean addressOfSelectedPartyVisible) {
        this.addressOfSelectedPartyVisible = addressOfSelectedPartyVisible;
    }

    public boolean isShowOneEntryForEachAddress() {
        return showOneEntryForEachAddress;
    }

    public void setShowOneEntryForEachAddress(boolean showOneEntryForEachAddress) {
        this.showOneEntryForEachAddress = showOneEntryForEachAddress;
    }

    public PartyFilter getFilter() {
        return filter;
    }

    public void setFilter(PartyFilter filter) {
        this.filter = filter;

        // The selection and the typed text are read before the model is replaced and put back
        // afterwards, so they survive the swap; the new model starts with an empty cache for the
        // new filter.
        PartyDataSummary selectedPartyDataSummary = (PartyDataSummary) getSelectedItem();
        String currentText = getText();
        setLookupFieldModel(new MyLookupFieldModel());
        setSelectedItem(selectedPartyDataSummary);
        setText(currentText);

        // hide the widget if the filter is ORGANIZATION_UNITS_ONLY and user has only one org. unit
        if (filter == PartyFilter.ORGANIZATION_UNITS_ONLY && Application.isRunning()) {
            // For an empty search this counts the options, leaving out special options such as
            // the edit option shown when a party is selected.
            int unitCount = 0;
            for (Object option : getLookupFieldModel().findOptions("")) {
                if (!isSpecialOption(option)) {
                    unitCount++;
                }
            }
            // With zero or one unit the field is hidden, since there is no choice to make; a user
            // with two units sees it.
            setVisible(unitCount > 1);
        }
    }

    /**
     * Wraps each party into a summary; VIP rows are then listed first in every option list.
     */
    public void setVipParties(Collection<Party> vipParties) {
        setVipPartyDataSummaries(PartyDataSummary.createList(vipParties));
    }

    public void setVipPartyDataSummaries(Collection<PartyDataSummary> vipParties) {
        ((MyLookupFieldModel) getLookupFieldModel()).setVipParties(new ArrayList<>(vipParties));
    }

    @Override
    public boolean isSpecialOption(Object selectedItem) {
        // Only the edit and create rows are SpecialOption instances; party rows never are.
        return selectedItem instanceof SpecialOption;
    }

    /**
     * @return {@code true} if <cite>create customer</cite>- or <cite>edit customer</cite>-options
     * are presented in the list of options
     */
    public boolean isSpecialOptionsEnabled() {
        return specialOptionsEnabled;
    }

    /**
     * Enables or disables <cite>create customer</cite>- or <cite>edit customer</cite>-options
     * in the list of options.
     *
     * @param specialOptionsEnabled If {@code true}, options for creating or editing a customer
     *                              are presented in the list.
     */
    public void setSpecialOptionsEnabled(boolean specialOptionsEnabled) {
        this.specialOptionsEnabled = specialOptionsEnabled;
    }

    @Override
    public void setSelectedItem(Object selectedItem) {
        // Picking a special row never selects it: the edit row opens the edit dialog and keeps the
        // current party, and a create row clears the selection and opens an add dialog prefilled
        // from the typed text.
        if (selectedItem == editOption) {
            showEditDialog();
        } else if (selectedItem == createOrganizationOption) {
            // The text is read before the selection is cleared, so the text the user typed is what
            // prefills the new party.
            String text = getText();
            super.setSelectedItem(null);
            showAddOrganizationDialog(text);
        } else if (selectedItem == createPersonOption) {
            String text = getText();
            super.setSelectedItem(null);
            showAddPersonDialog(text);
        } else {
            super.setSelectedItem(selectedItem);
        }
    }

    protected List<? extends TableColumnProvider> createTableColumnProviders() {
        // The name column highlights matches even for one-character searches and the others do
        // not, in line with the name-prefix-only search used for one character; the phone column
        // entry is null unless the deliveries module is enabled.
        return Arrays.asList(new PropertyPathTableColumnProvider("Name", I18n.i18n("JPartyField.NameColumn", "Name"), String.class, "indentedName", new MyHighlightingCellRenderer(true)),
                new PropertyPathTableColumnProvider("vatIdNumber", I18n.i18n("JPartyField.VatIdColumn", "VAT ID"), String.class, "vatIdNumber", new MyHighlightingCellRenderer(false)),
                GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.DELIVERIES_CHECKOUTS) ? new PropertyPathTableColumnProvider("phoneNumbersString", I18n.i18n("JPartyField.PhoneNumbersColumn", "Phone numbers"), String.class, "phoneNumbersString", new MyHighlightingCellRenderer(false)) : null,
                new PropertyPathTableColumnProvider("Address", I18n.i18n("JPartyField.AddressColumn", "Address"), String.class, "geographicAddresses", new MyHighlightingCellRenderer(false))
        );
    }

    public void setValidator(Validator<Party> validator) {
        this.validator = validator;
    }

    public void showEditDialog() {
        showEditDialog(this);
    }

    public void showEditDialog(JComponent owner) {
        // Edits in a separate session: the party is loaded into it, that session is registered on
        // this field while the dialog runs and the old registration is restored in finally even if
        // the dialog throws; afterwards the edited entity is reloaded into the party's own session
        // and set again, and the new session is always closed.
        Session newSession = HibernateUtils.createSession();
        try {
            // getParty validates, so a party the validator rejects stops the edit with a
            // ValidationException before any dialog opens.
            Party selectedParty = getParty();
            Party partyInNewSession = HibernateUtils.loadInSession(newSession, selectedParty);
            Session origSession = MgWidgetUtils.getSession(this, false);
            try {
                HibernateUtils.registerSession(this, newSession);
                // Clearing the form makes createSelectorForm build a new one in the mode that
                // matches the party type.
                partySelectorForm = null;
                createSelectorForm(selectedParty.isPerson() ? PartySelectorForm.Mode.PERSONS : PartySelectorForm.Mode.ORGANIZATIONS);
                if (selectedParty.isPerson()) {
                    partySelectorForm.showEditPersonDialog(owner, (Person) partyInNewSession);
                } else if (selectedParty.isOrganization()) {
                    partySelectorForm.showEditOrganizationDialog(owner, (Organization) partyInNewSession);
                } else {
                    throw new RuntimeException("selectedParty is neither a Person nor an Organization (it's " + selectedParty + ")");
                }
            } finally {
                HibernateUtils.registerSession(this, origSession);
            }
            Session originalSession = selectedParty.getSession();
            selectedParty = HibernateUtils.reloadInSession(originalSession, partyInNewSession);
            setParty(selectedParty);
        } finally {
            newSession.close();
        }
    }

    public void showAddPersonDialog(String name) {
        // Opens the add-person form prefilled from name, then drops the cached rows so the next
        // search queries again and can find the new person.
        createSelectorForm(PartySelectorForm.Mode.PERSONS);
        partySelectorForm.showAddPersonDialog(getEditFormDecorator(name, Person.class), this);
        refreshModel();
    }

    public void showAddOrganizationDialog(String name) {
        createSelectorForm(PartySelectorForm.Mode.ORGANIZATIONS);
        // The one-shot decorator, when set, replaces the text-based one for this dialog only.
        partySelectorForm.showAddOrganizationDialog((editFormDecoratorForNewOrganization == null)
                ? getEditFormDecorator(name, Organization.class) : editFormDecoratorForNewOrganization, this);
        // Cleared whether or not it was used, so it never affects a later dialog.
        editFormDecoratorForNewOrganization = null;
        refreshModel();
    }

    @NotNull
    private <T extends Party> EditFormDecorator<AbstractPartyForm<T>> getEditFormDecorator(String value, Class<T> clazz) {
        // With the deliveries module enabled and text that PhoneNumberTypeHelper accepts as a
        // Slovenian phone number, the text prefills the new party's phone number; otherwise it
        // prefills the name.
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.DELIVERIES_CHECKOUTS) &&
                PhoneNumberTypeHelper.isSlovenianPhoneNumber(value)) {
            return new PhoneNumberSettingFormDecorator<T>(value);
        } else {
            return new NameSettingFormDecorator<T>(value);
        }
    }

    private void refreshModel() {
        // Only marks the cache stale; the query runs on the next findOptions call.
        getLookupFieldModel().refresh();
    }

    /**
     * Creates the selector form.
     *
     * @param initialMode The mode in which the root PartySelectorForm should be initially set
     */
    private void createSelectorForm(PartySelectorForm.Mode initialMode) {
        // Built once and reused; the persons tab is hidden only for ORGANIZATIONS_ONLY and the
        // organizations tab only for PERSONS_ONLY.
        if (partySelectorForm == null) {
            boolean showPersonsTab = filter != PartyFilter.ORGANIZATIONS_ONLY;
            boolean showOrganizationsTab = filter != PartyFilter.PERSONS_ONLY;
            partySelectorForm = new PartySelectorForm(showPersonsTab, showOrganizationsTab, filter, initialMode, false);
            partySelectorForm.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
            partySelectorForm.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Only a selection action changes the party; any action from the form closes
                    // the dialog if one is open.
                    if ("PartySelected".equals(e.getActionCommand())) {
                        isNewParty = partySelectorForm.isNewParty();
                        // The party is fetched in this field's session, and setParty then turns it
                        // into a summary.
                        setParty(partySelectorForm.getSelectedParty(MgWidgetUtils.getSession(JPartyField.this)));
                    }
                    if (partySelectorDialog != null) {
                        partySelectorDialog.dispose();
                        partySelectorDialog = null;
                    }
                }
            });
            // Touch-screen decoration of this field carries over to the form.
            if (TouchScreenUtils.isDecorated(this)) {
                TouchScreenUtils.decorate(partySelectorForm);
            }
        }

        // Reapplied on every call, so a form built earlier follows later setFilter and
        // setValidator calls.
        partySelectorForm.setFilter(filter);
        partySelectorForm.setValidator(validator);
    }

    private void validateParty(Party selectedParty) {
        // Nothing is checked without a validator or a party.
        if (validator == null || selectedParty == null) {
            return;
        }
        // Refreshed from the database first, so the validator sees stored values rather than those
        // loaded when the row was picked.
        MgWidgetUtils.getSession(this).refresh(selectedParty);
        try {
            validator.validate(selectedParty);
        } catch (ValidationException ex) {
            // Rethrown as a new exception that carries only the localized message.
            throw new ValidationException(ex.getLocalizedMessage());
        }
    }

    public void setParty(Party party) {
        // Loads the party in a short-lived session just long enough to copy its id and display
        // values into a summary, then closes that session; going through setSelectedItem makes
        // this the same path as picking a row.
        Session session = HibernateUtils.createSession();
        try {
            party = HibernateUtils.loadInSession(session, party);
            setSelectedItem(party == null ? null : new PartyDataSummary(party));
        } finally {
            session.close();
        }
    }


    public Party getParty() {
        return getParty(true);
    }

    public Party getParty(Session session) {
        return getParty(true, session);
    }

    public Party getParty(boolean validate) {
        return getParty(validate, MgWidgetUtils.getSession(this));
    }

    public Party getParty(boolean validate, Session session) {
        // The entity is fetched again by the summary's id in the given session, so it belongs to
        // that session; with no selection the result is null.
        PartyDataSummary summary = (PartyDataSummary) getSelectedItem();
        Party party = (summary == null) ? null : summary.getDataObject(session);
        if (validate) {
            validateParty(party);
        }
        return party;
    }

    public boolean isPartySelected() {
        // Special rows never become the selection, so this is true only for a real party.
        return getSelectedItem() != null;
    }

    public boolean isNewParty() {
        return isNewParty;
    }

    protected void setPartyName(String partyName) {
        // Sets only the text, not the selection.
        setText(partyName);
    }

    protected String getPartyName() {
        PartyDataSummary selectedPartyDataSummary = (PartyDataSummary) getSelectedItem();
        return selectedPartyDataSummary == null ? null : selectedPartyDataSummary.getName();
    }

    // ***********************************************************
    // DataField implementation
    // ***********************************************************

    @Override
    public void setData(Object data) {
        setParty((Party) data);
    }

    @Override
    public Object getData() {
        // getParty() validates, so reading the data can throw ValidationException.
        return getParty();
    }

    // ***********************************************************
    // PropertyBoundField implementation
    // ***********************************************************

    @Override
    public void setBoundPropertyValue(Object value) {
        setParty((Party) value);
    }

    @Override
    public Object getBoundPropertyValue() {
        return getParty();
    }

    @Override
    public boolean isModified(Object value) {
        // Compares the party from getParty, fetched and validated, with the given value.
        return ObjectUtils.isDifferent(getBoundPropertyValue(), value);
    }


    public void setHiddenParty(Party hiddenParty) {
        // Matched by id only; set null to list every party again.
        this.hiddenParty = hiddenParty;
    }

    public void setEditFormDecoratorForNextNewOrganization(EditFormDecoratorAdapter<AbstractPartyForm<Organization>> editFormDecoratorAdapter) {
        editFormDecoratorForNewOrganization = editFormDecoratorAdapter;
    }

    public EditFormDecorator<AbstractPartyForm<Organization>> getEditFormDecoratorForNewOrganization() {
        return editFormDecoratorForNewOrganization;
    }

    // ***********************************************************
    // PartyDataSummary class 
    // ***********************************************************

    protected static class PartyDataSummary implements DataSummary<Party> {

        /**
         * Rows keep only the id and display values, not the entity; getDataObject fetches the
         * entity by id when needed.
         */
        private long id;
        private String vatNumber;
        private String name;
        private String code;
        /**
         * Nesting level of an organization unit, used for indenting; 0 for every other row.
         */
        private int depthLevel;
        /**
         * The most recently added address; addAddress overwrites it while addressesStr accumulates
         * every address.
         */
        private GeographicAddressFields address;
        /**
         * Comma-separated text of all added addresses, searched by matches and shown in the
         * address column.
         */
        private String addressesStr = "";
        private String phoneNumbersString = "";
        /**
         * Filled only by the CUSTOMERS_ONLY query; empty for other rows.
         */
        private String cardNumber = "";

        public PartyDataSummary(Party party) {
            this(party, 0);
        }

        public PartyDataSummary(Party party, int depthLevel) {
            // Takes only the party's default address, so a summary built from an entity lists at
            // most one address.
            this(party.getId(), party.getVatNumber(), party.getName(), party.getCode(), party.getDefaultAddress() == null ? null : party.getDefaultAddress().getFields(), party.getPhoneNumbersString());
            this.depthLevel = depthLevel;
        }

        /**
         * The HQL select targets this form for every filter except CUSTOMERS_ONLY, which passes
         * the card number to the seven-argument form.
         */
        public PartyDataSummary(long id, String vatNumber, String name, String code, GeographicAddressFields address, String phoneNumbersString) {
            this(id, vatNumber, name, code, address, phoneNumbersString, "");
        }

        public PartyDataSummary(long id, String vatNumber, String name, String code, GeographicAddressFields address, String phoneNumbersString, String cardNumber) {
            this.id = id;
            this.vatNumber = vatNumber;
            this.name = name;
            this.code = code;
            this.phoneNumbersString = phoneNumbersString;
            this.cardNumber = cardNumber;

            // A null address leaves address null and addressesStr empty.
            if (address != null) {
                addAddress(address);
            }
        }

        public void addAddress(GeographicAddressFields address) {
            // Replaces address even with null, while the text only grows: adding A and then B
            // gives "A, B"; a null address leaves the text unchanged.
            this.address = address;

            if (address != null) {
                if (addressesStr != null && !addressesStr.isEmpty()) {
                    addressesStr += ", " + address.getFullAddress(false);
                } else {
                    addressesStr = address.getFullAddress(false);
                }
            }
        }

        public void addPhoneNumber(String number) {
            // While the list is still null the number replaces it, even when null; otherwise a
            // null number is ignored and others are appended after ", ".
            if (phoneNumbersString == null) {
                phoneNumbersString = number;
            } else if (number != null) {
                phoneNumbersString += ", " + number;
            }
        }

        public String getName() {
            return name;
        }

        public String getCode() {
            return code;
        }

        public int getDepthLevel() {
            return depthLevel;
        }

        public String getIndentedName() {
            // Four spaces per level, so depth 2 puts eight spaces before the name.
            return StringUtils.leftPad("", 4 * depthLevel, ' ') + name;
        }

        public GeographicAddressFields getAddress() {
            return address;
        }

        public String getCardNumber() {
            return cardNumber;
        }

        boolean hasSameAddress(PartyDataSummary summary) {
            // Two missing addresses count as the same; one missing address never matches a present
            // one; otherwise GeographicAddressFields.equals decides.
            if (address == null) {
                if (summary.address == null)
                    return true;
                else
                    return false;
            } else {
                if (summary.address == null)
                    return false;
            }
            return address.equals(summary.address);
        }

        @Override
        public Party getDataObject(Session session) {
            // With a null session a temporary one is opened and closed here, so the returned
            // entity is detached from it; persons are fetched again as Person so callers can cast,
            // and an unknown id yields null.
            boolean sessionIsMine = session == null;
            session = sessionIsMine ? HibernateUtils.createSession() : session;
            try {
                Party party = (Party) session.get(Party.class, id);
                if (party != null && party.isPerson()) {
                    return (Person) session.get(Person.class, id);
                }
                return party;
            } finally {
                if (sessionIsMine) {
                    session.close();
                }
            }
        }

        public Class<Party> getDataClass() {
            return Party.class;
        }

        @Override
        public void update(Party object) {
        }

        public String getGeographicAddresses() {
            return addressesStr;
        }

        public long getId() {
            return id;
        }

        public String getVatIdNumber() {
            return vatNumber;
        }

        public static List<PartyDataSummary> createList(Collection<Party> parties) {
            List<PartyDataSummary> list = new ArrayList<>();
            for (Party party : parties) {
                list.add(new PartyDataSummary(party));
            }
            return list;
        }

        @Override
        public boolean equals(Object o) {
            // Equality and hash use only the id, so rows of one party with different addresses are
            // equal; getNonVipParties relies on this to drop every row of a VIP party, not only
            // identical ones.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PartyDataSummary that = (PartyDataSummary) o;

            if (id != that.id) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit id into an int the same way Long.hashCode does.
            return (int) (id ^ (id >>> 32));
        }

        public String getPhoneNumbersString() {
            return phoneNumbersString;
        }
    }

    private static class SpecialOption extends PartyDataSummary {
        public SpecialOption(String text) {
            // Special rows carry id 0, no address and their label as name; isSpecialOption tells
            // them apart by type.
            super(0, null, text, "", null, "");
        }
    }


    // ***********************************************************
    // MyLookupFieldModel class
    // ***********************************************************

    private class MyLookupFieldModel implements OptimizedLookupFieldModel {

        /**
         * The list of VIP parties.
         */
        private List<PartyDataSummary> vipParties = new ArrayList<>();

        /**
         * Cached query result, null before the first search and after refresh; findOptions filters
         * it in memory.
         */
        private List<PartyDataSummary> allParties;
        /**
         * Session used for the cached query; a different session on this field forces a new query.
         */
        private Session session;
        /**
         * Search text of the cached query; newQueryRunIsNeeded uses it to decide whether the cache
         * still covers a new search.
         */
        private String lastSearchStringUsedInQuery = "";

        @Override
        public List findOptions(String searchString) {
            // Rows follow a fixed order: the edit row (empty search, party selected, special
            // options on and the EDIT_PARTY privilege), VIP parties, remaining parties, then
            // create rows; with VIP parties V1 and V2, an empty search and a selection, rows start
            // Edit, V1, V2, so lastVipPartyIndex is 2.
            if (newQueryRunIsNeeded(searchString)) {
                // Remembered so newQueryRunIsNeeded can notice when the field switches to another
                // session.
                session = MgWidgetUtils.getSession(JPartyField.this);
                allParties = getPartyDataSummaries(filter, searchString);
            }
            List<PartyDataSummary> list = new ArrayList<PartyDataSummary>();
            if (searchString.isEmpty() && isPartySelected() && specialOptionsEnabled && User.currentUser().hasPrivilege(Privilege.EDIT_PARTY)) {
                list.add(editOption);
            }
            addParties(searchString, list, vipParties);
            // Index of the last row added so far; if no VIP party matched the search, it points at
            // the edit row or is -1.
            lastVipPartyIndex = vipParties.isEmpty() ? -1 : list.size() - 1;
            addParties(searchString, list, getNonVipParties(allParties, vipParties));
            if (specialOptionsEnabled) {
                addCreateOptions(list);
            }
            return list;
        }

        private List<PartyDataSummary> getNonVipParties(List<PartyDataSummary> allParties, List<PartyDataSummary> vipParties) {
            // Copies and removes by equals, that is by id, so a VIP party is not listed again
            // among the other parties.
            List<PartyDataSummary> otherParties = new ArrayList<>(allParties.size());
            otherParties.addAll(allParties);
            otherParties.removeAll(vipParties);
            return otherParties;
        }

        private void addParties(String searchString, List<PartyDataSummary> list, List<PartyDataSummary> parties) {
            for (PartyDataSummary partyDataSummary : parties) {
                if (shouldIncludePartyInList(searchString, partyDataSummary)) {
                    list.add(partyDataSummary);
                }
            }
        }

        public List<PartyDataSummary> getVipParties() {
            return vipParties;
        }

        public void setVipParties(List<PartyDataSummary> vipParties) {
            assert vipParties != null : "vipParties should not be null";
            this.vipParties = vipParties;
        }

        private boolean shouldIncludePartyInList(String searchString, PartyDataSummary partyDataSummary) {
            // A row is kept when the search is empty or matches it and it is not the hidden party;
            // with hidden party id 5, every row with id 5 is dropped.
            return (searchString.isEmpty() || matches(partyDataSummary, searchString)) && (hiddenParty == null || partyDataSummary.getId() != hiddenParty.getId());
        }

        private boolean newQueryRunIsNeeded(String searchString) {
            Session session = MgWidgetUtils.getSession(JPartyField.this);
            // The cache is reused only when its search text lies inside the new text, so its rows
            // are a superset of the new matches: cached "ab" serves "abc", while "ac" queries
            // again; an empty cached search serves any text until refresh. A one-character cache
            // always queries again, because that query matched name prefixes only and misses rows
            // found by code, VAT number, phone or address.
            return allParties == null
                    || session != this.session
                    || lastSearchStringUsedInQuery.length() == 1
                    || !searchString.contains(lastSearchStringUsedInQuery);
        }

        @Override
        public boolean willBeImmediate(String searchString) {
            // Tells the field whether options come from the cache without running a query.
            return !newQueryRunIsNeeded(searchString);
        }

        private void addCreateOptions(List<PartyDataSummary> list) {
            // Create-organization is offered for the five listed filters, and create-person only
            // when persons are in use and the filter is one of three; CUSTOMERS_ONLY, for example,
            // gets neither.
            if (Arrays.asList(
                    PartyFilter.ALL_PARTIES,
                    PartyFilter.CONSIGNEES_ONLY,
                    PartyFilter.CONSIGNERS_ONLY,
                    PartyFilter.ORGANIZATIONS_ONLY,
                    PartyFilter.DISPATCH_PARTIES_ONLY
            ).contains(getFilter())) {
                list.add(createOrganizationOption);
            }

            if (GlobalSettings.getInstance().isUsePersons() &&
                    Arrays.asList(
                    PartyFilter.ALL_PARTIES,
                    PartyFilter.PERSONS_ONLY,
                    PartyFilter.DISPATCH_PARTIES_ONLY
            ).contains(getFilter())) {
                list.add(createPersonOption);
            }
        }

        private List<PartyDataSummary> getPartyDataSummaries(PartyFilter filter, String searchString) {
            // Recorded before querying, so later searches are compared with this text.
            lastSearchStringUsedInQuery = searchString;
            if (filter == PartyFilter.ORGANIZATION_UNITS_ONLY) {
                // Organization units ignore the search text here: every unit of the current user
                // is returned with its depth and filtered later by addParties.
                Map<Party, Integer> map = PartyUtils.getOrgUnitToSubLevelMap(Party.defaultParty());
                List<PartyDataSummary> list = new ArrayList<>(map.size());
                for (Map.Entry<Party, Integer> entry : map.entrySet()) {
                    if (User.currentUser().getOrganizationUnits().contains(entry.getKey())) {
                        list.add(new PartyDataSummary(entry.getKey(), entry.getValue()));
                    }
                }
                return list;
            }

            // The switch picks the entity the rows come from, with the party aliased p, and any
            // extra condition; ALL_PARTIES and the supplier, consigner and consignee filters keep
            // Party p and get their conditions further down.
            String from = "Party p";
            String whereCondition = null;
            String orSearchCondition = null;
            switch (filter) {
                case ALL_PARTIES:
                case SUPPLIERS_ONLY:
                case CONSIGNERS_ONLY:
                case CONSIGNEES_ONLY:
                    break;
                case ORGANIZATIONS_ONLY:
                    from = "Organization p";
                    break;
                case PERSONS_ONLY:
                    from = "Person p";
                    break;
                case CUSTOMERS_ONLY:
                    from = "Customer c LEFT JOIN c.party p";
                    orSearchCondition = "OR lower(c.cardNumber) LIKE lower(:searchString) ";
                    break;
                case CUSTOMERS_ONLY_WITHOUT_CARD:
                    from = "Customer c LEFT JOIN c.party p";
                    break;
                case USERS_ONLY:
                    from = "User u LEFT JOIN u.party p";
                    break;
                case DISPATCH_PARTIES_ONLY:
                    whereCondition = "canBeIssuedDispatchDocument";
                    break;
                case REPRESENTATION_RECIPIENTS_ONLY:
                    from = "Customer c JOIN c.party p";
                    whereCondition = "c.canBeIssuedRepresentation";
                    break;
            }
            // Reads the field, not the local declared below: the remembered session is used when
            // there is one, otherwise a temporary one is opened here and closed in finally.
            boolean sessionIsMine = session == null;
            Session session = this.session == null ? HibernateUtils.createSession() : this.session;
            List<PartyDataSummary> list;
            try {

                // Addresses and phone numbers are both left-joined, so each row is one party with
                // one address and one number: two addresses and two numbers give four rows, and a
                // party with neither still appears with nulls. PERSONS_ONLY and USERS_ONLY keep
                // only STANDARD persons; other filters leave out persons of the type named in the
                // subquery.
                String hql = "SELECT new si.quasara.blagajna.order.gui.selectors.JPartyField$PartyDataSummary(" +
                        "p.id, p.vatNumber, p.name, p.code, ga.fields, pn.number" +
                        (filter == PartyFilter.CUSTOMERS_ONLY ? ", c.cardNumber" : "") +
                        ") " +
                        "FROM " + from +
                        " LEFT JOIN p.geographicAddresses ga " +
                        "LEFT JOIN p.phoneNumbers pn " +
                        "WHERE p.deleted = false " +
                        (filter == PartyFilter.USERS_ONLY ? "AND u.deleted = false " : "") +
                        "AND " + (filter != PartyFilter.PERSONS_ONLY && filter != PartyFilter.USERS_ONLY ?
                        "p.id NOT IN (SELECT ps.id FROM Person ps WHERE ps.personType = 'QUASARA') " :
                        "p.personType = 'STANDARD' ") +
                        (whereCondition == null ? "" : "AND " + whereCondition + " = true") + " " +
                        (filter == PartyFilter.CONSIGNEES_ONLY ? "AND p IN (SELECT c.party FROM Consignee c) " : "") +
                        (filter == PartyFilter.CONSIGNERS_ONLY ? "AND p IN (SELECT c.party FROM Consigner c) " : "") +
                        (filter == PartyFilter.SUPPLIERS_ONLY ? "AND p IN (SELECT s.party FROM Supplier s) " : "") +
                        (filter == PartyFilter.CUSTOMERS_ONLY_WITHOUT_CARD ? "AND TRIM(c.cardNumber) = '' " : "");
                if (!searchString.isEmpty()) {
                    // One character matches only the start of the name; longer text matches
                    // anywhere in code, name, VAT number, phone, the comma-joined address and, for
                    // CUSTOMERS_ONLY, the card number.
                    if (searchString.length() == 1) {
                        hql += "AND (    lower(p.name) LIKE lower(:searchString) ) ";
                    } else {
                        hql += "AND (    lower(p.code) LIKE lower(:searchString) " +
                                "    OR lower(p.name) LIKE lower(:searchString) " +
                                "    OR lower(p.vatNumber) LIKE lower(:searchString) " +
                                "    OR lower(pn.number) LIKE lower(:searchString) " +
                                (orSearchCondition == null ? "" : orSearchCondition) +
                                "    OR lower(ga.fields.addressLine||','||ga.fields.additionalAddressLine||','||ga.fields.post.zipCode||' '||ga.fields.post.city||','||ga.fields.state) LIKE lower(:searchString) ) ";
                    }
                }
                // Ordering by id and address keeps all rows of one party together and rows of one
                // address together, which both merge passes below depend on.
                hql += "ORDER BY p.name, p.id, ga.id";

                Query query = session.createQuery(hql);
                if (!searchString.isEmpty()) {
                    if (searchString.length() == 1) {
                        // For "a" the pattern is "a%", for "ana" it is "%ana%"; lower on both
                        // sides makes matching case-insensitive.
                        query.setParameter("searchString", searchString + "%");
                    } else {
                        query.setParameter("searchString", "%" + searchString + "%");
                    }
                }

                list = query.list();
            } finally {
                if (sessionIsMine) {
                    session.close();
                }
            }
            // Numbers merge first within each party and address, then addresses merge unless each
            // address stays a row: rows (A,X),(A,Y),(B,X),(B,Y) become (A,"X, Y"),(B,"X, Y") and
            // then one row with addresses "A, B".
            mergePhoneNumbers(list);
            if (!showOneEntryForEachAddress) {
                PartyDataSummary previousDataSummary = null;
                Iterator<PartyDataSummary> it = list.iterator();
                while (it.hasNext()) {
                    PartyDataSummary partyDataSummary = it.next();
                    if (previousDataSummary != null &&
                            previousDataSummary.getId() == partyDataSummary.getId()) {
                        GeographicAddressFields address = partyDataSummary.getAddress();
                        previousDataSummary.addAddress(address);
                        // Removing through the iterator keeps the first row of each party, whose
                        // address field ends up holding the last merged address.
                        it.remove();
                    } else {
                        previousDataSummary = partyDataSummary;
                    }
                }
            }
            return list;
        }

        private void mergePhoneNumbers(List<PartyDataSummary> list) {
            // Collapses adjacent rows with the same id and address into the first one, appending
            // each phone number not yet in its comma-separated list.
            PartyDataSummary previousDataSummary = null;
            Iterator<PartyDataSummary> it = list.iterator();
            while (it.hasNext()) {
                PartyDataSummary partyDataSummary = it.next();
                if (previousDataSummary != null
                        && previousDataSummary.getId() == partyDataSummary.getId()
                        && previousDataSummary.hasSameAddress(partyDataSummary)) {
                    String phoneNumbersString = previousDataSummary.getPhoneNumbersString();
                    String phoneNumbersString1 = partyDataSummary.getPhoneNumbersString();
                    // A number already listed, which the cross join repeats once per address, is
                    // skipped.
                    if (phoneNumbersString == null || !Arrays.asList(phoneNumbersString.split(", ")).contains(phoneNumbersString1)) {
                        previousDataSummary.addPhoneNumber(phoneNumbersString1);
                    }
                    it.remove();
                } else {
                    previousDataSummary = partyDataSummary;
                }
            }
        }

        private boolean matches(PartyDataSummary partyDataSummary, String searchString) {
            // In-memory counterpart of the query condition for filtering cached rows: one
            // character checks only the name prefix, longer text is tested against each field
            // through StringUtils.matches.
            searchString = searchString.toLowerCase();

            if (searchString.length() == 1) {
                return partyDataSummary.getName() != null && partyDataSummary.getName().toLowerCase().startsWith(searchString);
            }
            return StringUtils.matches(searchString, partyDataSummary.getCode())
                    || StringUtils.matches(searchString, partyDataSummary.getName())
                    || StringUtils.matches(searchString, partyDataSummary.getVatIdNumber())
                    || StringUtils.matches(searchString, partyDataSummary.getPhoneNumbersString())
                    || StringUtils.matches(searchString, partyDataSummary.getGeographicAddresses())
                    || StringUtils.matches(searchString, partyDataSummary.getCardNumber());
        }

        @Override
        public void refresh() {
            // Only the cache is dropped; VIP parties stay.
            allParties = null;
        }
    }


    private class MyHighlightingCellRenderer extends JLookupTableField.HighlightingCellRenderer {

        /**
         * True only for the name column, the one a one-character search matches.
         */
        private final boolean highlightWhenSearchStringIsOnlyASingleCharacter;
        private Border defaultBorder;
        private final MgLineBorder lastVipPartyBorder = new MgLineBorder(Color.BLACK, 1, false, false, true, false);

        private MyHighlightingCellRenderer(boolean highlightWhenSearchStringIsOnlyASingleCharacter) {
            this.highlightWhenSearchStringIsOnlyASingleCharacter = highlightWhenSearchStringIsOnlyASingleCharacter;
        }

        @Override
        protected String highlightText(String text, String highlight) {
            // Searching "a" highlights names only, while searching "ab" highlights every column.
            if (!highlightWhenSearchStringIsOnlyASingleCharacter && highlight.length() <= 1) {
                return text;
            }
            return super.highlightText(text, highlight);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

            JComponent component = (JComponent) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (defaultBorder == null) {
                // Captured from the first rendered component and put back on every row other than
                // the VIP boundary row.
                defaultBorder = component.getBorder();
            }

            // Marks the end of the VIP block at the row findOptions recorded.
            component.setBorder(row == lastVipPartyIndex ? lastVipPartyBorder : defaultBorder);

            return component;
        }
    }

    // ***********************************************************
    // MyTransferHandler class
    // ***********************************************************

    private class MyTransferHandler extends TransferHandler {

        public TransferHandler parentTransferHandler;

        public MyTransferHandler(TransferHandler parentTransferHandler) {
            this.parentTransferHandler = parentTransferHandler;
        }

        @Override
        public boolean canImport(TransferSupport support) {
            try {
                if (support.isDataFlavorSupported(LocalObjectDataFlavor.GENERIC)) {
                    Object object = support.getTransferable().getTransferData(LocalObjectDataFlavor.GENERIC);
                    if (object instanceof List) {
                        List list = (List) object;
                        return list.size() == 1;
                    }
                }
            } catch (UnsupportedFlavorException ex) {
            } catch (IOException ex) {
            }

            return parentTransferHandler.canImport(support);
        }

        @Override
        public boolean importData(TransferSupport support) {
            try {
                if (support.isDataFlavorSupported(LocalObjectDataFlavor.GENERIC)) {
                    Object object = support.getTransferable().getTransferData(LocalObjectDataFlavor.GENERIC);
                    if (object instanceof List) {
                        List list = (List) object;
                        if (list.size() != 1) return false;
                        Object o = list.get(0);
                        if (o instanceof PartyDataSummary) {
                            PartyDataSummary partyDataSummary = (PartyDataSummary) o;
                            Session session = HibernateUtils.createSession();
                            try {
                                JPartyField.this.setParty(partyDataSummary.getDataObject(session));
                            } finally {
                                session.close();
                            }
                            return true;
                        }
                        if (o instanceof Party) {
                            Party party = (Party) o;
                            JPartyField.this.setParty(party);
                            return true;
                        }
                    }
                }
            } catch (UnsupportedFlavorException ex) {
            } catch (IOException ex) {
            }

            return parentTransferHandler.importData(support);
        }
    }


    /**
     * Prefills the new party's name with the typed text in the after-update step; the before step
     * does nothing.
     */
    private class NameSettingFormDecorator<PARTY extends Party> implements EditFormDecorator<AbstractPartyForm<PARTY>> {
        private String name;

        public NameSettingFormDecorator(String name) {
            this.name = name;
        }

        @Override
        public void decorateBeforeUpdateForm(AbstractPartyForm<PARTY> partyForm) {
        }

        @Override
        public void decorateAfterUpdateForm(AbstractPartyForm<PARTY> partyForm) {
            partyForm.setPartyName(name);
        }
    }

    /**
     * Prefills the new party with the typed text as its only phone number in the after-update
     * step; the before step does nothing.
     */
    private class PhoneNumberSettingFormDecorator<PARTY extends Party> implements EditFormDecorator<AbstractPartyForm<PARTY>> {
        private String phoneNumber;

        public PhoneNumberSettingFormDecorator(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        @Override
        public void decorateBeforeUpdateForm(AbstractPartyForm<PARTY> partyForm) {
        }

        @Override
        public void decorateAfterUpdateForm(AbstractPartyForm<PARTY> partyForm) {
            partyForm.setPhoneNumbers(Collections.singleton(new PhoneNumber(phoneNumber)));
        }
    }
}
