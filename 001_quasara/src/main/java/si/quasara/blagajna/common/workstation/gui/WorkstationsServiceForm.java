/*
 * Lists workstations in a table with an edit form, opening each row in a WorkstationServiceForm.
 * The constructor builds the table from the column providers and bolds the row equal to
 * Workstation.currentWorkstation(). It shows the filter's search buttons unless the filter form
 * counts exactly one organization unit, and then runs a first search. The column list has a fixed
 * core. It gains a terminal-id column and a Protel column only when the matching settings are on,
 * and the last-modified columns are added after those.
 */
package si.quasara.blagajna.common.workstation.gui;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.LastModifiedColumns;
import si.quasara.blagajna.common.gui.OrganizationUnitColumn;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.TableRowDecorator;
import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.IButtonRemovalAction;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.common.workstation.data.WorkstationType;
import si.quasara.blagajna.user.data.User;

public class WorkstationsServiceForm extends JTableAndEditForm<WorkstationServiceForm, Workstation> {

    public WorkstationsServiceForm() {
        super(I18n.i18n("WorkstationsForm.Title", "Workstations"), new JSuperTable(getTableColumnProviders()),
                new WorkstationsServiceFilterForm(), true, true, true, true);

        getSuperTable().setRowDecorator(new TableRowDecorator() {
            @Override
            public Font decorateFont(int rowIndex, Object rowData, Font font) {
                // Only the row equal to the current workstation gets a bold font; every other row
                // gets null instead of a font.
                return Workstation.currentWorkstation().equals(rowData) ? font.deriveFont(Font.BOLD) : null;
            }
        });

        WorkstationsServiceFilterForm filterForm = (WorkstationsServiceFilterForm) getFilter();
        // The buttons are hidden only when exactly one organization unit is counted, so a count of
        // zero still shows them.
        filterForm.setSearchButtonsVisible(filterForm.getOrgUnitCount() != 1);
        // The search runs after the row decorator and the button visibility are set, as the last
        // step of construction.
        doSearch();
    }

    @Override
    protected WorkstationServiceForm createEditForm() {
        return new WorkstationServiceForm();
    }

    /**
     * Users who may see all organization units get every workstation. Everyone else gets only the
     * workstations of the units returned by their getOrganizationUnits, queried through the given
     * session.
     */
    private static List<Workstation> findAll(Session session) {
        return User.currentUser().canViewDataFromAllOrganizationUnits() ?
                WorkstationDAO.getInstance(session).findAll() :
                WorkstationDAO.getInstance(session).findAll(User.currentUser().getOrganizationUnits());
    }

    /**
     * The fixed columns are copied into an ArrayList because the list from Arrays.asList has a
     * fixed size, and the add calls below would throw UnsupportedOperationException. The settings
     * checks run each time this method is called, which here is once, while the constructor builds
     * the table.
     */
    private static List<? extends TableColumnProvider> getTableColumnProviders() {
        //noinspection unchecked
        List<PropertyPathTableColumnProvider> providers = new ArrayList<>(Arrays.asList(
                OrganizationUnitColumn.create(),
                new PropertyPathTableColumnProvider(I18n.i18n("WorkstationsForm.TypeColumn", "Type"), WorkstationType.class, "workstationType"),
                new PropertyPathTableColumnProvider(I18n.i18n("WorkstationsForm.NameColumn", "Name"), String.class, "name"),
                new PropertyPathTableColumnProvider(I18n.i18n("WorkstationsForm.CodeColumn", "Code"), String.class, "code"),
                new PropertyPathTableColumnProvider(I18n.i18n("WorkstationsForm.DescriptionColumn", "Description"), String.class, "description", false),
                new PropertyPathTableColumnProvider(I18n.i18n("WorkstationsForm.FullScreenColumn", "Fullscreen Mode"), Boolean.class, "fullScreenMode"),
                new PropertyPathTableColumnProvider(I18n.i18n("WorkstationsForm.OnscreenKeyboardUsedColumn", "Onscreen keyboard used"), Boolean.class, "onscreenKeyboardEnabled"),
                new PropertyPathTableColumnProvider(I18n.i18n("WorkstationsForm.LogoutOnButtonRemovalColumn", "Logout on Button Removal"), IButtonRemovalAction.class, "iButtonRemovalAction", false),
                new PropertyPathTableColumnProvider(I18n.i18n("WorkstationsForm.DefaultPrinterNameColumn", "Default preparationPointType name"), String.class, "posPrinter", false),
                new PropertyPathTableColumnProvider(I18n.i18n("WorkstationsForm.NumberPrefixColumn", "Number prefix"), Integer.class, "numberPrefix", true),
                new PropertyPathTableColumnProvider(I18n.i18n("WorkstationsForm.UuidColumn", "UUID"), Integer.class, "quasaraUuid", true),
                new PropertyPathTableColumnProvider(I18n.i18n("WorkstationsForm.DisabledColumn", "Disabled"), Boolean.class, "disabled", true),
                new PropertyPathTableColumnProvider(I18n.i18n("WorkstationsForm.AndroidServiceUrlColumn", "Android service url"), String.class, "androidServiceUrl"),
                new PropertyPathTableColumnProvider(I18n.i18n("WorkstationsForm.ManagerReportServiceColumn", "Manager Report service"), Boolean.class, "enableManagerReportService"),
                new PropertyPathTableColumnProvider(I18n.i18n("WorkstationsForm.MealRegistrationServiceColumn", "Meal registration service"), String.class, "mealRegistrationApiServiceHostname")
        ));

        // The terminal-id column is added only when POS terminal integration is in use at the
        // moment the table is built.
        if(OrganizationUnitSettings.getInstance().isIntegrationWithPosTerminalInUse()) {
            providers.add(new PropertyPathTableColumnProvider(I18n.i18n("WorkstationsForm.TerminalIdColumn", "Terminal Id"), String.class, "paymentTerminals") {
                @Override
                public Object getData(int rowIndex, Object object) {
                    Workstation workstation = (Workstation) object;
                    // Only the first terminal's id is shown. A workstation with no terminals shows
                    // an empty string, and one with two terminals shows the first id and hides the
                    // second.
                    return workstation.getPaymentTerminals().isEmpty() ? "" : workstation.getPaymentTerminals().get(0).getTerminalId();
                }
            });
        }

        if(ExternalInvoicingPluginFactory.isProtelPluginEnabled()) {
            // The Protel column is present only when the Protel external-invoicing plugin is
            // enabled; its header is not passed through I18n.
            providers.add(new PropertyPathTableColumnProvider("Protel MPE", Long.class, "protelMpe", true));
        }

        // The last-modified columns are added after the conditional columns.
        LastModifiedColumns.addTo(providers);

        return providers;
    }
}
