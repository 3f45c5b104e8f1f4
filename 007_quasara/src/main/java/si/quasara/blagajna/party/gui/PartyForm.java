/*
 * PartyForm edits one party, a person or an organization, in one of two modes fixed at
 * construction. In POS mode a single PosPartyForm holds the whole edit. In manager mode a tabbed
 * pane holds the basic data plus tabs switched on by module settings and by the roles ticked in
 * the basic-data tab. updateForm pushes the party and the clone flag into each sub-form built so
 * far; updateData reads them back inside one Hibernate transaction, adds or drops role objects,
 * reconciles relationships and addresses, then saves and commits. Lazy tabs leave their form
 * fields null until first shown, and updateData relies on the address sets and snapshot that
 * updateForm prepares.
 */
package si.quasara.blagajna.party.gui;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.hibernate.Transaction;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.attachment.data.AttachmentTarget;
import si.quasara.blagajna.attachment.data.HasAttachments;
import si.quasara.blagajna.attachment.gui.AttachmentsForm;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.ProtelValidator;
import si.quasara.blagajna.common.data.CustomPropertyTarget;
import si.quasara.blagajna.common.data.CustomPropertyTargetType;
import si.quasara.blagajna.common.gui.AbstractStandaloneEditForm;
import si.quasara.blagajna.common.gui.ComponentFactory;
import si.quasara.blagajna.common.gui.CustomPropertiesForm;
import si.quasara.blagajna.common.gui.JSuperTabbedPane;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.crm.CasesForm;
import si.quasara.blagajna.externalservices.ExternalERPServiceFactory;
import si.quasara.blagajna.party.PartyRoleTypeManager;
import si.quasara.blagajna.party.data.common.Consignee;
import si.quasara.blagajna.party.data.common.Consigner;
import si.quasara.blagajna.party.data.common.Customer;
import si.quasara.blagajna.party.data.common.EInvoiceOption;
import si.quasara.blagajna.party.data.common.HardcodedPartyRoleType.HardcodedPartyRoleTypeType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartyRelationship;
import si.quasara.blagajna.party.data.common.PartyRelationshipWrapper;
import si.quasara.blagajna.party.data.common.PartyRole;
import si.quasara.blagajna.party.data.common.PartyRoleType;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.common.Supplier;
import si.quasara.blagajna.party.data.common.address.ElectronicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressFields;
import si.quasara.blagajna.party.data.common.address.PhoneNumber;
import si.quasara.blagajna.user.gui.user.UserFormBundle;
import si.quasara.common.UserException;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Generic over the party type so getBasicsForm can return a basics form typed to the same PARTY
 * the caller edits.
 */
public class PartyForm<PARTY extends Party> extends AbstractPartyForm<PARTY> {

    /**
     * Exists only in manager mode; in POS mode it stays null, so methods reached from both modes
     * test isPosMode before touching it.
     */
    private JSuperTabbedPane tabbedPane;
    private PartyBasicsForm<PARTY> basicsForm;
    private PersonPhotoForm photoForm;
    private RelationshipsForm relationshipsForm;
    private PartyDocumentsForm partyDocumentsForm;
    private CustomPropertiesForm customPropertiesForm;
    private PartyStatisticsForm partyStatisticsForm;
    private AttachmentsForm attachmentsForm;
    private CasesForm casesForm;
    /**
     * Holds one custom-properties form per role type that has a custom-property target.
     * getCustomPropertiesForm fills it, and removePartyRoleCustomPropertiesForms empties it and
     * drops its tabs at the start of every updateForm.
     */
    private Map<PartyRoleType, CustomPropertiesForm> partyRoleTypeToCustomPropertiesFormMap = new HashMap<>();
    /**
     * For a new or cloned party these three sets start empty in updateForm and collect entries
     * until updateData copies them into the new party; for an existing party they are the party's
     * own collections.
     */
    private Set<GeographicAddress> geographicAddresses;
    private Set<ElectronicAddress> electronicAddresses;
    private Set<PhoneNumber> phoneNumbers;
    /**
     * Copies of each loaded address's fields, keyed by address id, taken in updateForm; updateData
     * compares live fields against them to find changed addresses.
     */
    private Map<Long, GeographicAddressFields> originalGeographicAddressesMap = new HashMap<>();
    /**
     * Set only in createTabbedPane, so it stays false in POS mode; it picks the person or
     * organization wording of the title and the custom-property and attachment targets.
     */
    private boolean isPersonForm;
    /**
     * Built on first use by getUserFormBundle, so null means the user role was never enabled in
     * this form.
     */
    private UserFormBundle userFormBundle;
    /**
     * Built on first use by getCustomerForm; null means the customer tab was never needed.
     */
    private CustomerForm customerForm;
    /**
     * Built only when the default party is Quasara. Every use checks for null.
     */
    private QuasaraCustomerForm quasaraCustomerForm = Party.defaultParty().isQuasara() ? new QuasaraCustomerForm() : null;
    private ConsigneeForm consigneeForm;
    private PosPartyForm<PARTY> posPartyForm;
    /**
     * True when the main window is not in manager menu mode; decided once in the constructor and
     * never changed.
     */
    private boolean isPosMode;
    /**
     * Optional owning list; null when the form is opened on its own, as in showStandaloneForm.
     */
    private PartiesForm parentPartiesForm;
    
