/*
 * Swing panel for picking service points. A north strip holds one toggle button per not-deleted
 * service area of the current organization unit, plus a button that asks to switch to buttons
 * mode. A FloorPlanForm sits in the center, with a cancel or close button at the bottom. Selecting
 * an area toggle reloads that area's service points into the floor plan in a fresh Hibernate
 * session and stores the area as the current user's most recent one. The panel fires "OK" to its
 * own action listeners when a service point is selected, and "Close" for the switch button.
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
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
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
 * Form to select {@link ServicePoint}s. It has panel with Toggle buttons for {@link ServiceArea}s
 * and selection panel for {@link ServicePoint}s of such area.<br>
 * Only not deleted {@link ServiceArea}s are presented in form. Last button with caption ">> Buttons"
 * asks for switching to buttons mode.
 */
public class FloorPlanSelectionForm extends JPanel implements BigPosForm {

    /**
     * Floor plan showing the points of the selected area; getSelectedServicePoints returns its
     * selection.
     */
    private final FloorPlanForm floorPlanForm = new FloorPlanForm(false);
    /**
     * Holds the area toggles and the switch button; getSelectedServiceArea scans it to find the
     * selected area.
     */
    private final JPanel serviceAreaButtonsPanel;

    /**
     * @param selectedServiceArea
     *            Can be null
     */
    public FloorPlanSelectionForm(ServiceArea selectedServiceArea, boolean cancelVisible) {
        super(new BorderLayout(10, 10));

        floorPlanForm.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        floorPlanForm.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Selecting a service point confirms this form.
                if ("ServicePointSelected".equals(e.getActionCommand())) {
                    fireActionPerformed("OK");
                }
            }
        });

        // This session lives only while the buttons are built, and finally closes it even if
        // loading fails.
        Session session = HibernateUtils.createSession();
        try {
            // Add toggle buttons for all existing service areas.
            List<ServiceArea> serviceAreas =
                    ServiceAreaDAO.getInstance(session).findNotDeleted(Party.currentOrganizationUnit());
            int maxCols = OrganizationUnitSettings.getInstance().getNumberOfServicePointColumns();
            // One row more for the ">> Buttons" button, at most 8 rows.
            int rows = Math.min(1 + serviceAreas.size() / maxCols, 8);
            serviceAreaButtonsPanel = new JPanel(new GridLayout(rows, 0, 0, 0));
            // The button group keeps at most one area selected at a time.
            ButtonGroup serviceAreaButtonGroup = new ButtonGroup();
            for (ServiceArea serviceArea : serviceAreas) {
                ServiceAreaToggleButton toggleButton = new ServiceAreaToggleButton(serviceArea);
                toggleButton.setFocusable(false);
                toggleButton.addItemListener(new ItemListener() {
                    @Override
                    public void itemStateChanged(ItemEvent e) {
                        // Reacts only to selection, not to the deselection of the previous toggle,
                        // so points reload once per switch.
                        if (e.getStateChange() == ItemEvent.SELECTED) {
                            updateServicePoints();
                            storeMostRecentServiceArea(((ServiceAreaToggleButton) e.getSource())
                                                               .getServiceArea());
                        }
                    }
                });
                serviceAreaButtonGroup.add(toggleButton);
                serviceAreaButtonsPanel.add(toggleButton);

                // When an area was passed in, only its toggle is selected. With null, the first
                // toggle is selected and selectedServiceArea then points at it, so later toggles
                // are skipped. If the passed area is not among the loaded ones, no toggle starts
                // selected.
                if ((selectedServiceArea != null)
                    && !serviceArea.equals(selectedServiceArea)) {
                    continue;
                }
                // Select most recent or first service area toggle button.
                toggleButton.setSelected(true);
                selectedServiceArea = serviceArea;
            }

            // Add button to switch to buttons mode.
            MgButton switchToButtonsButton =
                    new MgButton(I18n.i18n("FloorPlanSelectionForm.SwitchToButtonsMode.Text", ">> Buttons"));
            switchToButtonsButton.setFocusable(false);
            // This button is not a ServiceAreaToggleButton, so getSelectedServiceArea skips it.
            serviceAreaButtonsPanel.add(switchToButtonsButton);
            switchToButtonsButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // BigPosForm close request.
                    fireActionPerformed("Close");
                }
            });
        } finally {
            session.close();
        }

        add(serviceAreaButtonsPanel, BorderLayout.NORTH);
        add(floorPlanForm);
        // Cancel or close button.
        MgButton bottomButton = cancelVisible ? new JCancel() : new JClose();
        bottomButton.addActionListener(new ForwardingActionListener(this));
        add(new RightAlignedPanel(bottomButton), BorderLayout.SOUTH);
    }

    private void updateServicePoints() {
        Session session = HibernateUtils.createSession();
        try {
            // Update Floor plan table with data for new Service area.
            ServiceArea serviceArea =
                    HibernateUtils.loadInSession(session, getSelectedServiceArea());
            floorPlanForm.updateForm(serviceArea == null
                                     ? Collections.<ServicePoint>emptyList()
                                     : serviceArea.getServicePoints());
        } finally {
            session.close();
        }
    }

    private ServiceArea getSelectedServiceArea() {
        // Service area of the selected toggle button.
        for (Component component : serviceAreaButtonsPanel.getComponents()) {
            if (component instanceof ServiceAreaToggleButton) {
                ServiceAreaToggleButton button = (ServiceAreaToggleButton) component;
                if (button.isSelected()) {
                    return button.getServiceArea();
                }
            }
        }

        // Null when no toggle is selected, for example when there are no areas.
        return null;
    }

    private void storeMostRecentServiceArea(ServiceArea serviceArea) {
        User.currentUser().getInternalProperties().setServiceArea(serviceArea);
    }

    public void addActionListener(ActionListener actionListener) {
        // Listeners are kept in JComponent's listenerList, so fireActionPerformed reaches every
        // registered one.
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(String actionCommand) {
        // One event is shared by all listeners, with this form as its source; the commands used
        // here are "OK" and "Close".
        final ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    public Set<ServicePoint> getSelectedServicePoints() {
        // Delegates to the floor plan, which holds the point selection.
        return floorPlanForm.getSelectedServicePoints();
    }
}
