/*
 * Asks the Quasara service for the available Slorder venues while constructing and refuses to
 * build if there are none. Otherwise it lists the venues by name in a single-selection table
 * inside an OK/Cancel panel. Panel actions go to a ForwardingActionListener bound to this form,
 * and fireActionPerformed passes an ActionEvent sourced from this form to each registered
 * listener, which can then call getSelectedVenue.
 */
package si.quasara.blagajna.common.cashregister.slorder.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import si.quasara.advantik.cloud.client.ecr.dto.v1.OrgUnitDerivedVenue;
import si.quasara.blagajna.cloud.client.QuasaraClientService;
import si.quasara.blagajna.cloud.client.QuasaraClientServiceException;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.MutableListModelListImpl;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.UserException;
import si.quasara.common.gui.panel.OkCancelPanel;

/**
 * Lets the user pick one Slorder venue from those the Quasara service reports, with OK and
 * Cancel.
 */
public class SlorderPairingForm extends JPanel {

	/**
	 * The single Name column's getData casts each row to OrgUnitDerivedVenue, so the list model
	 * must hold only venues.
	 */
	private final JSuperTable table = new JSuperTable(Arrays.asList(new AbstractTableColumnProvider("name", "Name", String.class) {
		@Override
		public Object getData(int rowIndex, Object object) {
			return ((OrgUnitDerivedVenue) object).getName();
		}
	}));

	public SlorderPairingForm() throws QuasaraClientServiceException {
		super(new BorderLayout());
		// This is a remote call made during construction, and a service failure surfaces as the
		// constructor's QuasaraClientServiceException.
		List<OrgUnitDerivedVenue> availableVenues = QuasaraClientService.getInstance().getAvailableSlorderVenues();
		if(availableVenues.isEmpty()) {
			// An empty result aborts construction with a UserException whose message includes the
			// default party's tax number.
			throw new UserException("Na Quasara servisu ni podatkov o Slorder lokacijah za davčno številko " + Party.defaultParty().getTaxNumber());
		}
		table.setListModel(new MutableListModelListImpl(availableVenues));
		// Single selection makes getSelectedVenue refer to at most one venue.
		table.getTable().getViewSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		OkCancelPanel okCancelPanel = new OkCancelPanel(table);
		okCancelPanel.addActionListener(new ForwardingActionListener(this));
		this.add(okCancelPanel);
	}

	public OrgUnitDerivedVenue getSelectedVenue() {
		return (OrgUnitDerivedVenue) table.getSelectedObject();
	}

	public void addActionListener(ActionListener actionListener) {
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	protected void fireActionPerformed(String actionCommand) {
		ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
		for(ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(actionEvent);
		}
	}

}
