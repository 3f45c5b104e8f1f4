package si.quasara.blagajna.common.cashregister.statistics;

import static org.junit.Assert.assertEquals;
import static si.quasara.blagajna.testsupport.ProgramDatabase.find;

import javax.swing.AbstractButton;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.common.gui.panel.JStackPanel;

/**
 * The POS's Sales Statistics screen, as PosForm shows it to the administrator. It needs a display
 * (as under Xvfb); where there is none, the test does not run.
 */
public class SalesStatisticsFormTest {

	@BeforeClass
	public static void start() throws Exception {
		ProgramDatabase.startWithDisplay("t_statistics_" + System.currentTimeMillis());
		ProgramDatabase.logInAdmin();
	}

	@AfterClass
	public static void drop() throws Exception {
		ProgramDatabase.dropWithDisplay();
	}

	@Test
	public void theIntervalChoiceFillsTheScreenAfterTheWindowIsResized() throws Exception {
		ProgramDatabase.onEventThread(() -> {
			SalesStatisticsForm form = new SalesStatisticsForm();
			form.setSize(800, 600);
			form.doLayout();
			((AbstractButton) find(form, c -> c instanceof AbstractButton && "For current user".equals(((AbstractButton) c).getText()))).doClick();
			form.setSize(1000, 700);
			form.doLayout();
			assertEquals(form.getSize(), find(form, JStackPanel.class::isInstance).getSize());
		});
	}
}
