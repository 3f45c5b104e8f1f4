/*
 * Full-screen picker for a table (service point) in one service area, laid out as a two-column
 * list under a menu bar. The second menu button shows the current area's name and opens
 * ServiceAreasPopupMenu, whose entries call loadServicePoints to switch the list to another area.
 * Each showing starts from the workstation's first area. Tapping a table hides the form and hands
 * that point to the callback given to show(CallBack).
 */
package si.quasara.mobile.orderman.sol.gui;

import java.util.List;

import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.sale.data.ServiceArea;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.common.i18n.I18n;
import si.quasara.mobile.orderman.sol.OrdermanSolStateMachine;
import si.quasara.mobile.orderman.sol.protocol.events.CellEvent;
import si.quasara.mobile.orderman.sol.table.RecordDefinition;
import si.quasara.mobile.orderman.sol.toolkit.listeners.ButtonListener;
import si.quasara.mobile.orderman.sol.toolkit.listeners.ListEventListener;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Button;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Form;
import si.quasara.mobile.orderman.sol.toolkit.widgets.ListBox;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Panel;

public class SelectServicePointForm extends Form {
	
	private ListBox<ServicePoint> list;

	private Panel menuPanel;
	private Button menuButton1;
	private Button menuButton2;

	private Panel actionPanel;
	private Button okButton;
	private Button cancelButton;

	/**
	 * Set by show(CallBack); cellClick calls it with no null check, so the form must be opened
	 * through that overload.
	 */
	private CallBack<ServicePoint> callBack;


	public SelectServicePointForm() {
		super();
	}


	@Override
	protected void createFormAndComponents() {
		createFullScreenForm();
		create2ButtonMenuBar(0, menuPanel, menuButton1, menuButton2);
		createFullScreenListWithoutMenuBar(list);
		list.setNumberOfColumns(null, 2);
		list.setRecordDefinition(RecordDefinition.SINGLE_COLUMN);
		create2ButtonActionBar(actionPanel, cancelButton, okButton);
	}

	@Override
	protected void initFormAndComponents() {
		okButton.setIcon(Icon.OK);
		// OK stays disabled; a table is chosen by tapping it.
		okButton.setEnabled(false);

		cancelButton.setIcon(Icon.CANCEL);
		cancelButton.addListener(new ButtonListener() {
			@Override
			public void clicked() {
				hide();
			}
		});

		menuButton1.setText(I18n.i18n("Orderman.Preloader.SelectTable", "Select table"));

		menuButton2.addListener(new ButtonListener() {
			@Override
			public void clicked() {
				ServiceAreasPopupMenu serviceAreasPopupMenu = getForm(ServiceAreasPopupMenu.class);
				// The popup clamps x to at most 72, so it opens at 72, 30.
				serviceAreasPopupMenu.show(100, 30);
			}
		});

		list.setHighlightingEnabled(false);
		list.addListener(new ListEventListener() {
			@Override
			public void cellClick(CellEvent event) {
				ServicePoint servicePoint = (ServicePoint)event.getRecord();
				// Hidden before the callback runs.
				hide();
				callBack.process(servicePoint);
			}

			@Override
			public void cellGesture(CellEvent event) {}

			@Override
			public void selectionChanged(Object previousSelectedElement, Object selectedElement) {}
		});
	}

	@Override
	public void onShow() {
		List<ServiceArea> serviceAreas = Workstation.currentWorkstation().getServiceAreas(getSession());
		// With no areas, the list and button text keep whatever they showed last.
		if (!serviceAreas.isEmpty()) {
			loadServicePoints(serviceAreas.get(0));
		}
	}

	public void loadServicePoints(ServiceArea serviceArea) {
		menuButton2.setText(serviceArea.getName());
		// Rows come from the preloader's record set for the area, not from a renderer set in this
		// form.
		list.loadRecordSet(OrdermanSolStateMachine.getInstance().getSolPreloader().getServicePointsRecordSet(serviceArea));
	}

	public void show(CallBack<ServicePoint> callBack) {
		this.callBack = callBack;

		show();
	}
	
	
}