    /**
     * Convenience constructor for a form that has no owning party list.
     */
    public PartyForm(boolean isPerson) {
        this(isPerson, null);
    }
    
    public PartyForm(boolean isPerson, PartiesForm parentPartiesForm) {
        // The title gets an empty name here and is refilled with the real name by updateForm.
        super(isPerson ? I18n.i18n("PersonForm.Title", "Person: {0}", "") :
                I18n.i18n("OrganizationForm.Title", "Organization: {0}", ""));
        this.isPerson = isPerson;
        this.parentPartiesForm = parentPartiesForm;
        // The mode is read from the main window once, so the form must be rebuilt if that window
        // switches menu mode.
        isPosMode = !Application.getMainWindow().isManagerMenuMode();
        
        if (isPosMode) {
            posPartyForm = new PosPartyForm(isPerson);
            add(posPartyForm);
        } else {
            createTabbedPane(isPerson);
            add(tabbedPane);
        }
        
        // An organization opened from a party list hides the list's navigation panel;
        // showStandaloneForm does the same for organizations.
        if (parentPartiesForm != null && !isPerson) {
            parentPartiesForm.setNavigationPanelVisible(false);
        }
    }
    
    /**
     * Left empty, so this form adds no buttons beyond those of its container.
     */
    @Override
    public void addAdditionalButtons(JPanel leftPanel, JPanel rightPanel) {
        // not implemented
    }
    
    /**
     * Builds the manager-mode tabs. Basic data always sits at index 0 and the optional tabs follow
     * in the order added here. Role tabs added later are inserted at index 1, directly after Basic
     * data.
     */
    private void createTabbedPane(boolean isPerson) {
        tabbedPane = new JSuperTabbedPane();
        tabbedPane.putClientProperty("TouchScreenDecorationAllowed", Boolean.FALSE);
        tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        
        basicsForm = new PartyBasicsForm(isPerson);
        isPersonForm = isPerson;
        customPropertiesForm = new CustomPropertiesForm(isPersonForm ? CustomPropertyTargetType.PERSON : CustomPropertyTargetType.ORGANIZATION);
        // The photo tab exists only for persons, and only when the person-photo module is enabled.
        photoForm = isPerson && GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.PERSON_PHOTOS) ? new PersonPhotoForm() : null;
        
        tabbedPane.addTab(I18n.i18n("Party.BasicsForm.Title", "Basic data"), basicsForm);
        // Fires when a role is ticked or unticked in the basic-data tab. Each helper compares the
        // tab's current presence with the role state and acts only on a mismatch, so a repeated
        // event changes nothing. Because every helper inserts at index 1, the helper that runs
        // last puts its tab nearest to Basic data.
        basicsForm.addPropertyChangeListener("roleEnabled", new PropertyChangeListener() { @Override
            public void propertyChange(PropertyChangeEvent evt) {
                addOrRemoveUserTabs();
                addOrRemoveCustomerTab();
                if (quasaraCustomerForm != null) {
                    addOrRemoveQuasaraCustomerTab();
                }
                addOrRemoveConsigneeTab();
                addOrRemoveRoleCustomPropertiesTabs();
            } });
        
