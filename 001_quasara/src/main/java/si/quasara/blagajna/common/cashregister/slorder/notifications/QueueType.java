/*
 * Kinds of Slorder queue; the lower-cased constant name starts each queue name.
 */
package si.quasara.blagajna.common.cashregister.slorder.notifications;

public enum QueueType {
	ORDERS, USER_REQUESTS
}
