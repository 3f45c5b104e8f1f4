package si.quasara.common.gui.mgwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.blagajna.user.data.User;

/**
 * A manager menu item that is chosen counts as used for the user, so the menu keeps it shown.
 */
public class MgAdaptiveMenuTest {

	@Test
	public void chosenItemIsStoredAsUsedNow() throws Exception {
		ProgramDatabase.configure("t_adaptive_menu_" + System.currentTimeMillis());
		MgAdaptiveMenu menu = new MgAdaptiveMenu(I18n.widgetI18n("MenuBar.Sales", "Sales"));
		MgMenuItem item = new MgMenuItem(I18n.widgetI18n("MenuBar.Sales.IssuedInvoices", "Issued invoices"));
		menu.add(item);
		long before = System.currentTimeMillis();

		// As the item's click hands it on to the menu's listeners.
		for (ActionListener listener : item.getActionListeners()) {
			listener.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, null));
		}

		Date used = User.currentUser().getInternalProperties().getDateProperty("MgAdaptiveMenu.Sales.Issued invoices");
		assertNotNull(used);
		assertTrue(used.getTime() >= before);
	}

	@Test
	public void emptyMenuClickedOnceFiresOnce() throws Exception {
		ProgramDatabase.configure("t_adaptive_menu_" + System.currentTimeMillis());
		// As the menu bar's "Cash register", a menu without items that acts as a button.
		MgMenu menu = new MgMenu(I18n.widgetI18n("MenuBar.CashRegister", "Cash register"));
		AtomicInteger fired = new AtomicInteger();
		menu.addActionListener(e -> fired.incrementAndGet());

		// One click: the release and then the click arrive.
		long now = System.currentTimeMillis();
		menu.processMouseEvent(new MouseEvent(menu, MouseEvent.MOUSE_RELEASED, now, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
		menu.processMouseEvent(new MouseEvent(menu, MouseEvent.MOUSE_CLICKED, now, 0, 5, 5, 1, false, MouseEvent.BUTTON1));

		assertEquals(1, fired.get());
	}
}
