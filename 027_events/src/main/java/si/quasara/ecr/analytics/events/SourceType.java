/*
 * Values of an event's sourceType field, which EcrEvent requires to be non-null.
 */
package si.quasara.ecr.analytics.events;

public enum SourceType {
    ADVANTIK,
    MC9
}
