/*
 * Listener told which JTableAndEditForm had its table modified.
 */
package si.quasara.blagajna.common.gui;

import java.util.EventListener;

public interface TableListener extends EventListener{
	
	public void tableModified(JTableAndEditForm table);

}
