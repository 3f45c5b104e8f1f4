/*
 * Shows a panel where the user picks service points under a row of service-area toggle buttons,
 * and reports the choice to registered ActionListeners as "OK", "DoubleClick" or "Cancel"
 * commands. Choosing an area loads that area's points, or every area's points for the null "All"
 * entry, through a Hibernate session held while the panel is displayed. It then rebuilds the paged
 * ButtonsForm grid and starts a background query of open orders, whose result recolors and labels
 * each button on the event thread. Points can also be chosen by clicking, by typing a code ended
 * with Enter (caught by a focus-manager key dispatcher), through the SearchManager search box, or
 * in a floor-plan dialog whose use is remembered per user in the FloorPlanMode property. addNotify
 * and removeNotify pair up the session, the key dispatcher and the broadcast listener, and
 * order-change broadcasts trigger further background refreshes.
 */
package si.quasara.blagajna.sale.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.BroadcastEvent;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.util.broadcast.BroadcastListener;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.dao.PosOrderTableEntry;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.gui.touchscreen.productselector.SalesButtonDecorator;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.dao.ServiceAreaDAO;
import si.quasara.blagajna.sale.data.ServiceArea;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.gui.ColorUtils;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.MultiPageButtonPanel;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgToggleButton;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ObjectUtils;

/**
 * Panel with area toggle buttons on top, a CardLayout frame holding the service point grid in the
 * middle, and a bar with the multiple-selection checkbox and OK/Cancel below; callers register
 * through addActionListener and read the result with getSelectedServicePoints or
 * getSelectedOrders.
 */
public class SelectServicePointForm extends JPanel {

    private static final Logger LOG = Logger.getLogger(SelectServicePointForm.class);

    /**
     * Display mode chosen through setMode; the constant names double as CardLayout card keys.
     */
    public static enum Mode {
        BUTTONS,
        GRAPHIC,
    }

    private JPanel mainPanel;
    /**
     * Last mode passed to setMode, with null mapped to BUTTONS.
     */
    private Mode displayMode = Mode.BUTTONS;

    private JPanel framePanel;
    private ButtonsForm buttonsForm;
    private JOkCancel okCancel;
    private MgCheckBox multipleSelectionCheckbox;

    private JPanel serviceAreaButtonsPanel;
    private JPanel buttonsPanel;

    /**
     * Session for loading areas and their points; created in the constructor, closed and nulled in
     * removeNotify and recreated in addNotify, and updateServicePoints relies on it being open.
     */
    private Session session;
    private SearchManager searchManager = new SearchManager();
    /**
     * Floating window for the search text, created on the first typed character and reused
     * afterwards.
     */
    private JWindow searchWindow;
    private JLabel searchLabel;
    /**
     * Points of the selected area, or of all areas; both code lookups search this list.
     */
    private List<ServicePoint> servicePoints = new ArrayList<>();
    /**
     * Keeps the area toggles mutually exclusive, so at most one is selected.
     */
    private ButtonGroup serviceAreaButtonGroup;
    private KeyEventDispatcher myKeyEventDispatcher = new MyKeyEventDispatcher();
    /**
     * Replaced each time the floor-plan dialog opens; getSelectedServicePoints reads it while
     * FloorPlanMode is on.
     */
    private FloorPlanSelectionForm floorPlanSelectionForm;
    private MyBroadcastListener broadcastListener = new MyBroadcastListener();
    /**
     * Off by default, so "DoubleClick" is only sent after setDoubleClickEnabled(true).
     */
    private boolean doubleClickEnabled;

