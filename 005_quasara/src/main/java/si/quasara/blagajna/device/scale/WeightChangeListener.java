/*
 * Receives stable weight changes, which ScaleSartorius delivers on the Swing event thread.
 */
package si.quasara.blagajna.device.scale;

import java.util.EventListener;

public interface WeightChangeListener extends EventListener {

	void weightChange(WeightChangeEvent event);
	
}
