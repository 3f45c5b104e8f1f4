package si.quasara.blagajna.order.delivery;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.testsupport.ProgramDatabase;

/** The POS deliveries checkout, closed with Cancel. */
public class DeliveriesCheckoutFormTest {

    @BeforeClass
    public static void start() throws Exception {
        ProgramDatabase.start("t_deliveries_" + System.currentTimeMillis());
    }

    @AfterClass
    public static void drop() throws Exception {
        ProgramDatabase.drop();
    }

    @Test
    public void formRemovedTwiceAfterCancel() throws Exception {
        ProgramDatabase.onEventThread(() -> {
            DeliveriesCheckoutForm form = new DeliveriesCheckoutForm();
            form.addNotify();
            // Cancel disposes the dialog; leaving the POS disposes it once more with its owner.
            form.removeNotify();
            form.removeNotify();
        });
    }
}
