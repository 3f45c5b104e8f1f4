/*
 * Checked exception that pairs a FunctionResult code with a message. getMessage reads as the
 * result name, a colon and the message.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.epos;

import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.epos.monetaservis.FunctionResult;

public class EposTransactionException extends Exception {

  private FunctionResult result;
  private String exceptionMessage;

  public EposTransactionException(FunctionResult result, String exceptionMessage) {
    // result must be non-null, since its name() is called here.
    super(result.name() + ": " + exceptionMessage);
    this.result = result;
    this.exceptionMessage = exceptionMessage;
  }

  public FunctionResult getResult() {
    return result;
  }

  public String getExceptionMessage() {
    return exceptionMessage;
  }

}
