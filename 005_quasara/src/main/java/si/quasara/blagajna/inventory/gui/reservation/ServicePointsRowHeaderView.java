/*
 * Supplies a row header for a service area, with one row per reservable service point name, in the
 * order the area returns them.
 */
package si.quasara.blagajna.inventory.gui.reservation;

import java.util.ArrayList;
import java.util.List;

import si.quasara.blagajna.sale.data.ServiceArea;
import si.quasara.blagajna.sale.data.ServicePoint;

public class ServicePointsRowHeaderView extends RowHeaderView {

	
	public ServicePointsRowHeaderView(final ReservationsGraphForm reservationsGraphForm, ServiceArea serviceArea) {
		super(reservationsGraphForm, extractRowNames(serviceArea));
	}


	/**
	 * Static because it runs inside the super(...) argument, before the instance exists.
	 */
	private static List<String> extractRowNames(ServiceArea serviceArea) {
		List<String> list = new ArrayList<String>();
		for (ServicePoint servicePoint : serviceArea.getReservableServicePoints())
			list.add(servicePoint.getName());
		return list;
	}
	

}
