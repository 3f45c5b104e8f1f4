/*
 * Supplies the plain payment method with a fixed code and name; in type and read-only flag it
 * matches the card provider and differs only in its constants.
 */
package si.quasara.blagajna.externalservices.bentral;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.cashregister.AbstractPaymentMethodProvider;
import si.quasara.blagajna.sale.data.PaymentMethodType;

public class BentralPaymentProvider extends AbstractPaymentMethodProvider {

  private static final String PAYMENT_CODE = "bentral";
  private static final String PAYMENT_NAME = "Bentral";

  /**
   * Lazy holder: class loading creates the instance on the first getInstance call and guarantees
   * it is built once.
   */
  private static class InstanceHolder {

    private static final BentralPaymentProvider instance = new BentralPaymentProvider();
  }

  public static BentralPaymentProvider getInstance() {
    return InstanceHolder.instance;
  }

  @Override
  @NotNull
  protected String getPaymentName() {
    return PAYMENT_NAME;
  }

  @NotNull
  @Override
  public String getPaymentCode() {
    return PAYMENT_CODE;
  }

  @NotNull
  @Override
  protected PaymentMethodType getPaymentMethodType() {
    return PaymentMethodType.EXTERNAL_PAYMENT_PROCESSOR;
  }

  @Override
  public boolean isPaymentReadOnly() {
    return true;
  }
}
