/*
 * Gives every Wolt product provider built on this class the shared Wolt colour, leaving tax type
 * and product choice to subclasses.
 */
package si.quasara.blagajna.common.cashregister.wolt;

import java.awt.Color;

import si.quasara.blagajna.common.cashregister.AbstractProductProvider;

public abstract class AbstractWoltProductProvider extends AbstractProductProvider {

	@Override
	protected Color getColor() {
		return WoltServicePointProvider.WOLT_COLOR;
	}
}
