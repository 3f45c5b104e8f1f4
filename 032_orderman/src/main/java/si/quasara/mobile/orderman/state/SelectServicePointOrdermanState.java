/*
 * Lets the user pick a service area from the "AREA" list and opens order editing for it. initState
 * checks that selling is in progress and that the user is clocked in, then shows the list and
 * makes this state current. processReply sends a wrong-list reply or a cancel back to the order
 * list. Otherwise it maps the chosen index to a table ID and confirms it with the server before
 * editing starts.
 */
package si.quasara.mobile.orderman.state;

import si.quasara.common.i18n.I18n;
import si.quasara.mobile.orderman.OrdermanServerIntegration;
import si.quasara.mobile.orderman.OrdermanStateMachine;
import si.quasara.mobile.orderman.command.CommandQueue;
import si.quasara.mobile.orderman.command.input.InputCommand;
import si.quasara.mobile.orderman.command.output.GuiCommand;
import si.quasara.mobile.orderman.util.Escape;

public class SelectServicePointOrdermanState extends OrdermanState {

	public SelectServicePointOrdermanState(OrdermanStateMachine ordermanStateMachine) {
		super(ordermanStateMachine);
	}
	
	public void initState() throws OrdermanStateMachine.SellingNotInProgressException {

		// These checks run before anything is queued. If checkSellingInProgress throws, no list is
		// sent and the current state is left unchanged.
		ordermanStateMachine.checkSellingInProgress();
		ordermanStateMachine.checkUserClockedIn();
			
		GuiCommand gui = new GuiCommand(getOrdermanID());
		
		gui.addEscape(Escape.init_toolbar(255/*BACK*/, 0, 255/*SMALL*/, 255/*NO UP*/, 0));
		gui.addEscape(Escape.set_list_type_singleselection());
		gui.addEscape(Escape.listfile_show("AREA", false));
		gui.addEscape(Escape.get_string());
		
		CommandQueue.sendOutput(gui, "ChooseTable init");
		ordermanStateMachine.gotoState(this); 
	}
	
	@Override
	public void processReply(InputCommand inputCommand) {
		LOG.debug("chooseTable - SalesPoint choosen");
		
		if(!inputCommand.isReplyFromList("AREA")) {
			LOG.error("chooseTable ERROR: wrong reply from List");
			ordermanStateMachine.orderListState.initState();
			
		} else if(inputCommand.cancelPressedOnList()) {
			ordermanStateMachine.orderListState.initState();
			
		} else {  
			// The table ID comes from preloaded data under the key "listName-index", for example
			// "AREA-2".
			long tableid = ordermanStateMachine.preloader.servicePoints.get(inputCommand.getLastListName() + "-" + inputCommand.getLastListIndex()).longValue();
			
			// A null result from the server check means the area has been removed on the cashdesk
			// side, so the action is abandoned.
			if(OrdermanServerIntegration.checkServicePoint(getSession(), tableid) == null) {
				messageBox(I18n.i18n("Orderman.Error", "Error"), I18n.i18n("Orderman.ServiceAreaDoesntExist", "Chosen service area doesn't exist in cashdesk. Action is cancelled."));
				ordermanStateMachine.orderListState.initState();
			}	else {
				ordermanStateMachine.editOrderState.initStatus(0L, tableid);
			}
		}
	}
	
}
