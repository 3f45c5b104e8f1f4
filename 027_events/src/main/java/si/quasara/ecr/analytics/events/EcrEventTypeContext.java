/*
 * Context tags for EcrEventType constants; only ADYEN and COMMON are used there.
 */
package si.quasara.ecr.analytics.events;

public enum EcrEventTypeContext {
    ADYEN, SLORDER, WOLT, COMMON
}
