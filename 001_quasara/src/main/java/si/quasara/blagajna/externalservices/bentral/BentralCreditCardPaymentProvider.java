/*
 * Supplies a card payment method with a fixed code and display name, typed as an external payment
 * processor and marked read-only, unlike the advance provider in this package.
 */
package si.quasara.blagajna.externalservices.bentral;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.cashregister.AbstractPaymentMethodProvider;
import si.quasara.blagajna.sale.data.PaymentMethodType;

public class BentralCreditCardPaymentProvider extends AbstractPaymentMethodProvider {

  private static final String CREDIT_CARD_PAYMENT_CODE = "bentralCreditCard";
  private static final String CREDIT_CARD_PAYMENT_NAME = "Kartica avans";

  /**
   * Loaded on the first getInstance call, so the JVM creates the shared instance once, lazily and
   * without explicit locking.
   */
  private static class InstanceHolder {

    private static final BentralCreditCardPaymentProvider instance = new BentralCreditCardPaymentProvider();
  }

  public static BentralCreditCardPaymentProvider getInstance() {
    return InstanceHolder.instance;
  }

  @Override
  @NotNull
  protected String getPaymentName() {
    return CREDIT_CARD_PAYMENT_NAME;
  }

  @NotNull
  @Override
  public String getPaymentCode() {
    return CREDIT_CARD_PAYMENT_CODE;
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
