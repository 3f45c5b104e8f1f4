/*
 * Builds two manager forms on the event thread as the system user from User.getMgSystemUser and
 * checks what they produce. The relationship type form is filled through inRow, which picks each
 * field by its grid row, and the type it builds must keep the two direction names apart. The
 * product types form must hold a button labelled Join. The database is made with a display and
 * dropped with it after the class.
 */
package si.quasara.blagajna.party.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static si.quasara.blagajna.testsupport.ProgramDatabase.find;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.intellij.uiDesigner.core.GridLayoutManager;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.party.data.common.PartyRelationshipType;
import si.quasara.blagajna.party.data.common.PartyRelationshipTypeType;
import si.quasara.blagajna.product.gui.ProductTypesForm;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgTextField;

/**
 * Forms as the manager menu opens them for the maker's support user (Parties > Party relationships,
 * Products > Products). The forms need a display (as under Xvfb); where there is none, the tests do
 * not run.
 */
public class SupportUserFormsTest {

    @BeforeClass
    public static void start() throws Exception {
        ProgramDatabase.startWithDisplay("t_supportforms_" + System.currentTimeMillis());
        // The user is set before any form is built, and on the event thread like the forms
        // themselves.
        ProgramDatabase.onEventThread(() -> Globals.getInstance().setUser(User.getMgSystemUser(Globals.getInstance().getSession())));
    }

    @AfterClass
    public static void drop() throws Exception {
        ProgramDatabase.dropWithDisplay();
    }

    /** The form's field in the given row of its grid. */
    private static Component inRow(Container form, Class<?> type, int row) {
        // Only components whose direct parent uses GridLayoutManager count, and the row is the one
        // in their grid constraints. Here row 0 is the name, row 1 the supplier-to-client name,
        // row 2 the client-to-supplier name and row 3 the type.
        return find(form, c -> type.isInstance(c) && c.getParent().getLayout() instanceof GridLayoutManager
                && ((GridLayoutManager) c.getParent().getLayout()).getConstraintsForComponent(c).getRow() == row);
    }

    @Test
    public void aNewRelationshipTypeKeepsEachDirectionsName() throws Exception {
        ProgramDatabase.onEventThread(() -> {
            PartyRelationshipTypeForm form = new PartyRelationshipTypeForm();
            form.setDataAndUpdateForm(null, false);
            ((MgTextField) inRow(form, MgTextField.class, 0)).setText("Franchise");
            ((MgTextField) inRow(form, MgTextField.class, 1)).setText("has franchisee");
            ((MgTextField) inRow(form, MgTextField.class, 2)).setText("is franchisee of");
            ((MgComboBox) inRow(form, MgComboBox.class, 3)).setSelectedItem(PartyRelationshipTypeType.OTHER);

            PartyRelationshipType type = form.getUpdatedData(true, true);

            // Row 1's text must land in the supplier-to-client name and row 2's in the
            // client-to-supplier name, with the two not swapped.
            assertEquals("has franchisee", type.getSupplierToClientName());
            assertEquals("is franchisee of", type.getClientToSupplierName());
        });
    }

    @Test
    public void theProductListOffersTheJoinWithAnotherProduct() throws Exception {
        ProgramDatabase.onEventThread(() -> assertNotNull(find(new ProductTypesForm(),
                c -> c instanceof AbstractButton && "Join".equals(((AbstractButton) c).getText()))));
    }
}
