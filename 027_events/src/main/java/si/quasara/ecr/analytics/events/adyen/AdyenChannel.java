/*
 * Values stored in the channel field of AdyenPaymentData and its subclasses.
 */
package si.quasara.ecr.analytics.events.adyen;

public enum AdyenChannel {
  POS, ECOM
}
