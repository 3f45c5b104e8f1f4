/*
 * Runs the external invoicing action for the SOL handheld by initialising the Belegung selection
 * form with a callback. When the form reports a choice, the callback only returns to the order
 * list and does not use the chosen value.
 */
package si.quasara.mobile.orderman.state;

import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gastrodat.Belegung;
import si.quasara.mobile.orderman.sol.OrdermanSolStateMachine;
import si.quasara.mobile.orderman.sol.gui.CallBack;
import si.quasara.mobile.orderman.sol.gui.SelectGastrodatBelegungForm;

public class GastrodatOrdermanSolExternalInvoicingAction extends OrdermanSolExternalInvoicingAction {

    public GastrodatOrdermanSolExternalInvoicingAction(OrdermanSolStateMachine ordermanStateMachine) {
        super(ordermanStateMachine);
    }

    @Override
    public void perform() {
        SelectGastrodatBelegungForm form = getOrdermanStateMachine().getForm(SelectGastrodatBelegungForm.class);

        CallBack<Belegung> callback = new CallBack<Belegung>() {
            @Override
            public void process(Belegung belegung) {
                // The qualified this reaches the enclosing action; inside the anonymous class a
                // plain this would be the callback.
                GastrodatOrdermanSolExternalInvoicingAction.this.getOrdermanStateMachine().showOrderList();
            }
        };
        form.init(callback);
    }
}
