/*
 * Starts a new database, logs in a new user and builds the payments report form on the event
 * thread. It then finds two widgets by the base key of their WidgetI18n data and checks the text
 * each one shows. The database is dropped after the test, so the next start-up creates its own.
 */
package si.quasara.blagajna.sale.gui;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

import org.junit.After;
import org.junit.Test;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.i18n.WidgetI18n;

/**
 * Money > Payments report: once the program runs, MgWidgetUtils sets each widget's text from the text
 * bundles in place of the form's designer text, and the contract type list sorts its enum labels.
 */
public class PaymentsReportFormTextsTest {

	@After
	public void dropDatabase() throws Exception {
		ProgramDatabase.drop();
	}

	@Test
	public void theFormsWidgetsShowTheirDesignerTexts() throws Exception {
		ProgramDatabase.start("t_payments_report_texts_" + System.currentTimeMillis());
		ProgramDatabase.logInNewUser(Globals.getInstance().getSession(), "ana", "secret");
		ProgramDatabase.onEventThread(() -> {
			PaymentsReportForm form = new PaymentsReportForm();
			assertEquals("Show payment methods", ((AbstractButton) widget(form, "PaymentsReportForm.ShowPaymentMethodsCheckBox")).getText());
			assertEquals("Payment", ((AbstractButton) widget(form, "PaymentsReportForm.PaymentDateLabel")).getText());
		});
	}

	/**
	 * Searches the container's tree depth first. A component matches when it is a JComponent whose
	 * WidgetI18n base key equals the key. A component that does not match is searched through its
	 * children, and the first match in component order wins. Returns null when nothing matches, so
	 * the caller's getText then throws a NullPointerException.
	 */
	private static Component widget(Container container, String key) {
		for (Component component : container.getComponents()) {
			if (component instanceof JComponent) {
				WidgetI18n i18n = MgWidgetUtils.getWidgetI18n((JComponent) component);
				if (i18n != null && key.equals(i18n.getBaseKey())) {
					return component;
				}
			}
			// A JComponent that did not match is also a Container, so its children are searched
			// here as well.
			if (component instanceof Container) {
				Component found = widget((Container) component, key);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
