/*
 * Edits one party, a person or an organization, in one of two layouts fixed at construction: a
 * single PosPartyForm when the main window is not in manager menu mode, or a tabbed pane of
 * sub-forms otherwise. In tabbed mode the basics form's "roleEnabled" property drives which role
 * tabs are present, and several tabs are built lazily by ComponentFactory instances that also
 * store the built form in a field, so those fields stay null until the tab is first shown.
 * updateForm pushes the current party into every sub-form that exists and prepares the address and
 * phone sets that updateData later reads. updateData opens a transaction, pulls edits from the
 * sub-forms into the party, syncs roles, addresses and relationships, runs duplicate and country
 * checks, then saves, commits and optionally exports. A UserException raised by a sub-form selects
 * that sub-form's tab before it is rethrown, so the user lands on the offending input.
 */
package si.quasara.blagajna.party.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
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

import si.quasara.bizbox.BizBoxApiException;
import si.quasara.bizbox.estoritve.dto.DocumentType;
import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.attachment.data.AttachmentTarget;
import si.quasara.blagajna.attachment.data.HasAttachments;
import si.quasara.blagajna.attachment.gui.AttachmentsForm;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.ProtelValidator;
import si.quasara.blagajna.common.gui.AbstractStandaloneEditForm;
import si.quasara.blagajna.common.gui.ComponentFactory;
import si.quasara.blagajna.common.gui.JSuperTabbedPane;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.util.AdvantikVoipUtils;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.crm.CasesForm;
import si.quasara.blagajna.externalservices.ExternalERPServiceFactory;
import si.quasara.blagajna.externalservices.bizbox.BizBoxEStoritveApiClient;
import si.quasara.blagajna.party.PartyRoleTypeManager;
import si.quasara.blagajna.party.PartyUtils;
import si.quasara.blagajna.party.data.common.Consignee;
import si.quasara.blagajna.party.data.common.Consigner;
import si.quasara.blagajna.party.data.common.Customer;
import si.quasara.blagajna.party.data.common.EInvoiceOption;
import si.quasara.blagajna.party.data.common.HardcodedPartyRoleType.HardcodedPartyRoleTypeType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartyRelationship;
import si.quasara.blagajna.party.data.common.PartyRelationshipWrapper;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.common.Supplier;
import si.quasara.blagajna.party.data.common.address.ElectronicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressFields;
import si.quasara.blagajna.party.data.common.address.PhoneNumber;
import si.quasara.blagajna.party.data.common.identifier.BankAccount;
import si.quasara.blagajna.till.dao.BankAccountDAO;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.gui.user.UserFormBundle;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

/**
 * Generic over the edited party subtype; the raw ComponentFactory, PosPartyForm and
 * JTableAndEditForm uses below are why rawtypes warnings are suppressed.
 */
@SuppressWarnings("rawtypes")
public class PartyForm<PARTY extends Party> extends AbstractPartyForm<PARTY> {

	/**
	 * Created only in tabbed mode and null in POS mode, so every path that touches it first checks
	 * isPosMode or runs only from tabbed-mode code.
	 */
	private JSuperTabbedPane tabbedPane;

	private PartyBasicsForm<PARTY> basicsForm;

	private RelationshipsForm relationshipsForm;

	private PartyDocumentsForm partyDocumentsForm;

	private PartyStatisticsForm partyStatisticsForm;

	private AttachmentsForm attachmentsForm;

	private CasesForm casesForm;

	/**
	 * Working address sets: for a new or cloned party updateForm makes them fresh empty sets that
	 * updateData copies into the new party; for an existing party they are the party's own sets.
	 */
	private Set<GeographicAddress> geographicAddresses;

	private Set<ElectronicAddress> electronicAddresses;

	private Set<PhoneNumber> phoneNumbers;

