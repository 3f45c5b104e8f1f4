/*
 * Lists workstations in a table and opens a WorkstationServiceForm to edit the selected one. The
 * constructor builds the table from the column providers and fills it with the workstations the
 * current user may see. It bolds the row of the current workstation and shows the add, delete and
 * clone actions only to a hardcoded user. findAll chooses between all workstations and only those
 * of the user's organization units. getTableColumnProviders fixes the column order and appends a
 * Protel column when that plugin is enabled.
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
import si.quasara.blagajna.common.gui.OrganizationUnitColumn;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.TableRowDecorator;
import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.IButtonRemovalAction;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.common.workstation.data.WorkstationType;
import si.quasara.blagajna.user.data.User;

public class WorkstationsServiceForm extends JTableAndEditForm<WorkstationServiceForm,Workstation> {
    
    public WorkstationsServiceForm() {
        // getTableColumnProviders has to be static because it runs inside the super call, before
        // the instance exists.
        super(I18n.i18n("WorkstationsForm.Title", "Workstations"), new JSuperTable(getTableColumnProviders()));
        
        // Rows are loaded once here, through the list session supplied by the base class.
        updateTable(findAll(getListSession()));
        
        getSuperTable().setRowDecorator(new TableRowDecorator() {

            @Override
            public Font decorateFont(int rowIndex, Object rowData, Font font) {
                // Only the row equal to the current workstation gets a bold font; for every other
                // row this decorator returns null.
                return Workstation.currentWorkstation().equals(rowData) ? font.deriveFont(Font.BOLD) : null;
            }
        });

        // A user who is not hardcoded keeps the edit path, but the add, delete and clone actions
        // are hidden rather than removed.
        boolean isHardCodedUser = User.currentUser().isHardcoded();
        getAddAction().setVisible(isHardCodedUser);
        getDeleteAction().setVisible(isHardCodedUser);
        getCloneAction().setVisible(isHardCodedUser);
    }

    @Override
    protected WorkstationServiceForm createEditForm() {
        // Supplies the form used to edit a single workstation from the table.
        return new WorkstationServiceForm();
    }
    
    private static List<Workstation> findAll(Session session) {
        // A user who can view data from all organization units gets every workstation. Any other
        // user gets only workstations from their own organization units.
        if (User.currentUser().canViewDataFromAllOrganizationUnits())
            return WorkstationDAO.getInstance(session).findAll();
        return WorkstationDAO.getInstance(session).findAll(User.currentUser().getOrganizationUnits());
    }

    private static List<? extends TableColumnProvider> getTableColumnProviders() {
        // Columns appear in the order of this list, starting with the organization unit column.
        // The list is copied into a new ArrayList because the fixed-size list from Arrays.asList
        // could not take the optional column added below.
        List<PropertyPathTableColumnProvider> providers = new ArrayList<>(Arrays.asList(
            OrganizationUnitColumn.create(),
            new PropertyPathTableColumnProvider(I18n.i18n("WorkstationsForm.TypeColumn","Type"), WorkstationType.class, "workstationType"),
            new PropertyPathTableColumnProvider(I18n.i18n("WorkstationsForm.NameColumn", "Name"), String.class, "name"),
            new PropertyPathTableColumnProvider(I18n.i18n("WorkstationsForm.CodeColumn","Code"), String.class, "code"),
            new PropertyPathTableColumnProvider(I18n.i18n("WorkstationsForm.DescriptionColumn","Description"), String.class, "description", false),
            new PropertyPathTableColumnProvider(I18n.i18n("WorkstationsForm.FullScreenColumn","Fullscreen Mode"), Boolean.class, "fullScreenMode"),
            new PropertyPathTableColumnProvider(I18n.i18n("WorkstationsForm.OnscreenKeyboardUsedColumn","Onscreen keyboard used"), Boolean.class, "onscreenKeyboardEnabled"),
            new PropertyPathTableColumnProvider(I18n.i18n("WorkstationsForm.LogoutOnButtonRemovalColumn","Logout on Button Removal"), IButtonRemovalAction.class, "iButtonRemovalAction", false),
            new PropertyPathTableColumnProvider(I18n.i18n("WorkstationsForm.DefaultPrinterNameColumn","Default preparationPointType name"), String.class, "posPrinter", false),
            new PropertyPathTableColumnProvider(I18n.i18n("WorkstationsForm.NumberPrefixColumn","Number prefix"), Integer.class, "numberPrefix", true),
            new PropertyPathTableColumnProvider(I18n.i18n("WorkstationsForm.UuidColumn","UUID"), Integer.class, "quasaraUuid", true),
            new PropertyPathTableColumnProvider(I18n.i18n("WorkstationsForm.DisabledColumn","Disabled"), Boolean.class, "disabled", true)
        ));
        
        // When the plugin is enabled, the Protel column always goes last, after Disabled.
        // Otherwise it is left out entirely.
        if (ExternalInvoicingPluginFactory.isProtelPluginEnabled())
            providers.add(new PropertyPathTableColumnProvider("Protel MPE", Long.class, "protelMpe", true));
        
        return providers;
    }

}
