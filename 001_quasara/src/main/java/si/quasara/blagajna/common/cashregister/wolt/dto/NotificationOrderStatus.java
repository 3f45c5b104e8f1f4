/*
 * Lists the five states that an order's status field can take.
 */
package si.quasara.blagajna.common.cashregister.wolt.dto;

public enum NotificationOrderStatus {

    CREATED,
    PRODUCTION,
    READY,
    DELIVERED,
    CANCELED
}
