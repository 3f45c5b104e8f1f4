/*
 * Lists and searches persons in a table whose columns depend on the party role in the filter, and
 * opens a PartyForm for editing. The constructors chain to the three-argument one. It builds the
 * table for the initial role, optionally a PartyFilterForm, and sets the report template. Before
 * each search the column set is rebuilt for the role now chosen in the filter form, so changing
 * the role changes the columns. Joining offers only persons, through PartyFilter.PERSONS_ONLY.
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
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.WidgetI18n;

public class PersonsForm extends PartiesForm<AbstractPartyForm<Person>, Person> {

	public PersonsForm() {
		this(false);
	}

	public PersonsForm(boolean isSelector) {
		this(null, isSelector);
	}

	public PersonsForm(PartyRoleType partyRoleType) {
		this(partyRoleType, false);
	}

	public PersonsForm(PartyRoleType partyRoleType, boolean isSelector) {
		this(partyRoleType, isSelector, true);
	}

	public PersonsForm(PartyRoleType partyRoleType, boolean isSelector, boolean createFilterForm) {
		// When createFilterForm is false no filter form is passed. performBeforeSearch casts
		// getFilter() to PartyFilterForm, so searching relies on one being present.
		super(I18n.i18n("Parties.Parties.PersonEditDialogTitle", "Persons"), new JSuperTable(createTableColumnProviders(partyRoleType)),
			createFilterForm ? new PartyFilterForm<>(false, partyRoleType) : null, isSelector);

		setReportFilename("/Persons.jasper");
	}

	@Override
	protected WidgetI18n getJoinButtonWidgetI18n() {
		return I18n.widgetI18n("PersonsForm.JoinButton", "Join", "Join with another person");
	}

	@Override
	protected PartyFilter getFilterForJoinForm() {
		return PartyFilter.PERSONS_ONLY;
	}

	@Override
	protected AbstractPartyForm<Person> createEditForm() {
		return new PartyForm<>(true, this);
	}

	@Override
	protected void performBeforeSearch() {
		super.performBeforeSearch();
		// The role is read fresh from the filter on every search; a null role gives the same
		// layout as a form opened without a role.
		getSuperTable().setTableColumnProviders(createTableColumnProviders(((PartyFilterForm) getFilter()).getPartyRoleType()));
	}

	private static List<? extends TableColumnProvider> createTableColumnProviders(PartyRoleType partyRoleType) {
		// Example of the flags passed below: with no role, roleSelected and showUsers are both
		// false, so code, address and description get true. With the USER role both are true, so
		// all three get false. Any other role sets only description to false.
		boolean roleSelected = partyRoleType != null;
		boolean showUsers = partyRoleType != null && partyRoleType.isHardcodedType(HardcodedPartyRoleType.HardcodedPartyRoleTypeType.USER);
		List<AbstractTableColumnProvider> list = new ArrayList<>(Arrays.asList(
			PartyColumns.codeColumn(!showUsers),
			PartyColumns.nameColumn(true),
			PersonColumns.firstNameColumn(false),
			PersonColumns.lastNameColumn(false),
			PartyColumns.vatNumberColumn(true),
			PartyColumns.geographicAddressColumn(!showUsers),
			PartyColumns.phoneNumberColumn(true),
			PartyColumns.firstMobileNumberColumn(true),
			PartyColumns.secondMobileNumberColumn(true),
			PartyColumns.emailColumn(true),
			PersonColumns.createBirthDateColumn(false),
			PersonColumns.createGenderColumn(false),
			PartyColumns.descriptionColumn(!roleSelected)
		));
		// Role-specific columns follow the fixed ones, then the last-modified columns are
		// appended, in that order.
		list.addAll(createPartyRoleColumns(partyRoleType));
		LastModifiedColumns.addTo(list);
		return list;
	}

	/**
	 * Column factories for person-only properties. Each passes the same property name as the first
	 * argument and as the property path, and passes visibleDefault through unchanged.
	 */
	private static class PersonColumns {

		private static PropertyPathTableColumnProvider createBirthDateColumn(boolean visibleDefault) {
			// Birth dates use the short zero-padded date format from I18n.
			return new PropertyPathTableColumnProvider("birthDate", I18n.i18n("Parties.Parties.DateOfBirthColumn", "Date of birth"), Date.class, "birthDate",
				new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)), visibleDefault);
		}

		private static PropertyPathTableColumnProvider createGenderColumn(boolean visibleDefault) {
			return new PropertyPathTableColumnProvider("gender", I18n.i18n("Parties.Parties.GenderColumn", "Gender"), Gender.class, "gender", visibleDefault);
		}

		private static PropertyPathTableColumnProvider firstNameColumn(boolean visibleDefault) {
			return new PropertyPathTableColumnProvider("firstName", I18n.i18n("Parties.Parties.FirstName", "First name"), String.class, "firstName", visibleDefault);
		}

		private static PropertyPathTableColumnProvider lastNameColumn(boolean visibleDefault) {
			return new PropertyPathTableColumnProvider("lastName", I18n.i18n("Parties.Parties.LastName", "Last name"), String.class, "lastName", visibleDefault);
		}

	}

}
