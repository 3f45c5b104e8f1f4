/*
 * Builds the top-level menu shared by the manufacturing and service modules. Its title is picked
 * from which of those modules are enabled, and then the single work orders entry is added.
 */
package si.quasara.blagajna.common.mainwindow.mainmenu;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.workorder.WorkOrdersForm;
import si.quasara.common.gui.mgwidget.MgAdaptiveMenu;
import si.quasara.common.i18n.WidgetI18n;

class ManufacturingMenu extends MgAdaptiveMenu {

    public ManufacturingMenu() {
        super(createMenuTitle());

        // Passes no privilege and marks the entry as not hideable.
        add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Manufacturing.WorkOrders", "Work orders"), WorkOrdersForm.class, null, false));
    }

    /**
     * Both modules enabled gives the combined label, and manufacturing alone gives Manufacturing.
     * Anything else falls to Service, which MainMenu only reaches when the service module is on,
     * since it adds this menu only if one of the two is enabled.
     */
    private static WidgetI18n createMenuTitle() {
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.MANUFACTURING)) {
            if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.SERVICE)) {
                return I18n.widgetI18n("MenuBar.ManufacturingAndService", "&Manufacturing/Service");
            } else {
                return I18n.widgetI18n("MenuBar.Manufacturing", "&Manufacturing");
            }
        } else {
            return I18n.widgetI18n("MenuBar.Service", "&Service");
        }
    }

}
