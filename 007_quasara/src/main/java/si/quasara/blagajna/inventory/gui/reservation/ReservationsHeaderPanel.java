package si.quasara.blagajna.inventory.gui.reservation;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.border.Border;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.inventory.dao.ReservationTypeDAO;
import si.quasara.blagajna.inventory.data.ReservationType;
import si.quasara.blagajna.inventory.data.ResourceType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.sale.dao.ServiceAreaDAO;
import si.quasara.blagajna.sale.data.ServiceArea;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.Pair;
import si.quasara.common.data.DateInterval;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.data.Entity;
import si.quasara.common.gui.date.JDateChooser;
import si.quasara.common.gui.dnd.LocalObjectDataFlavor;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgToggleButton;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.TouchableSizeProvider;

/**
 * Group of controls displayed in the header of the reservation panel on the top.
 */
public class ReservationsHeaderPanel extends JPanel {
    private JPanel mainPanel;
    private MgButton zoomInButton;
    private MgButton zoomOutButton;
    private MgToggleButton dailyButton;
    private MgComboBox resourceComboBox;
    private JDateChooser dateChooser;
    private MgComboBox weekComboBox;
    private MgComboBox monthComboBox;
    private MgButton prevButton;
    private MgToggleButton weeklyButton;
    private MgToggleButton monthlyButton;
    private MgButton nextButton;
    private MgToggleButton tableViewButton;
    private MgToggleButton graphViewButton;
    private JPanel reservationTypesPanel;
    private MgButton searchButton;

    public String allUsersOption = I18n.i18n("ReservationsHeaderPanel.Staff", "Staff");

    private static final List<Integer> ZOOM_FACTORS = Arrays.asList(1, 2, 4, 8, 16, 32);
    public static int DEFAULT_ZOOM_FACTOR = 1;

    public static enum Mode {DAILY, WEEKLY, MONTHLY}

    private static final SimpleDateFormat MONTH_AND_YEAR_FORMAT = new SimpleDateFormat("MMM yyyy");
    private static final SimpleDateFormat WEEK_FORMAT = new SimpleDateFormat("w");

    private Mode mode = Mode.DAILY;
    private DateTimeInterval dateInterval;
    private int zoom = DEFAULT_ZOOM_FACTOR;
    private boolean isGraphMode = true;

    private ReservationsView viewPanel;
    private JLabel selectedReservationTypeLabel;

