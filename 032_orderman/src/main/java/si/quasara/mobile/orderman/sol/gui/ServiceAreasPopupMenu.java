/*
 * Popup listing the workstation's service areas. Tapping one hides the popup and makes
 * SelectServicePointForm load that area's tables. The list is filled once during initialization,
 * not on each show.
 */
package si.quasara.mobile.orderman.sol.gui;

import java.util.List;

import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.sale.data.ServiceArea;
import si.quasara.mobile.orderman.sol.protocol.events.CellEvent;
import si.quasara.mobile.orderman.sol.table.RecordDefinition;
import si.quasara.mobile.orderman.sol.toolkit.listeners.ListEventListener;
import si.quasara.mobile.orderman.sol.toolkit.widgets.ListBox;
import si.quasara.mobile.orderman.sol.toolkit.widgets.PopupForm;

public class ServiceAreasPopupMenu extends PopupForm {
	
	public static final int WIDTH = 200;
	public static final int HEIGHT = 200;

	private ListBox<Action> list;



	@Override
	protected void createFormAndComponents() {
		create();
		// Default position; show(x, y) replaces it.
		setPosition(36, 140);
		setSize(WIDTH, HEIGHT);
		
		createChild(list);
		list.setPosition(10, 10);
		// A 10-unit inset on each side leaves the list 180 by 180 inside the 200 by 200 popup.
		list.setSize(WIDTH-20, HEIGHT-20);
		list.setRecordDefinition(RecordDefinition.ORDER_FUNCTIONS);
	}

	@Override
	protected void initFormAndComponents() {
		list.setRenderer(new ActionRecordRenderer());
		list.addListener(new ListEventListener<Action>() {
			@Override
			public void cellClick(CellEvent<Action> event) {
				// Hidden before the action runs.
				hide();
				event.getRecord().perform();
			}

			@Override
			public void cellGesture(CellEvent<Action> actionCellEvent) {}

			@Override
			public void selectionChanged(Action previousSelectedElement, Action selectedElement) {}
		});

		List<ServiceArea> serviceAreas = Workstation.currentWorkstation().getServiceAreas(getSession());
		for (ServiceArea serviceArea : serviceAreas) {
			list.add(new SelectServiceAreaAction(serviceArea));
		}
	}

	
	// keeps the popup within the screen bounds
	public void setClickCoordinates(int x, int y) {
		// Only upper limits are applied. Example: a click at (100, 30) becomes (72, 30), and (50,
		// 300) becomes (50, 280).
		setPosition(Math.min(x, 72), Math.min(y, 280));
	}

	public void show(int x, int y) {
		// The position is set before show() so the popup appears at the clamped point.
		setClickCoordinates(x, y);
		show();
	}
	
	
	private class SelectServiceAreaAction extends Action {
		private ServiceArea serviceArea;

		public SelectServiceAreaAction(ServiceArea serviceArea) {
			super(serviceArea.getName());
			this.serviceArea = serviceArea;
		}
		@Override
		public void perform() {
			SelectServicePointForm selectServicePointForm = getForm(SelectServicePointForm.class);
			// Only updates the existing form's list and area button text; nothing here shows the
			// form.
			selectServicePointForm.loadServicePoints(serviceArea);
		}
	}
}
