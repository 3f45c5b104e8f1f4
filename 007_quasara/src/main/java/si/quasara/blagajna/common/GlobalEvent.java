/*
 * An event broadcast via GlobalEvents, carrying a typed data payload.
 */
package si.quasara.blagajna.common;

public interface GlobalEvent<DATA> {

	DATA getData();

}
