/*
 * The kinds of user request that the type field of UserRequest can carry.
 */
package si.quasara.slorder.ecr.notifications;

public enum UserRequestType {
    WAITER,

    RECEIPT,

    ORDER_DRAFT;
}