    public SelectServicePointForm() {
        super(new BorderLayout());
        // Must run first: it creates mainPanel, framePanel, okCancel, buttonsPanel and the
        // checkbox that the rest of the constructor uses.
        $$$setupUI$$$();
        add(mainPanel);

        // Stran z gumbi za mize
        buttonsForm = new ButtonsForm();
        // Replaces the designer layout with CardLayout so setMode can switch cards by Mode name.
        framePanel.setLayout(new CardLayout());
        framePanel.add(buttonsForm, Mode.BUTTONS.name());

        // Wires the OK/Cancel bar to this panel through a ForwardingActionListener.
        okCancel.addActionListener(new ForwardingActionListener(this));

        // OK and Cancel buttons don't take focus; user must press
        // button with hand or use shortcut keys
        okCancel.setOkFocusable(false);
        okCancel.setCancelFocusable(false);

        // Search manager receives KeyEvents; the search label shows the typed text
        searchManager = new SearchManager();
        // Key presses reach SearchManager only while this panel itself has keyboard focus.
        addKeyListener(searchManager);
        searchLabel = createSearchLabel();

        // Load service areas that are not deleted
        session = HibernateUtils.createSession();
        // Loaded in the form's own session so the areas can later be reattached with loadInSession
        // in that same session.
        List<ServiceArea> serviceAreas = ServiceAreaDAO.getInstance(session)
            .findNotDeleted(Party.currentOrganizationUnit());

        // Add "All" button if multiple service areas exist
        if (serviceAreas.size() > 1) {
            // The null entry becomes the "All" button; updateServicePoints and
            // setSelectedServiceArea treat a null area as meaning that button.
            serviceAreas.add(0, null);
        }

        // Učinkovitost je velikosti razvrstitvene mreže zato jo omejimo
        int maxCols = OrganizationUnitSettings.getInstance().getNumberOfServicePointColumns();
        // One row more than the number of full rows of maxCols, capped at 8; with 0 columns,
        // GridLayout derives the column count from the number of buttons. Example: 9 entries and 4
        // columns give min(1 + 2, 8) = 3 rows.
        int rows = Math.min(1 + serviceAreas.size() / maxCols, 8);
        serviceAreaButtonsPanel.setLayout(new GridLayout(rows, 0, 0, 0));

        serviceAreaButtonGroup = new ButtonGroup();
        // Dodaj gumbe
        for (final ServiceArea serviceArea : serviceAreas) {
            ServiceAreaToggleButton toggleButton = new ServiceAreaToggleButton(serviceArea);
            toggleButton.setFocusable(false);
            toggleButton.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    // Only the newly selected button reacts; the deselect event of the previously
                    // selected button in the group is ignored.
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        // The grid is reloaded before the choice is stored, so if loading throws,
                        // the previously remembered area stays stored.
                        updateServicePoints();

                        final ServiceArea serviceArea1 = ((ServiceAreaToggleButton) e.getSource()).getServiceArea();
                        storeMostRecentServiceArea(serviceArea1);
                    }
                }
            });
            serviceAreaButtonGroup.add(toggleButton);
            serviceAreaButtonsPanel.add(toggleButton);
        }

        // Dodaj še gumb za prikaz načrta
        MgButton floorPlanButton = new MgButton(I18n.widgetI18n("SelectServicePointForm.FloorPlanButton",
            "Floor plan"));
        floorPlanButton.setFocusable(false);
        // The button is only placed on the panel when the floor plan is enabled; its listener is
        // attached either way.
        if (GlobalSettings.getInstance().isShowFloorPlan()) {
            serviceAreaButtonsPanel.add(floorPlanButton);
        }
        floorPlanButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showFloorPlanDialog();
            }
        });

        // Stran z gumbi
        setMode(Mode.BUTTONS);

        // select remembered serviceArea
        ServiceArea rememberedServiceArea = User.currentUser().getInternalProperties().getServiceArea(session);
        // contains uses equals. An area that is no longer listed falls back to the first button,
        // which is the "All" button when there are several areas.
        if (!serviceAreas.contains(rememberedServiceArea)) {
            // serviceArea has been deleted in the mean time
            rememberedServiceArea = serviceAreas.isEmpty() ? null : serviceAreas.get(0);
        }
        // Selecting the button fires its item listener, which fills the grid and stores the area
        // again; with no areas at all no button matches and the grid stays empty.
        setSelectedServiceArea(rememberedServiceArea);

        // multiple selection checkbox
        multipleSelectionCheckbox.setVisible(OrganizationUnitSettings.getInstance().isAllowMultipleServicePointsSelection());
        // Unchecking also hides OK, and clearing every selected point means a return to single
        // mode starts with nothing chosen.
        multipleSelectionCheckbox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                boolean isSelected = e.getStateChange() == ItemEvent.SELECTED;
                // OK only confirms a multi-point choice; in single mode a click fires "OK"
                // directly through ButtonActionListener.
                okCancel.setOkVisible(isSelected);
                if (!isSelected) {
                    // deselect if checkbox is not selected
                    setSelectedServicePoints(new HashSet<ServicePoint>());
                }
            }
        });
        // Sets the starting OK visibility, since the listener only runs on later changes.
        okCancel.setOkVisible(multipleSelectionCheckbox.isSelected());
    }

    /**
     * Selects the workstation's default point and confirms it at once; only buttons equal to that
     * point are marked, yet "OK" is fired even when the point is not in the current grid.
     */
    private void selectDefaultServicePoint() {
        // Workstation.getDefaultServicePoint can be null
        ServicePoint defaultServicePoint = Workstation.currentWorkstation().getDefaultServicePoint();
        if (defaultServicePoint != null) {
            setSelectedServicePoints(Collections.singleton(defaultServicePoint));
            fireOk();
        }
    }

    private void showFloorPlanDialog() {
        // set property "FloorPlanMode" to be reopened after any operation
        User.currentUser().getInternalProperties().setProperty("FloorPlanMode", Boolean.TRUE);
        // A new form on each opening, given the selected area (null for "All") and the current
        // Cancel visibility of this panel.
        floorPlanSelectionForm = new FloorPlanSelectionForm(getSelectedServiceArea(), okCancel.isCancelVisible());
        final MgDialog dialog = new MgDialog(this, I18n.i18n("FloorPlanDialog.Title", "Select table"), true,
            floorPlanSelectionForm);
        floorPlanSelectionForm.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The dialog is disposed before any command is handled, so listeners of this panel
                // run after it is gone.
                dialog.dispose();
                if ("OK".equals(e.getActionCommand())) {
                    // Copies the floor-plan choice into the button grid before firing, so the grid
                    // matches what was picked on the plan.
                    setSelectedServicePoints(floorPlanSelectionForm.getSelectedServicePoints());
                    fireOk();
                } else if ("Close".equals(e.getActionCommand())) {
                    // remove property "FloorPlanMode"
                    User.currentUser().getInternalProperties().setProperty("FloorPlanMode", Boolean.FALSE);
                } else if ("Cancel".equals(e.getActionCommand())) {
                    fireCancel();
                }
            }
        });
        dialog.setVisible(true);
    }

    /**
     * Case-insensitive match on the code; points without a code are skipped, only the first match
     * is selected and confirmed with "OK", and an unknown code does nothing. Example: "a12"
     * matches a point coded "A12".
     */
    private void selectServicePointByCode(String code) {
        for (ServicePoint servicePoint : servicePoints) {
            if (servicePoint.getCode() != null && code.toLowerCase().equals(servicePoint.getCode().toLowerCase())) {
                setSelectedServicePoints(Collections.singleton(servicePoint));
                fireOk();
                break;
            }
        }
    }

    /**
     * Bordered label for the search window, using the default font made plain at the same size.
     */
    private JLabel createSearchLabel() {
        JLabel label = new JLabel();
        label.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Color.DARK_GRAY), //XXX color
            BorderFactory.createEmptyBorder(3, 3, 3, 3)));
        java.awt.Font f = label.getFont();
        label.setFont(new java.awt.Font(f.getName(), java.awt.Font.PLAIN, f.getSize()));
        return label;
    }

    /**
     * Rebuilds servicePoints from the selected area, or from every area button when "All" (null)
     * is selected, reattaching each area to this form's session, then hands the list to
     * ButtonsForm and schedules an order refresh. Returns the loaded area, or null for "All".
     */
    private ServiceArea updateServicePoints() {
        ServiceArea serviceArea = getSelectedServiceArea();
        if (serviceArea == null) {
            // update all service points
            servicePoints = new ArrayList<>();
            for (Component component : serviceAreaButtonsPanel.getComponents()) {
                if (component instanceof ServiceAreaToggleButton) {
                    ServiceAreaToggleButton button = (ServiceAreaToggleButton) component;
                    // Skips the "All" button itself, whose area is null.
                    if (button.getServiceArea() != null) {
                        servicePoints.addAll(HibernateUtils.loadInSession(session, button.getServiceArea()).getServicePoints());
                    }
                }
            }
        } else {
            serviceArea = HibernateUtils.loadInSession(session, serviceArea);
            servicePoints = serviceArea.getServicePoints();
        }
        buttonsForm.setServicePoints(servicePoints);
        // The new buttons carry no orders yet, so order info is reapplied in the background.
        refreshInBackground(true);
        return serviceArea;
    }


    /**
     * Selects the button whose area equals the argument, with null matching the "All" button; when
     * nothing matches the current selection is kept. Selecting fires that button's item listener.
     */
    private void setSelectedServiceArea(ServiceArea serviceArea) {
        for (Component component : serviceAreaButtonsPanel.getComponents()) {
            if (component instanceof ServiceAreaToggleButton) {
                ServiceAreaToggleButton button = (ServiceAreaToggleButton) component;
                if (ObjectUtils.equalOrBothNull(serviceArea, button.getServiceArea())) {
                    button.setSelected(true);
                }
            }
        }
    }

    /**
     * Returns null both for the "All" button and when no toggle is selected; updateServicePoints
     * treats both as all areas.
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

    /**
     * Runs when the panel joins a displayed hierarchy: it reopens the session closed by
     * removeNotify and registers the key dispatcher and broadcast listener that removeNotify
     * unregisters.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        if (session == null) {
            session = HibernateUtils.createSession();
        }
        // TODO: when code reader sends destination tableName, this will be overridden by separate keyboard listener
        // it might be best to register KeyboardEvents via AWTEventListener
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(myKeyEventDispatcher);
        // Done synchronously here, so the buttons show order state as soon as the panel appears.
        refresh(true);
        BroadcastingSystem.getInstance().addListener(broadcastListener);
    }

    /**
     * Runs refresh on a new thread per call so the database query does not block the event thread;
     * refresh hands the button update back to the event thread, and any failure is only logged.
     * Does nothing when highlighting of occupied points is off.
     */
    public void refreshInBackground(final boolean keepSelection) {
        // Change of service point buttons state is fast when there are only few open orders.
        // TODO: When there's many open orders, though, schema actually must be refreshed from server.
        // It is best to use special database view which keeps service point ids and status on orders,
        // and does not join many tables.
        if (!GlobalSettings.getInstance().isHighlightOccupiedServicePoints()) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    refresh(keepSelection);
                } catch (Exception e) {
                    LOG.warn("Cannot refresh order info on service point buttons", e);
                }
            }
        }.start();
    }

    /**
     * Undoes addNotify, so a hidden panel no longer receives global key events or order broadcasts
     * and holds no open session.
     */
    @Override
    public void removeNotify() {
        super.removeNotify();
        if (session != null) {
            session.close();
            session = null;
        }
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(myKeyEventDispatcher);
        BroadcastingSystem.getInstance().removeListener(broadcastListener);
    }

    /**
     * Commands go to listeners with id 0 and this panel as source; "OK", "DoubleClick" and
     * "Cancel" are the strings a listener must compare.
     */
    private void fireOk() {
        fireActionPerformed(new ActionEvent(this, 0, "OK"));
    }

    private void fireDoubleClick() {
        fireActionPerformed(new ActionEvent(this, 0, "DoubleClick"));
    }

    private void fireCancel() {
        fireActionPerformed(new ActionEvent(this, 0, "Cancel"));
    }

    /**
     * Stored per user so the constructor can reselect this area next time; null is passed when
     * "All" is chosen.
     */
    private void storeMostRecentServiceArea(ServiceArea serviceArea) {
        // store "Area"
        User.currentUser().getInternalProperties().setServiceArea(serviceArea);
    }

    /**
     * Switches the visible card while keeping the selected points: they are read before the switch
     * and written back after it.
     */
    public void setMode(Mode displayMode) {
        if (displayMode == null) {
            displayMode = Mode.BUTTONS;
        }
        Set<ServicePoint> selectedServicePoints = getSelectedServicePoints();
        CardLayout cardLayout = ((CardLayout) framePanel.getLayout());
        cardLayout.show(framePanel, displayMode.name());
        this.displayMode = displayMode;
        setSelectedServicePoints(selectedServicePoints);
    }

    /**
     * Listeners live in JComponent's listenerList, keyed by ActionListener.class.
     */
    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Calls each listener synchronously on the calling thread, in the order getListeners returns
     * them.
     */
    protected void fireActionPerformed(ActionEvent event) {
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(event);
        }
    }

    /**
     * In floor plan mode the choice comes from the last opened floor-plan form, or is empty if
     * none was opened; otherwise it is the set of selected grid buttons.
     */
    public Set<ServicePoint> getSelectedServicePoints() {
        if (isFloorPlanMode()) {
            return (floorPlanSelectionForm != null) ? floorPlanSelectionForm.getSelectedServicePoints() : Collections.<ServicePoint>emptySet();
        }
        return buttonsForm.getSelectedServicePoints();
    }

    /**
     * Orders on all selected buttons; like the methods below, it throws UserException while floor
     * plan mode is on.
     */
    public Set<PosOrderTableEntry> getSelectedOrders() {
        if (isFloorPlanMode()) {
            throw new UserException("Not implemented yet!");
        }
        return buttonsForm.getSelectedEntries();
    }

    public void setSelectedEntry(PosOrderTableEntry tableEntry) {
        if (isFloorPlanMode()) {
            throw new UserException("Not implemented yet!");
        }
        buttonsForm.setSelectedEntry(tableEntry);
    }

    /**
     * True when the selected buttons together hold more than one distinct order.
     */
    public boolean areMultipleDocumentsSelected() {
        if (isFloorPlanMode()) {
            throw new UserException("Not implemented yet!");
        }
        return buttonsForm.areMultipleDocumentsSelected();
    }

    /**
     * True if any grid button, selected or not, holds the entry.
     */
    public boolean contains(PosOrderTableEntry tableEntry) {
        if (isFloorPlanMode()) {
            throw new UserException("Not implemented yet!");
        }
        return buttonsForm.contains(tableEntry);
    }

    public void setSelectedServicePoints(Set<ServicePoint> servicePoints) {
        // servicePoints must not be null. Points not in the set are deselected.
        // If this unchecks the box, its listener runs setSelectedServicePoints with an empty set
        // and hides OK, before the buttons below are selected.
        multipleSelectionCheckbox.setSelected(servicePoints.size() > 1);
        buttonsForm.setSelectedServicePoints(servicePoints);
    }

    public void setCancelVisible(boolean cancelVisible) {
        okCancel.setCancelVisible(cancelVisible);
    }

    public void setMultipleSelectionCheckboxVisible(boolean visible) {
        multipleSelectionCheckbox.setVisible(visible);
    }

    public void setButtonsPanelVisible(boolean visible) {
        buttonsPanel.setVisible(visible);
    }

    /**
     * Called after the panel is added; default selection is deferred with invokeLater to run after
     * the current event, while the floor-plan dialog, if last used, is opened right away.
     */
    public void performAfterAdded() {
        // select the default service point later on the event dispatch thread
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                selectDefaultServicePoint();
            }
        });

        if (isFloorPlanMode()) {
            showFloorPlanDialog();
        }
    }

    /**
     * Read on every call from the user's internal properties, false when unset.
     */
    private boolean isFloorPlanMode() {
        return User.currentUser().getInternalProperties().getBooleanProperty("FloorPlanMode", Boolean.FALSE);
    }

    /**
     * Loads open order entries with a short-lived session of its own rather than the field, since
     * this also runs on background threads; the button update always happens on the event thread,
     * directly when already there. The session is closed in finally even when the query throws.
     */
    public void refresh(final boolean keepSelection) {
        if (!GlobalSettings.getInstance().isHighlightOccupiedServicePoints()) {
            return;
        }
        final Session session = HibernateUtils.createSession();
        try {
            final List<PosOrderTableEntry> orders = SalesOrderDAO.getInstance(session).findOrders(null, null, false);
            if (EventQueue.isDispatchThread()) {
                buttonsForm.refreshOrders(orders, keepSelection);
            } else {
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        buttonsForm.refreshOrders(orders, keepSelection);
                    }
                });
            }
        } finally {
            session.close();
        }
    }

    /**
     * Paged grid of point toggle buttons sized by the organization unit's line and column
     * settings; buttons holds every button across all pages and backs all selection queries.
     */
    private class ButtonsForm extends MultiPageButtonPanel {

        private Set<ServicePointButton> buttons = new HashSet<>();
        private ButtonActionListener buttonActionListener = new ButtonActionListener();

        public ButtonsForm() {
            super(OrganizationUnitSettings.getInstance().getNumberOfServicePointLines(),
                OrganizationUnitSettings.getInstance().getNumberOfServicePointColumns());
        }

        /**
         * First tries a layout where each area begins on a new row; if that gives up, lays the
         * points out packed without breaks.
         */
        public void setServicePoints(List<ServicePoint> servicePoints) {
            // Poskusi ustvariti gumbe ločene po lokacijah, da so vedno v isti koloni

            boolean successful = createButtons(servicePoints, true);
            if (!successful) {
                // ni uspelo, ali ni bilo mogoče kreirati vseh v eni [strani]
                //   ponovi s pakiranjem brez upoštevanja lokacij
                createButtons(servicePoints, false);
            }

            completeLastPage();

            revalidate();
            repaint();
            // TODO make min size big enough for all buttons: such layout does not work because it makes preferredSize too small in init phase
        }

        /**
         * Starts over each time by clearing the set and the pages, then adds one button per point
         * in list order. With startNewServiceAreaOnNewLine, an area change pads the row first, but
         * if the current page is exactly full then, it returns false so the caller redoes the
         * layout. Example: with 12 buttons per page and an area ending on the 12th point, the 13th
         * point finds a full page and false is returned.
         */
        private boolean createButtons(List<ServicePoint> servicePoints, boolean startNewServiceAreaOnNewLine) {
            buttons.clear();
            removeAllPages();
            ServiceArea previousServiceArea = null;
            for (final ServicePoint servicePoint : servicePoints) {
                final ServicePointButton button = new ServicePointButton(servicePoint);
                button.addActionListener(buttonActionListener);
                button.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mousePressed(MouseEvent e) {
                        // The first click of the pair has already produced an action event, so in
                        // single-selection mode listeners get "OK" before "DoubleClick".
                        if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1 && doubleClickEnabled) {
                            button.setSelected(true);
                            fireDoubleClick();
                        }
                    }
                });
                buttons.add(button);
                // The first point never pads since previousServiceArea is still null; areas are
                // compared with equals.
                if (startNewServiceAreaOnNewLine && previousServiceArea != null && !previousServiceArea.equals(servicePoint.getServiceArea())) {
                    if (currentPageComponentCount() == getButtonsPerPage()) {
                        // Cannot fit all buttons on pages in a row
                        return false;
                    }
                    fillRowWithEmptyButtons();
                }
                addButton(button);
                previousServiceArea = servicePoint.getServiceArea();
            }
            return true;
        }

        /**
         * Adds empty labels until the page's component count is a multiple of the column count.
         * Example: 4 columns and 6 components get 2 labels, reaching 8; at 8 nothing is added.
         */
        private void fillRowWithEmptyButtons() {
            // fill until last button on this line
            while (currentPageComponentCount() % getCols() > 0) {
                addButton(new JLabel());
            }
        }

        private int currentPageComponentCount() {
            return getCurrentPage().getComponentCount();
        }

        /**
         * Identity comparison; this gives single selection because the point buttons are not in a
         * ButtonGroup.
         */
        private void deselectAllOthers(MgToggleButton button) {
            for (MgToggleButton otherButton : buttons) {
                if (otherButton != button) {
                    otherButton.setSelected(false);
                }
            }
        }

        /**
         * New set on each call, built from every button, so points on other pages count too.
         */
        public Set<ServicePoint> getSelectedServicePoints() {
            Set<ServicePoint> set = new HashSet<>();
            for (ServicePointButton button : buttons) {
                if (button.isSelected()) {
                    set.add(button.getServicePoint());
                }
            }
            return set;
        }

        /**
         * Selection by set membership using ServicePoint equality; every button not in the set is
         * deselected.
         */
        public void setSelectedServicePoints(Set<ServicePoint> servicePoints) {
            for (ServicePointButton button : buttons) {
                button.setSelected(servicePoints.contains(button.getServicePoint()));
            }
        }

        /**
         * A null or unknown entry leaves every button deselected; when several buttons hold the
         * entry, the one chosen depends on HashSet iteration order.
         */
        public void setSelectedEntry(PosOrderTableEntry tableEntry) {
            // Deselect all
            for (ServicePointButton button : buttons) {
                button.setSelected(false);
            }

            // select only the first button holding the entry
            for (ServicePointButton button : buttons) {
                if (button.getOrders().contains(tableEntry)) {
                    button.setSelected(true);
                    // Focus follows the restored selection.
                    button.requestFocusInWindow();
                    break;
                }
            }
        }

        /**
         * Union of orders on the selected buttons; an order shared by several selected points is
         * counted once.
         */
        public Set<PosOrderTableEntry> getSelectedEntries() {
            Set<PosOrderTableEntry> set = new HashSet<>();
            for (ServicePointButton button : buttons) {
                if (button.isSelected()) {
                    set.addAll(button.getOrders());
                }
            }
            return set;
        }

        public boolean areMultipleDocumentsSelected() {
            return getSelectedEntries().size() > 1;
        }

        public boolean contains(PosOrderTableEntry tableEntry) {
            for (ServicePointButton button : buttons) {
                if (button.getOrders().contains(tableEntry)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Only one selected order is carried over, the first of the selected set in HashSet order.
         * Afterwards setSelectedEntry selects the single button holding it, so a multiple
         * selection shrinks to one button, and if no selected button had orders every button ends
         * up deselected.
         */
        public void refreshOrders(List<PosOrderTableEntry> orders, boolean keepSelection) {
            // store currently selected order:
            //   the orders on all buttons are replaced,
            //   afterwards the selection is restored to the button holding that order
            PosOrderTableEntry selectedEntry = null;
            if (keepSelection) {
                // buttonsForm is the outer field, which is this same instance.
                Set<PosOrderTableEntry> selectedEntries = buttonsForm.getSelectedEntries();
                selectedEntry = selectedEntries.isEmpty() ? null : selectedEntries.iterator().next();
            }
            for (ServicePointButton button : buttons) {
                List<PosOrderTableEntry> ordersOnServicePoint = findByServicePoint(orders, button.getServicePoint());
                button.setOrders(ordersOnServicePoint);
            }
            if (keepSelection) {
                buttonsForm.setSelectedEntry(selectedEntry);
            }
        }

        /**
         * Matches by id; an order listing several service point ids appears on each of those
         * buttons.
         */
        private List<PosOrderTableEntry> findByServicePoint(List<PosOrderTableEntry> orders, ServicePoint servicePoint) {
            List<PosOrderTableEntry> list = new ArrayList<>();
            for (PosOrderTableEntry order : orders) {
                if (order.getServicePointIds().contains(servicePoint.getId())) {
                    list.add(order);
                }
            }
            return list;
        }

        /**
         * In multiple-selection mode a click only toggles its own button; otherwise the other
         * buttons are cleared and "OK" is fired at once.
         */
        private class ButtonActionListener implements ActionListener {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (!multipleSelectionCheckbox.isSelected()) {
                    deselectAllOthers((MgToggleButton) e.getSource());
                    fireOk();
                }
            }
        }
    }

    /**
     * Toggle button for one point, tinted with the point's display color and decorated with order
     * info by SalesButtonDecorator, which paintComponent draws on top.
     */
    private static class ServicePointButton extends MgToggleButton {

        /**
         * Loaded once from the classpath and shared by all buttons.
         */
        public static final ImageIcon GROUP_ICON = new ImageIcon(ServicePointButton.class.getResource("/icons16/User Group Home.png"));
        private final ServicePoint servicePoint;
        private SalesButtonDecorator decorator = new SalesButtonDecorator(this);
        /**
         * Empty until refreshOrders assigns the orders found for this point.
         */
        private List<PosOrderTableEntry> orders = new ArrayList<>();

        private ServicePointButton(ServicePoint servicePoint) {
            super(servicePoint.getNameForButton());
            this.servicePoint = servicePoint;
            setBackground(servicePoint.getDisplayColor());

            if (MgWidgetUtils.isNimbus()) {
                // Nimbus gets its own margins, some negative, instead of those used for other look
                // and feels.
                setMargin(new Insets(-3, -8, 3, -2));
            } else {
                setMargin(new Insets(1, 5, 0, 4));
            }
        }

        public ServicePoint getServicePoint() {
            return servicePoint;
        }

        public List<PosOrderTableEntry> getOrders() {
            return orders;
        }

        public void setOrders(List<PosOrderTableEntry> orders) {
            this.orders = orders;

            // remember the default background; buttons without open pos orders get a paler color
            Color defaultBackground = (Color) getClientProperty("DefaultBackground");
            if (defaultBackground == null) {
                defaultBackground = getBackground();
                putClientProperty("DefaultBackground", defaultBackground);
            }
            if (orders.isEmpty()) {
                setBackground(ColorUtils.paler(defaultBackground));
                decorator.setTopRightComponent(null);
                decorator.setBottomLeftComponent(null);
                decorator.setBottomRightComponent(null);
            } else {
                setBackground(defaultBackground);
                // sales agent name on bottom left; on bottom right the total of a single order or [number of orders]
                PosOrderTableEntry order = orders.get(0);
                //TODO blinking icon
                MgLabel iconLabel = new MgLabel(" ", GROUP_ICON, SwingConstants.RIGHT);
                iconLabel.setHorizontalTextPosition(SwingConstants.LEFT);
                // The agent name is taken from the first order in the list.
                decorator.setBottomLeftComponent(new MgLabel(order.getSalesAgentName()));
                // One order shows its gross total; more show the count in brackets, e.g. 3 orders
                // give "[3]".
                decorator.setBottomRightComponent(new MgLabel(orders.size() == 1 ? order.getGrossTotal().toLocalizedString() : "[" + orders.size() + "]"));
            }
        }

        /**
         * Decorations are painted after the normal button painting so they appear above it.
         */
        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            decorator.paintComponent(g);
        }

    }

    /**
     * Type-to-search for the panel's key listener: printable keys build an upper-cased string
     * shown in a floating window, and an exact code match selects that point without firing "OK".
     */
    private class SearchManager extends KeyAdapter implements MouseListener {

        /**
         * Text typed so far; empty means no search is active.
         */
        private StringBuffer sbuf = new StringBuffer();


        public void keyPressed(KeyEvent e) {

            // Alt and Ctrl combinations are ignored and not consumed, so other handlers still get
            // them.
            if ((e.getModifiersEx() & (KeyEvent.ALT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK)) != 0) {
                return;
            }

            if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
                if (isSearching()) {
                    // isSearching guarantees at least one character here.
                    sbuf.setLength(sbuf.length() - 1);
                    updateSearchLabelAndSelection();
                }
            } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                if (isSearching()) {
                    cancel();
                    e.consume();
                }
            } else if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                if (isSearching()) {
                    cancel();
                    e.consume();
                }
            } else if (e.getKeyChar() != KeyEvent.CHAR_UNDEFINED && e.getKeyCode() != KeyEvent.VK_ENTER && e.getKeyCode() != KeyEvent.VK_TAB) {
                // Any key with a character except Enter and Tab is appended upper-cased and
                // consumed.
                sbuf.append(Character.toUpperCase(e.getKeyChar()));
                updateSearchLabelAndSelection();
                e.consume();
            } else if (e.isActionKey()) {
                if (isSearching()) {
                    // Remaining action keys, such as arrows or function keys, end an active
                    // search.
                    cancel();
                }
            }
        }

        private void updateSearchLabelAndSelection() {
            if (sbuf.length() != 0) {
                searchLabel.setBackground(new Color(0xFF, 0xFF, 0x63, 0x80)); // XXX color
                // Spaces become &nbsp; so HTML rendering does not collapse them.
                searchLabel.setText("<html><b>Search for: </b>" + sbuf.toString().replace(" ", "&nbsp;"));
                if (searchWindow == null) {
                    Container topLevelAncestor = getTopLevelAncestor();
                    // Owned by the top-level ancestor, passed as a Frame when it is one.
                    searchWindow = (topLevelAncestor instanceof Frame) ? new JWindow((Frame) topLevelAncestor) : new JWindow((Window) topLevelAncestor);
                    JPanel searchPanel = new JPanel(new BorderLayout(6, 6));
                    searchPanel.setBackground(new Color(0xFF, 0xFF, 0x42, 0x63)); // XXX color
                    searchPanel.add(searchLabel);
                    searchWindow.setContentPane(searchPanel);
                    // Positioned at the panel's screen location only once, when the window is
                    // first created.
                    searchWindow.setLocation(getLocationOnScreen());
                }
                // Packed on every change so the window fits the new text.
                searchWindow.pack();
                if (searchWindow.isVisible()) {
                    searchWindow.invalidate();
                    searchWindow.validate();
                } else {
                    searchWindow.setVisible(true);
                }
                searchLabel.setVisible(true);

                String searchString = sbuf.toString();
                for (ServicePoint servicePoint : servicePoints) {
                    // Exact, case-sensitive match against the upper-cased text, so only codes
                    // stored in upper case can match here, unlike selectServicePointByCode.
                    if (searchString.equals(servicePoint.getCode())) {
                        setSelectedServicePoints(Collections.singleton(servicePoint));
                        break;
                    }
                }
            } else {
                // An empty buffer hides the window but keeps it for reuse.
                if (searchWindow != null) {
                    searchWindow.setVisible(false);
                }
            }
        }

        private boolean isSearching() {
            return sbuf.length() > 0;
        }

        /**
         * A mouse click ends the search.
         */
        public void mouseClicked(MouseEvent e) {
            cancel();
        }

        public void mousePressed(MouseEvent e) {
        }

        public void mouseReleased(MouseEvent e) {
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }

        /**
         * Clears the text; updateSearchLabelAndSelection then hides the window.
         */
        public void cancel() {
            sbuf.setLength(0);
            updateSearchLabelAndSelection();
        }
    }

    /**
     * Registered with the KeyboardFocusManager, so while the panel is displayed it sees the
     * application's key events whatever has focus. Typed characters build a code, and Enter within
     * the timeout selects the point with that code and fires "OK".
     */
    private class MyKeyEventDispatcher implements KeyEventDispatcher {
        private StringBuilder sbuf = new StringBuilder();
        /**
         * Time of the last KEY_TYPED event in System.currentTimeMillis milliseconds.
         */
        private long lastKeyTypeEventTimestamp;

        /**
         * Milliseconds allowed between typed characters before the collected code is discarded.
         */
        public final int TIMEOUT = 1500;

        @Override
        public boolean dispatchKeyEvent(KeyEvent e) {
            // forget previous event, if there were no key type events for some time
            if (lastKeyTypeEventTimestamp + TIMEOUT < System.currentTimeMillis()) {
                sbuf.setLength(0);
            }

            if (e.getID() == KeyEvent.KEY_TYPED) {
                lastKeyTypeEventTimestamp = System.currentTimeMillis();
                // The newline typed by Enter is swallowed and never added to the code.
                if (e.getKeyChar() == '\n') {
                    return true;
                }
                // Characters are kept as typed, not upper-cased, and the event still goes on to
                // the focused component.
                sbuf.append(e.getKeyChar());
            }

            // Enter finishes the typed code: swallow the press, select on release
            if (e.getKeyCode() == KeyEvent.VK_ENTER && sbuf.length() > 0) {
                // The Enter press is consumed while a code is pending so the focused component
                // does not act on it.
                if (e.getID() == KeyEvent.KEY_PRESSED) {
                    return true;
                }
                if (e.getID() == KeyEvent.KEY_RELEASED) {
                    // The lookup ignores case; the buffer is cleared whether or not a point
                    // matched.
                    selectServicePointByCode(sbuf.toString());
                    sbuf.setLength(0);
                    return true;
                }
            }
            // Every other event continues through normal dispatch.
            return false;
        }
    }

    /**
     * Order changed or closed broadcasts trigger a background refresh that keeps the selection;
     * other event types are ignored.
     */
    private class MyBroadcastListener implements BroadcastListener {
        @Override
        public void eventReceived(BroadcastEvent event) {
            if (event.getType() == BroadcastEventType.ORDER_CHANGED || event.getType() == BroadcastEventType.ORDER_CLOSED) {
                refreshInBackground(true);
            }
        }

        //TODO refresh button states on regular schedule
    }

    public boolean isDoubleClickEnabled() {
        return doubleClickEnabled;
    }

    /**
     * Read at click time, so a change also applies to buttons that already exist.
     */
    public void setDoubleClickEnabled(boolean doubleClickEnabled) {
        this.doubleClickEnabled = doubleClickEnabled;
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        // Builds three rows: area buttons in row 0, the card frame in row 1 as the only row that
        // wants to grow vertically, and the bar in row 2 with the checkbox west and OK/Cancel
        // east. The constructor later replaces the layouts of framePanel and
        // serviceAreaButtonsPanel.
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1));
        framePanel = new JPanel();
        framePanel.setLayout(new GridLayoutManager(1, 1, new Insets(5, 5, 5, 5), -1, -1));
        mainPanel.add(framePanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        serviceAreaButtonsPanel = new JPanel();
        serviceAreaButtonsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(serviceAreaButtonsPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(buttonsPanel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        okCancel = new JOkCancel();
        okCancel.setFocusable(true);
        buttonsPanel.add(okCancel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        multipleSelectionCheckbox = new MgCheckBox();
        multipleSelectionCheckbox.setText("Multiple selection");
        multipleSelectionCheckbox.setVisible(true);
        multipleSelectionCheckbox.setZz_i18n("SelectServicePointForm.MultipleSelectionCheckbox");
        buttonsPanel.add(multipleSelectionCheckbox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // The same panel the constructor adds to this one.
        return mainPanel;
    }
}