	/**
	 * Snapshot of each loaded geographic address's fields keyed by address id, filled in
	 * updateForm and compared in updateAddressesInPartySummaries to detect which addresses the
	 * user edited.
	 */
	private Map<Long, GeographicAddressFields> originalGeographicAddressesMap = new HashMap<Long, GeographicAddressFields>();

	/**
	 * Set only in createTabbedPane; it chooses the attachments target and the dialog title
	 * wording.
	 */
	private boolean isPersonForm;

	private UserFormBundle userFormBundle;

	private CustomerForm customerForm;

	/**
	 * This is non-null only when the default party is Quasara. All uses check for null first.
	 */
	private QuasaraCustomerForm quasaraCustomerForm = Party.defaultParty().isQuasara() ? new QuasaraCustomerForm()
			: null;

	private ConsigneeForm consigneeForm;

	private PosPartyForm<PARTY> posPartyForm;

	private boolean isPosMode;

	private PartiesForm parentPartiesForm;

	public boolean isPerson;

	/**
	 * Last flag passed to updateForm; the relationships factory reads it so a clone starts with no
	 * relationships of its own.
	 */
	private boolean isClone;

	/**
	 * Builds the documents tab against the current party with an empty table; assigning the field
	 * lets updateForm and showPartyDocuments reach the form once it exists. updateForm removes and
	 * re-registers this factory on every load.
	 */
	private ComponentFactory partyDocumentsFormFactory = new ComponentFactory<PartyDocumentsForm>() {

		@Override
		public PartyDocumentsForm createComponent() {
			partyDocumentsForm = new PartyDocumentsForm();
			partyDocumentsForm.setParty(data);
			partyDocumentsForm.updateTable(Collections.EMPTY_LIST);
			return partyDocumentsForm;
		}
	};

	/**
	 * Builds the statistics tab for the current party; like the documents factory it is registered
	 * only while an existing party is shown.
	 */
	private ComponentFactory partyStatisticsFormFactory = new ComponentFactory<PartyStatisticsForm>() {

		@Override
		public PartyStatisticsForm createComponent() {
			partyStatisticsForm = new PartyStatisticsForm();
			partyStatisticsForm.setData(data);
			return partyStatisticsForm;
		}
	};

	/**
	 * Convenience constructor for use without a parent party list.
	 */
	public PartyForm(boolean isPerson) {
		this(isPerson, null);
	}

	/**
	 * Picks the layout once, from the main window mode at construction time, and never switches it
	 * afterwards.
	 */
	public PartyForm(boolean isPerson, PartiesForm parentPartiesForm) {
		super(isPerson ? I18n.i18n("PersonForm.Title", "Person: {0}", "") : I18n.i18n("OrganizationForm.Title",
				"Organization: {0}", ""));
		this.isPerson = isPerson;
		this.parentPartiesForm = parentPartiesForm;
		isPosMode = !Application.getMainWindow().isManagerMenuMode();
		if (isPosMode) {
			posPartyForm = new PosPartyForm<PARTY>(isPerson);
			add(posPartyForm);
		} else {
			createTabbedPane(isPerson);
			add(tabbedPane);
		}
		// Organizations hide the parent list's navigation panel; persons keep it.
		// showStandaloneForm applies the same rule to its dialog.
		if (parentPartiesForm != null && !isPerson) {
			parentPartiesForm.setNavigationPanelVisible(false);
		}
	}

	/**
	 * Deliberately adds no buttons to either panel.
	 */
	@Override
	public void addAdditionalButtons(JPanel leftPanel, JPanel rightPanel) {

	}

