/*
 * Collects a comment for the order line selected in the edit-order state and returns there. Panel
 * codes -2 and -1 discard the text, 0 adds it as a comment, and any other code keeps this state
 * active.
 */
package si.quasara.mobile.orderman.state;

import si.quasara.common.i18n.I18n;
import si.quasara.mobile.orderman.OrdermanStateMachine;
import si.quasara.mobile.orderman.command.input.InputCommand;
import si.quasara.mobile.orderman.gui.AlphanumericPanel;

public class OrderlineCommentEditOrdermanState extends OrdermanState {

	private AlphanumericPanel commentPanel = AlphanumericPanel.create(getOrdermanID());

	public OrderlineCommentEditOrdermanState(OrdermanStateMachine stateMachine) {
		super(stateMachine);
	}

	public void initState() {
		commentPanel.init(I18n.i18n("Orderman.EnterComment", "Enter comment:"), "");
		ordermanStateMachine.gotoState(this);
	}

	@Override
	public void processReply(InputCommand inputCommand) {
		LOG.info("descriptionEntry - description edited");
		switch (commentPanel.processInput(inputCommand)) {
			case -2: 
			case -1:
				ordermanStateMachine.editOrderState.initStatus();
				break;
			case 0:
				ordermanStateMachine.editOrderState.selectedOrderLine.addComment(commentPanel.getText());
				ordermanStateMachine.editOrderState.initStatus();
				break;
		}
	}
}
