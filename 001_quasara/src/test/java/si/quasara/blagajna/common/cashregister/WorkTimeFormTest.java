package si.quasara.blagajna.common.cashregister;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.blagajna.user.data.WorkLogEventType;
import si.quasara.common.gui.mgwidget.MgButton;

/** The POS work-time screen: clocking in keeps its month overviews at hand. */
public class WorkTimeFormTest {

    @BeforeClass
    public static void start() throws Exception {
        ProgramDatabase.start("t_worktime_" + System.currentTimeMillis());
        ProgramDatabase.logInAdmin();
    }

    @AfterClass
    public static void drop() throws Exception {
        ProgramDatabase.drop();
    }

    private static MgButton find(Container container, Object eventTypeOrText) {
        for (Component component : container.getComponents()) {
            if (component instanceof MgButton && (eventTypeOrText.equals(((MgButton) component).getClientProperty("WorkLogEventType"))
                    || eventTypeOrText.equals(((MgButton) component).getText()))) {
                return (MgButton) component;
            }
            if (component instanceof Container) {
                MgButton button = find((Container) component, eventTypeOrText);
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }

    @Test
    public void overviewStaysEnabledAfterClockIn() throws Exception {
        ProgramDatabase.onEventThread(() -> {
            WorkTimeForm form = new WorkTimeForm();
            find(form, WorkLogEventType.CLOCK_IN).doClick();
            MgButton overview = find(form, "This month overview");
            assertTrue(overview.isEnabled());
        });
    }
}