	private void createTabbedPane(boolean isPerson) {
		tabbedPane = new JSuperTabbedPane();
		tabbedPane.putClientProperty("TouchScreenDecorationAllowed", Boolean.FALSE);
		tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		basicsForm = new PartyBasicsForm<PARTY>(isPerson);
		isPersonForm = isPerson;
		tabbedPane.addTab(I18n.i18n("Party.BasicsForm.Title", "Basic data"), basicsForm);
		// Each helper compares a tab's current presence with its role flag and acts only on a
		// mismatch, so re-running all of them on every role toggle is harmless.
		basicsForm.addPropertyChangeListener("roleEnabled", new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				addOrRemoveUserTabs();
				addOrRemoveCustomerTab();
				// quasaraCustomerForm exists only when the default party is flagged isQuasara, so
				// its tab is managed only then.
				if (quasaraCustomerForm != null) {
					addOrRemoveQuasaraCustomerTab();
				}
				addOrRemoveConsigneeTab();
			}
		});
		// The relationships tab exists only when customer-supplier connections are enabled
		// globally; otherwise relationshipsForm stays null and updateData skips relationship
		// handling.
		if (GlobalSettings.getInstance().isEnableCustomerSupplierConnections()) {
			tabbedPane.addLazyTab(I18n.i18n("Party.Relationships.Title", "Party relationships"), new ComponentFactory<RelationshipsForm>() {

				@Override
				public RelationshipsForm createComponent() {
					relationshipsForm = new RelationshipsForm();
					// A clone gets a null party so it does not show or copy the source party's
					// relationships.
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
					casesForm.updateForm(data);
					return casesForm;
				}
			};
			tabbedPane.addLazyTab(I18n.i18n("PartyForm.CasesTab", "Zadeve"), casesFormFactory);
		}
		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.ATTACHMENTS)) {
			tabbedPane.addLazyTab(AttachmentsForm.getFormTitle(), new ComponentFactory<AttachmentsForm>() {

				@Override
				public AttachmentsForm createComponent() {
					attachmentsForm = new AttachmentsForm(isPersonForm ? AttachmentTarget.PERSON : AttachmentTarget.ORGANIZATION);
					attachmentsForm.updateForm(data);
					return attachmentsForm;
				}
			});
		}
		// On every tab switch the title is rebuilt from the live name field, and the relationships
		// tab receives the current, possibly unsaved, party name when it becomes visible.
		tabbedPane.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				updateDialogTitle();
				if (relationshipsForm != null && tabbedPane.getSelectedComponent() == relationshipsForm) {
					relationshipsForm.setFullPartyName(basicsForm.getPartyName());
				}
			}
		});
	}

	/**
	 * Presence of the user tabs is judged by the bundle's first component alone; the early return
	 * keeps repeated toggles from inserting the pair twice.
	 */
	private void addOrRemoveUserTabs() {
		boolean currentlyAdded = userFormBundle != null && tabbedPane.indexOfComponent(userFormBundle.getComponents().get(0)) != -1;
		if (currentlyAdded == isRoleEnabled(HardcodedPartyRoleTypeType.USER)) {
			return;
		}
		if (isRoleEnabled(HardcodedPartyRoleTypeType.USER)) {
			List<? extends JComponent> list = getUserFormBundle().getComponents();
			// Inserting at indices 1 and 2 places the two user tabs directly after the basics tab.
			tabbedPane.insertTab(I18n.i18n("UserForm.BasicsTabTitle", "User Basics"), null, list.get(0), "", 1);
			tabbedPane.insertTab(I18n.i18n("UserForm.OptionsTabTitle", "Options"), null, list.get(1), "", 2);
		} else if (userFormBundle != null) {
			for (JComponent component : userFormBundle.getComponents()) {
				tabbedPane.remove(component);
			}
		}
	}

	/**
	 * The customer form is created only when the role is turned on; when the role is off and the
	 * form was never created there is nothing to remove, so none is built.
	 */
	private void addOrRemoveCustomerTab() {
		boolean addBool = isRoleEnabled(HardcodedPartyRoleTypeType.CUSTOMER);
		if (addBool) {
			addOrRemovePartyRoleTab(getCustomerForm(), getCustomerForm().getTitle(), addBool, 1);
		} else {
			if (customerForm != null) {
				addOrRemovePartyRoleTab(getCustomerForm(), getCustomerForm().getTitle(), addBool, 1);
			}
		}
	}

	/**
	 * Built lazily with no party, so a newly enabled customer role starts with empty fields.
	 */
	private CustomerForm getCustomerForm() {
		if (customerForm == null) {
			customerForm = new CustomerForm();
			customerForm.updateForm(null, false);
		}
		return customerForm;
	}

	/**
	 * This role comes from PartyRoleTypeManager rather than the hardcoded role enum, so it is
	 * checked directly on the basics form.
	 */
	private void addOrRemoveQuasaraCustomerTab() {
		addOrRemovePartyRoleTab(quasaraCustomerForm, quasaraCustomerForm.getTitle(),
				basicsForm.isRoleEnabled(PartyRoleTypeManager.getInstance().getQuasaraStrankaPartyRoleType()), 1);
	}

	/**
	 * As with the customer tab, the consignee form is only built once the role is first enabled;
	 * after that the shared helper toggles it.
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

	private void addOrRemovePartyRoleTab(JPanel form, String title, HardcodedPartyRoleTypeType roleTypeType, int index) {
		addOrRemovePartyRoleTab(form, title, isRoleEnabled(roleTypeType), index);
	}

	private boolean isRoleEnabled(HardcodedPartyRoleTypeType roleTypeType) {
		return basicsForm.isRoleEnabled(roleTypeType);
	}

	/**
	 * Shared toggle: if the form's presence already matches roleEnabled nothing happens, otherwise
	 * the form is inserted at index or removed. Example: role enabled and form absent, so it is
	 * inserted at index 1 and the tabs that were at 1 and beyond shift right by one.
	 */
	private void addOrRemovePartyRoleTab(JPanel form, String title, boolean roleEnabled, int index) {
		boolean currentlyAdded = form != null && tabbedPane.indexOfComponent(form) != -1;
		if (currentlyAdded == roleEnabled) {
			return;
		} else {
			if (roleEnabled) {
				tabbedPane.insertTab(title, null, form, "", index);
			} else {
				tabbedPane.remove(form);
			}
		}

	}

	/**
	 * Loads the current data into every existing sub-form; the selected tab is remembered by title
	 * so the selection can be restored after tabs are removed and re-added.
	 */
	@Override
	public void updateForm(boolean isClone) {
		this.isClone = isClone;
		String selectedTabTitle = null;
		if (!isPosMode) {
			selectedTabTitle = tabbedPane.getTitleAt(tabbedPane.getSelectedIndex());
		}
		setTitle(isPerson ? I18n.i18n("PersonForm.Title", "Person: {0}", data == null ? "" : data.getName()) : I18n
				.i18n("OrganizationForm.Title", "Organization: {0}", data == null ? "" : data.getName()));
		if (isPosMode) {
			((PosPartyForm) posPartyForm).updateForm(data, isClone);
		} else {
			// Pre-selects the role type chosen in the parent list so that role can start enabled
			// for a new party.
			basicsForm.setSelectedPartyRoleType(parentPartiesForm == null ? null : parentPartiesForm.getSelectedPartyRoleType());
			basicsForm.setDataAndUpdateForm(data, isClone);
			if (partyStatisticsForm != null) {
				partyStatisticsForm.setData(data);
			}
			if (attachmentsForm != null) {
				attachmentsForm.updateForm(data);
			}
			// Adding covers both a brand-new party and a clone; neither has documents or
			// statistics of its own.
			boolean isAdd = data == null || isClone;
			// Both lazy tabs are removed first so that re-adding them for an existing party never
			// duplicates them.
			tabbedPane.removeLazyTab(partyDocumentsFormFactory);
			tabbedPane.removeLazyTab(partyStatisticsFormFactory);
			if (isAdd) {
				tabbedPane.setSelectedIndex(0);
				geographicAddresses = new HashSet<GeographicAddress>();
				electronicAddresses = new HashSet<ElectronicAddress>();
				phoneNumbers = new HashSet<PhoneNumber>();
			} else {
				tabbedPane.addLazyTab(I18n.i18n("Party.Documents.Title", "Party card"), partyDocumentsFormFactory);
				tabbedPane.addLazyTab(PartyStatisticsForm.getFormTitle(), partyStatisticsFormFactory);
				geographicAddresses = data.getGeographicAddresses();
				for (GeographicAddress geographicAddress : geographicAddresses) {
					// A copy is stored so later edits to the live address object do not alter the
					// snapshot used for change detection.
					originalGeographicAddressesMap.put(geographicAddress.getId(), geographicAddress.getFields().createCopy());
				}
				electronicAddresses = data.getElectronicAddresses();
				phoneNumbers = data.getPhoneNumbers();
			}
			// Only forms already created are refreshed here; forms not yet built pick up data when
			// their factory runs.
			if (relationshipsForm != null) {
				relationshipsForm.setParty(isClone ? null : data);
			}
			if (partyDocumentsForm != null) {
				partyDocumentsForm.setParty(data);
				partyDocumentsForm.updateTable(Collections.EMPTY_LIST);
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
		// casesForm is only built from the tabbed pane's CRM tab, so in POS mode it is still null
		// and skipped.
		if (casesForm != null) {
			casesForm.updateForm(data);
		}
		if (!isPosMode) {
			// indexOfTab returns -1 when the remembered tab no longer exists, for example the
			// documents tab after switching to adding a party; the selection then stays where the
			// earlier steps left it.
			int tabIndex = tabbedPane.indexOfTab(selectedTabTitle);
			if (tabIndex != -1) {
				tabbedPane.setSelectedIndex(tabIndex);
			}
		}
	}

	/**
	 * Uses the name currently typed in the basics form, not the saved party's name, so the title
	 * follows unsaved edits.
	 */
	private void updateDialogTitle() {
		setTitle(isPersonForm ? I18n.i18n("PersonForm.Title", "Person: {0}", basicsForm.getPartyName()) : I18n.i18n(
				"OrganizationForm.Title", "Organization: {0}", basicsForm.getPartyName()));
	}

	/**
	 * Runs inside one transaction opened here; any UserException thrown by a check aborts before
	 * save and commit, and export happens only after a successful commit.
	 */
	@Override
	public void updateData() {
		boolean dataWasNull = data == null;
		Transaction tx = session.beginTransaction();
		if (isPosMode) {
			data = ((PosPartyForm) posPartyForm).updateData(session, data);
			// A party created in POS mode gets a Customer role with e-invoicing off, and dispatch
			// documents allowed without limits unless the organization unit setting forbids it by
			// default.
			if (dataWasNull) {
				// a newly created party gets the customer role by default
				Customer customer = new Customer(data);
				data.addRole(customer);
				customer.setEInvoiceOption(EInvoiceOption.NO_E_INVOICE);
				if (!OrganizationUnitSettings.getInstance().isDoNotAllowDispatchDocumentByDefault()) {
					customer.setCanBeIssuedDispatchDocument(true);
					customer.setMaxDispatchAllowance(null);
					customer.setDispatchAllowanceValidity(null);
				}
			}
		} else {
			// 1) stopEditing
			stopFormEditingIfModified(relationshipsForm);
			// Pending table edits are committed into their forms first so the values read below
			// include them.
			stopFormEditingIfModified(partyDocumentsForm);
			stopFormEditingIfModified(attachmentsForm);
			try {
				// Customer input is validated before the basics form writes anything into the
				// party, so an invalid customer tab aborts the save early.
				if (customerForm != null && customerForm.isModified(data)) {
					customerForm.validateInput();
				}
			} catch (UserException ex) {
				tabbedPane.setSelectedComponent(customerForm);
				throw ex;
			}

			// 2) updateData for PartyBasicsForm
			// if added, add roles
			try {
				// For a new party the basics form returns the newly built party, which replaces
				// the null data for the rest of this method.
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
			// code and name must pass that plugin's user-code validation.
			if (userRoleEnabled && ExternalInvoicingPluginFactory.isProtelPluginEnabled()) {
				ProtelValidator.getAndValidateUserCode(basicsForm.getPartyCode(), basicsForm.getPartyName());
			}
			if (customerForm != null) {
				customerForm.updateData(session, data, isRoleEnabled(HardcodedPartyRoleTypeType.CUSTOMER));
				// isBizBoxEdiEnabled throws a UserException when e-invoicing is not enabled for
				// the party's VAT number, which stops the save.
				if (isRoleEnabled(HardcodedPartyRoleTypeType.CUSTOMER) && data.getCustomer().isBizBoxEInvoiceEnabled()) {
					isBizBoxEdiEnabled();
				}
			}
			if (quasaraCustomerForm != null) {
				quasaraCustomerForm.updateData(data, basicsForm.isRoleEnabled(PartyRoleTypeManager.getInstance()
						.getQuasaraStrankaPartyRoleType()));
			}
			// Supplier, consignee and consigner roles are added only when missing, so an existing
			// role object keeps its data; turning the flag off removes the role returned by
			// getRole.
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
			if (attachmentsForm != null) {
				attachmentsForm.updateData(data);
			}

			// 3) addresses, phone numbers and relationships
			// if dataWasNull, add all, else check which relationships were deleted
			Set<PartyRelationship> relationships = data.getRelationships();
			if (dataWasNull) {
				// The working sets filled while editing the unsaved party are copied in, and every
				// listed relationship becomes a new relationship object.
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
				// Set difference against the stored relationships. Example: the party had A and B,
				// the form lists B and a new C; A is removed and deleted, C is created, and the
				// set ends as B and C.
				Set<PartyRelationship> newPartyRelationships = new HashSet<PartyRelationship>();
				if (relationshipsForm != null) {
					for (PartyRelationshipWrapper relationship : relationshipsForm.getPartyRelationships()) {
						relationship.setLeftParty(data);
						PartyRelationship partyRelationship = relationship.getPartyRelationship();
						if (partyRelationship == null) {
							partyRelationship = relationship.createPartyRelationship(session);
						}
						newPartyRelationships.add(partyRelationship);
					}
					Set<PartyRelationship> relationShipsToDelete = new HashSet<PartyRelationship>();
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

				// Only existing parties have address snapshots, so only they can have edited
				// addresses to propagate to summaries.
				updateAddressesInPartySummaries((PARTY) data);
			}
		}
		// The duplicate phone check runs only when the default party is flagged isQuasara.
		if (Party.defaultParty().isQuasara()) {
			verifyDuplicatePhoneNumbers();
		}
		Party parentUnit = PartyUtils.findParentUnit(data);
		// Bank account duplicates are checked for every party except the default party and parties
		// whose parent unit is the default party.
		if (!data.equals(Party.defaultParty()) && (parentUnit == null || !parentUnit.equals(Party.defaultParty()))) {
			verifyDuplicateBankAccount();
		}
		// Changing the default party to a country other than the home country requires the
		// hardcoded first-level user; checkForeignCountry decides which country counts as home.
		if (data.equals(Party.defaultParty()) && checkForeignCountry() && !User.currentUser().isHardcodedFirstLevel()) {
			throw new UserException(I18n.i18n("PartyForm.ForeignCountryMessage", "Foreign country can be set only by superadmin!"));
		}
		data.save(session);
		tx.commit();
		exportToExternalProgram();
	}

	/**
	 * Micropos installations treat Austria as home; all others treat Slovenia as home.
	 */
	private boolean checkForeignCountry() {
		if (Mediator.getInstance().isMicropos()) {
			return !data.isInAustria();
		} else {
			return !data.isInSlovenia();
		}
	}

	/**
	 * Each phone number is reduced to its digits and looked up; more than one matching party is
	 * treated as a duplicate, so a number found on a single party passes.
	 */
	private void verifyDuplicatePhoneNumbers() {
		for (PhoneNumber phoneNumber : data.getPhoneNumbers()) {
			List<Party> parties = AdvantikVoipUtils.findPartiesWithPhoneNumber(StringUtils.extractDigits(phoneNumber.getNumber()),
					session);
			if (parties.size() > 1) {
				throw new UserException(I18n.i18n("PartyForm.DuplicatePhoneNumberMessage", "Phone number {0} is entered at: {1}!",
						phoneNumber.getNumber(), StringUtils.build(parties, "\n", "\n", "name")));
			}
		}
	}

	/**
	 * Returns nothing: it throws a UserException when the e-invoicing API reports invoices
	 * disabled for the VAT number, and wraps any API failure in a UserException too.
	 */
	private void isBizBoxEdiEnabled() {
		try {
			BizBoxEStoritveApiClient bizBoxEStoritveApiClient = new BizBoxEStoritveApiClient();
			if (!bizBoxEStoritveApiClient.isEdiEnabled(DocumentType.INVOICE, data.getVatNumber())) {
				throw new UserException(I18n.i18n("PartyForm.BizBoxEdiNotEnabledMessage", "BizBox for this party is not enabled!"));
			}
		} catch (BizBoxApiException ex) {
			throw new UserException(ex);
		}
	}

	private void verifyDuplicateBankAccount() {
		for (BankAccount bankAccount : data.getBankAccounts()) {
			// Accounts with an empty or null normalized number are skipped, so blank accounts
			// never count as duplicates of each other.
			if (StringUtils.isEmptyOrNull(bankAccount.getNormalizedNumber())) {
				continue;
			}
			List<BankAccount> bankAccountList = BankAccountDAO.getInstance(session).findByNumber(bankAccount.getNormalizedNumber());
			// More than one account with the same normalized number means a duplicate; a single
			// match passes.
			if (bankAccountList.size() > 1) {
				throw new UserException(I18n.i18n("PartyForm.DuplicateBankAccountMessage", "Bank account {0} is duplicated!",
						bankAccount.getNumber()));
			}
		}
	}

	/**
	 * The party code is built from the database id, so export must follow the commit that assigns
	 * it. Example: id 42 gives code "MG42". The export and the new code are saved in a second
	 * transaction.
	 */
	private void exportToExternalProgram() {
		if (ExternalERPServiceFactory.isPartyExportEnabled(data)) {
			Transaction tx = session.beginTransaction();
			data.setCode("MG" + data.getId());
			ExternalERPServiceFactory.getPartyExporter().exportParty(data);
			data.save(session);
			tx.commit();
		}
	}

	/**
	 * Asks once, only if at least one edited address and at least one summary exist; on yes, each
	 * changed persistent address is written to every summary in turn.
	 */
	private void updateAddressesInPartySummaries(PARTY data) {
		if (summariesToBeChangedExist(data)) {
			int answer = JOptionPane.showConfirmDialog(
					this,
					I18n.i18n("PartyForm.PartyAddressesChangedMessage",
							"One or more geographic addresses have been changed, would you like to update all existing invoices?"),
					I18n.i18n("PartyForm.PartyAddressesChangedTitle", "Geographic Address Changed"), JOptionPane.YES_NO_OPTION);
			if (answer == JOptionPane.YES_OPTION) {
				for (GeographicAddress geographicAddress : data.getGeographicAddresses()) {
					// Unsaved addresses have no snapshot entry, so only persistent ones with a
					// stored original are compared.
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
	 * Returns on the first changed address: true if the party has any summaries, false otherwise;
	 * with no changed address it returns false.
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
	 * Null forms are tabs never opened, so there is nothing to stop; a failing stopEditing selects
	 * that form's tab before rethrowing.
	 */
	private void stopFormEditingIfModified(final JTableAndEditForm form) {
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
		// In POS mode the single POS form decides on its own whether the party was modified.
		if (isPosMode) {
			return ((PosPartyForm) posPartyForm).isModified(data);
		} else {
			// Because && binds tighter than ||, each clause is grouped. Customer and Quasara
			// customer edits count only while their role is enabled and their form exists.
			return basicsForm.isModified(data)
					|| relationshipsForm != null
					&& relationshipsForm.isModified()
					|| isRoleEnabled(HardcodedPartyRoleTypeType.CUSTOMER)
					&& customerForm != null
					&& customerForm.isModified(data)
					|| basicsForm.isRoleEnabled(PartyRoleTypeManager.getInstance().getQuasaraStrankaPartyRoleType())
					&& quasaraCustomerForm != null && quasaraCustomerForm.isModified(data);
		}
	}

	/**
	 * Builds the documents form if its tab was never opened, so the filter can be applied before
	 * selecting the tab through its factory; the tab itself is registered by updateForm only for
	 * an existing party.
	 */
	public void showPartyDocuments(DateTimeInterval dateInterval, boolean includeInvoices, boolean includeReceiptDocuments) {
		if (partyDocumentsForm == null) {
			partyDocumentsFormFactory.createComponent();
		}
		tabbedPane.setSelectedComponentFactory(partyDocumentsFormFactory);
		partyDocumentsForm.setFilterDataAndDoSearch(dateInterval, includeInvoices, includeReceiptDocuments);
	}

	/**
	 * Wraps a fresh PartyForm with no parent list in a standalone dialog, hiding navigation for
	 * organizations as the constructor does for parent lists.
	 */
	public static void showStandaloneForm(JComponent owner, final Party party) {
		AbstractStandaloneEditForm<PartyForm<Party>, Party> standaloneEditForm = new AbstractStandaloneEditForm<PartyForm<Party>, Party>(
				party, true) {
			@Override
			protected PartyForm<Party> createForm() {
				return new PartyForm<Party>(((Party) party).isPerson(), null);
			}
		};
		if (!party.isPerson()) {
			standaloneEditForm.hideNavigationPanel();
		}
		standaloneEditForm.showDialog(owner, false, null);
	}

	/**
	 * Routes prefilled organization data to whichever form the layout uses; setPartyName and
	 * setPhoneNumbers below follow the same split.
	 */
	@Override
	public void setFields(String organizationName, String organizationVatId, GeographicAddress geographicAddress) {
		if (isPosMode) {
			posPartyForm.setFields(organizationName, organizationVatId, geographicAddress);
		} else {
			basicsForm.setFields(organizationName, organizationVatId, geographicAddress);
		}
	}

	@Override
	public void setPartyName(String partyName) {
		if (isPosMode) {
			posPartyForm.setPartyName(partyName);
		} else {
			basicsForm.setPartyName(partyName);
		}
	}

	/**
	 * Built lazily with no party so a newly enabled user role starts empty; addOrRemoveUserTabs
	 * relies on it to supply the two user tabs.
	 */
	public UserFormBundle getUserFormBundle() {
		if (userFormBundle == null) {
			userFormBundle = new UserFormBundle();
			userFormBundle.updateForm(null, false);
		}
		return userFormBundle;
	}

	@Override
	public void setPhoneNumbers(Set<PhoneNumber> phoneNumbers) {
		if (isPosMode) {
			posPartyForm.setPhoneNumbers(phoneNumbers);
		} else {
			basicsForm.setPhoneNumbers(phoneNumbers);
		}
	}

	/**
	 * Null in POS mode, because only createTabbedPane builds the basics form.
	 */
	public PartyBasicsForm<PARTY> getBasicsForm() {
		return basicsForm;
	}

}
