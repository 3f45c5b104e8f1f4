/*
 * Builds a single-selection table of the venues that the client service reports as available,
 * inside an OK/Cancel panel. Building the form already calls the service, so it fails with a
 * service exception, or with a user exception when the list is empty. The button actions are
 * forwarded to listeners registered through addActionListener, which then read getSelectedVenue.
 */
package si.quasara.blagajna.inventory.service.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import si.quasara.advantik.cloud.client.ecr.dto.v1.OrgUnitDerivedVenue;
import si.quasara.blagajna.cloud.client.QuasaraClientService;
import si.quasara.blagajna.cloud.client.QuasaraClientServiceException;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.MutableListModelListImpl;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.UserException;
import si.quasara.common.gui.panel.OkCancelPanel;

/**
 * Lets the user pick the organization unit (venue) of the inventory revision service to pair with,
 * from those the service reports for the default party, with OK and Cancel.
 */
public class InventoryRevisionServicePairingForm extends JPanel {

	/**
	 * One column showing each venue's name.
	 */
	private final JSuperTable table = new JSuperTable(Arrays.asList(
			new PropertyPathTableColumnProvider("name", "Name", String.class, "name")));

	public InventoryRevisionServicePairingForm() throws QuasaraClientServiceException {
		super(new BorderLayout());
		// A remote call made during construction; its QuasaraClientServiceException passes to
		// whoever creates the form.
		List<OrgUnitDerivedVenue> availableVenues = QuasaraClientService.getInstance().getAvailableInventoryRevisionVenues();
		// With no venues there would be nothing to choose, so the form is not built. The message
		// includes the default party's tax number.
		if (availableVenues.isEmpty()) {
			throw new UserException("Na Quasara servisu ni podatkov o enotah servisa za inventure za davčno številko " + Party.defaultParty().getTaxNumber());
		}
		table.setListModel(new MutableListModelListImpl(availableVenues));
		// Single selection, so getSelectedVenue refers to exactly one chosen venue.
		table.getTable().getViewSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		OkCancelPanel okCancelPanel = new OkCancelPanel(table);
		// OK and Cancel actions are passed on with this panel as the source, to the listeners
		// added below.
		okCancelPanel.addActionListener(new ForwardingActionListener(this));
		add(okCancelPanel);
	}

	public OrgUnitDerivedVenue getSelectedVenue() {
		return (OrgUnitDerivedVenue) table.getSelectedObject();
	}

	public void addActionListener(ActionListener actionListener) {
		// listenerList is the EventListenerList that every JComponent has.
		listenerList.add(ActionListener.class, actionListener);
	}
}
