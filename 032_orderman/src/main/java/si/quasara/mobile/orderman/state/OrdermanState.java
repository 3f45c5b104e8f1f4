/*
 * Common base for the orderman screen states. Each state holds its state machine, handles input
 * through processReply, and gets the session, orderman ID and message boxes by delegating to that
 * machine. One logger, named after this base class, serves every subclass.
 */
package si.quasara.mobile.orderman.state;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.mobile.orderman.OrdermanStateMachine;
import si.quasara.mobile.orderman.command.input.InputCommand;

public abstract class OrdermanState {

	protected static final Logger LOG = Logger.getLogger(OrdermanState.class);
	protected OrdermanStateMachine ordermanStateMachine;
	
	public OrdermanState(OrdermanStateMachine ordermanStateMachine) {
		this.ordermanStateMachine = ordermanStateMachine;
	}

	public abstract void processReply(InputCommand inputCommand) throws OrdermanStateMachine.SellingNotInProgressException;

	public void messageBox(String caption, String message) {
		ordermanStateMachine.messageBox(caption, message);
	}

	public void messageBox(String caption, String message, int commandMode) {
		ordermanStateMachine.messageBox(caption, message, commandMode);
	}
	
	protected Session getSession() {
		return ordermanStateMachine.getSession();
	}
	
	protected int getOrdermanID() {
		return ordermanStateMachine.getOrdermanID();
	}
}
