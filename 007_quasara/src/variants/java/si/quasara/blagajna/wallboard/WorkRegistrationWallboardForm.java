/*
 * Adds a grid of buttons to the wallboard, one for each user whose latest work-log event is a
 * clock-in, showing the name and clock-in time. createButtons reloads the users in one session at
 * construction and again on each WORK_CLOCK_EVENT_CREATED broadcast. addButtonsToGrid then refills
 * mainPanel with exactly width times height cells, padding with disabled blank buttons. Users are
 * sorted by a cached per-user string, and that same string picks the green or pink background.
 */
package si.quasara.blagajna.wallboard;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.text.Collator;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.BroadcastEvent;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.util.broadcast.BroadcastListener;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.dao.WorkLogEntryDAO;
import si.quasara.blagajna.user.data.Role;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.data.WorkLogEvent;
import si.quasara.blagajna.user.data.WorkLogEventType;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

public class WorkRegistrationWallboardForm extends WallboardForm {

    /** Show in {@link #getButtonText(java.lang.String, java.lang.String, java.util.Date) } */
    private static final DateFormat buttonDateTimeFormat = I18n.getDateFormat(DateFormatKey.SHORT_DATETIME_ZEROPAD);
    private static final DateFormat buttonTimeFormat = I18n.getDateFormat(DateFormatKey.SHORT_TIME_ZEROPAD);
    private static final int GRID_MAX_WIDTH = 8;
    private static final int GRID_MAX_HEIGHT = 5;
    private JPanel mainPanel;
    private BroadcastListener broadcastListener;
    /**
     * Maps user id to its compare string. Each entry is computed once and kept for the form's
     * life.
     */
    private Map<Long, String> compareMap = new HashMap<>();

    public WorkRegistrationWallboardForm() {
        super();
        setTitle(I18n.i18n("WorkRegistrationWallboardForm.Title", "Work registration preview"));
        mainPanel = new JPanel();
        add(mainPanel, BorderLayout.CENTER);

        createButtons();
        // Rebuilds the whole grid on every clock event, and other broadcast types are ignored.
        BroadcastingSystem.getInstance().addListener(new BroadcastListener() {
            @Override
            public void eventReceived(BroadcastEvent e) {
                if (e.getType() == BroadcastEventType.WORK_CLOCK_EVENT_CREATED) {
                    createButtons();
                }
            }
        });
    }

    private void createButtons() {
        List<JComponent> buttons = new ArrayList<>();
        Session session = HibernateUtils.createSession();
        try {
            for (User user : getAllUsers(session)) {
                WorkLogEvent wle = WorkLogEntryDAO.getInstance(session).findLastWorkLogEvent(user);
                // A null event means the user has no work-log entry, and only users whose last
                // event is CLOCK_IN get a button.
                if (wle != null && wle.getType().equals(WorkLogEventType.CLOCK_IN)) {
                    buttons.add(
                            createUserButton(user.getParty().getFirstName(), user.getParty().getLastName(), wle.getDate(),
                            getCompareString(user).contains("natakar") ? Color.green : Color.pink));
                }
            }
        } finally {
            session.close();
        }

        String gridWidth = Configuration.getProperty("Wallboard.Grid.Width");
        String gridHeight = Configuration.getProperty("Wallboard.Grid.Height");
        Dimension gridDimension;
        // The configured size is used only when both properties are set, otherwise it falls back
        // to 8 by 5. A value that is not numeric makes Integer.parseInt throw
        // NumberFormatException.
        if (StringUtils.isEmptyOrNull(gridWidth) || StringUtils.isEmptyOrNull(gridHeight)){
            gridDimension = new Dimension(GRID_MAX_WIDTH, GRID_MAX_HEIGHT);
        }else{
            gridDimension = new Dimension(Integer.parseInt(gridWidth), Integer.parseInt(gridHeight));
        }


        addButtonsToGrid(buttons, gridDimension);
    }

    private void addButtonsToGrid(List<JComponent> buttons, Dimension gridSize) {
        mainPanel.removeAll();
        // For example, 8 by 5 gives 40 cells. With 45 clocked-in users only the first 40 are
        // shown, and with 3 users the other 37 cells get blank buttons.
        int gridMaxCount = gridSize.height * gridSize.width;
        // GridLayout takes rows, columns, then 8 pixel gaps horizontally and vertically.
        mainPanel.setLayout(new GridLayout(gridSize.height, gridSize.width, 8, 8));
        for (int i = 0; i < gridMaxCount; i++) {
            if (buttons.size() > i) {
                mainPanel.add(buttons.get(i));
            } else {
                mainPanel.add(createUserButton(null, null, null, null));
            }
        }
        // Needed because the panel's children were replaced after it may already be on screen.
        mainPanel.revalidate();
        mainPanel.repaint();
    }

    private JComponent createUserButton(String firstname, String lastname, Date clockIndate, Color backgroundColor) {
        MgButton buttonComponent = new MgButton(getButtonText(firstname, lastname, clockIndate));
        buttonComponent.setMargin(new Insets(0, 4, 0, 4));
        buttonComponent.setFocusable(false);
        // Blank placeholders have a null first name and stay disabled.
        buttonComponent.setEnabled(firstname != null);
        buttonComponent.setFontSizeFactor(1.3f);
        if (backgroundColor != null) {
            buttonComponent.setBackground(backgroundColor);
        }
        buttonComponent.setOpaque(false);
        return buttonComponent;
    }

    private String getButtonText(String firstname, String lastname, Date date) {
        // A clock-in from today shows only the time, an earlier one shows date and time, and a
        // null date shows nothing.
        String d = (date == null) ? "" : DateUtils.isToday(date) ? buttonTimeFormat.format(date) : buttonDateTimeFormat.format(date);

        // For example, "ana" and "novak" give bold "Ana" and "Novak" on separate lines with the
        // time below. A null first name gives an empty label.
        return firstname == null
                ? ""
                : "<html>"
                + "<p style=\"text-align:center\">"
                + "<b>" + StringUtils.toTitleCase(firstname) + (StringUtils.isEmptyOrNull(lastname) ? "" : "<br/>" + StringUtils.toTitleCase(lastname)) + "</b><br/>"
                + d
                + "</p>"
                + "</html>";
    }

    private List<User> getAllUsers(Session session) {
        List<User> users = UserDAO.getInstance(session).findAll();
        Collections.sort(users, new Comparator<User>() {
            @Override
            public int compare(User o1, User o2) {
                // Collator.getInstance() compares by the default locale, which orders users by
                // role name and then username.
                return Collator.getInstance().compare(getCompareString(o1), getCompareString(o2));
            }
        });
        return users;
    }

    private String getCompareString(User u) {
        if (!compareMap.containsKey(u.getId())) {
            Set<Role> userRoles = u.getRoles();
            // Takes whichever role the set's iterator yields first. A user with no roles gets an
            // empty role name.
            String roleName = userRoles.isEmpty() ? "" : userRoles.iterator().next().getName();
            // For example, role "Natakar" with username "janez" gives "_natakarjanez", while role
            // "Admin" with "mojca" gives "adminmojca".
            compareMap.put(u.getId(), (roleName.toLowerCase().equals("natakar") ? "_" + roleName.toLowerCase() : roleName.toLowerCase()) + u.getUsername());
        }
        return compareMap.get(u.getId());
    }
}
