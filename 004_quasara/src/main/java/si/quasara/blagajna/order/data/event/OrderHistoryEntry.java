/*
 * Contract for entries in an order's history: each supplies a timestamp and a readable type label.
 */
package si.quasara.blagajna.order.data.event;

import java.util.Date;

public interface OrderHistoryEntry {

	public Date getHistoryEntryTimestamp();

	public String getHumanReadableHistoryEntryType();
}
