package si.quasara.blagajna.product.gui;

import static org.junit.Assert.assertNotNull;
import static si.quasara.blagajna.testsupport.ProgramDatabase.find;

import java.awt.GraphicsEnvironment;

import javax.swing.AbstractButton;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.blagajna.user.data.User;

/**
 * Products > Products as the maker's support user opens it: the product join that asks which
 * product to join with. The form needs a display (as under Xvfb); where there is none, the test
 * does not run.
 */
public class ProductJoinTest {

    @BeforeClass
    public static void start() throws Exception {
        // Asked before the start-up, whose conf sets the program headless.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        ProgramDatabase.start("t_productjoin_" + System.currentTimeMillis());
        ProgramDatabase.onEventThread(() -> Globals.getInstance().setUser(User.getMgSystemUser(Globals.getInstance().getSession())));
    }

    @AfterClass
    public static void drop() throws Exception {
        if (!GraphicsEnvironment.isHeadless()) {
            ProgramDatabase.drop();
        }
    }

    @Test
    public void theSupportUsersProductListOffersTheJoinWithAnotherProduct() throws Exception {
        ProgramDatabase.onEventThread(() -> assertNotNull(find(new ProductTypesForm(),
                c -> c instanceof AbstractButton && "Join".equals(((AbstractButton) c).getText()))));
    }
}
