/*
 * Supplies a payment method with a fixed code and display name, typed as OTHER and left editable,
 * through one lazily built shared instance.
 */
package si.quasara.blagajna.externalservices.bentral;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.cashregister.AbstractPaymentMethodProvider;
import si.quasara.blagajna.sale.data.PaymentMethodType;

public class BentralAdvancePaymentProvider extends AbstractPaymentMethodProvider {

  private static final String ADVANCE_PAYMENT_CODE = "bentralAdvance";
  private static final String ADVANCE_PAYMENT_NAME = "Bentral avans";

  /**
   * Holder idiom: the JVM builds the instance only when getInstance first loads this class, so
   * creation is lazy and thread-safe without any locking.
   */
  private static class InstanceHolder {

    private static final BentralAdvancePaymentProvider instance = new BentralAdvancePaymentProvider();
  }

  public static BentralAdvancePaymentProvider getInstance() {
    return InstanceHolder.instance;
  }

  @NotNull
  @Override
  protected String getPaymentName() {
    return ADVANCE_PAYMENT_NAME;
  }

  @NotNull
  @Override
  public String getPaymentCode() {
    return ADVANCE_PAYMENT_CODE;
  }

  @NotNull
  @Override
  protected PaymentMethodType getPaymentMethodType() {
    return PaymentMethodType.OTHER;
  }

  @Override
  public boolean isPaymentReadOnly() {
    return false;
  }

}
