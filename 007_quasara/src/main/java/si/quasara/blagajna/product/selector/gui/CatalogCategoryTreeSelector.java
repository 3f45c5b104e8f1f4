/*
 * Shows a catalog as a tree and lets the user pick a category. Nodes are labelled by entry name,
 * in bold for categories and plain for other entries. Double-clicking while a category is selected
 * sends a "CatalogCategorySelected" ActionEvent to the listeners kept in the component's
 * listenerList. setSelectedCatalogCategory expands the tree, selects the category's path and
 * scrolls it into view.
 */
package si.quasara.blagajna.product.selector.gui;

import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogEntry;
import si.quasara.common.gui.mgwidget.MgTree;

public class CatalogCategoryTreeSelector extends MgTree {
	
	private final Catalog catalog;
	
	public CatalogCategoryTreeSelector(Catalog catalog) {
		this.catalog = catalog;
		setModel(new CatalogTreeModel(catalog, false, false));
		setCellRenderer(new DefaultTreeCellRenderer() {
			@Override
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
				JLabel label = (JLabel) super.getTreeCellRendererComponent(tree, ((CatalogEntry) value).getName(),
						sel, expanded, leaf, row, hasFocus);
				// The name is passed to the base renderer as the value, so it becomes the label
				// text. The font style is chosen per node, so category rows are bold and every
				// other entry is plain.
				label.setFont(label.getFont().deriveFont(value instanceof CatalogCategory ? Font.BOLD : Font.PLAIN));
				return label;
			}
		});
		setRootVisible(true);
		setShowsRootHandles(true);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// The event is fired only when the current selection is a category, so a
				// double-click on a non-category entry notifies no one.
				if (e.getClickCount() == 2 && getSelectionPath() != null &&
						getSelectionPath().getLastPathComponent() instanceof CatalogCategory) {
					fireActionPerformed(new ActionEvent(CatalogCategoryTreeSelector.this, 0,
							"CatalogCategorySelected"));
				}
			}
		});
		expandAll();
	}

	/**
	 * Passing null selects the catalog's root category.
	 */
	public void setSelectedCatalogCategory(CatalogCategory category) {
		if (category == null) {
			category = catalog.getRootCatalogCategory();
		}
		// The tree is expanded first because JTree.getPathBounds returns null for a row hidden
		// under a collapsed parent, and then nothing would scroll.
		expandAll();
		TreePath path = findPath(category);
		getSelectionModel().setSelectionPath(path);
		scrollPathIntoView(path);
	}

	private void scrollPathIntoView(TreePath path) {
		if (path != null) {
			Rectangle bounds = getPathBounds(path);
			if (bounds != null) {
				// enlarge the target area to half of the visible height so that following rows are shown too
				bounds.height = getVisibleRect().height / 2;
				scrollRectToVisible(bounds);
			}
		}
	}

	public CatalogCategory getSelectedCatalogCategory() {
		TreePath path = getSelectionPath();
		// Returns null when nothing is selected.
		return path == null ? null : (CatalogCategory) path.getLastPathComponent();
	}

	public void addActionListener(ActionListener actionListener) {
		// Listeners are stored under the ActionListener key of the listener list inherited from
		// JComponent, and fireActionPerformed reads them back from it.
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	protected void fireActionPerformed(ActionEvent actionEvent) {
		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(actionEvent);
		}
	}

}
