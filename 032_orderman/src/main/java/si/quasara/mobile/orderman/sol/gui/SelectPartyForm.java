/*
 * Lets the user find a customer (party) by text search and pick one from a full-screen list. init
 * stores the listener and opens the shared text entry form. That form's callback runs the server
 * search. This list form is shown only when at least one result comes back. An empty result shows
 * a message box whose button reopens text entry, so the user loops until something is found or
 * they cancel. Tapping a row hides the form and hands the chosen party, resolved in this form's
 * session, to the listener.
 */
package si.quasara.mobile.orderman.sol.gui;

import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.integration.ServerIntegration;
import si.quasara.mobile.orderman.OrdermanServerIntegration;
import si.quasara.mobile.orderman.sol.OrdermanSolStateMachine;
import si.quasara.mobile.orderman.sol.protocol.events.CellEvent;
import si.quasara.mobile.orderman.sol.protocol.types.MessageBoxType;
import si.quasara.mobile.orderman.sol.table.RecordDefinition;
import si.quasara.mobile.orderman.sol.table.RecordRenderer;
import si.quasara.mobile.orderman.sol.toolkit.listeners.ButtonListener;
import si.quasara.mobile.orderman.sol.toolkit.listeners.ListEventListener;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Button;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Form;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Label;
import si.quasara.mobile.orderman.sol.toolkit.widgets.ListBox;
import si.quasara.mobile.orderman.sol.toolkit.widgets.MessageBox;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Panel;
import si.quasara.mobile.orderman.state.PartySelectorOrdermanState;

public class SelectPartyForm extends Form {
	
	private Label label;
	private ListBox<ServerIntegration.PartyResult> list;
	private Panel panel;
	private Button okButton;
	private Button cancelButton;

	/**
	 * Set only by init; cellClick calls it with no null check, so init must run before any row can
	 * be tapped.
	 */
	private PartySelectorOrdermanState.PartySelectorListener listener;
	
	public SelectPartyForm() {
		super();
	}

	@Override
	protected void createFormAndComponents() {
		createFullScreenForm();
		createTitle(label);
		createFullScreenList(list);
		list.setRecordDefinition(RecordDefinition.SINGLE_COLUMN);
		create2ButtonActionBar(panel, cancelButton, okButton);
	}

	@Override
	protected void initFormAndComponents() {
		okButton.setIcon(Icon.OK);
		// Never enabled in this form; a choice is made by tapping a row, not by OK.
		okButton.setEnabled(false);
		
		cancelButton.setIcon(Icon.CANCEL);
		cancelButton.addListener(new ButtonListener() {
			@Override
			public void clicked() {
				hide();
			}
		});
		
		list.setHighlightingEnabled(false);
		list.setRenderer(new RecordRenderer<ServerIntegration.PartyResult>() {
			@Override
			public Object[] render(ServerIntegration.PartyResult partyResult) {
				return new Object[] {partyResult.getName()};
			}
		});
		
		list.addListener(new ListEventListener<ServerIntegration.PartyResult>() {

			@Override
			public void cellClick(CellEvent<ServerIntegration.PartyResult> event) {
				ServerIntegration.PartyResult partyResult = event.getRecord();
				SelectPartyForm.this.setVisible(false);
				// The list holds PartyResult records; getParty with the current session turns the
				// tapped one into the party that is passed on, after the form is already hidden.
				listener.partySelected(partyResult.getParty(getSession()));
			}

			@Override
			public void cellGesture(CellEvent event) {}

			@Override
			public void selectionChanged(ServerIntegration.PartyResult previousSelectedElement, ServerIntegration.PartyResult selectedElement) {}
		});
	}

	@Override
	public void onShow() {
		label.setText(I18n.i18n("Orderman.SelectCustomer", "Select customer"));
	}


	public void init(PartySelectorOrdermanState.PartySelectorListener listener) {
		this.listener = listener;
		
		// The list itself is not shown yet; it appears only after the search in showPartyList
		// returns results.
		showTextEntryForm();
	}



	
	private void showTextEntryForm() {
		TextEntryForm form = OrdermanSolStateMachine.getInstance().getForm(TextEntryForm.class);
		// The field starts empty. The callback receives whatever the user typed, possibly an empty
		// string, and passes it straight to the search.
		form.show(I18n.i18n("Orderman.CustomerSearch", "Customer search:"), "", new CallBack<String>() {
			@Override
			public void process(String text) {
				showPartyList(text);
			}
		});
		form.show();
	}

	private void showPartyList(String searchString) {
		showProgressDialog();
		// Runs against the server in this form's session. The result must be non-null, since
		// isEmpty is called on it directly.
		List<ServerIntegration.PartyResult> results = OrdermanServerIntegration.findParties(searchString, getSession());
		if (results.isEmpty()) {
			OrdermanSolStateMachine.getInstance().messageBox(I18n.i18n("Orderman.NothingFound", "Nothing found"),
					I18n.i18n("Orderman.NoResultsFor", "No results for ")+searchString+"'",
					MessageBoxType.OK, new CallBack<MessageBox.MessageBoxButton>() {
						@Override
						public void process(MessageBox.MessageBoxButton messageBoxButton) {
							// Whichever button closes the message, search is reopened instead of
							// showing an empty list.
							showTextEntryForm();
						}
					});
		} else {
			// Clearing first keeps rows from an earlier search from mixing with the new results.
			list.clear();
			list.addAll(results);
			show();
		}
	}
	
	private void showProgressDialog() {
	}

	
}
