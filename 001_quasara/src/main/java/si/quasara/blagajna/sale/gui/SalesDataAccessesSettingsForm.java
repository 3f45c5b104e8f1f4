/*
 * Adds an organization unit combo box to the inherited organizationUnitPanel and shows that panel.
 * The combo starts at the current unit, and each newly selected non-null unit goes to
 * setOrganizationUnit.
 */
package si.quasara.blagajna.sale.gui;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import si.quasara.blagajna.common.gui.OrganizationUnitComboBox;
import si.quasara.blagajna.party.data.common.Party;

/**
 * The data access dates of any organization unit of the current user, chosen in a combo box.
 */
public class SalesDataAccessesSettingsForm extends StandaloneSalesDataAccessSettingsForm {

    public SalesDataAccessesSettingsForm() {
        final OrganizationUnitComboBox organizationUnitComboBox = new OrganizationUnitComboBox();
        // Preselected before the listener is added, so this first selection does not call
        // setOrganizationUnit.
        organizationUnitComboBox.setSelectedItem(Party.currentOrganizationUnit());
        organizationUnitComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // Changing the selection also fires DESELECTED for the old item; only the SELECTED
                // event acts, and a null unit is skipped.
                if (e.getStateChange() == ItemEvent.SELECTED && organizationUnitComboBox.getOrganizationUnit() != null) {
                    setOrganizationUnit(organizationUnitComboBox.getOrganizationUnit());
                }
            }
        });
        organizationUnitPanel.add(organizationUnitComboBox, BorderLayout.WEST);
        organizationUnitPanel.setVisible(true);
    }
}
