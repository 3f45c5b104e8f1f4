/*
 * Lists persons in a searchable table, either for browsing or as a selector, optionally with a
 * filter form seeded by a party role type. The convenience constructors all lead to the
 * three-argument one, which builds the table columns from the role type and passes the table,
 * filter and selector flag to the PartiesForm superclass. Before each search the columns are
 * rebuilt from the role type currently chosen in the filter form, so the column set follows the
 * filter. Joining duplicates is limited to persons, and editing opens a PartyForm.
 */
package si.quasara.blagajna.party.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.LastModifiedColumns;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.party.PartyFilter;
import si.quasara.blagajna.party.data.common.HardcodedPartyRoleType;
import si.quasara.blagajna.party.data.common.PartyRoleType;
import si.quasara.blagajna.party.data.person.Gender;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.WidgetI18n;

public class PersonsForm
		extends PartiesForm<AbstractPartyForm<Person>, Person>
{
	public PersonsForm()
	{
		this(false);
	}

	public PersonsForm(boolean isSelector)
	{
		// A null role type means no role narrowing, which also brings in the full set of address
		// and contact columns in getColumns.
		this(null, isSelector);
	}

	public PersonsForm(PartyRoleType partyRoleType)
    {
        this(partyRoleType, false);
    }
    
	public PersonsForm(PartyRoleType partyRoleType, boolean isSelector)
    {
        this(partyRoleType, isSelector, true);
    }

    /**
     * @param partyRoleType seed za PartyFilterForm
     * @param isSelector a odpremo form kot selector
     * @param createFilterForm a displayamo filter
     */
    public PersonsForm(PartyRoleType partyRoleType, boolean isSelector, boolean createFilterForm)
	{
		// The column providers are built from the constructor's role type before any filter form
		// exists, so they set the first table layout; performBeforeSearch takes over later from
		// the filter.
		super(I18n.i18n("Parties.Parties.PersonEditDialogTitle", "Persons"),
						new JSuperTable(createTableColumnProviders(partyRoleType)),
                createFilterForm ? new PartyFilterForm<>(false, partyRoleType) : null,
						isSelector);

		setReportFilename("/Persons.jasper");

		// The multi-edit action, carrying a dispatch-documents sub-action, is attached only in
		// browsing mode and only when the current user is hardcoded.
		if ((!isSelector) && (User.currentUser().isHardcoded())) {
			EditMultiplePartiesAction editMultiplePersonAction =
					new EditMultiplePartiesAction(true);
			editMultiplePersonAction.addAction(new ChangeDispatchDocumentsAction(true));
			getSuperTable().addRowAction(editMultiplePersonAction);
		}
		// With the DAILY_OFFERS module, the registration number column is shown here as well as
		// being created visible by default in getColumns.
		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.DAILY_OFFERS)) {
			setColumnVisible("registrationNumber", true);
		}
	}

    @Override
    protected WidgetI18n getJoinButtonWidgetI18n()
    {
        return I18n.widgetI18n("PersonsForm.JoinButton",
                "Join", "Join with another person");
    }


    @Override
    protected PartyFilter getFilterForJoinForm()
    {
        // Restricts the join dialog to persons, so a person can only be merged with another
        // person.
        return PartyFilter.PERSONS_ONLY;
    }

    @Override
	protected AbstractPartyForm<Person> createEditForm()
	{
		return new PartyForm<>(true, this);
	}


    @Override
    protected void performBeforeSearch()
    {
        super.performBeforeSearch();

        // After the superclass's own pre-search steps, casts the filter to PartyFilterForm and
        // rebuilds the columns from its current role type.
        getSuperTable().setTableColumnProviders(
                createTableColumnProviders(((PartyFilterForm) getFilter()).getPartyRoleType()));
    }


    private static List<? extends TableColumnProvider> createTableColumnProviders(PartyRoleType partyRoleType)
    {
        // The column order is fixed: the base person columns, then one column per role from
        // createPartyRoleColumns, then the last-modified columns added by LastModifiedColumns.
        List<AbstractTableColumnProvider> columns = getColumns(partyRoleType);
        columns.addAll(createPartyRoleColumns(partyRoleType));
        LastModifiedColumns.addTo(columns);
        return columns;
    }


    private static List<AbstractTableColumnProvider> getColumns(PartyRoleType partyRoleType)
    {
        // For the USER role type the code column starts hidden; for any other role type, or none,
        // it starts visible.
        boolean showUsers = (partyRoleType != null) &&
                partyRoleType.isHardcodedType(HardcodedPartyRoleType.HardcodedPartyRoleTypeType.USER);

        // The boolean given to each factory sets whether the column is visible by default. For
        // example, labelOnReceipt is created but starts hidden, while first and last name start
        // shown.
        ArrayList<AbstractTableColumnProvider> columns = new ArrayList<>(Arrays.asList(
                PartyColumns.codeColumn(!showUsers),
                PersonColumns.firstNameColumn(true),
                PersonColumns.lastNameColumn(true),
                PartyColumns.vatNumberColumn(true),
                PartyColumns.labelOnReceiptColumn(false),
                PartyColumns.registrationNumberColumn(GlobalSettings.getInstance().
                        isModuleEnabled(AdvantikModule.DAILY_OFFERS))
        ));

        // The username, address, contact and deleted-flag columns are added only when no role type
        // narrows the list. Of these, only the geographic address starts visible.
        if (partyRoleType == null) {
            ArrayList<AbstractTableColumnProvider> additionalColumns = new ArrayList<>(Arrays.asList(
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
                    PartyColumns.isDeleted(false)
            ));
            columns.addAll(additionalColumns);
        }
        return columns;
    }

	
    private static class PersonColumns
    {
        private static PropertyPathTableColumnProvider createBirthDateColumn(boolean visibleDefault)
        {
            // Birth date column, typed as Date and drawn with the short zero-padded date format.
            return new PropertyPathTableColumnProvider("birthDate",
                    I18n.i18n("Parties.Parties.DateOfBirthColumn",
                            "Date of birth"), Date.class, "birthDate",
                    new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)), visibleDefault);
        }

        private static PropertyPathTableColumnProvider createGenderColumn(boolean visibleDefault)
        {
            // Gender column typed by the Gender enum. Unlike the birth date column, it gets no
            // custom renderer.
            return new PropertyPathTableColumnProvider("gender",
                    I18n.i18n("Parties.Parties.GenderColumn",
                            "Gender"), Gender.class, "gender", visibleDefault);
        }


        private static PropertyPathTableColumnProvider firstNameColumn(boolean visibleDefault)
        {
            // Each provider passes the same string as the column id and as the property path read
            // from the Person.
            return new PropertyPathTableColumnProvider("firstName",
                    I18n.i18n("Parties.Parties.FirstName",
                            "First name"), String.class, "firstName", visibleDefault);
        }

        private static PropertyPathTableColumnProvider lastNameColumn(boolean visibleDefault)
        {
            return new PropertyPathTableColumnProvider("lastName",
                    I18n.i18n("Parties.Parties.LastName",
                            "Last name"), String.class, "lastName", visibleDefault);
        }

    }
}
