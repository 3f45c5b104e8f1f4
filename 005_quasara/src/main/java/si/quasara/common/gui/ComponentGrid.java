/*
 * Grid of components in rows and columns, addressed by row and then column.
 */
package si.quasara.common.gui;

import javax.swing.JComponent;

public interface ComponentGrid {
	abstract int getCols();
	abstract int getRows();
	JComponent getComponentAt(int row, int col);
}
