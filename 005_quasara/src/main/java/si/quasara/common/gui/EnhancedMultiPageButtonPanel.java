/*
 * Shows the buttons of a MultiPageButtonPanelModel in pages of rows*cols cells, putting a
 * next-page button in the last cell of each full page and a previous-page button in the first cell
 * of the following one. The public model is wrapped in MyMultiPagePanelModel, which lays out the
 * sequence of button indexes once and builds each page lazily as a GridLayout panel. Each page
 * stores a cell-to-component map under GRID_MAP, which getComponentAt reads so FocusMovementHelper
 * can move focus with arrow keys. Changing rows, cols or the model builds a new wrapper, dropping
 * built pages.
 */
package si.quasara.common.gui;

import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.EnhancedMultiPagePanel;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;

/**
 * Multi-page panel that shows the buttons of a model in a grid. When the buttons do not fit on one page, next and
 * previous page buttons are inserted.
 *
 */
public class EnhancedMultiPageButtonPanel extends EnhancedMultiPagePanel implements ComponentGrid {

	/**
	 * Client-property key of each page's map from Point(col, row) to its component; empty cells
	 * have no entry, so lookups give null.
	 */
	public static final String GRID_MAP = "GridMap";
	private int rows;
	private int cols;
	private int hgap;
	private int vgap;
	private MultiPageButtonPanelModel model;
	private FocusMovementHelper focusMovementHelper;
	/**
	 * Read only when a page is built; existing pages keep their layout until the wrapper is
	 * recreated.
	 */
	private boolean alignButtonsToBottom = !GlobalSettings.getInstance().isPosButtonsAlignedToTop();

	public EnhancedMultiPageButtonPanel() {
		this(null);
	}

	public EnhancedMultiPageButtonPanel(MultiPageButtonPanelModel model) {
		this(model, 5, 5);
	}

	public EnhancedMultiPageButtonPanel(MultiPageButtonPanelModel model, int rows, int cols) {
		this(model, rows, cols, MgWidgetUtils.isNimbus() ? 0 : 3, MgWidgetUtils.isNimbus() ? 0 : 3);
	}

	public EnhancedMultiPageButtonPanel(MultiPageButtonPanelModel model, int rows, int cols, int hgap, int vgap) {
		super(false);
		this.hgap = hgap;
		this.vgap = vgap;
		// setDimension must run before setModel: model is still null here, so it only stores the
		// size, and setModel then builds the wrapper with it.
		setDimension(cols, rows);
		setModel(model);
		focusMovementHelper = new FocusMovementHelper(this, this);
	}

	public boolean isAlignButtonsToBottom() {
		return alignButtonsToBottom;
	}

	public void setAlignButtonsToBottom(boolean alignButtonsToBottom) {
		this.alignButtonsToBottom = alignButtonsToBottom;
	}

	@Override
	public JComponent getComponentAt(int col, int row) {
		// Coordinates are positions within the shown page's button sequence, see createPage.
		Map<Point, JComponent> gridMap = (Map<Point, JComponent>) getCurrentPage().getClientProperty(GRID_MAP);
		return gridMap.get(new Point(col, row));
	}

	public void handleFocusMovementEntry(String direction, int x, int y) {
		focusMovementHelper.handleFocusMovementEntry(direction, x, y);
	}

	/**
	 * Kept in JComponent's listenerList, where FocusMovementHelper finds them through getListeners
	 * when focus leaves the grid.
	 */
	public void addFocusMovementListener(FocusMovementListener listener) {
		listenerList.add(FocusMovementListener.class, listener);
	}

	public void removeFocusMovementListener(FocusMovementListener listener) {
		listenerList.remove(FocusMovementListener.class, listener);
	}

	public void setModel(MultiPageButtonPanelModel model) {
		// A null model becomes an empty one, so the model field is never null after construction.
		if (model == null) {
			model = new MultiPageButtonPanelModel() {
				@Override
				public int getCount() {
					return 0;
				}

				@Override
				public JComponent getButton(int index) {
					return null;
				}
			};
		}
		this.model = model;
		// Resolves to the inherited overload taking a MultiPagePanelModel, not to this method,
		// since the wrapper implements only that interface.
		setModel(new MyMultiPagePanelModel(model));
	}

	public MultiPageButtonPanelModel getModel() {
		return model;
	}

	/**
	 * Pobere predpogojeno visino posamezne vrstice na trenutni strani.
	 *
	 * @return visina vrstice ali 0, ce trenutna stran nima komponent
	 */
	public int getPreferredRowHeight() {
		// Assumes every row is as tall as the first button.
		if (getCurrentPage() == null || getCurrentPage().getComponentCount() == 0) {
			return 0;
		}
		return getComponentAt(0, 0).getPreferredSize().height;
	}

	/**
	 * Pobere gumb za naslednjo stran na trenutni strani.
	 */
	public JButton getCurrentNextPageButton() {
		// Null on a page without a next-page button, such as the last one.
		return (JButton) getCurrentPage().getClientProperty("NextPageButton");
	}

	/**
	 * Gives number of button columns.
	 */
	@Override
	public int getCols() {
		return cols;
	}

	public void setCols(int cols) {
		setDimension(cols, rows);
	}

	/**
	 * Gives number of button rows.
	 */
	@Override
	public int getRows() {
		return rows;
	}

