/*
 * Logs the argument of each reply received while this state is current, and has no other effect.
 */
package si.quasara.mobile.orderman.state;

import si.quasara.mobile.orderman.OrdermanStateMachine;
import si.quasara.mobile.orderman.command.input.InputCommand;

public class TestOrdermanState extends OrdermanState {

	public TestOrdermanState(OrdermanStateMachine ordermanStateMachine) {
		super(ordermanStateMachine);
	}

	@Override
	public void processReply(InputCommand inputCommand) {
		LOG.info("serial reply: "+inputCommand.getArg());
	}

}
