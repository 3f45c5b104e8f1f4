/*
 * Settings page for drink-dispensing options, edited at two levels: two flags in the
 * organization-unit settings and two flags on the workstations. Each level uses a
 * SettingsItemComponent whose anonymous subclass creates one of the nested two-checkbox panels as
 * its editor. The same property names go to setData, updateData and isModified for that level.
 * Each nested panel exposes its checkboxes as positions 0 and 1 of a partial field. A checkbox
 * change is forwarded to the panel's partial listeners along with its position, and whole-value
 * reads and writes go through PartialGuiFieldHelper with the checkbox count.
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
import si.quasara.common.data.Entity;
import si.quasara.common.gui.mgwidget.MgCheckBox;

public class DrinkomaticSettingsForm extends SettingsPanel {
    public static final Logger LOG = Logger.getLogger(DrinkomaticSettingsForm.class);

    private SettingsItemComponent organizationUnitDrinkomaticComponent;

    private SettingsItemComponent workstationDrinkomaticComponent;

    public DrinkomaticSettingsForm() {
        super(I18n.i18n("DrinkomaticSettingsForm.Title", "Drinkomatic"));
    }

    @Override
    protected void updateForm() {
        // createGuiField ignores the entity it receives and returns a new panel on each call.
        organizationUnitDrinkomaticComponent = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity entity) {
                return new OrganizationUnitDrinkomaticComponent();
            }
        };
        // The two names are listed in the same order as the panel's checkboxes, positions 0 and 1;
        // updateData and isModified repeat them unchanged.
        organizationUnitDrinkomaticComponent.setData(data.getOrganizationUnitSettings(), "drinkomaticInUse", "cancelDrinkomaticCredit");
        add(I18n.widgetI18n("DrinkomaticSettingsForm.OrganizationUnitDrinkomaticSettingsLabel", "Organization unit settings"), organizationUnitDrinkomaticComponent, true);


        workstationDrinkomaticComponent = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity entity) {
                return new WorkstationDrinkomaticComponent();
            }
        };
        // Workstations use their own pair of properties, again in the checkbox order of
        // WorkstationDrinkomaticComponent.
        workstationDrinkomaticComponent.setData(data.getWorkstations(), "drinkomaticEnabled", "drinkomaticCreditForWaiter");
        add(I18n.widgetI18n("DrinkomaticSettingsForm.WorkstationDrinkomaticSettingsLabel", "Workstation settings"), workstationDrinkomaticComponent, true);

    }

    @Override
    protected void updateData() {
        // Both levels are written back and both modified flags are set on every call, whether or
        // not isModified reported a change.
        organizationUnitDrinkomaticComponent.updateData(data.getOrganizationUnitSettings(), "drinkomaticInUse", "cancelDrinkomaticCredit");
        workstationDrinkomaticComponent.updateData(data.getWorkstations(), "drinkomaticEnabled", "drinkomaticCreditForWaiter");
        data.setOrganizationUnitSettingsModified(true);
        data.setWorkstationsModified(true);
    }

    @Override
    public boolean isModified() {
        // Short-circuits: once the organization-unit level differs, the workstation level is not
        // compared.
        return organizationUnitDrinkomaticComponent.isModified(data.getOrganizationUnitSettings(), "drinkomaticInUse", "cancelDrinkomaticCredit") ||
                workstationDrinkomaticComponent.isModified(data.getWorkstations(), "drinkomaticEnabled", "drinkomaticCreditForWaiter");
    }


    /**
     * Panel that edits two organization-unit flags as one partial field. Position 0 is the in-use
     * checkbox and position 1 the cancel-credit checkbox, matching both the listener positions and
     * the order of the components list.
     */
    public static class OrganizationUnitDrinkomaticComponent extends JPartialGuiFieldsPanel implements PartialGuiField {
        private MgCheckBox drinkomaticInUseCheckbox;
        private MgCheckBox cancelDrinkomaticCreditCheckbox;

        private JPanel mainPanel;

        private List<? extends GuiField> components;


        public OrganizationUnitDrinkomaticComponent() {
            // Main panel
            {
                setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            }

            // Drinkomatic in use checkbox
            {
                drinkomaticInUseCheckbox = new MgCheckBox(I18n.widgetI18n("DrinkomaticComponent.DrinkomaticInUse", "Drinkomatic in use"));
                // Position 0 must match this checkbox's index in components, so that listeners and
                // getPartialData refer to the same box.
                drinkomaticInUseCheckbox.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, 0));
            }

            // Cancel drinkomatic credit checkbox
            {
                cancelDrinkomaticCreditCheckbox = new MgCheckBox(I18n.widgetI18n("DrinkomaticComponent.CancelDrinkomaticCredit", "Cancel credit when order lines are removed"));
                cancelDrinkomaticCreditCheckbox.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, 1));
            }

            {
                add(drinkomaticInUseCheckbox);
                add(Box.createHorizontalStrut(5));
                add(cancelDrinkomaticCreditCheckbox);
            }

            // Defines the positions used by getPartialData and setPartialData; its size, 2, is the
            // part count handed to PartialGuiFieldHelper.
            components = Arrays.asList(drinkomaticInUseCheckbox, cancelDrinkomaticCreditCheckbox);
        }

        @Override
        public Object getPartialData(int i) {
            // An index outside 0..1 makes List.get throw IndexOutOfBoundsException.
            return components.get(i).getData();
        }

        @Override
        public void setPartialData(Object data, int position) {
            components.get(position).setData(data);
        }

        @Override
        public void setData(Object data) {
            // Hands this panel and the part count, 2, to PartialGuiFieldHelper; getData below
            // pairs with it.
            PartialGuiFieldHelper.setData(this, data, components.size());
        }

        @Override
        public Object getData() {
            return PartialGuiFieldHelper.getData(this, components.size());
        }
    }


    /**
     * Workstation counterpart: position 0 is the connected checkbox and position 1 the
     * waiter-credit checkbox.
     */
    public static class WorkstationDrinkomaticComponent extends JPartialGuiFieldsPanel implements PartialGuiField {
        private MgCheckBox drinkomaticEnabledCheckbox;
        private MgCheckBox drinkomaticCreditForWaiterCheckbox;

        private JPanel mainPanel;

        private List<? extends GuiField> components;

        public WorkstationDrinkomaticComponent() {
            // Main panel
            {
                setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            }

            // Drinkomatic enabled checkbox
            {
                drinkomaticEnabledCheckbox = new MgCheckBox(I18n.widgetI18n("DrinkomaticComponent.DrinkomaticEnabled", "Drinkomatic connected"));
                drinkomaticEnabledCheckbox.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, 0));
            }

            // Drinkomatic credit for waiter checkbox
            {
                drinkomaticCreditForWaiterCheckbox = new MgCheckBox(I18n.widgetI18n("DrinkomaticComponent.drinkomaticCreditForWaiter", "Send credit for a specific waiter"));
                drinkomaticCreditForWaiterCheckbox.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, 1));
            }

            // Positions 0 and 1 in this list must match the indices given to the forwarding
            // listeners above.
            components = Arrays.asList(drinkomaticEnabledCheckbox, drinkomaticCreditForWaiterCheckbox);

            {
                add(drinkomaticEnabledCheckbox);
                add(Box.createHorizontalStrut(5));
                add(drinkomaticCreditForWaiterCheckbox);
            }
        }

        @Override
        public Object getPartialData(int i) {
            return components.get(i).getData();
        }

        @Override
        public void setPartialData(Object data, int position) {
            components.get(position).setData(data);
        }

        @Override
        public void setData(Object data) {
            PartialGuiFieldHelper.setData(this, data, components.size());
        }

        @Override
        public Object getData() {
            // Reads the combined value through PartialGuiFieldHelper over both positions.
            return PartialGuiFieldHelper.getData(this, components.size());
        }

    }
}
