/*
 * Shows a wallboard grid with one button for each user who is flagged to show work presence and
 * whose last work log event is an at-work type. createButtons opens a Hibernate session, loads all
 * users sorted through getAllUsers, and builds a button for each qualifying user. addButtonsToGrid
 * then rebuilds mainPanel with the grid size read from configuration. The whole grid is built once
 * in the constructor and rebuilt whenever a WORK_CLOCK_EVENT_CREATED broadcast arrives. compareMap
 * keeps sort keys by user id across these rebuilds.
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
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

public class WorkRegistrationWallboardForm extends WallboardForm {

    /**
     * Used when the clock-in date is not today, so the button shows both date and time.
     */
    private final static DateFormat buttonDateTimeFormat = I18n.getDateFormat(DateFormatKey.SHORT_DATETIME_ZEROPAD);
    private final static DateFormat buttonTimeFormat = I18n.getDateFormat(DateFormatKey.SHORT_TIME_ZEROPAD);

    private final static int GRID_MAX_WIDTH = 8;
    private final static int GRID_MAX_HEIGHT = 5;

    private JPanel mainPanel;
    private BroadcastListener broadcastListener;
    /**
     * Sort keys cached by user id and never cleared, so a user's key is computed once for the
     * form's lifetime even if their roles change later.
     */
    private Map<Long, String> compareMap = new HashMap<Long, String>();

    public WorkRegistrationWallboardForm() {
        setTitle(I18n.i18n("WorkRegistrationWallboardForm.Title", "Work registration preview"));
        mainPanel = new JPanel();
        add(mainPanel, BorderLayout.CENTER);
        createButtons();

        // Each clock event fully rebuilds the grid, so a user who clocks out drops off on the next
        // event.
        BroadcastingSystem.getInstance().addListener(new BroadcastListener() {
            @Override
            public void eventReceived(BroadcastEvent event) {
                if (event.getType() == BroadcastEventType.WORK_CLOCK_EVENT_CREATED) {
                    createButtons();
                }
            }
        });
    }

    private void createButtons() {
        List<JComponent> buttons = new ArrayList<JComponent>();
        // The session is closed in the finally block, so it is released even if a DAO call throws.
        Session session = HibernateUtils.createSession();
        try {
            for (User user : getAllUsers(session)) {
                if (!user.isShowWorkPresence()) {
                    continue;
                }
                WorkLogEvent event = WorkLogEntryDAO.getInstance(session).findLastWorkLogEvent(user);
                // Users with no log events, or whose latest event is not an at-work type, get no
                // button.
                if (event == null || !event.getType().isAtWork()) {
                    continue;
                }
                buttons.add(createUserButton(user.getParty().getFirstName(), user.getParty().getLastName(),
                        event.getDate(), event.getType().getColor()));
            }
        } finally {
            session.close();
        }
        String gridWidth = Configuration.getProperty("Wallboard.Grid.Width");
        String gridHeight = Configuration.getProperty("Wallboard.Grid.Height");
        Dimension gridDimension;
        // If either property is missing or empty, the 8 by 5 default is used; non-numeric values
        // make parseInt throw NumberFormatException.
        if (StringUtils.isEmptyOrNull(gridWidth) || StringUtils.isEmptyOrNull(gridHeight)) {
            gridDimension = new Dimension(GRID_MAX_WIDTH, GRID_MAX_HEIGHT);
        } else {
            gridDimension = new Dimension(Integer.parseInt(gridWidth), Integer.parseInt(gridHeight));
        }
        addButtonsToGrid(buttons, gridDimension);
    }

    /**
     * Add buttons to JPanel
     * @param buttons list of buttons
     */
    private void addButtonsToGrid(List<JComponent> buttons, Dimension gridSize) {
        // Every cell is recreated on each call, so old buttons never linger.
        mainPanel.removeAll();
        int gridMaxCount = gridSize.height * gridSize.width;
        mainPanel.setLayout(new GridLayout(gridSize.height, gridSize.width, 8, 8));
        // Cells beyond the user count get blank placeholders, so the layout keeps its full size.
        // With the 8 by 5 default and 3 users, that is 3 user buttons and 37 placeholders. Users
        // past the cell count are not shown.
        for (int i = 0; i < gridMaxCount; i++) {
            if (buttons.size() > i) {
                mainPanel.add(buttons.get(i));
            } else {
                mainPanel.add(createUserButton(null, null, null, null));
            }
        }
        mainPanel.revalidate();
        mainPanel.repaint();
    }

    /**
     * Create a single button control
     * @return button
     */
    private JComponent createUserButton(String firstname, String lastname, Date clockIndate, Color backgroundColor) {
        MgButton button = new MgButton(getButtonText(firstname, lastname, clockIndate));
        button.setMargin(new Insets(0, 4, 0, 4));
        button.setFocusable(false);
        // Placeholders have a null first name, so only real user buttons are enabled.
        button.setEnabled(firstname != null);
        button.setFontSizeFactor(1.3f);
        if (backgroundColor != null) {
            button.setBackground(backgroundColor);
        }
        button.setOpaque(false);
        return button;
    }

    private String getButtonText(String firstname, String lastname, Date date) {
        // A clock-in today shows only the time. An earlier date shows date and time.
        String dateText = date == null ? "" :
                DateUtils.isToday(date) ? buttonTimeFormat.format(date) : buttonDateTimeFormat.format(date);
        // HTML lets the label span centred lines: bold first name, bold last name if present, then
        // the time. A null first name yields empty text for placeholders.
        return firstname == null ? "" :
                "<html><p style=\"text-align:center\">" +
                "<b>" + StringUtils.toTitleCase(firstname) +
                (StringUtils.isEmptyOrNull(lastname) ? "" : ("<br/>" + StringUtils.toTitleCase(lastname))) + "</b>" +
                "<br/>" + dateText + "</p></html>";
    }

    /**
     * Get a list of all users
     * @return user list
     */
    private List<User> getAllUsers(Session session) {
        List<User> users = UserDAO.getInstance(session).findAll();
        Collections.sort(users, new Comparator<User>() {
            @Override
            public int compare(User o1, User o2) {
                // A new Collator is obtained on every comparison and compares the cached keys from
                // getCompareString.
                return Collator.getInstance().compare(getCompareString(o1), getCompareString(o2));
            }
        });
        return users;
    }

    /**
     * Get string used for sorting in the comparator
     * @param user user
     * @return key
     */
    private String getCompareString(User user) {
        if (!compareMap.containsKey(user.getId())) {
            Set<Role> userRoles = user.getRoles();
            // Takes whichever role the set's iterator yields first. A user with no roles gets an
            // empty prefix, so the key is just the username.
            String firstRole = userRoles.isEmpty() ? "" : userRoles.iterator().next().getName();
            // Hack to show 'natakar' as the first in list
            compareMap.put(user.getId(), (firstRole.toLowerCase().equals("natakar") ? "_" + firstRole.toLowerCase() :
                    firstRole.toLowerCase()) + user.getUsername());
        }
        return compareMap.get(user.getId());
    }

}