    private static final Border UNSELECTED_RESERVATION_TYPE_BORDER = BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Color.GRAY),
            BorderFactory.createEmptyBorder(3, 3, 3, 3));

    private static final Border SELECTED_RESERVATION_TYPE_BORDER = BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Color.GRAY),
            BorderFactory.createCompoundBorder(
                    BorderFactory.createEmptyBorder(2, 2, 2, 2),
                    BorderFactory.createLineBorder(Color.WHITE)));

    public ReservationsHeaderPanel(Session session, ReservationsView viewPanel) {
        super(new BorderLayout());

        $$$setupUI$$$();
        this.add(mainPanel);

        this.viewPanel = viewPanel;

        initResourceComboBox(session);
        initModeButtons();
        initDisplayModeButtons();
        initDateChooser();
        initWeekComboBox();
        initMonthComboBox();
        initZoomButtons();
        initPrevNextButtons();
        initReservationTypesPanel(session);

        // select last used resource
        for (Object resource: resourceComboBox.getAllItems()) {
            String clazz = User.currentUser().getInternalProperties().getProperty("ReservationsHeaderPanel.Resource.Class");
            if (!resource.getClass().getName().equals(clazz)) {
                continue;
            }
            if (!(resource instanceof Entity)) {
                resourceComboBox.setSelectedItem(resource);
                break;
            }
            Entity entity = (Entity) resource;
            if (entity.getId().equals(User.currentUser().getInternalProperties().getLongProperty("ReservationsHeaderPanel.Resource.Id"))) {
                resourceComboBox.setSelectedItem(resource);
                break;
            }
        }

        // select graph or table view
        setGraphMode(User.currentUser().getInternalProperties().getBooleanProperty("ReservationsHeaderPanel.GraphMode", true));

        // select current mode
        setMode(User.currentUser().getInternalProperties().getEnumProperty("ReservationsHeaderPanel.Mode", ReservationsHeaderPanel.Mode.class, ReservationsHeaderPanel.Mode.DAILY));
        updateDateInterval();

        searchButton.setVisible(false);
    }

    private void initReservationTypesPanel(Session session) {
        reservationTypesPanel.setLayout(new GridLayout(1, 0, 5, 5));

        JLabel firstLabel = null;
        for (final ReservationType type : ReservationTypeDAO.getInstance(session).findAll(Party.currentOrganizationUnit())) {
            JLabel label = new JLabel(type.getName()) {
                @Override
                public Dimension getPreferredSize() {
                    return new Dimension(super.getPreferredSize().width, TouchableSizeProvider.getInstance().getMinTouchableSize());
                }
            };
            label.putClientProperty(ReservationType.class, type);
            label.setHorizontalTextPosition(SwingConstants.CENTER);
            label.setBackground(type.getColor());
            label.setOpaque(true);
            label.setBorder(UNSELECTED_RESERVATION_TYPE_BORDER);
            if (firstLabel == null) {
                firstLabel = label;
            }

            // drag reservations
            MouseAdapter mouseAdapter = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    setSelectedReservationTypeLabel((JLabel) e.getComponent());
                }

                @Override
                public void mouseDragged(MouseEvent e) {
                    Point viewPoint = getLocationInView(e);

                    // drag only inside view
                    if (viewPoint.x > 0 && viewPoint.y > 0 && viewPoint.x < viewPanel.getWidth() && viewPoint.y < viewPanel.getHeight()) {
                        viewPanel.getMouseInputListener().createNewReservationRectangle(viewPoint, type);
                        viewPanel.repaint();
                    }
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    Point viewPoint = getLocationInView(e);

                    // release only inside view
                    if (viewPoint.x>0 && viewPoint.y > 0 && viewPoint.x < viewPanel.getWidth() && viewPoint.y < viewPanel.getHeight()) {
                        viewPanel.getMouseInputListener().mouseReleased(null);
                    }
                }
            };
            label.addMouseMotionListener(mouseAdapter);
            label.addMouseListener(mouseAdapter);

            reservationTypesPanel.add(label);
        }

        setSelectedReservationTypeLabel(firstLabel);
    }

    private Point getLocationInView(MouseEvent e) {
        return new Point(
                e.getLocationOnScreen().x - viewPanel.getLocationOnScreen().x,
                e.getLocationOnScreen().y - viewPanel.getLocationOnScreen().y);
    }

    private void initResourceComboBox(Session session) {
        // available reservable resources
        resourceComboBox.addItems(getResources(session));
        resourceComboBox.setRenderer(new MgListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // service point
                if (value instanceof ServiceArea) {
                    ServiceArea serviceArea = (ServiceArea) value;
                    value = serviceArea.getName();
                }
                // user
                else if (value instanceof Person) {
                    Person person = (Person) value;
                    value = "  " + person.getUser().getUsername();
                }

                setHorizontalAlignment(index == -1 ? CENTER : LEFT);

                if (index == -1) {
                    value = String.valueOf(value).trim();
                }
                return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            }
        });
        resourceComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    // remember selection
                    Object resource = resourceComboBox.getSelectedItem();
                    User.currentUser().getInternalProperties().setProperty("ReservationsHeaderPanel.Resource.Class", resource.getClass().getName());
                    if (resource instanceof Entity) {
                        Entity entity = (Entity) resource;
                        User.currentUser().getInternalProperties().setProperty("ReservationsHeaderPanel.Resource.Id", entity.getId());
                    }

                    firePropertyChange("resource", null, resource);
                }
            }
        });
    }

    private void initDateChooser() {
        dateChooser.setDate(DateUtils.today());
        dateChooser.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateDateInterval();
            }
        });
    }

    private void initDisplayModeButtons() {
        graphViewButton.addItemListener(new DisplayModeButtonListener(true));
        tableViewButton.addItemListener(new DisplayModeButtonListener(false));
    }

    private void initModeButtons() {
        dailyButton.addItemListener(new ModeButtonListener(Mode.DAILY));
        weeklyButton.addItemListener(new ModeButtonListener(Mode.WEEKLY));
        monthlyButton.addItemListener(new ModeButtonListener(Mode.MONTHLY));
    }

    private void initPrevNextButtons() {
        prevButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                handlePrevOrNext(-1);
            }
        });
        nextButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                handlePrevOrNext(1);
            }
        });
    }

    private void initZoomButtons() {
        zoomInButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setZoom(findNextZoom(zoom));
            }

            private int findNextZoom(int zoom) {
                int index = ZOOM_FACTORS.indexOf(zoom);
                return index + 1 < ZOOM_FACTORS.size() ? ZOOM_FACTORS.get(index + 1) : zoom;
            }
        });
        zoomOutButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setZoom(findPreviousZoom(zoom));
            }

            private int findPreviousZoom(int zoom) {
                int index = ZOOM_FACTORS.indexOf(zoom);
                return index - 1 >= 0 ? ZOOM_FACTORS.get(index - 1) : zoom;
            }
        });
    }

    private void initMonthComboBox() {
        List<Pair<String, DateInterval>> months = new ArrayList<Pair<String, DateInterval>>();
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(Calendar.YEAR, DateUtils.getYear(new Date()));
        cal.set(Calendar.MONTH, DateUtils.getMonth(new Date()));

        final int NUMBER_OF_PRECEDING_MONTHS = 1;
        final int NUMBER_OF_MONTHS = 13;
        cal.add(Calendar.MONTH, -NUMBER_OF_PRECEDING_MONTHS);
        for (int i = 0; i < NUMBER_OF_MONTHS; i++) {
            Date fromDate = cal.getTime();
            cal.add(Calendar.MONTH, 1);
            Date toDate = cal.getTime();
            months.add(new Pair<String, DateInterval>(MONTH_AND_YEAR_FORMAT.format(fromDate), new DateInterval(fromDate, toDate)));
        }
        monthComboBox.addItems(months);
        monthComboBox.setSelectedIndex(NUMBER_OF_PRECEDING_MONTHS);
        monthComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    updateDateInterval();
                }
            }
        });
        monthComboBox.setRenderer(new MgListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                setHorizontalAlignment(index == -1 ? CENTER : RIGHT);
                value = ((Pair<String, DateInterval>) value).getFirst();
                return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            }
        });
    }

    private void initWeekComboBox() {
        List<Pair<String, DateInterval>> weeks = new ArrayList<Pair<String, DateInterval>>();

        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        int weekOfYear = cal.get(Calendar.WEEK_OF_YEAR);
        int weekYear = cal.getWeekYear();

        cal.clear();
        cal.set(Calendar.YEAR, weekYear);
        cal.set(Calendar.WEEK_OF_YEAR, weekOfYear);
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());

        final int NUMBER_OF_PRECEDING_WEEKS = 1;
        final int NUMBER_OF_WEEKS = 13;
        cal.add(Calendar.WEEK_OF_YEAR, -NUMBER_OF_PRECEDING_WEEKS);
        for (int i = 0; i < NUMBER_OF_WEEKS; i++) {
            Date fromDate = cal.getTime();
            cal.add(Calendar.WEEK_OF_YEAR, 1);
            Date toDate = cal.getTime();
            weeks.add(new Pair<String, DateInterval>("Week " + WEEK_FORMAT.format(fromDate), new DateInterval(fromDate, toDate)));
        }
        weekComboBox.addItems(weeks);
        weekComboBox.setSelectedIndex(NUMBER_OF_PRECEDING_WEEKS);
        weekComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    updateDateInterval();
                }
            }
        });
        weekComboBox.setRenderer(new MgListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                setHorizontalAlignment(index == -1 ? CENTER : LEFT);
                value = ((Pair<String, DateInterval>) value).getFirst();
                return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            }
        });
    }

    private void handlePrevOrNext(int offset) {
        if (getMode() == Mode.DAILY) {
            dateChooser.setDate(DateUtils.addDays(dateChooser.getDate(), offset));
        }
        else if (getMode() == Mode.WEEKLY) {
            weekComboBox.setSelectedIndex(Math.min(Math.max(0, weekComboBox.getSelectedIndex() + offset), weekComboBox.getItemCount()-1));
        }
        else if (getMode() == Mode.MONTHLY) {
            monthComboBox.setSelectedIndex(Math.min(Math.max(0, monthComboBox.getSelectedIndex() + offset), monthComboBox.getItemCount()-1));
        }
        else {
            throw new InternalError("not implemented");
        }
    }

    public Object getResource() {
        return resourceComboBox.getSelectedItem();
    }

    public DateInterval createDateInterval() {
        if (getMode() == Mode.DAILY) {
            // one-day interval
            return new DateInterval(dateChooser.getDate(), DateUtils.getNextDay(dateChooser.getDate()));
        }
        else if (getMode() == Mode.WEEKLY) {
            // selected week
            Pair<String, DateInterval> pair = (Pair<String, DateInterval>) weekComboBox.getSelectedItem();
            return pair.getSecond();
        }
        else if (getMode() == Mode.MONTHLY) {
            // selected month
            Pair<String, DateInterval> pair = (Pair<String, DateInterval>) monthComboBox.getSelectedItem();
            return pair.getSecond();
        }
        else {
            throw new InternalError("unknown mode " + getMode());
        }
    }

    public void setMode(Mode mode) {
        Mode previousMode = this.mode;
        this.mode = mode;
        dateChooser.setVisible(mode == Mode.DAILY);
        weekComboBox.setVisible(mode == Mode.WEEKLY);
        monthComboBox.setVisible(mode == Mode.MONTHLY);
        updateDateInterval();

        switch (mode) {
            case WEEKLY:
                weeklyButton.setSelected(true);
                break;
            case MONTHLY:
                monthlyButton.setSelected(true);
                break;
            default:
                dailyButton.setSelected(true);
        }

        // store mode in user preferences
        User.currentUser().getInternalProperties().setProperty("ReservationsHeaderPanel.Mode", mode);

        firePropertyChange("mode", previousMode, mode);

        setZoom(DEFAULT_ZOOM_FACTOR);
    }

    public void setGraphMode(boolean isGraphMode) {
        boolean previousGraphMode = this.isGraphMode;
        this.isGraphMode = isGraphMode;
        if (isGraphMode) {
            graphViewButton.setSelected(true);
        }
        else {
            tableViewButton.setSelected(true);
        }

        // reservation types are only available in graph view
        reservationTypesPanel.setVisible(isGraphMode);

        User.currentUser().getInternalProperties().setProperty("ReservationsHeaderPanel.GraphMode", isGraphMode);
        firePropertyChange("graphMode", previousGraphMode, isGraphMode);
    }

    public boolean isGraphMode() {
        return isGraphMode;
    }

    private void updateDateInterval() {
        DateInterval dateInterval = createDateInterval();
        setDateInterval(new DateTimeInterval(dateInterval.getFromDate(), dateInterval.getToDate()));
    }

    public DateTimeInterval getDateInterval() {
        return dateInterval;
    }

    public void setDateInterval(DateTimeInterval dateInterval) {
        DateTimeInterval previousDateInterval = this.dateInterval;
        this.dateInterval = dateInterval;
        firePropertyChange("dateInterval", previousDateInterval, dateInterval);
    }

    public Mode getMode() {
        return mode;
    }

    public int getZoom() {
        return zoom;
    }

    public void setZoom(int zoom) {
        int previousZoom = this.zoom;
        if (previousZoom == zoom) {
            return;
        }
        this.zoom = zoom;
        firePropertyChange("zoom", previousZoom, zoom);
    }

    private List<Object> getResources(Session session) {
        List<Object> list = new ArrayList<Object>();

        if (OrganizationUnitSettings.getInstance().getReservationResourceTypes().contains(ResourceType.SERVICE_POINT_RESOURCES)) {
            list.addAll(ServiceAreaDAO.getInstance(session).findNotDeleted(Party.currentOrganizationUnit()));
        }
        if (OrganizationUnitSettings.getInstance().getReservationResourceTypes().contains(ResourceType.USER_RESOURCES)) {
            list.add(allUsersOption);
            list.addAll(UserDAO.getInstance(session).findReservable());
        }

        return list;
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
     * Set reservation type label, select it and unselect previous one.
     * @param label label
     */
    private void setSelectedReservationTypeLabel(JLabel label) {
        if (label == null) {
            return;
        }

        if (selectedReservationTypeLabel != null) {
            selectedReservationTypeLabel.setBorder(UNSELECTED_RESERVATION_TYPE_BORDER);
        }

        selectedReservationTypeLabel = label;
        label.setBorder(SELECTED_RESERVATION_TYPE_BORDER);
    }

    public ReservationType getReservationType() {
        return (ReservationType) selectedReservationTypeLabel.getClientProperty(ReservationType.class);
    }

    public static class ReservationTypeTransferable implements Transferable {
        public static final LocalObjectDataFlavor<ReservationType> FLAVOR = new LocalObjectDataFlavor<ReservationType>(ReservationType.class);

        private ReservationType reservationType;

        private ReservationTypeTransferable(ReservationType reservationType) {
            this.reservationType = reservationType;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] {FLAVOR};
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return (FLAVOR.equals(flavor));
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            return reservationType;
        }
    }

    private static class MyTransferHandler extends TransferHandler {

        @Override
        public int getSourceActions(JComponent c) {
            return TransferHandler.COPY;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            return new ReservationTypeTransferable((ReservationType) c.getClientProperty(ReservationType.class));
        }

        @Override
        public boolean canImport(TransferSupport support) {
            return false;
        }
    }

    private class ModeButtonListener implements ItemListener {
        private  Mode mode;

        public ModeButtonListener(Mode mode) {
            this.mode = mode;
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                setMode(mode);
            }
        }
    }

    private class DisplayModeButtonListener implements ItemListener {
        private boolean isGraphMode;

        public DisplayModeButtonListener(boolean isGraphMode) {
            this.isGraphMode = isGraphMode;
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                setGraphMode(isGraphMode);
            }
        }
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(2, 5, new Insets(0, 0, 0, 0), -1, -1));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), 0, -1));
        mainPanel.add(panel1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        dailyButton = new MgToggleButton();
        dailyButton.setMargin(new Insets(3, 3, 3, 3));
        dailyButton.setSelected(true);
        dailyButton.setText("Daily");
        dailyButton.setZz_i18n("ReservationsHeaderPanel.DailyButton");
        panel1.add(dailyButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        weeklyButton = new MgToggleButton();
        weeklyButton.setMargin(new Insets(3, 3, 3, 3));
        weeklyButton.setText("Weekly");
        weeklyButton.setZz_i18n("ReservationsHeaderPanel.WeeklyButton");
        panel1.add(weeklyButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        monthlyButton = new MgToggleButton();
        monthlyButton.setMargin(new Insets(3, 3, 3, 3));
        monthlyButton.setText("Monthly");
        monthlyButton.setZz_i18n("ReservationsHeaderPanel.MonthlyButton");
        panel1.add(monthlyButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 7, new Insets(0, 0, 0, 0), 0, -1));
        mainPanel.add(panel2, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        monthComboBox = new MgComboBox();
        panel2.add(monthComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        dateChooser = new JDateChooser();
        panel2.add(dateChooser, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        prevButton = new MgButton();
        prevButton.setText("<<");
        prevButton.setZz_i18n("ReservationsHeaderPanel.PrevButton");
        panel2.add(prevButton, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        nextButton = new MgButton();
        nextButton.setText(">>");
        nextButton.setZz_i18n("ReservationsHeaderPanel.NextButton");
        panel2.add(nextButton, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        zoomInButton = new MgButton();
        zoomInButton.setActionCommand("ZoomIn");
        zoomInButton.setIcon(new ImageIcon(getClass().getResource("/icons32/Zoom In.png")));
        zoomInButton.setMargin(new Insets(3, 3, 3, 3));
        zoomInButton.setOpaque(false);
        zoomInButton.setText("");
        zoomInButton.setToolTipText("Zoom In");
        zoomInButton.setZz_i18n("ReservationsGraphForm.ZoomInButton");
        panel2.add(zoomInButton, new GridConstraints(0, 5, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        zoomOutButton = new MgButton();
        zoomOutButton.setActionCommand("ZoomOut");
        zoomOutButton.setIcon(new ImageIcon(getClass().getResource("/icons32/Zoom Out.png")));
        zoomOutButton.setMargin(new Insets(3, 3, 3, 3));
        zoomOutButton.setText("");
        zoomOutButton.setToolTipText("Zoom out");
        zoomOutButton.setZz_i18n("ReservationsGraphForm.ZoomOutButton");
        panel2.add(zoomOutButton, new GridConstraints(0, 6, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        weekComboBox = new MgComboBox();
        panel2.add(weekComboBox, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));

        searchButton = new MgButton();
        searchButton.setMargin(new Insets(3, 3, 3, 3));
        searchButton.setText("Search");
        searchButton.setZz_i18n("ReservationsHeaderPanel.SearchButton");
        mainPanel.add(searchButton, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));

        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), 0, -1));
        mainPanel.add(panel3, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        graphViewButton = new MgToggleButton();
        graphViewButton.setMargin(new Insets(3, 3, 3, 3));
        graphViewButton.setSelected(true);
        graphViewButton.setText("Graph");
        graphViewButton.setZz_i18n("ReservationsHeaderPanel.GraphViewButton");
        panel3.add(graphViewButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        tableViewButton = new MgToggleButton();
        tableViewButton.setMargin(new Insets(3, 3, 3, 3));
        tableViewButton.setText("Table");
        tableViewButton.setZz_i18n("ReservationsHeaderPanel.TableViewButton");
        panel3.add(tableViewButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        resourceComboBox = new MgComboBox();
        mainPanel.add(resourceComboBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        reservationTypesPanel = new JPanel();
        reservationTypesPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(reservationTypesPanel, new GridConstraints(1, 0, 1, 5, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        ButtonGroup buttonGroup;
        buttonGroup = new ButtonGroup();
        buttonGroup.add(monthlyButton);
        buttonGroup.add(monthlyButton);
        buttonGroup.add(weeklyButton);
        buttonGroup.add(dailyButton);
        buttonGroup = new ButtonGroup();
        buttonGroup.add(graphViewButton);
        buttonGroup.add(graphViewButton);
        buttonGroup.add(tableViewButton);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

}
