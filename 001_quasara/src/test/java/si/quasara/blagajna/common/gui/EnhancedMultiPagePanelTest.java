/*
 * Checks two page-switching panels in two ways. A page shown by nextPage must get its size
 * straight away, and the Prev and Next buttons must keep the current page when there is no page to
 * move to. The layout tests put the panel into a real frame on the event thread, switch pages
 * there and then compare widths. Without a display an assumption skips them.
 */
package si.quasara.blagajna.common.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static si.quasara.blagajna.testsupport.ProgramDatabase.find;

import java.awt.GraphicsEnvironment;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import si.quasara.common.gui.MultiPagePanelModel;

public class EnhancedMultiPagePanelTest {

	@Test
	public void theNextPageIsLaidOutAsSoonAsItIsShown() throws Exception {
		final JComponent[] pages = {new JButton("Cat 1"), new JButton("Cat 45")};
		// An anonymous model serves the two fixed buttons by index. The count of 2 must match the
		// array's length, or getPage would be asked for an index the array lacks.
		final EnhancedMultiPagePanel panel = new EnhancedMultiPagePanel(new MultiPagePanelModel() {
			public int getCount() {
				return 2;
			}

			public JComponent getPage(int index) {
				return pages[index];
			}
		});
		assertTheNextPageIsLaidOut(panel, panel::nextPage, pages[1]);
	}

	@Test
	public void theNextPageOfAPlainMultiPagePanelIsLaidOutAsSoonAsItIsShown() throws Exception {
		JButton second = new JButton("Cash");
		MultiPagePanel panel = new MultiPagePanel();
		panel.addPage(new JButton("Card"));
		panel.addPage(second);
		assertTheNextPageIsLaidOut(panel, panel::nextPage, second);
	}

	@Test
	public void prevOnTheFirstPageOfAFreshPanelStaysThere() throws Exception {
		final JComponent[] pages = {new JButton("Cat 1"), new JButton("Cat 45")};
		EnhancedMultiPagePanel panel = new EnhancedMultiPagePanel(new MultiPagePanelModel() {
			public int getCount() {
				return 2;
			}

			public JComponent getPage(int index) {
				return pages[index];
			}
		});
		// The button is looked up by its label, so the test depends on the exact text "Prev page".
		pageButton(panel, "Prev page").doClick();
		assertSame(pages[0], panel.getCurrentPage());
	}

	@Test
	public void nextOnTheOnlyPageAddedAfterRemoveAllPagesStaysThere() throws Exception {
		JButton page = new JButton("Cash");
		MultiPagePanel panel = new MultiPagePanel();
		panel.addPage(new JButton("Card"));
		// Removing every page before the second add means Next is pressed on a panel that went
		// through a reset and now holds a single page.
		panel.removeAllPages();
		panel.addPage(page);
		pageButton(panel, "Next page").doClick();
		assertSame(page, panel.getCurrentPage());
	}

	private static JButton pageButton(JComponent panel, String text) {
		return (JButton) find(panel, c -> c instanceof JButton && text.equals(((JButton) c).getText()));
	}

	private static void assertTheNextPageIsLaidOut(JComponent panel, Runnable nextPage, JComponent page) throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		JFrame frame = new JFrame();
		try {
			SwingUtilities.invokeAndWait(() -> {
				frame.add(panel);
				frame.setSize(400, 300);
				frame.setVisible(true);
			});
			// The window's own layout, once it is on screen, comes first.
			Thread.sleep(1000);
			// nextPage runs on the event thread, as the panel's buttons would call it.
			SwingUtilities.invokeAndWait(nextPage);
			// An empty task waits for the events posted before it, such as a pending layout, so
			// the width below is read only after they have run.
			SwingUtilities.invokeAndWait(() -> { });
			// A page that has been laid out fills the panel, so in the 400x300 frame both widths
			// match. A page that was never laid out keeps its initial width of 0.
			assertEquals(panel.getWidth(), page.getWidth());
		} finally {
			// The frame is disposed in finally, so a failed assertion leaves no window open.
			frame.dispose();
		}
	}
}
