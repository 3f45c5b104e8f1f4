/*
 * Defines the screen that lists customer workstations in a filterable table, one row per
 * CustomerWorkstationSummary. The constructor hands the superclass a title, a JSuperTable whose
 * columns come from createTableColumns, and a CustomerWorkstationsFilterForm that narrows the
 * rows, plus four false flags whose meaning JTableAndEditForm defines. Each column fills its cell
 * by following a dotted property path from the row object, so the columns rely on the summary
 * exposing workstation and mgCustomer.
 */
package si.quasara.blagajna.party.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import si.quasara.blagajna.common.gui.DummyForm;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.common.gui.mgwidget.BigForm;
import si.quasara.common.i18n.I18n;

public class FilteredCustomerWorkstationsForm extends JTableAndEditForm<DummyForm<CustomerWorkstationSummary>, CustomerWorkstationSummary> implements BigForm {

    /**
     * The columns are built before the superclass constructor runs, and all four trailing options
     * are passed as false.
     */
    public FilteredCustomerWorkstationsForm() {
        super(
                I18n.i18n("FilteredCustomerWorkstationForm.Title", "All workstation"),
                new JSuperTable(CustomerWorkstationSummary.class, createTableColumns()),
                new CustomerWorkstationsFilterForm(),
                false,
                false,
                false,
                false
        );
    }

    /**
     * Static because it is called inside the super(...) argument list, where no instance exists
     * yet. Returns a new ArrayList copy, so the caller gets a list that can grow or shrink, unlike
     * the fixed-size Arrays.asList view it wraps.
     */
    private static List createTableColumns() {
        // Each provider takes an internal column id, a header looked up by translation key with
        // fallback text, the cell value class, and a property path. For example,
        // mgCustomer.party.name walks from the row to its mgCustomer, then to that party, then to
        // its name. Every column, deactivated included, is declared as String.class, and the list
        // holds the ten columns in the order written here.
        List<PropertyPathTableColumnProvider> list = new ArrayList<>(Arrays.asList(
                new PropertyPathTableColumnProvider(
                        "Name",
                        I18n.i18n("FilteredCustomerWorkstationForm.NameColumn", "Name"),
                        String.class,
                        "workstation.name"
                ),
                new PropertyPathTableColumnProvider(
                        "UUID",
                        I18n.i18n("FilteredCustomerWorkstationForm.UuidColumn", "UUID"),
                        String.class,
                        "workstation.quasaraUuid"
                ),
                new PropertyPathTableColumnProvider(
                        "customer",
                        I18n.i18n("FilteredCustomerWorkstationForm.CustomerColumn", "Customer"),
                        String.class,
                        "mgCustomer.party.name"
                ),
                new PropertyPathTableColumnProvider(
                        "os",
                        I18n.i18n("FilteredCustomerWorkstationForm.OsColumn", "OS"),
                        String.class,
                        "workstation.operatingSystem"
                ),
                new PropertyPathTableColumnProvider(
                        "version",
                        I18n.i18n("FilteredCustomerWorkstationForm.VersionColumn", "Version"),
                        String.class,
                        "workstation.programVersion"
                ),
                new PropertyPathTableColumnProvider(
                        "service IP",
                        I18n.i18n("FilteredCustomerWorkstationForm.ServiceIpColumn", "Service IP"),
                        String.class,
                        "workstation.serviceIpAddress"
                ),
                new PropertyPathTableColumnProvider(
                        "internal IP",
                        I18n.i18n("FilteredCustomerWorkstationForm.InternalIpColumn", "Internal IP"),
                        String.class,
                        "workstation.internalIpAddress"
                ),
                new PropertyPathTableColumnProvider(
                        "IP",
                        I18n.i18n("FilteredCustomerWorkstationForm.IpColumn", "IP"),
                        String.class,
                        "workstation.ipAddress"
                ),
                new PropertyPathTableColumnProvider(
                        "VNC password",
                        I18n.i18n("FilteredCustomerWorkstationForm.VncPasswordColumn", "VNC password"),
                        String.class,
                        "workstation.vncPassword"
                ),
                new PropertyPathTableColumnProvider(
                        "deactivated",
                        I18n.i18n("FilteredCustomerWorkstationForm.DeactivatedColumn", "Deactivated"),
                        String.class,
                        "workstation.deactivated"
                )
        ));

        return list;
    }
}
