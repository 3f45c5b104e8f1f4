/*
 * Search and browse form for persons, built on PartiesForm and usable as a selector. Its table
 * columns depend on a party role type. They are created in the constructor from the given role,
 * then rebuilt before every search from the role currently chosen in the filter form. With no
 * role, address, contact, username, description and deleted columns are added after the core
 * person columns. Each column list ends with role columns and last-modified columns. Editing uses
 * a person PartyForm, and joining is limited to other persons.
 */
package si.quasara.blagajna.party.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.LastModifiedColumns;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.party.PartyFilter;
import si.quasara.blagajna.party.data.common.HardcodedPartyRoleType;
import si.quasara.blagajna.party.data.common.PartyRoleType;
import si.quasara.blagajna.party.data.person.Gender;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.WidgetI18n;

public class PersonsForm extends PartiesForm<AbstractPartyForm<Person>, Person>{
	
	/**
	 * The constructors chain down to the three-argument one, defaulting to no role, browse mode
	 * (not a selector) and a filter form present.
	 */
	public PersonsForm(){
		this(false);
	}
	
	public PersonsForm(boolean isSelector){
		this(null, isSelector);
	}
	
	public PersonsForm(PartyRoleType partyRoleType){
		this(partyRoleType, false);
	}
	
	public PersonsForm(PartyRoleType partyRoleType, boolean isSelector){
		this(partyRoleType, isSelector, true);
	}
	
	public PersonsForm(PartyRoleType partyRoleType, boolean isSelector,
			boolean partyFilterForm){
		// When partyFilterForm is false, no filter form is passed; otherwise the filter form is
		// created for persons with the same role type as the columns.
		super(
				I18n.i18n("Parties.Parties.PersonEditDialogTitle", "Persons"),
				new JSuperTable(createTableColumnProviders(partyRoleType)),
				partyFilterForm ? new PartyFilterForm<Person>(false, partyRoleType) : null,
						isSelector);
		// Report template used when printing the list.
		setReportFilename("/Persons.jasper");
		
		// The bulk-edit row action, which also bundles changing dispatch documents for the
		// selected persons, is added only in browse mode and only for a hardcoded current user.
		if(!isSelector && User.currentUser().isHardcoded()){
			EditMultiplePartiesAction editMultiplePersonAction = new EditMultiplePartiesAction(true);
			editMultiplePersonAction.addAction(new ChangeDispatchDocumentsAction(true));
			getSuperTable().addRowAction(editMultiplePersonAction);
		}
	}
	
	@Override
	protected WidgetI18n getJoinButtonWidgetI18n(){
		return I18n.widgetI18n("PersonsForm.JoinButton", "Join", "Join with another person");
	}
	
	@Override
	protected PartyFilter getFilterForJoinForm(){
		return PartyFilter.PERSONS_ONLY;
	}
	
	@Override
	protected AbstractPartyForm<Person> createEditForm() {
		return new PartyForm<Person>(true, this);
	}

	@Override
	protected void performBeforeSearch() {
		// The parent's preparation runs first, then the columns are rebuilt from the filter's
		// role, so changing the role in the filter changes the visible columns on the next search.
		super.performBeforeSearch();
		getSuperTable().setTableColumnProviders(
				createTableColumnProviders(
						((PartyFilterForm<Person>) getFilter()).getPartyRoleType()));	
	}
	
	/**
	 * Column order is base columns, then role-specific columns, then last-modified columns.
	 */
	private static List<? extends TableColumnProvider> createTableColumnProviders(
			PartyRoleType partyRoleType){
		// getColumns returns a resizable ArrayList that wraps the fixed-size Arrays.asList result,
		// so addAll and LastModifiedColumns.addTo can append to it.
		List<AbstractTableColumnProvider> list = getColumns(partyRoleType);
		list.addAll(createPartyRoleColumns(partyRoleType));
		LastModifiedColumns.addTo(list);
		
		return list;
	}
	
	private static List<AbstractTableColumnProvider> getColumns(
			PartyRoleType partyRoleType){
		boolean roleSelected = partyRoleType != null;
		// True only for a role whose hardcoded type is USER; then the code column gets false
		// instead of true, so with no role codeColumn receives true.
		boolean showUsers = partyRoleType != null 
				&& partyRoleType.isHardcodedType(
				HardcodedPartyRoleType.HardcodedPartyRoleTypeType.USER);
		
		// For the PersonColumns factories, the boolean is the column's default visibility.
		ArrayList<AbstractTableColumnProvider> columnProviders = new ArrayList<>(
				Arrays.asList(
						PartyColumns.codeColumn(!showUsers),
						PersonColumns.firstNameColumn(true),
						PersonColumns.lastNameColumn(true),
						PartyColumns.vatNumberColumn(true),
						PartyColumns.labelOnReceiptColumn(false)));
			
		// The address, contact, username, description and deleted columns appear only when no role
		// is selected.
		if(partyRoleType == null){
			ArrayList<AbstractTableColumnProvider> extraColumnProviders = new ArrayList<>(
					Arrays.asList(
							UserColumns.usernameColumn(false),
							PartyColumns.geographicAddressColumn(true),
							PartyColumns.defaultGeographicAddressLine(false),
							PartyColumns.defaultZipCodeColumn(false),
							PartyColumns.defaultCityColumn(false),
							PartyColumns.defaultCountryColumn(false),
							PartyColumns.phoneNumberColumn(false),
							PartyColumns.firstMobileNumberColumn(false),
							PartyColumns.secondMobileNumberColumn(false),
							PartyColumns.emailColumn(false),
							PartyColumns.descriptionColumn(false),
							PartyColumns.isDeleted(false)));
			columnProviders.addAll(extraColumnProviders);
		}
		
		return columnProviders;
	}
	
	/**
	 * Factories for person-specific columns; each uses the property name as both the column id and
	 * the property path.
	 */
	private static class PersonColumns{
		
		/**
		 * Birth dates are rendered with the zero-padded short date format.
		 */
		private static PropertyPathTableColumnProvider createBirthDateColumn(
				boolean visibleDefault){
			return new PropertyPathTableColumnProvider(
					"birthDate",
					I18n.i18n("Parties.Parties.DateOfBirthColumn", "Date of birth"),
					Date.class, 
					"birthDate", 
					new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)), 
					visibleDefault);
		}
		
		private static PropertyPathTableColumnProvider createGenderColumn(
				boolean visibleDefault){
			return new PropertyPathTableColumnProvider(
					"gender",
					I18n.i18n("Parties.Parties.GenderColumn", "Gender"),
					Gender.class, 
					"gender", 
					visibleDefault);
		}
		
		private static PropertyPathTableColumnProvider firstNameColumn(
				boolean visibleDefault){
			return new PropertyPathTableColumnProvider(
					"firstName",
					I18n.i18n("Parties.Parties.FirstName", "First name"),
					String.class, 
					"firstName", 
					visibleDefault);
		}
		
		private static PropertyPathTableColumnProvider lastNameColumn(
				boolean visibleDefault){
			return new PropertyPathTableColumnProvider(
					"lastName",
					I18n.i18n("Parties.Parties.LastName", "Last name"),
					String.class, 
					"lastName", 
					visibleDefault);
		}
	}
}
