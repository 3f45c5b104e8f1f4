/*
 * Base for external invoicing states; each subclass starts its flow through init.
 */
package si.quasara.mobile.orderman.state;

import si.quasara.mobile.orderman.OrdermanStateMachine;

public abstract class ExternalInvoicingActionOrdermanState extends OrdermanState {

    public ExternalInvoicingActionOrdermanState(OrdermanStateMachine ordermanStateMachine) {
        super(ordermanStateMachine);
    }

    public abstract void init();
}
