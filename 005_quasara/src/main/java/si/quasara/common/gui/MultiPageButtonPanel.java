/*
 * Lays components out on a series of grid pages of rows by cols cells, adding pages as components
 * overflow. addButton fills the current page cell by cell in row-major order and records each
 * component's cell in a per-page "GridMap" client property. getComponentAt reads that property for
 * the ComponentGrid interface, which FocusMovementHelper is built on. When a page is full, its
 * last component moves to a new page and a next-page button takes the bottom-right cell; the new
 * page opens with a previous-page button. Callers add components and then call completeLastPage,
 * which pads and closes the page so that a later addButton begins a fresh page.
 */
package si.quasara.common.gui;

import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.MultiPagePanel;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;

public class MultiPageButtonPanel extends MultiPagePanel implements ComponentGrid {
	private int rows;
	private int cols;
	private int hgap;
	private int vgap;
	/**
	 * Always rows * cols, recomputed by setDimension.
	 */
	private int buttonsPerPage;
	/**
	 * Page currently being filled; null means the next addButton creates a new page starting at
	 * cell (0, 0).
	 */
	private JPanel page;
	/**
	 * Column and row of the cell that the next added component will occupy.
	 */
	private Point point;
	private FocusMovementHelper focusMovementHelper;

	public MultiPageButtonPanel()
	{
		this(5, 5);
	}

	public MultiPageButtonPanel(int rows, int cols)
	{
		// Under Nimbus the grid has no gaps; other looks get 3 pixels between cells.
		this(rows, cols, MgWidgetUtils.isNimbus() ? 0 : 3, MgWidgetUtils.isNimbus() ? 0 : 3);
	}

	public MultiPageButtonPanel(int rows, int cols, int hgap, int vgap) {
		super(false);
		this.hgap = hgap;
		this.vgap = vgap;
		// setDimension runs before the focus helper is created, and when the application is not
		// running it already fills the panel with sample buttons.
		setDimension(cols, rows);
		focusMovementHelper = new FocusMovementHelper(this, this);
	}

	
	@SuppressWarnings("boxing")
	@Override
	public JComponent getComponentAt(int col, int row) {
		// Padding labels and empty cells are not in the map, so for those cells this returns null.
		Map<Point, JComponent> map = (Map<Point, JComponent>) getCurrentPage().getClientProperty("GridMap");
		return map.get(new Point(col, row));
	}

	public int getPreferredRowHeight() {
		if (getCurrentPage() == null || getCurrentPage().getComponentCount() == 0) {
			return 0;
		} else {
			// The first component's preferred height stands for every row, since the GridLayout
			// gives all cells the same size.
			return getCurrentPage().getComponent(0).getPreferredSize().height;
		}
	}

	@SuppressWarnings("boxing")
	public void addButton(JComponent button) {
		if (page == null) {
			page = createAndAddPage();
			page.putClientProperty("GridMap", new HashMap<Point, JComponent>());
			point = new Point (0, 0);
		}
		// Worked case for a 3x3 grid: the ninth component is removed, the next-page button goes to
		// (2,2), the new page gets the previous-page button at (0,0) and the moved component at
		// (1,0), and the incoming component lands at (2,0).
		if (page.getComponentCount() == buttonsPerPage) {
			// The last button will be used to create new page.
			JComponent lastButtonOnPage = (JComponent) page.getComponent(page.getComponentCount() - 1);
			page.remove(lastButtonOnPage);
			// Create next page button 
			JButton nextPageButton = createNextPageButton();
			page.putClientProperty("NextPageButton", nextPageButton);
			page.add(nextPageButton);
			((Map<Point, JComponent>) page.getClientProperty("GridMap")).put(new Point(cols - 1, rows - 1), nextPageButton);
			// Create and add new page with prev page button and last button
			page = createAndAddPage();
			Map<Point, JComponent> newMap = new HashMap<Point, JComponent>();
			page.putClientProperty("GridMap", newMap);
			// Add prev page button to the start of the new page
			JButton prevPageButton = createPrevPageButton();
			page.add(prevPageButton);
			newMap.put(new Point(0, 0), prevPageButton);
			// Add the last button to the new page
			page.add(lastButtonOnPage);
			newMap.put(new Point(1 % cols, 1 / cols), lastButtonOnPage);
			point = new Point(2 % cols, 2 / cols);
		}
		// A null argument occupies its cell as an empty label, while the map records null for that
		// cell.
		page.add(button == null ? new JLabel() : button);
		Map<Point, JComponent> map = (Map<Point, JComponent>) page.getClientProperty("GridMap");
		map.put(point, button);
		// Advances row-major, wrapping to column 0 of the next row after the last column.
		if (point.x < cols - 1) {
			point = new Point(point.x + 1, point.y);
		} else {
			point = new Point(0, point.y + 1);
		}
	}

