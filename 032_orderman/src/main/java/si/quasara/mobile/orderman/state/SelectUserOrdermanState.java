/*
 * Shows the "USR1" user list full-screen, with power-button mode set, and passes the chosen name
 * on to password entry. initState queues the display escapes, sends them and makes this state
 * current. processReply turns the first key code reported under 254 into a zero-based index into
 * the preloader's userlist. It stores that username and starts the password state. A wrong-list
 * reply, a cancel or unusable data shows the list again.
 */
package si.quasara.mobile.orderman.state;

import si.quasara.common.i18n.I18n;
import si.quasara.mobile.orderman.OrdermanStateMachine;
import si.quasara.mobile.orderman.command.CommandQueue;
import si.quasara.mobile.orderman.command.input.InputCommand;
import si.quasara.mobile.orderman.command.output.GuiCommand;
import si.quasara.mobile.orderman.util.Escape;

public class SelectUserOrdermanState extends OrdermanState {

	private static final byte X_BUTTON_SIZE = 1;
	
	public SelectUserOrdermanState(OrdermanStateMachine ordermanStateMachine) {
		super(ordermanStateMachine);
	}

	public void initState() {
		
		GuiCommand gui = new GuiCommand(getOrdermanID());

		// POWER BUTTON MODE
		gui.addEscape(Escape.system_control_flags((byte)1/*power button*/, (byte)15, (byte)0));
		gui.addEscape(Escape.power_button(X_BUTTON_SIZE));
		gui.addEscape(Escape.fullscreen());
		gui.addEscape(Escape.cls());
		gui.addEscape(Escape.get_string_mode());
		gui.addEscape(Escape.set_list_type_singleselection());
		gui.addEscape(Escape.keylink_mode(1));
		gui.addEscape(Escape.init_toolbar(255/*BACK*/, 0, 255/*small*/, 255/*NO UP*/, 0));
		gui.addEscape(Escape.listfile_show("USR1", false));
		gui.addEscape(Escape.get_string());
		CommandQueue.sendOutput(gui, "SelectUserOrdermanState.init");
		ordermanStateMachine.gotoState(this);
	}
	
	@Override
	public void processReply(InputCommand inputCommand) {
		LOG.debug("User selected.");
		if(!inputCommand.isReplyFromList("USR1")) {
			LOG.error("chooseUser ERROR: wrong reply from List");
			ordermanStateMachine.selectUserState.initState();
			
		} else if(!inputCommand.cancelPressedOnList()) { // Orderman user chosen
			
			// The reported code is one-based, so a code of 3 selects userlist index 2.
			int selection = inputCommand.getKeyCodes(254).get(0) - 1;
			// Protects against missing preloaded data or an index past the end. With 2 users, a
			// code of 3 gives index 2, so the error is shown and the list redisplayed.
			if(ordermanStateMachine.preloader==null || ordermanStateMachine.preloader.userlist==null || selection >= ordermanStateMachine.preloader.userlist.size()) { 
				messageBox(I18n.i18n("Orderman.Error",  "Error"),I18n.i18n("Orderman.ErorReadingData", "Error reading data. Please restart Orderman unit."));
				ordermanStateMachine.selectUserState.initState();
				return;
			 	}
			ordermanStateMachine.setUsername(ordermanStateMachine.preloader.userlist.get(selection));
			ordermanStateMachine.enterPasswordState.initState();
		} else {
			// Cancel redisplays the list, so the unit stays on user selection until a valid user
			// is chosen.
			ordermanStateMachine.selectUserState.initState();
		}
			

	}


}
