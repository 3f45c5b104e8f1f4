/*
 * Lets the user pick a service point from a floor plan. A top row holds one toggle button per
 * non-deleted service area of the current organization unit, plus a button that switches to
 * buttons mode; a read-only FloorPlanForm sits in the centre, and a Cancel or Close button at the
 * bottom. Choosing an area reloads its service points in a fresh Hibernate session and records it
 * as the user's most recent area. Outcomes reach listeners as action commands: "OK" when a table
 * is selected, "Close" from the switch button, and the bottom button's own command via
 * ForwardingActionListener. Callers then read the choice through getSelectedServicePoints.
 */
package si.quasara.blagajna.sale.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JCancel;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.dao.ServiceAreaDAO;
import si.quasara.blagajna.sale.data.ServiceArea;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.RightAlignedPanel;
import si.quasara.common.gui.mgwidget.BigPosForm;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;

/**
 * Component that allows selecting the table via floor plan.
 */
public class FloorPlanSelectionForm extends JPanel implements BigPosForm {

	private final FloorPlanForm floorPlanForm; // service points of the selected area
	private final JPanel serviceAreaButtonsPanel;

	/**
	 * Create the form.
	 * @param cancelVisible true if the "Cancel" button is shown, or false if the "Close" button is shown.
	 */
	public FloorPlanSelectionForm(ServiceArea serviceArea, boolean cancelVisible) {
		super(new BorderLayout(10, 10));

		floorPlanForm = new FloorPlanForm(false);
		floorPlanForm.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		// Turns a table selection on the floor plan into this form's "OK" action.
		floorPlanForm.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ("ServicePointSelected".equals(e.getActionCommand())) {
					fireActionPerformed("OK");
				}
			}
		});

		// This session is used only to list the areas and is closed even if the lookup throws.
		Session session = HibernateUtils.createSession();
		try {
			List<ServiceArea> serviceAreas = ServiceAreaDAO.getInstance(session).findNotDeleted(Party.currentOrganizationUnit());

			// service area buttons panel
			serviceAreaButtonsPanel = new JPanel(new GridLayout(1, 0, 0, 0));

			ButtonGroup serviceAreaButtonGroup = new ButtonGroup();

			for (ServiceArea nextServiceArea : serviceAreas) {
				ServiceAreaToggleButton toggleButton = new ServiceAreaToggleButton(nextServiceArea);
				toggleButton.setFocusable(false); // the button should not take the focus
				// The listener is attached before setSelected below, so the initial selection
				// already loads the floor plan and stores the most recent area.
				toggleButton.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						if (e.getStateChange() == ItemEvent.SELECTED) {
							updateServicePoints();
							storeMostRecentServiceArea(((ServiceAreaToggleButton) e.getSource()).getServiceArea());
						}
					}
				});
				serviceAreaButtonGroup.add(toggleButton);
				serviceAreaButtonsPanel.add(toggleButton);

				// With a null argument the first area is selected and serviceArea becomes that
				// area, so no later button matches. If the given area is not in the list, no
				// button is selected and the floor plan stays empty.
				if (serviceArea == null || nextServiceArea.equals(serviceArea)) {
					toggleButton.setSelected(true);
					serviceArea = nextServiceArea;
				}
			}
			MgButton switchToButtonsButton = new MgButton(I18n.i18n("FloorPlanSelectionForm.SwitchToButtonsMode.Text", ">> Buttons"));
			switchToButtonsButton.setFocusable(false);
			serviceAreaButtonsPanel.add(switchToButtonsButton);
			switchToButtonsButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Leaving floor-plan mode is reported as "Close", the same command a Close
					// button would send.
					FloorPlanSelectionForm.this.fireActionPerformed("Close");
				}
			});
		} finally {
			session.close();
		}

		add(serviceAreaButtonsPanel, BorderLayout.NORTH);
		add(floorPlanForm);

		MgButton bottomButton = cancelVisible ? new JCancel() : new JClose();
		bottomButton.addActionListener(new ForwardingActionListener(this));
		add(new RightAlignedPanel(bottomButton), BorderLayout.SOUTH);
	}

	/**
	 * Reloads the selected area in a new session and reads its service points before closing it.
	 * An empty list is shown when no area is selected.
	 */
	private void updateServicePoints() {
		Session session = HibernateUtils.createSession();
		try {
			ServiceArea serviceArea = (ServiceArea) HibernateUtils.loadInSession(session, getSelectedServiceArea());

			floorPlanForm.updateForm(serviceArea == null ? Collections.<ServicePoint>emptyList() : serviceArea.getServicePoints());
		} finally {
			session.close();
		}
	}

	/**
	 * The button group allows at most one selected toggle. The switch button is skipped because it
	 * is not a ServiceAreaToggleButton.
	 */
	private ServiceArea getSelectedServiceArea() {
		for (Component component : serviceAreaButtonsPanel.getComponents()) {
			if (component instanceof ServiceAreaToggleButton) {
				ServiceAreaToggleButton button = (ServiceAreaToggleButton) component;
				if (button.isSelected()) {
					return button.getServiceArea();
				}
			}
		}
		return null;
	}

	private void storeMostRecentServiceArea(ServiceArea serviceArea) {
		User.currentUser().getInternalProperties().setServiceArea(serviceArea);
	}

	public void addActionListener(ActionListener actionListener) {
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	protected void fireActionPerformed(String actionCommand) {
		ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(actionEvent);
		}
	}

	/**
	 * Delegates to the floor plan, so the result holds only service points of tables selected
	 * there.
	 */
	public Set<ServicePoint> getSelectedServicePoints() {
		return floorPlanForm.getSelectedServicePoints();
	}
}