	public JButton getCurrentNextPageButton() {
		return (JButton) getCurrentPage().getClientProperty("NextPageButton");
	}

	public void removeAllPages() {
		// Clearing the fill page first makes the next addButton start a new first page.
		page = null;
		super.removeAllPages();
	}

	/**
	 * Fills the remaining positions of the current row on the last page with empty labels.
	 */
	public void completeRow() {
		// Padding labels are not entered in GridMap and do not move the next-cell point.
		while (page.getComponentCount() % getCols() != 0) {
			page.add(new JLabel());
		}
	}
	
	public void completeLastPage() {
		if (page != null) {
			// Padding keeps the grid shape; GridLayout derives its column count from the component
			// count when rows is non-zero, so a 3x3 page holding only 4 components would otherwise
			// lay out in 2 columns.
			while (page.getComponentCount() < buttonsPerPage) {
				page.add(new JLabel());
			}		
			page = null;
		}
		revalidate();
		repaint();
	}

	private JButton createPrevPageButton() {
		MgButton prevPageButton = new MgButton(I18n.widgetI18n("MultiPageButtonPanel.PrevPageButton", "<<"));
		prevPageButton.addActionListener(new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				prevPage();
			}
		});
		return prevPageButton;
	}

	private JButton createNextPageButton() {
		MgButton nextPageButton = new MgButton(I18n.widgetI18n("MultiPageButtonPanel.NextPageButton", ">>"));
		nextPageButton.addActionListener(new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				nextPage();
			}
		});
		return nextPageButton;
	}

	private JPanel createAndAddPage() {
		// Each page has its own GridLayout using the rows, cols and gaps current at creation.
		JPanel page = new JPanel(new GridLayout(rows, cols, hgap, vgap));
		addPage(page);
		return page;
	}
	
	public int getCols() {
		return cols;
	}

	/**
	 * Sets the new number of columns.
	 */
	public void setCols(int cols) {
		setDimension(cols, rows);
	}

	/**
	 * Recalculates the buttons per page; outside a running application fills the panel with numbered sample buttons.
	 */
	private void updateButtonsPerPage() {
		// When the application is not running, the panel is rebuilt with rows*cols-1 numbered
		// buttons, one fewer than a page holds, so no overflow page is made and completeLastPage
		// pads the final cell.
		buttonsPerPage = rows * cols;
		if (!Application.isRunning()) {
			removeAllPages(); 
			for (int i = 0; i < rows * cols - 1; i++) {
				MgButton button = new MgButton();
				button.setText("" + (i + 1));
				addButton(button);
			}
			completeLastPage();
		}
	}

	public int getButtonsPerPage() {
		return buttonsPerPage;
	}

	public int getRows() {
		return rows;
	}

	public void setRows(int rows) {
		setDimension (cols, rows);
	}
	
	public void setDimension(int cols, int rows) {
		// Only negative values are rejected; both fields are set before the page size is
		// recomputed.
		if (cols < 0)
			throw new IllegalArgumentException("cols should be a positive integer, but was " + cols + ")");
		if (rows < 0)
			throw new IllegalArgumentException("rows should be a positive integer, but was " + rows + ")");
		this.rows = rows;
		this.cols = cols;
		updateButtonsPerPage();
	}

	public static void main(String[] args) {
		// Builds a 10x10 panel with its sample buttons without showing it in a window.
		new MultiPageButtonPanel(10, 10);
	}

	public int getHgap() {
		return hgap;
	}

	public int getVgap() {
		return vgap;
	}

}
