/*
 * Opens the meal ticket print form on the event thread and clicks its print button with no dates
 * entered; the test passes only if that click throws a UserException that reaches the test method
 * through onEventThread. Each run gets a new database named after the current time, which is
 * dropped again after the class.
 */
package si.quasara.blagajna.party.gui;

import java.awt.Component;
import java.awt.Container;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgButton;

/** Meal ticket printing (Sales menu of a ministry's canteen). */
public class MealTicketPrintFormTest {

    @BeforeClass
    public static void start() throws Exception {
        ProgramDatabase.start("t_mealticket_" + System.currentTimeMillis());
        ProgramDatabase.logInAdmin();
    }

    @AfterClass
    public static void drop() throws Exception {
        ProgramDatabase.drop();
    }

    /**
     * Searches depth-first, in component order, for the first MgButton with exactly this text, and
     * returns null when none matches; a renamed button therefore fails the test with a
     * NullPointerException rather than the expected UserException.
     */
    private static MgButton find(Container container, String text) {
        for (Component component : container.getComponents()) {
            if (component instanceof MgButton && text.equals(((MgButton) component).getText())) {
                return (MgButton) component;
            }
            if (component instanceof Container) {
                MgButton button = find((Container) component, text);
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }

    @Test(expected = UserException.class)
    public void printWithoutDatesAsksForThem() throws Exception {
        ProgramDatabase.onEventThread(() -> find(new MealTicketPrintForm(), "Tiskaj").doClick());
    }
}