        if (GlobalSettings.getInstance().isEnableCustomerSupplierConnections()) {
            tabbedPane.addLazyTab(
                    I18n.i18n("Party.Relationships.Title", "Party relationships"),
                    new ComponentFactory<RelationshipsForm>() {
                @Override
                public RelationshipsForm createComponent() {
                    // Stored in the field so updateForm, updateData and isModified can reach the
                    // form once the tab has been opened.
                    relationshipsForm = new RelationshipsForm();
                    // A clone gets no party, so the source party's relationships are not shown as
                    // if they belonged to the copy.
                    relationshipsForm.setParty(isClone ? null : data);
                    return relationshipsForm;
                }
            });
        }
        
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.CRM)) {
            ComponentFactory<CasesForm> casesFormFactory = new ComponentFactory<CasesForm>() {
                @Override
                public CasesForm createComponent() {
                    casesForm = new CasesForm();
                    // Loaded from the current data when the tab is first opened; later updateForm
                    // calls refresh it through the casesForm field.
                    casesForm.updateForm(data);
                    return casesForm;
                }
            };
            tabbedPane.addLazyTab(I18n.i18n("PartyForm.CasesTab", "Zadeve"), casesFormFactory);
        }
        
        if (photoForm != null) {
            tabbedPane.addTab(photoForm.getTitle(), photoForm);
        }
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.ATTACHMENTS)) {
            tabbedPane.addLazyTab(
                    AttachmentsForm.getFormTitle(),
                    new ComponentFactory<AttachmentsForm>() { @Override public AttachmentsForm createComponent() {
                        attachmentsForm = new AttachmentsForm(
                                isPersonForm ? AttachmentTarget.PERSON : AttachmentTarget.ORGANIZATION);
                        // The cast requires the edited party to implement HasAttachments;
                        // otherwise it throws ClassCastException when the tab is first opened.
                        attachmentsForm.updateForm((HasAttachments) data);

                        return attachmentsForm;
                    } });
        }
        // When the target type defines no custom properties, the field is set to null so every
        // later null check skips this form.
        if (customPropertiesForm.containsProperties()) {
            tabbedPane.addTab(customPropertiesForm.getTitle(), customPropertiesForm);
        } else {
            customPropertiesForm = null;
        }
        
        // On each tab switch the title is rebuilt from the name as typed, and the relationships
        // tab receives that name, so both reflect unsaved edits.
        tabbedPane.addChangeListener(new ChangeListener() { @Override
            public void stateChanged(ChangeEvent e) {
                updateDialogTitle();
                if (relationshipsForm != null && tabbedPane.getSelectedComponent() == relationshipsForm) {
                    relationshipsForm.setFullPartyName(basicsForm.getPartyName());
                }
            } });
    }
    
    /**
     * The bundle's first component stands for the whole pair when checking whether the user tabs
     * are shown. On a mismatch the two tabs go in at indexes 1 and 2, keeping Basics before
     * Options, or every bundle component is removed.
     */
    private void addOrRemoveUserTabs() {
        boolean currentlyAdded = userFormBundle != null && tabbedPane.indexOfComponent(userFormBundle.getComponents().get(0)) != -1;
        if (currentlyAdded == isRoleEnabled(HardcodedPartyRoleTypeType.USER)) {
            return;
        }
        if (isRoleEnabled(HardcodedPartyRoleTypeType.USER)) {
            List<? extends JComponent> list = getUserFormBundle().getComponents();
            tabbedPane.insertTab(I18n.i18n("UserForm.BasicsTabTitle", "User Basics"), null, list.get(0), "", 1);
            tabbedPane.insertTab(I18n.i18n("UserForm.OptionsTabTitle", "Options"), null, list.get(1), "", 2);
        } else if (userFormBundle != null) {
            for (JComponent component : userFormBundle.getComponents()) {
                tabbedPane.remove(component);
            }
        }
    }
    
    /**
     * The customer form is created only when the role is enabled; when the role is off and the
     * form was never built there is no tab to remove, so nothing happens.
     */
    private void addOrRemoveCustomerTab() {
        boolean roleEnabled = isRoleEnabled(HardcodedPartyRoleTypeType.CUSTOMER);
        
        if (roleEnabled) {
            addOrRemovePartyRoleTab(getCustomerForm(), getCustomerForm().getTitle(), roleEnabled, 1);
        } else if (customerForm != null) {
            addOrRemovePartyRoleTab(getCustomerForm(), getCustomerForm().getTitle(), roleEnabled, 1);
        }
    }
    
    /**
     * A newly built form is loaded with no party and no clone flag. updateForm refreshes it with
     * real data only if it already exists at that time.
     */
    private CustomerForm getCustomerForm() {
        if (customerForm == null) {
            customerForm = new CustomerForm();
            customerForm.updateForm(null, false);
        }
        return customerForm;
    }
    
    /**
     * Uses quasaraCustomerForm without a null check, so callers must call it only when that form
     * exists.
     */
    private void addOrRemoveQuasaraCustomerTab() {
        addOrRemovePartyRoleTab(quasaraCustomerForm, quasaraCustomerForm.getTitle(),
                basicsForm.isRoleEnabled(PartyRoleTypeManager.getInstance().getQuasaraStrankaPartyRoleType()), 1);
    }
    
    /**
     * The consignee form is first built when the role is enabled; after that the shared helper
     * adds or removes its tab as the role changes.
     */
    private void addOrRemoveConsigneeTab() {
        if (consigneeForm == null) {
            if (isRoleEnabled(HardcodedPartyRoleTypeType.CONSIGNEE)) {
                consigneeForm = new ConsigneeForm();
                addOrRemovePartyRoleTab(consigneeForm, consigneeForm.getTitle(), HardcodedPartyRoleTypeType.CONSIGNEE, 1);
            }
        } else {
            addOrRemovePartyRoleTab(consigneeForm, consigneeForm.getTitle(), HardcodedPartyRoleTypeType.CONSIGNEE, 1);
        }
    }
    
    /**
     * Resolves the role's current state from the basics form and passes it to the boolean
     * overload.
     */
    private void addOrRemovePartyRoleTab(JPanel form, String title, HardcodedPartyRoleTypeType roleTypeType, int index) {
        addOrRemovePartyRoleTab(form, title, isRoleEnabled(roleTypeType), index);
    }
    
    private boolean isRoleEnabled(HardcodedPartyRoleTypeType roleTypeType) {
        return basicsForm.isRoleEnabled(roleTypeType);
    }
    
    /**
     * Does nothing when the tab's presence already matches the role state. Example: role enabled
     * and tab absent gives currentlyAdded false, so the tab is inserted at index; role disabled
     * and tab present removes it; role disabled with a null form also returns at once.
     */
    private void addOrRemovePartyRoleTab(JPanel form, String title, boolean roleEnabled, int index) {
        boolean currentlyAdded = form != null && tabbedPane.indexOfComponent(form) != -1;
        if (currentlyAdded == roleEnabled) {
            return;
        }
        if (roleEnabled) {
            tabbedPane.insertTab(title, null, form, "", index);
        } else {
            tabbedPane.remove(form);
        }
    }
    
    /**
     * First removes every tab that shows one of the mapped role forms, then inserts a tab at index
     * 1 for each enabled role that yields a form. A role whose type has no custom-property target
     * gets no tab.
     */
    private void addOrRemoveRoleCustomPropertiesTabs() {
        for (int i = 0; i < tabbedPane.getTabCount(); i++) {
            Component tab = tabbedPane.getComponentAt(i);
            if (partyRoleTypeToCustomPropertiesFormMap.values().contains(tab)) {
                // The index is stepped back after a removal because later tabs shift left. With
                // tabs [Basic, A, B] and i at 1, removing A leaves [Basic, B], i drops to 0 and
                // the loop's increment brings it back to 1, so B is checked too.
                tabbedPane.remove(i--);
            }
        }
        
        for (PartyRoleType partyRoleType : basicsForm.getEnabledPartyRoleTypesWithoutSession()) {
            CustomPropertiesForm customPropertiesForm = getCustomPropertiesForm(partyRoleType);
            if (customPropertiesForm != null) {
                // Each insert at index 1 pushes earlier role tabs to the right, so the last role
                // in iteration order ends up directly after Basic data.
                tabbedPane.insertTab(partyRoleType.getName(), null, customPropertiesForm, null, 1);
            }
        }
    }
    
    /**
     * Returns the cached form or builds one when the role type has a custom-property target; the
     * result is null when there is no target or for the excluded role. A built form is cached
     * under its role type, and every form returned is registered with the current session.
     */
    private CustomPropertiesForm getCustomPropertiesForm(PartyRoleType partyRoleType) {
        CustomPropertiesForm form = partyRoleTypeToCustomPropertiesFormMap.get(partyRoleType);
        if (form == null) {
            CustomPropertyTarget target = partyRoleType.getCustomPropertyTarget();
            if (target != null) {
                // When the default party is Quasara, this role is edited through
                // quasaraCustomerForm, so it gets no custom-properties tab.
                if (Party.defaultParty().isQuasara() && partyRoleType.getName().equals("Quasara Stranka")) {
                    return null;
                }
                
                form = new CustomPropertiesForm(target);
                partyRoleTypeToCustomPropertiesFormMap.put(partyRoleType, form);
            }
        }
        if (form != null) {
            // Registration is repeated on each lookup, so a cached form also works with the
            // session of the current edit.
            HibernateUtils.registerSession(form, session);
        }
        return form;
    }
    
    /**
     * Reloads every existing sub-form from data. The selected tab is remembered by title, not
     * index, because tabs are removed and re-added here and indexes shift.
     */
    @Override
    public void updateForm(boolean isClone) {
        this.isClone = isClone;
        String selectedTabTitle = null;
        if (!isPosMode) {
            selectedTabTitle = tabbedPane.getTitleAt(tabbedPane.getSelectedIndex());
        }
        // Clears the role custom-properties tabs and the map before loading, so forms built for a
        // previous party do not stay visible.
        removePartyRoleCustomPropertiesForms();
        setTitle(isPerson ?
                I18n.i18n("PersonForm.Title", "Person: {0}", data == null ? "" : data.getName()) :
                I18n.i18n("OrganizationForm.Title", "Organization: {0}", data == null ? "" : data.getName()));
        
        if (isPosMode) {
            posPartyForm.updateForm(data, isClone);
        } else {
            if (customPropertiesForm != null) {
                HibernateUtils.registerSession(customPropertiesForm, session);
            }
            
            // Passes on the role type selected in the owning list, or null when there is no list.
            basicsForm.setSelectedPartyRoleType(parentPartiesForm == null ? null : parentPartiesForm.getSelectedPartyRoleType());
            basicsForm.setDataAndUpdateForm(data, isClone);
            
            if (partyStatisticsForm != null) {
                partyStatisticsForm.setData(data);
            }
            if (attachmentsForm != null) {
                attachmentsForm.updateForm((HasAttachments) data);
            }
            if (photoForm != null) {
                photoForm.updateForm(data);
            }

            // A new party (data null) and a clone are both treated as additions; the Party card
            // and statistics tabs are shown only for an existing party.
            boolean isAdd = data == null || isClone;
            
            // Both lazy tabs are removed first and added back only in the existing-party branch.
            tabbedPane.removeLazyTab(partyDocumentsFormFactory);
            tabbedPane.removeLazyTab(partyStatisticsFormFactory);
            
            if (isAdd) {
                tabbedPane.setSelectedIndex(0);
                
                // Buffers for addresses and phone numbers entered before the party exists; for a
                // clone they also start empty, not as copies of the source.
                geographicAddresses = new HashSet<>();
                electronicAddresses = new HashSet<>();
                phoneNumbers = new HashSet<>();
                
            } else {
                tabbedPane.addLazyTab(I18n.i18n("Party.Documents.Title", "Party card"), partyDocumentsFormFactory);
                tabbedPane.addLazyTab(PartyStatisticsForm.getFormTitle(), partyStatisticsFormFactory);
                
                geographicAddresses = data.getGeographicAddresses();
                for (GeographicAddress geographicAddress : geographicAddresses) {
                    // Stores a copy made by createCopy for each loaded address, so edits to the
                    // live address can be detected in updateData.
                    originalGeographicAddressesMap.put(geographicAddress.getId(), geographicAddress.getFields().createCopy());
                }
                electronicAddresses = data.getElectronicAddresses();
                phoneNumbers = data.getPhoneNumbers();
            }
            
            if (relationshipsForm != null) {
                relationshipsForm.setParty(isClone ? null : data);
            }
            if (partyDocumentsForm != null) {
                partyDocumentsForm.setParty(data);
                // Resets the document table to empty; a search is run only when showPartyDocuments
                // asks for it.
                partyDocumentsForm.updateTable(Collections.EMPTY_LIST);
            }
            if (customPropertiesForm != null) {
                // A new party starts with an empty property list.
                customPropertiesForm.setDataAndUpdateForm(
                        data == null ? new ArrayList() : data.getCustomProperties(), isClone);
            }
            if (userFormBundle != null) {
                userFormBundle.updateForm(data, isClone);
            }
            if (customerForm != null) {
                customerForm.updateForm(data, isClone);
            }
            if (quasaraCustomerForm != null) {
                quasaraCustomerForm.updateForm(getSession(), data, isClone);
            }
            if (consigneeForm != null) {
                consigneeForm.updateForm(data);
            }
            
            updateDialogTitle();
        }
        // Runs in both modes and loads each form still in the role map with the matching role's
        // properties.
        updatePartyRoleForms();
        
        if (casesForm != null) {
            casesForm.updateForm(data);
        }
        
        if (!isPosMode) {
            // If the previously selected tab no longer exists, for example Party card after
            // switching to a new party, indexOfTab returns -1 and the selection set earlier stays.
            int tabIndex = tabbedPane.indexOfTab(selectedTabTitle);
            if (tabIndex != -1) {
                tabbedPane.setSelectedIndex(tabIndex);
            }
        }
    }
    
    /**
     * Removes each mapped form from the tab pane and then empties the map, so
     * getCustomPropertiesForm builds fresh forms later.
     */
    private void removePartyRoleCustomPropertiesForms() {
        Iterator<CustomPropertiesForm> iterator =
                partyRoleTypeToCustomPropertiesFormMap.values().iterator();
        while (iterator.hasNext()) {
            CustomPropertiesForm customPropertiesTab = iterator.next();
            tabbedPane.remove(customPropertiesTab);
        }
        partyRoleTypeToCustomPropertiesFormMap.clear();
    }
    
    /**
     * Loads each mapped form from the same role type on the current party, or with an empty list
     * when there is no party or that role is absent.
     */
    private void updatePartyRoleForms() {
        Iterator<Map.Entry<PartyRoleType, CustomPropertiesForm>> iterator =
                partyRoleTypeToCustomPropertiesFormMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<PartyRoleType, CustomPropertiesForm> entry = iterator.next();
            PartyRole partyRole = data == null ? null : data.getRole(entry.getKey());
            CustomPropertiesForm form = entry.getValue();
            form.setDataAndUpdateForm(partyRole == null ? new ArrayList() : partyRole.getCustomProperties());
        }
    }
    
    /**
     * Built from the name currently typed in the basics form, not from the saved party, so the
     * title follows edits before saving.
     */
    private void updateDialogTitle() {
        setTitle(isPersonForm ?
                I18n.i18n("PersonForm.Title", "Person: {0}", basicsForm.getPartyName()) :
                I18n.i18n("OrganizationForm.Title", "Organization: {0}", basicsForm.getPartyName()));
    }
    
    /**
     * Writes the form back to data within one transaction: the mode-specific part, then role
     * custom properties, then save and commit. When a sub-form throws UserException, the tab
     * holding the bad input is selected and the exception is passed on before save is reached.
     */
    @Override
    public void updateData() {
        boolean dataWasNull = data == null;
        
        Transaction tx = session.beginTransaction();
        
        if (isPosMode) {
            data = posPartyForm.updateData(session, data);
            // A party created in POS mode always gets a Customer role with e-invoicing off.
            if (dataWasNull) {
                Customer customer = new Customer(data);
                data.addRole(customer);
                customer.setEInvoiceOption(EInvoiceOption.NO_E_INVOICE);
                
                // Unless the organization-unit setting forbids it, the new customer may receive
                // dispatch documents, with no maximum allowance and no validity interval.
                if (!OrganizationUnitSettings.getInstance().isDoNotAllowDispatchDocumentByDefault()) {
                    customer.setCanBeIssuedDispatchDocument(true);
                    customer.setMaxDispatchAllowance(null);
                    customer.setDispatchAllowanceValidity(null);
                }
            }
        } else {
        
            // Commits pending table edits in the tabs that have been opened; tabs never opened
            // have null forms and are skipped.
            stopFormEditingIfModified(relationshipsForm);
            stopFormEditingIfModified(partyDocumentsForm);
            stopFormEditingIfModified(attachmentsForm);

            try {
                // Customer input is validated before the basics form writes anything, and only
                // when the customer form reports changes.
                if (customerForm != null && customerForm.isModified(data)) {
                    customerForm.validateInput();
                }
            } catch (UserException ex) {
                tabbedPane.setSelectedComponent(customerForm);
                throw ex;
            }

            try {
                // The returned party replaces data, which lets a new party come into being here
                // when data was null.
                data = basicsForm.updateData(session, data);
            } catch (UserException ex) {
                tabbedPane.setSelectedComponent(basicsForm);
                throw ex;
            }

            boolean userRoleEnabled = isRoleEnabled(HardcodedPartyRoleTypeType.USER);

            if (userFormBundle != null) {
                userFormBundle.updateData(session, data, userRoleEnabled);
            }
            // When the user role is on and the external invoicing plugin is enabled, the party
            // code and name are checked as a user code before saving.
            if (userRoleEnabled && ExternalInvoicingPluginFactory.isProtelPluginEnabled()) {
                ProtelValidator.getAndValidateUserCode(basicsForm.getPartyCode(), basicsForm.getPartyName());
            }

            // Gets the customer role's current state and can add or update the role on the party
            // accordingly.
            if (customerForm != null) {
                customerForm.updateData(session, data, isRoleEnabled(HardcodedPartyRoleTypeType.CUSTOMER));
            }
            if (quasaraCustomerForm != null) {
                quasaraCustomerForm.updateData(data, basicsForm.isRoleEnabled(PartyRoleTypeManager.getInstance().getQuasaraStrankaPartyRoleType()));
            }

            // The supplier, consignee and consigner roles follow the same rule: enabled and absent
            // adds a new role object, enabled and present keeps the existing one, disabled removes
            // whatever getRole returns.
            if (isRoleEnabled(HardcodedPartyRoleTypeType.SUPPLIER)) {
                if (data.getRole(Supplier.class) == null) {
                    data.addRole(new Supplier(data));
                }
            } else {
                data.removeRole(data.getRole(Supplier.class));
            }

            if (isRoleEnabled(HardcodedPartyRoleTypeType.CONSIGNEE)) {
                if (data.getRole(Consignee.class) == null) {
                    data.addRole(new Consignee(data));
                }
            } else {
                data.removeRole(data.getRole(Consignee.class));
            }

            if (isRoleEnabled(HardcodedPartyRoleTypeType.CONSIGNER)) {
                if (data.getRole(Consigner.class) == null) {
                    data.addRole(new Consigner(data));
                }
            } else {
                data.removeRole(data.getRole(Consigner.class));
            }

            // Merges the edited custom properties into the party's own collection instead of
            // replacing it.
            if (customPropertiesForm != null) {
                CollectionUtils.updateCollection((Collection) customPropertiesForm.getUpdatedData(),
                        data.getCustomProperties());
            }
            if (attachmentsForm != null) {
                attachmentsForm.updateData((HasAttachments) data);
            }
            if (photoForm != null) {
                photoForm.updateData(data);
            }

            Set<PartyRelationship> relationships = data.getRelationships();
            // For a new party the buffered addresses and phone numbers are copied in, and every
            // relationship in the tab is created fresh against the session.
            if (dataWasNull) {
                data.getElectronicAddresses().addAll(electronicAddresses);
                data.getGeographicAddresses().addAll(geographicAddresses);
                data.getPhoneNumbers().addAll(phoneNumbers);
                if (relationshipsForm != null) {
                    for (PartyRelationshipWrapper relationship : relationshipsForm.getPartyRelationships()) {
                        relationship.setLeftParty(data);
                        relationships.add(relationship.createPartyRelationship(session));
                    }
                }
            } else {
                // For an existing party the tab's list is the desired set. A wrapper that already
                // has a relationship reuses it and the others create one. Any stored relationship
                // not in the desired set is removed from the party and deleted. Example: stored
                // {R1, R2} and tab {R1, new} deletes R2 and ends with {R1, new R3}.
                Set<PartyRelationship> newPartyRelationships = new HashSet<>();
                if (relationshipsForm != null) {
                    for (PartyRelationshipWrapper relationship : relationshipsForm.getPartyRelationships()) {
                        relationship.setLeftParty(data);
                        PartyRelationship partyRelationship = relationship.getPartyRelationship();
                        if (partyRelationship == null) {
                            partyRelationship = relationship.createPartyRelationship(session);
                        }
                        newPartyRelationships.add(partyRelationship);
                    }

                    Set<PartyRelationship> relationShipsToDelete = new HashSet<>();
                    for (PartyRelationship relationship : relationships) {
                        if (!newPartyRelationships.contains(relationship)) {
                            relationShipsToDelete.add(relationship);
                        }
                    }
                    for (PartyRelationship relationship : relationShipsToDelete) {
                        relationships.remove(relationship);
                        relationship.delete(session);
                    }
                    relationships.addAll(newPartyRelationships);
                }

                // Address changes are pushed into summaries only for a party that was already
                // loaded, since only those addresses have snapshots.
                updateAddressesInPartySummaries(data);
            }
        }
        
        // Runs after roles were added or removed, so forms for a role that was just removed find
        // no role and are skipped.
        updateDataFromPartyRoleCustomPropertiesForms();
        
        data.save(session);
        
        tx.commit();
        
        // Runs after the main commit, in its own transaction.
        exportToExternalProgram();
    }
    
    private void exportToExternalProgram() {
        if (ExternalERPServiceFactory.isPartyExportEnabled(data)) {
            Transaction tx = session.beginTransaction();
            // The code is built from the saved id, for example id 42 gives MG42, so it relies on
            // save having given the party an id.
            data.setCode("MG" + data.getId());
            ExternalERPServiceFactory.getPartyExporter().exportParty(data);
            data.save(session);
            tx.commit();
        }
    }
    
    /**
     * Merges each role form's edited properties into the role of that type on the party; a role
     * type with no role on the party is skipped.
     */
    private void updateDataFromPartyRoleCustomPropertiesForms() {
        Iterator<Map.Entry<PartyRoleType, CustomPropertiesForm>> iterator =
                partyRoleTypeToCustomPropertiesFormMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<PartyRoleType, CustomPropertiesForm> entry = iterator.next();
            PartyRole partyRole = data.getRole(entry.getKey());
            if (partyRole != null) {
                CustomPropertiesForm form = entry.getValue();
                CollectionUtils.updateCollection((Collection) form.getUpdatedData(), partyRole.getCustomProperties());
            }
        }
    }
    
    /**
     * Asks the user only when summariesToBeChangedExist finds a changed persisted address and the
     * party has summaries. On Yes, each changed address's new fields are written into every
     * summary, so when several addresses changed, the last one iterated is the one the summaries
     * end up with.
     */
    private void updateAddressesInPartySummaries(PARTY data) {
        if (summariesToBeChangedExist(data)) {
            int answer = JOptionPane.showConfirmDialog(this,
                    I18n.i18n("PartyForm.PartyAddressesChangedMessage", "One or more geographic addresses have been changed, would you like to update all existing invoices?"),
                    I18n.i18n("PartyForm.PartyAddressesChangedTitle", "Geographic Address Changed"),
                    JOptionPane.YES_NO_OPTION);
            if (answer == JOptionPane.YES_OPTION) {
                for (GeographicAddress geographicAddress : data.getGeographicAddresses()) {
                    if (HibernateUtils.isPersistent(geographicAddress)) {
                        GeographicAddressFields originalFields = originalGeographicAddressesMap.get(geographicAddress.getId());
                        if (originalFields != null) {
                            GeographicAddressFields newFields = geographicAddress.getFields();
                            if (!newFields.equals(originalFields)) {
                                for (PartySummary partySummary : data.getSummaries()) {
                                    partySummary.setGeographicAddress(newFields);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Looks only at persisted addresses with a snapshot; new addresses are never compared. Returns
     * at the first changed address, true only when the party has at least one summary.
     */
    private boolean summariesToBeChangedExist(PARTY data) {
        for (GeographicAddress geographicAddress : data.getGeographicAddresses()) {
            if (HibernateUtils.isPersistent(geographicAddress)) {
                GeographicAddressFields originalFields = originalGeographicAddressesMap.get(geographicAddress.getId());
                if (originalFields != null) {
                    GeographicAddressFields newFields = geographicAddress.getFields();
                    if (!newFields.equals(originalFields)) {
                        return !data.getSummaries().isEmpty();
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * A null form means the tab was never opened. A failed stop selects that tab so the user sees
     * the error, then passes the exception on.
     */
    private void stopFormEditingIfModified(JTableAndEditForm form) {
        if (form == null) {
            return;
        }
        if (form.isModified()) {
            try {
                form.stopEditing();
            } catch (UserException ex) {
                tabbedPane.setSelectedComponent(form);
                throw ex;
            }
        }
    }
    
    @Override
    public boolean isModified() {
        // POS mode has a single form, so its answer covers the whole edit.
        if (isPosMode) {
            return posPartyForm.isModified(data);
        } else {
            // The customer and Quasara tabs count only while their role is enabled. Tabs not
            // yet opened have no form and are not consulted.
            return basicsForm.isModified(data)
                    || relationshipsForm != null && relationshipsForm.isModified()
                    || customPropertiesForm != null && customPropertiesForm.isModified()
                    || (isRoleEnabled(HardcodedPartyRoleTypeType.CUSTOMER) && customerForm != null && customerForm.isModified(data))
                    || (basicsForm.isRoleEnabled(PartyRoleTypeManager.getInstance().getQuasaraStrankaPartyRoleType()) && quasaraCustomerForm != null && quasaraCustomerForm.isModified(data));
        }
    }
    
    /**
     * Instance field initializers run before the constructor body, so this factory exists even
     * though it is declared below the constructor. The built form is kept in partyDocumentsForm
     * for updateForm and updateData.
     */
    private ComponentFactory<PartyDocumentsForm> partyDocumentsFormFactory = new ComponentFactory<PartyDocumentsForm>() {
        @Override
        public PartyDocumentsForm createComponent() {
            partyDocumentsForm = new PartyDocumentsForm();
            partyDocumentsForm.setParty(data);
            partyDocumentsForm.updateTable(Collections.EMPTY_LIST);
            return partyDocumentsForm;
        }
    };
    
    /**
     * Builds the documents form directly when its tab was never opened, selects that tab, and runs
     * a search with the given period and document kinds. Needs manager mode, since tabbedPane
     * exists only there.
     */
    public void showPartyDocuments(DateTimeInterval dateInterval,
            boolean includeInvoices, boolean includeReceiptDocuments) {
        if (partyDocumentsForm == null) {
            partyDocumentsFormFactory.createComponent();
        }
        tabbedPane.setSelectedComponentFactory(partyDocumentsFormFactory);
        partyDocumentsForm.setFilterDataAndDoSearch(dateInterval,
                includeInvoices, includeReceiptDocuments);
    }
    
    /**
     * Keeps the built form in partyStatisticsForm so updateForm can refresh it with new data.
     */
    private ComponentFactory<PartyStatisticsForm> partyStatisticsFormFactory = new ComponentFactory<PartyStatisticsForm>() {
        @Override
        public PartyStatisticsForm createComponent() {
            partyStatisticsForm = new PartyStatisticsForm();
            partyStatisticsForm.setData(data);
            return partyStatisticsForm;
        }
    };
    
    /**
     * Set in the constructor and used to pick the person or organization title in updateForm.
     */
    public boolean isPerson;
    /**
     * Set by each updateForm call; it decides whether the relationships tab receives the party.
     */
    private boolean isClone;
    
    /**
     * Opens the party in a standalone edit dialog whose form is built for the party's kind with no
     * owning list; organizations also hide the dialog's navigation panel.
     */
    public static void showStandaloneForm(JComponent owner, Party party) {
        AbstractStandaloneEditForm<PartyForm<Party>, Party> standaloneEditForm = new AbstractStandaloneEditForm<PartyForm<Party>, Party>(party, true) {
            @Override
            protected PartyForm<Party> createForm() {
                return new PartyForm<>(party.isPerson(), null);
            }
        };
        
        if (!party.isPerson()) {
            standaloneEditForm.hideNavigationPanel();
        }
        
        standaloneEditForm.showDialog(owner, false,
            null);
    }
    
    /**
     * Routes prefilled organization data to whichever form is active in the current mode.
     */
    @Override
    public void setFields(String organizationName, String organizationVatId,
            GeographicAddress geographicAddress) {
        if (isPosMode) {
            posPartyForm.setFields(organizationName, organizationVatId, geographicAddress);
        } else {
            basicsForm.setFields(organizationName, organizationVatId, geographicAddress);
        }
    }
    
    /**
     * Sends the name to the active form; in manager mode the title updates on the next tab switch
     * or updateForm.
     */
    @Override
    public void setPartyName(String partyName) {
        if (isPosMode) {
            posPartyForm.setPartyName(partyName);
        } else {
            basicsForm.setPartyName(partyName);
        }
    }
    
    /**
     * Built on demand and loaded with no party, so the first enable of the user role shows empty
     * user tabs.
     */
    public UserFormBundle getUserFormBundle() {
        if (userFormBundle == null) {
            userFormBundle = new UserFormBundle();
            userFormBundle.updateForm(null, false);
        }
        return userFormBundle;
    }
    
    /**
     * Routes the phone numbers to the form active in the current mode.
     */
    @Override
    public void setPhoneNumbers(Set<PhoneNumber> phoneNumbers) {
        if (isPosMode) {
            posPartyForm.setPhoneNumbers(phoneNumbers);
        } else {
            basicsForm.setPhoneNumbers(phoneNumbers);
        }
    }
    
    /**
     * Returns null in POS mode, where no basics form is built.
     */
    public PartyBasicsForm<PARTY> getBasicsForm() {
        return basicsForm;
    }
}
