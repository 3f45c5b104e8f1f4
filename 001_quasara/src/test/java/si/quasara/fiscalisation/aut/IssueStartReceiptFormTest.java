package si.quasara.fiscalisation.aut;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.order.data.SpecialInvoiceType;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.fiscalisation.aut.gui.IssueCloseReceiptForm;
import si.quasara.fiscalisation.aut.gui.IssueNullReceiptForm;
import si.quasara.fiscalisation.aut.gui.IssueStartReceiptForm;

/** Tools > Fiscalisation AUT > Issue start receipt, which begins each workstation's receipt chain. */
public class IssueStartReceiptFormTest {

    @BeforeClass
    public static void start() throws Exception {
        ProgramDatabase.start("t_autstart_" + System.currentTimeMillis());
    }

    @AfterClass
    public static void drop() throws Exception {
        ProgramDatabase.drop();
    }

    @Test
    public void startReceiptFormOpens() throws Exception {
        ProgramDatabase.onEventThread(() -> {
            IssueStartReceiptForm form = new IssueStartReceiptForm();
            assertEquals("Issue start receipt", form.getClientProperty("title"));
        });
    }

    @Test
    public void closeReceiptFormIssuesACloseReceipt() throws Exception {
        ProgramDatabase.onEventThread(() -> {
            IssueCloseReceiptForm form = new IssueCloseReceiptForm();
            // The type the form hands to the issuing process once the signature card and the
            // confirmation have passed; no card is connected here.
            Field type = IssueNullReceiptForm.class.getDeclaredField("type");
            type.setAccessible(true);
            assertEquals(SpecialInvoiceType.CLOSE, type.get(form));
        });
    }
}
