package si.quasara.blagajna.common.mainwindow.mainmenu;

import static org.junit.Assert.assertNotNull;

import java.awt.GraphicsEnvironment;

import javax.swing.JMenuItem;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.blagajna.user.dao.UserDAO;

/**
 * The Tools menu of the manager menu, as the administrator sees it. Its items need a display (as
 * under Xvfb); where there is none, the tests do not run.
 */
public class ToolsMenuTest {

    @BeforeClass
    public static void start() throws Exception {
        // Asked before the start-up, whose conf sets the program headless.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        ProgramDatabase.start("t_toolsmenu_" + System.currentTimeMillis());
        Globals.getInstance().setUser(UserDAO.getInstance(Globals.getInstance().getSession()).findByUsername("admin"));
    }

    @AfterClass
    public static void drop() throws Exception {
        if (!GraphicsEnvironment.isHeadless()) {
            ProgramDatabase.drop();
        }
    }

    @Test
    public void customPropertyTypesOpenFromToolsWithTheirModule() throws Exception {
        ProgramDatabase.onEventThread(() -> {
            GlobalSettings.getInstance().getAdvantikModules().add(AdvantikModule.CUSTOM_PROPERTIES);
            ToolsMenu menu = new ToolsMenu();
            assertNotNull(ProgramDatabase.find(menu.getPopupMenu(),
                    c -> c instanceof JMenuItem && "Custom properties".equals(((JMenuItem) c).getText())));
        });
    }
}