	public void setRows(int rows) {
		setDimension(cols, rows);
	}

	public void setDimension(int cols, int rows) {
		// Zero passes; only negative values are rejected.
		if (cols < 0) {
			throw new IllegalArgumentException("cols should be a positive integer, but was " + cols + ")");
		} else if (rows < 0) {
			throw new IllegalArgumentException("rows should be a positive integer, but was " + rows + ")");
		} else {
			this.rows = rows;
			this.cols = cols;
		}

		// model needs to be recreated for changes to cause effect
		if (model != null) {
			setModel(new MyMultiPagePanelModel(model));
		}
	}

	public int getHgap() {
		return hgap;
	}

	public int getVgap() {
		return vgap;
	}

	private class MyMultiPagePanelModel implements MultiPagePanelModel {

		public static final int NEXT_PAGE_BUTTON = -2;
		public static final int PREV_PAGE_BUTTON = -1;

		private JComponent[] pages;
		/**
		 * Model indexes with NEXT_PAGE_BUTTON and PREV_PAGE_BUTTON markers inserted; page p shows
		 * entries from p*rows*cols onward.
		 */
		private Integer[] buttonIndexes;

		public MyMultiPagePanelModel(MultiPageButtonPanelModel model) {
			int buttonsPerPage = cols * rows;
			List<Integer> buttonIndexes = new ArrayList<Integer>();
			for (int i = 0; i < model.getCount(); i++) {
				// When the next entry would take a page's last cell and more buttons follow, that
				// cell gets a next marker and the next page opens with a prev marker. With 2x2
				// pages and 7 buttons: [0,1,2,N, P,3,4,N, P,5,6], 11 entries, three pages. With
				// exactly 4 buttons no marker is added, since the last button fits the last cell.
				if ((buttonIndexes.size() + 1) % buttonsPerPage == 0 && i + 1 < model.getCount()) {
					buttonIndexes.add(NEXT_PAGE_BUTTON);
					buttonIndexes.add(PREV_PAGE_BUTTON);
				}
				buttonIndexes.add(i);
			}
			this.pages = new JComponent[(int) Math.ceil((float) buttonIndexes.size() / buttonsPerPage)];
			this.buttonIndexes = buttonIndexes.toArray(new Integer[0]);
		}

		@Override
		public int getCount() {
			return pages.length;
		}

		@Override
		public JComponent getPage(int index) {
			// Pages are built on first request and cached; an index past the end gives null.
			if (index < pages.length) {
				if (pages[index] == null) {
					this.pages[index] = createPage(index);
				}
				return pages[index];
			} else {
				return null;
			}
		}

		private JComponent createPage(int index) {
			int buttonsPerPage = cols * rows;
			JPanel page = new JPanel(new GridLayout(rows, cols, hgap, vgap));
			HashMap<Point, JComponent> gridMap = new HashMap<Point, JComponent>();
			page.putClientProperty(GRID_MAP, gridMap);

			boolean allButtonsFitOnOnePage = buttonIndexes.length < buttonsPerPage;
			int addedEmptyLabelsCount = 0;
			if (allButtonsFitOnOnePage && alignButtonsToBottom) {
				// A 5x5 grid with 7 entries has 2 rows of buttons, so 15 empty labels come first,
				// then the 7 entries, then 3 trailing labels, 25 cells in all.
				int rowsWithButtons = (int) Math.ceil((double) buttonIndexes.length / cols);
				int emptyRows = rows - rowsWithButtons;
				for (int i = 0; i < emptyRows; i++) {
					for (int j = 0; j < cols; j++) {
						page.add(new JLabel());
					}
				}
				addedEmptyLabelsCount = emptyRows * cols;
			}

			for (int i = 0; i < buttonsPerPage; i++) {
				int absoluteI = index * buttonsPerPage + i;
				if (absoluteI < buttonIndexes.length) {
					int buttonIndex = buttonIndexes[absoluteI];
					JComponent button;
					if (buttonIndex == PREV_PAGE_BUTTON) {
						button = createPrevPageButton();
					} else if (buttonIndex == NEXT_PAGE_BUTTON) {
						button = createNextPageButton();
						page.putClientProperty("NextPageButton", button);
					} else {
						button = model.getButton(buttonIndex);
					}
					page.add(button);
					// Taken from the position in the page's button sequence, so leading padding
					// rows are not counted.
					int col = i % cols;
					int row = i / cols;
					gridMap.put(new Point(col, row), button);
				} else if (i + addedEmptyLabelsCount < buttonsPerPage) {
					page.add(new JLabel());
				}
			}
			return page;
		}

		/**
		 * Labels come from I18n with "<<" and ">>" as defaults; clicks call the inherited prevPage
		 * and nextPage.
		 */
		private JButton createPrevPageButton() {
			MgButton prevPageButton = new MgButton(I18n.widgetI18n("MultiPageButtonPanel.PrevPageButton", "<<"));
			prevPageButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					prevPage();
				}
			});
			return prevPageButton;
		}

		private JButton createNextPageButton() {
			MgButton nextPageButton = new MgButton(I18n.widgetI18n("MultiPageButtonPanel.NextPageButton", ">>"));
			nextPageButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					nextPage();
				}
			});
			return nextPageButton;
		}

	}
}
