/*
 * Shows a yes/no message box as its own state. The constructor records the state that was current,
 * shows the box and makes itself current. processReply reads the first key code under 251 and
 * forwards the answer to the callback.
 */
package si.quasara.mobile.orderman.state;

import si.quasara.mobile.orderman.OrdermanStateMachine;
import si.quasara.mobile.orderman.command.input.InputCommand;

public class YesNoOrdermanDialogState extends OrdermanState{

	private YesNoOrdermanDialogCallback callback;
	private OrdermanState previousState;

	public YesNoOrdermanDialogState(OrdermanStateMachine ordermanStateMachine, String caption, String message,
			YesNoOrdermanDialogCallback callback){
		super(ordermanStateMachine);
		this.callback = callback;
		// Read before showMsgBox switches the machine to this state, so it still holds the earlier
		// state.
		this.previousState = ordermanStateMachine.state;

		showMsgBox(caption, message);
	}

	@Override
	public void processReply(InputCommand inputCommand) throws OrdermanStateMachine.SellingNotInProgressException{
		int input = inputCommand.getKeyCodes(251).get(0);
		// Only 1 or 2 reach the callback. Other values are ignored, and this state remains
		// current.
		if(input == 1 || input == 2)
			notifyAnswer(input);
	}

	private void showMsgBox(String caption, String message){  
		messageBox(caption, message, 67);
		// Enabled before the state switch, so the box's response is routed back to processReply.
		ordermanStateMachine.setHandleMessageBoxResponse(true);
		ordermanStateMachine.gotoState(this);

	}

	private void notifyAnswer(int answer){
		if(callback!=null){
			callback.onAnswer(answer);
		}
	}

	public interface YesNoOrdermanDialogCallback{
	    void onAnswer(int answer);
	}


}
