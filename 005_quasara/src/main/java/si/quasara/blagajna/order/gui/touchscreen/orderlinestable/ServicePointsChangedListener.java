/*
 * Callback for a change of service points, given both the previous and the new set of points.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderlinestable;

import java.util.EventListener;
import java.util.Set;

import si.quasara.blagajna.sale.data.ServicePoint;

public interface ServicePointsChangedListener extends EventListener {

	void servicePointsChanged(Set<ServicePoint> oldServicePoints, Set<ServicePoint> newServicePoints);

}
