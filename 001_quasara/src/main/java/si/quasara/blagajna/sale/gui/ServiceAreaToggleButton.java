package si.quasara.blagajna.sale.gui;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.sale.data.ServiceArea;
import si.quasara.common.gui.mgwidget.MgToggleButton;

/**
 * Chooses the service area whose service points are shown; the button without an area shows all.
 */
public class ServiceAreaToggleButton extends MgToggleButton {

    private final ServiceArea serviceArea;

    public ServiceAreaToggleButton(ServiceArea serviceArea) {
        super(serviceArea == null ? I18n.i18n("ServiceAreaToggleButton.All", "All") : serviceArea.getName());
        this.serviceArea = serviceArea;
    }

    public ServiceArea getServiceArea() {
        return serviceArea;
    }
}
