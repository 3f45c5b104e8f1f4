/*
 * Base for an action run through perform() that keeps the Sol state machine passed in at
 * construction and hands it to subclasses.
 */
package si.quasara.mobile.orderman.state;

import si.quasara.mobile.orderman.sol.OrdermanSolStateMachine;

public abstract class OrdermanSolExternalInvoicingAction {
	public abstract void perform();

	private OrdermanSolStateMachine ordermanStateMachine;

	public OrdermanSolExternalInvoicingAction(OrdermanSolStateMachine ordermanStateMachine) {
		this.ordermanStateMachine = ordermanStateMachine;
	}
	
	protected OrdermanSolStateMachine getOrdermanStateMachine() {
		return ordermanStateMachine;
	}
}
