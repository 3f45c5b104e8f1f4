package si.quasara.blagajna.sale.data;

import java.awt.Color;

/**
 * An entity shown as a button in the color of its table.
 */
public interface ColorTableProvider {

	Color getTableColor();
}
