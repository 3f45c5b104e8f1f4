/*
 * Valú slip printer that creates ValuSlipPrint instances bound to itself. It accepts either a
 * finished slip or a StatusResponse, which it first turns into a slip; both paths end in
 * printInternal.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.valu.print;

import si.quasara.blagajna.common.cashregister.paymentplugin.common.print.AbstractSlipPrinter;
import si.quasara.blagajna.common.cashregister.paymentplugin.valu.ValuSlipConverter;
import si.quasara.blagajna.order.data.ElectronicPaymentSlip;
import si.quasara.moneta.data.StatusResponse;

public class ValuSlipPrinter extends AbstractSlipPrinter<ValuSlipPrint> {
  public ValuSlipPrinter() {
  }

  public ValuSlipPrinter(boolean preview) {
    super(preview);
  }

  public void print(StatusResponse response) {
    // Converts the response into an ElectronicPaymentSlip, then goes through the same slip path as
    // a direct call.
    print(new ValuSlipConverter().toSlip(response));
  }

  @Override
  protected ValuSlipPrint getPrint() {
    return new ValuSlipPrint(this);
  }

  @Override
  public void print(ElectronicPaymentSlip slip) {
    printInternal(slip);
  }

}
