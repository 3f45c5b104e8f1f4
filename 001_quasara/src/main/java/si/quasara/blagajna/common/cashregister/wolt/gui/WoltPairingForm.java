/*
 * Builds a Swing panel that shows the venues fetched from the client service in a three-column
 * table of name, venue id and order API key, wrapped in an OK/Cancel panel. The constructor loads
 * the venues first and throws a UserException when none come back, so a built form always has at
 * least one row. A ForwardingActionListener created on this panel is registered on the OK/Cancel
 * panel. The panel keeps its own ActionListener list, which fireActionPerformed notifies, and
 * callers read the chosen rows through getSelectedVenues.
 */
package si.quasara.blagajna.common.cashregister.wolt.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;

import si.quasara.advantik.cloud.client.ecr.dto.v1.WoltVenue;
import si.quasara.blagajna.cloud.client.QuasaraClientService;
import si.quasara.blagajna.cloud.client.QuasaraClientServiceException;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.MutableListModelListImpl;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.UserException;
import si.quasara.common.gui.panel.OkCancelPanel;

public class WoltPairingForm extends JPanel {

    /**
     * Each column provider casts the row object to WoltVenue, so the list model must hold only
     * WoltVenue items.
     */
    private final JSuperTable table = new JSuperTable(Arrays.asList(new AbstractTableColumnProvider[]{
            new AbstractTableColumnProvider("name", "Name", String.class) {

                @Override
                public Object getData(int rowIndex, Object object) {
                    return ((WoltVenue) object).getName();
                }
            },

            new AbstractTableColumnProvider("venue_id", "Venue ID", String.class) {

                @Override
                public Object getData(int rowIndex, Object object) {
                    return ((WoltVenue) object).getVenueId();
                }
            },

            new AbstractTableColumnProvider("order_api_key", "Order API key", String.class) {

                @Override
                public Object getData(int rowIndex, Object object) {
                    return ((WoltVenue) object).getOrderApiKey();
                }
            }
    }));

    public WoltPairingForm() throws QuasaraClientServiceException {

        super(new BorderLayout());

        List<WoltVenue> availableVenues = QuasaraClientService.getInstance().getAvailableWoltVenues();

        if (availableVenues.isEmpty()) {
            // The message names the default party's tax number so the user can see which venue
            // data was looked up.
            throw new UserException("Na Nimbus servisu ni podatkov o Wolt lokacijah za davčno številko " + Party.defaultParty().getTaxNumber());
        } else {
            table.setListModel(new MutableListModelListImpl(availableVenues));

            OkCancelPanel okCancelPanel = new OkCancelPanel(table);
            okCancelPanel.addActionListener(new ForwardingActionListener(this));

            add(okCancelPanel);
        }
    }

    public List<WoltVenue> getSelectedVenues() {
        // This cast is unchecked; it holds because the model was filled from the WoltVenue list in
        // the constructor.
        return (List<WoltVenue>) table.getSelectedObjects();
    }

    public void addActionListener(ActionListener actionListener) {
        // listenerList is the EventListenerList inherited from JComponent, so these listeners live
        // alongside the panel's other Swing listeners.
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Builds one ACTION_PERFORMED event with this panel as source and the given command, then
     * passes that same event to each registered ActionListener in the order getListeners returns
     * them.
     */
    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }
}
