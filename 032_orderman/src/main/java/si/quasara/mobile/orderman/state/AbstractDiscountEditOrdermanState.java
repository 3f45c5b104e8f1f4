/*
 * Base for states that edit a discount through the numeric input screen. initState shows that
 * screen with the subclass's title and then makes this the current state. Each reply's numeric
 * value is handed to the subclass through handleNumericReply.
 */
package si.quasara.mobile.orderman.state;

import si.quasara.mobile.orderman.OrdermanStateMachine;
import si.quasara.mobile.orderman.command.input.InputCommand;

public abstract class AbstractDiscountEditOrdermanState extends OrdermanState {

    /**
     * This initializer runs inside construction, after the superclass constructor but before
     * subclass field initializers. getDiscountType must therefore not depend on subclass fields.
     */
    protected DiscountType discountType = getDiscountType();

    public AbstractDiscountEditOrdermanState(OrdermanStateMachine ordermanStateMachine) {
        super(ordermanStateMachine);
    }

    public void initState() {
        // The input screen is shown before the state switch, so the reply to it is handled by this
        // state.
        ordermanStateMachine.numberInputChooserState.showNumberInputScreen(getTitleText());
        ordermanStateMachine.gotoState(this);
    }

    @Override public void processReply(InputCommand inputCommand) {
        InputCommand.NumericReply numericReply = inputCommand.getNumericReply();
        handleNumericReply(numericReply);
    }

//-------------------------------------------------------------------------------------------

    protected abstract DiscountType getDiscountType();

    protected abstract void handleNumericReply(InputCommand.NumericReply numericReply);

    protected abstract void returnAction();

    protected abstract String getTitleText();

//-------------------------------------------------------------------------------------------

    protected enum DiscountType {ORDER, LINE}
}
