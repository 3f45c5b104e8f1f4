package si.quasara.blagajna.common.cashregister.statistics;

import static org.junit.Assert.assertEquals;
import static si.quasara.blagajna.testsupport.ProgramDatabase.find;

import java.awt.EventQueue;
import java.awt.Window;

import javax.swing.AbstractButton;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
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

	@Test
	public void theSharedTipResultClosesBackToTheMenu() throws Exception {
		ProgramDatabase.onEventThread(() -> {
			GlobalSettings.getInstance().getAdvantikModules().add(AdvantikModule.TIPS_CALCULATOR);
			SalesStatisticsForm form = new SalesStatisticsForm();
			// The parameters dialog is confirmed as it stands, once it shows.
			EventQueue.invokeLater(() -> {
				for (Window window : Window.getWindows()) {
					AbstractButton ok = window.isShowing() ? (AbstractButton) find(window, c -> c instanceof AbstractButton && "OK".equals(((AbstractButton) c).getText())) : null;
					if (ok != null) {
						ok.doClick();
					}
				}
			});
			((AbstractButton) find(form, c -> c instanceof AbstractButton && "Shared tip".equals(((AbstractButton) c).getText()))).doClick();
			JStackPanel stack = (JStackPanel) find(form, JStackPanel.class::isInstance);
			((AbstractButton) find(stack, c -> c instanceof AbstractButton && "Close".equals(((AbstractButton) c).getText()))).doClick();
			assertEquals(1, stack.getStackSize());
		});
	}
}
