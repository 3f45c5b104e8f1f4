/*
 * Runs a two-step customer search. init shows a text panel; the entered text goes to the server
 * party search, and the hits are shown as a list. The chosen entry is loaded as a Party and passed
 * to the listener given to init. partyListVisible decides which step processReply handles. It is
 * set only when a non-empty result list is shown, and it is cleared before each list reply is
 * handled, so an empty pick falls back to the search panel.
 */
package si.quasara.mobile.orderman.state;

import java.util.List;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.i18n.I18n;
import si.quasara.integration.ServerIntegration;
import si.quasara.mobile.orderman.OrdermanServerIntegration;
import si.quasara.mobile.orderman.OrdermanStateMachine;
import si.quasara.mobile.orderman.command.input.InputCommand;
import si.quasara.mobile.orderman.gui.AlphanumericPanel;
import si.quasara.mobile.orderman.gui.SimpleList;

public class PartySelectorOrdermanState extends OrdermanState {

	private AlphanumericPanel alphanumericPanel = AlphanumericPanel.create(getOrdermanID());
	public SimpleList partyList;
	private boolean partyListVisible;
	private PartySelectorListener listener;

	public PartySelectorOrdermanState(OrdermanStateMachine stateMachine) {
		super(stateMachine);
	}

	public void init(PartySelectorListener listener) {
		this.listener = listener;
		partyListVisible = false;
		alphanumericPanel.init(I18n.i18n("Orderman.CustomerSearch", "Customer search:"), "");
		ordermanStateMachine.gotoState(this);
	}

	@Override
	public void processReply(InputCommand inputCommand) {
		if (partyListVisible) {
			handlePartySelected(inputCommand);
		} else {
			handleSearch(inputCommand);
		}
	}

	private void handleSearch(InputCommand inputCommand) {
		switch (alphanumericPanel.processInput(inputCommand)) {
			case -2:
			case -1:
				// Cancelling the search leaves to the order chooser without notifying the
				// listener.
				ordermanStateMachine.disableButtonsAndInitOrderChooser();
				break;
			case 0:
				showPartyList(alphanumericPanel.getText());
		}
	}

	private void handlePartySelected(InputCommand inputCommand) {
		partyListVisible = false;
		// A null reference means no party was picked. The panel is repainted, and the flag,
		// already cleared, sends the next reply back to the search.
		Long selectedPartyId = (Long) partyList.getSelectedReference(inputCommand);
		if (selectedPartyId != null) {
			Party party = (Party) getSession().load(Party.class, selectedPartyId);
			listener.partySelected(party);
		} else {
			alphanumericPanel.repaint();
		}
	}

	private void showPartyList(String searchString) {
		ordermanStateMachine.showProgressDialog(I18n.i18n("Orderman.GastrodatSearchingForRoom", "Searching..."));
		LOG.debug("partyList.init(" + searchString + ")");
		List<ServerIntegration.PartyResult> list = OrdermanServerIntegration.findParties(searchString, getSession());
		// An empty result keeps the flag false, so the next reply is treated as a new search.
		if (list.isEmpty()) {
			messageBox(I18n.i18n("Orderman.NothingFound", "Nothing found"), I18n.i18n("Orderman.NoResultsFor", "No results for ") + searchString + "'");
			alphanumericPanel.repaint();
		} else { 
			partyListVisible = true;
			partyList = new SimpleList(I18n.i18n("Orderman.SelectCustomer", "Select customer"), getOrdermanID());
			LOG.debug("paryList found " + list.size() + " records");
			for (ServerIntegration.PartyResult partyResult : list) {
				// Each entry's reference is the party id as a Long, which handlePartySelected
				// casts back and loads.
				partyList.add("" + partyResult.getId(), partyResult.getName(), Long.valueOf(partyResult.getId()));
			}
			partyList.display("PartyList display");
		}
	}

	public interface PartySelectorListener {
		void partySelected(Party party);
	}
}
