/*
 * Supplies the collection of DATA records for a table.
 */
package si.quasara.blagajna.common.gui;

import java.util.Collection;

public interface TableRecordSource<DATA> {

	Collection<DATA> getRecords();

}
