/*
 * Edits vending-machine options in two sections, one over the organization-unit settings and one
 * over the workstation records. Each section is a SettingsItemComponent driven by a fixed array of
 * property names. updateForm builds both components and loads them, updateData writes their values
 * back and flags both data sets as modified, and isModified compares the components against the
 * stored data. All three methods use the same name arrays, so a property has to be in the right
 * array to be shown, saved and compared. updateForm has to run first, because both component
 * fields stay null until it assigns them.
 */
package si.quasara.blagajna.common.workstation.gui;

import java.util.Arrays;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.JPartialGuiFieldsPanel;
import si.quasara.blagajna.common.workstation.gui.settingseditors.PartialGuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.PartialGuiFieldHelper;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.blagajna.common.workstation.gui.settingseditors.VendingMachineOnWorkstationEditor;
import si.quasara.common.data.Entity;
import si.quasara.common.gui.mgwidget.MgCheckBox;

public class VendingMachineSettingsForm extends SettingsPanel {
    public static final Logger LOG = Logger.getLogger(VendingMachineSettingsForm.class);

    private SettingsItemComponent organizationUnitComponent;
    private SettingsItemComponent workstationComponent;

    /**
     * Property names for the organization-unit section, listed in the same order as positions 0
     * and 1 of OrganizationUnitDrinkomaticComponent: the in-use checkbox first, then the
     * cancel-credit checkbox.
     */
    private static final String[] ORGANIZATION_UNIT_PROPERTY_NAMES = {
            "vendingMachineInUse",
            "cancelDrinkomaticCredit",

    };

    /**
     * Twelve workstation properties edited through VendingMachineOnWorkstationEditor; this array
     * is passed unchanged to setData, updateData and isModified.
     */
    private static final String[] WORKSTATION_PROPERTY_NAMES = {
            "vendingMachineInUse",
            "drinkomaticCreditForWaiter",
            "vendingMachineType",
            "vendingMachineAlias",
            "vendingMachineDaemonHost",
            "vendingMachineDaemonPort",
            "drinkomaticProtocol",
            "vendingMachineIsDaemon",
            "vendingMachinePort",
            "poolControllerEnabled",
            "poolControllerControlLights",
            "vendingMachineProductMask",
    };

    public VendingMachineSettingsForm() {
        super(I18n.i18n("DrinkomaticSettingsForm.Title", "Drinkomatic"));
    }

    @Override
    protected void updateForm() {
        // The anonymous subclass ignores the entity it is given and returns a new two-checkbox
        // component on each call.
        organizationUnitComponent = new SettingsItemComponent() {

            @Override
            protected GuiField createGuiField(Entity entity) {
                return new OrganizationUnitDrinkomaticComponent();
            }
        };
        organizationUnitComponent.setData(data.getOrganizationUnitSettings(), ORGANIZATION_UNIT_PROPERTY_NAMES);
        add(I18n.widgetI18n("DrinkomaticSettingsForm.OrganizationUnitDrinkomaticSettingsLabel",
                "Organization unit settings"), organizationUnitComponent, true);

        workstationComponent = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity entity) {
                return new VendingMachineOnWorkstationEditor();
            }
        };
        workstationComponent.setData(data.getWorkstations(), WORKSTATION_PROPERTY_NAMES);
        add(I18n.widgetI18n("DrinkomaticSettingsForm.WorkstationDrinkomaticSettingsLabel",
                "Workstation settings"), workstationComponent, true);
    }

    @Override
    protected void updateData() {
        organizationUnitComponent.updateData(data.getOrganizationUnitSettings(), ORGANIZATION_UNIT_PROPERTY_NAMES);
        // The flag is set after every write-back, whether or not isModified would have reported a
        // change.
        data.setOrganizationUnitSettingsModified(true);

        workstationComponent.updateData(data.getWorkstations(), WORKSTATION_PROPERTY_NAMES);
        data.setWorkstationsModified(true);
    }

    @Override
    public boolean isModified() {
        // The || stops early: once the organization-unit section reports a change, the workstation
        // section is not compared.
        return organizationUnitComponent.isModified(data.getOrganizationUnitSettings(), ORGANIZATION_UNIT_PROPERTY_NAMES)
                || workstationComponent.isModified(data.getWorkstations(), WORKSTATION_PROPERTY_NAMES);
    }

    /**
     * Two checkboxes in a row that together act as one partial field. Position 0 is the in-use
     * flag and position 1 is the cancel-credit flag, and the components list maps each position to
     * its checkbox.
     */
    public static class OrganizationUnitDrinkomaticComponent extends JPartialGuiFieldsPanel implements PartialGuiField {
        private MgCheckBox drinkomaticInUseCheckbox;
        private MgCheckBox cancelDrinkomaticCreditCheckbox;
        private JPanel mainPanel;
        private List<? extends GuiField> components;

        public OrganizationUnitDrinkomaticComponent() {
            this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));


            drinkomaticInUseCheckbox = new MgCheckBox(I18n.widgetI18n("DrinkomaticComponent.DrinkomaticInUse",
                    "Drinkomatic in use"));
            // The index 0 given to the listener is this checkbox's index in components.
            drinkomaticInUseCheckbox.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, 0));

            cancelDrinkomaticCreditCheckbox = new MgCheckBox(I18n.widgetI18n("DrinkomaticComponent.CancelDrinkomaticCredit",
                    "Cancel credit when order lines are removed"));
            cancelDrinkomaticCreditCheckbox.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, 1));

            this.add(drinkomaticInUseCheckbox);
            this.add(Box.createHorizontalStrut(5));
            this.add(cancelDrinkomaticCreditCheckbox);

            // The order of this list sets the positions used by getPartialData and setPartialData;
            // any position other than 0 or 1 makes List.get throw IndexOutOfBoundsException.
            components = Arrays.asList(
                    drinkomaticInUseCheckbox,
                    cancelDrinkomaticCreditCheckbox
            );
        }

        public Object getPartialData(int position) {
            return components.get(position).getData();
        }

        public void setPartialData(Object data, int position) {
            components.get(position).setData(data);
        }

        public void setData(Object data) {
            // The part count is taken from components, so it stays 2 as long as the list holds the
            // two checkboxes.
            PartialGuiFieldHelper.setData(this, data, components.size());
        }

        public Object getData() {
            return PartialGuiFieldHelper.getData(this, components.size());
        }
    }
}
