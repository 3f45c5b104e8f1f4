/*
 * Swing panel that keeps an ordered list of page components and shows one of them at a time in the
 * BorderLayout center. Prev and Next buttons below it are optional. The first page added is shown
 * automatically. Choosing another page takes the current one out of the panel, adds the new one
 * and revalidates. The buttons' enabled state is worked out again after each navigation and after
 * each addPage.
 */
package si.quasara.blagajna.common.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.common.gui.RightAlignedPanel;
import si.quasara.common.gui.mgwidget.MgButton;

/**
 * A simple panel capable of showing multiple pages
 */
public class MultiPagePanel extends JPanel
{
	private MgButton prevPageButton;
	private MgButton nextPageButton;
	private List<JComponent> pages = new ArrayList<JComponent>();
	/**
	 * Index in pages of the page being shown. It is -1 after removeAllPages.
	 */
	private int selectedPageIndex;
	private JComponent selectedPage;

	public MultiPagePanel() {
		this(true);
	}

	public MultiPagePanel(boolean prevNextPanelVisible) {
		super(new BorderLayout(0, 10));

		if (prevNextPanelVisible) {
			prevPageButton = new MgButton();
			prevPageButton.setText("Prev page");
			nextPageButton = new MgButton();
			nextPageButton.setText("Next page");
			prevPageButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					prevPage();
				}
			});
			nextPageButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					nextPage();
				}
			});
			JPanel prevNextPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
			prevNextPanel.add(prevPageButton);
			prevNextPanel.add(nextPageButton);
			add(new RightAlignedPanel(prevNextPanel), BorderLayout.SOUTH);
		}
	}

	public void nextPage() {
		// A next page must exist, or pages.get throws IndexOutOfBoundsException. The disabled
		// button stops this from the UI but not from direct calls.
		setSelectedPageIndex(selectedPageIndex + 1);
		enableOrDisablePrevNextButtons();
	}

	public void prevPage() {
		setSelectedPageIndex(selectedPageIndex - 1);
		enableOrDisablePrevNextButtons();
	}

	public JComponent getCurrentPage() {
		return selectedPage;
	}

	private void enableOrDisablePrevNextButtons() {
		// The buttons exist only if the panel was built with prevNextPanelVisible true. Example:
		// with 3 pages at index 2, Prev is enabled and Next is disabled.
		if (prevPageButton != null && nextPageButton != null) {
			prevPageButton.setEnabled(selectedPageIndex > 0);
			nextPageButton.setEnabled(selectedPageIndex < pages.size() - 1);
		}
	}

	public void addPage(JComponent page) {
		pages.add(page);
		if (pages.size() == 1) {
			setSelectedPageIndex(0);
		}
		enableOrDisablePrevNextButtons();
	}

	public void setSelectedPageIndex(int selectedPageIndex) {
		// The old page has to be removed first, because an add to the center would otherwise leave
		// it as a child of the panel.
		removeSelectedPageFromPanel();
		this.selectedPageIndex = selectedPageIndex;
		selectedPage = pages.get(selectedPageIndex);
		// Adding with no constraint places the page in the BorderLayout center.
		add(selectedPage);
		revalidate();
		repaint();
	}

	public void removeAllPages() {
		removeSelectedPageFromPanel();
		pages.clear();
		selectedPage = null;
		// Once the list is empty, the next addPage sees a size of 1 and shows its page.
		selectedPageIndex = -1;
	}

	private void removeSelectedPageFromPanel() {
		if (selectedPage != null) {
			remove(selectedPage);
		}
	}
}
