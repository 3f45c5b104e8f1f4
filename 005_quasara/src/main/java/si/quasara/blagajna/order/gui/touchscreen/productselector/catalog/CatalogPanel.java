/*
 * Touchscreen catalog browser that shows a paged grid of the current category's entries,
 * optionally with a second grid of categories below it and breadcrumbs for moving up. Category
 * buttons and breadcrumbs both call setCategory. That method remembers the choice in the user's
 * internal properties, swaps in a per-category model cached for the panel's lifetime and fires
 * "CategorySelected". Other buttons store their entry and fire "CatalogEntrySelected". setSession
 * should be called before navigation, because clicks reload categories in that session.
 * findAndShowProductButton drives the same buttons to reveal a given product, and refreshPrices
 * updates every cached model.
 */
package si.quasara.blagajna.order.gui.touchscreen.productselector.catalog;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.CustomProperty;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.gui.touchscreen.productselector.CatalogEntrySelector;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogEntry;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.gui.EnhancedMultiPageButtonPanel;
import si.quasara.common.gui.FocusMovementListener;
import si.quasara.common.gui.TopBottomPercentageLayout;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.ObjectUtils;

@SuppressWarnings("serial")
public class CatalogPanel extends JPanel implements CatalogEntrySelector {
	private ActionListener buttonListener = new ButtonActionListener();
	private CatalogEntry selectedCatalogEntry;
	private ProductCategoryBreadcrumbs breadcrumbs;
	private Catalog catalog;
	private CatalogCategory category;
	private Map<CatalogCategory, ProductButtonPanelModel> models = new HashMap<CatalogCategory, ProductButtonPanelModel>();
	private Session session;
	private EnhancedMultiPageButtonPanel buttonPanel;
	private EnhancedMultiPageButtonPanel categoryButtonPanel;
	private CategoryButtonPanelModel categoryButtonPanelModel;

	public CatalogPanel(Catalog catalog) {
		this.catalog = catalog;
		int rows = OrganizationUnitSettings.getInstance().getNumberOfServicePointLines();
		int cols = OrganizationUnitSettings.getInstance().getNumberOfServicePointColumns();
		int categoryRows = getCategoryRows();
		int productRows = rows - categoryRows;
		if (isCategoryPanelEnabled()) {
			// Example: with 6 rows and 2 category rows, the product grid gets 4 rows and 400 / 6 =
			// 66 percent of the height, leaving 34 for the categories.
			int productHeightPercentage = 100 * productRows / rows;
			setLayout(new TopBottomPercentageLayout(10, productHeightPercentage, 100 - productHeightPercentage));
		} else {
			setLayout(new BorderLayout());
		}

		// When the category grid is disabled, categoryRows is 0, so the product grid takes every
		// row.
		buttonPanel = new EnhancedMultiPageButtonPanel(null, productRows, cols);
		add(buttonPanel);
		if (isCategoryPanelEnabled()) {
			this.categoryButtonPanelModel = new CategoryButtonPanelModel(catalog, this.buttonListener);
			categoryButtonPanel = new EnhancedMultiPageButtonPanel(categoryButtonPanelModel, categoryRows, cols);
			add(categoryButtonPanel, BorderLayout.SOUTH);
			// Links the two grids for keyboard focus: moving down out of the product grid enters
			// the category grid at the same position, and moving up returns.
			buttonPanel.addFocusMovementListener(new FocusMovementListener() {
				@Override
				public void focusMoved(String direction, int x, int y) {
					if ("Down".equals(direction)) {
						categoryButtonPanel.handleFocusMovementEntry(direction, x, y);
					}
				}
			});
			categoryButtonPanel.addFocusMovementListener(new FocusMovementListener() {
				@Override
				public void focusMoved(String direction, int x, int y) {
					if ("Up".equals(direction)) {
						buttonPanel.handleFocusMovementEntry(direction, x, y);
					}
				}
			});
		}
		// The breadcrumbs must exist before any setCategory call, because setCategory updates
		// them.
		breadcrumbs = new ProductCategoryBreadcrumbs();
		breadcrumbs.addActionListener(new BreadcrumbActionListener());

		// For a null catalog this is a no-op, since the current category is already null and
		// setCategory's guard returns without firing. Otherwise the panel opens at the root or
		// restores the category id saved for the user, falling back to the first category button
		// and then to the root.
		if (catalog == null) {
			setCategory(null);
		} else if (!isCategoryPanelEnabled()
					&& (OrganizationUnitSettings.getInstance().isShowRootCategoryOnEnteringCatalogInPos() || catalog.isFlattenedInPos())) {
			setCategory(catalog.getRootCatalogCategory());
		} else {
			Long categoryId = User.currentUser().getInternalProperties().getLongProperty("CatalogPanel.CategoryId");
			CatalogCategory category = getCategory(catalog, categoryId);
			if (category == null && isCategoryPanelEnabled() && categoryButtonPanelModel != null && categoryButtonPanelModel.getCount() > 0) {
				category = (CatalogCategory) ((CatalogEntryButton) categoryButtonPanelModel.getButton(0)).getCatalogEntry();
			}
			setCategory(category != null ? category : catalog.getRootCatalogCategory());
		}
	}

	/**
	 * A missing saved id yields null without asking the catalog.
	 */
	private CatalogCategory getCategory(Catalog catalog, Long categoryId) {
		if (categoryId == null) {
			return null;
		}
		return catalog.getCategoryById(categoryId);
	}

	private int getCategoryRows() {
		return Workstation.currentWorkstation().getCategoryRows();
	}

	public boolean isCategoryPanelEnabled() {
		return getCategoryRows() > 0;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	public void setCategory(CatalogCategory category) {
		// Returning early here means listeners get "CategorySelected" only when the category
		// actually changes.
		if (ObjectUtils.equalOrBothNull(this.category, category)) {
			// request to switch to unchanged (if the objects have the same ids!) same category - ignore
			return;
		}
		this.category = category;
		breadcrumbs.setCategory(category);
		if (category != null) {
			// A flattened catalog without a category grid always reopens at the root, so its
			// position is not saved.
			if (isCategoryPanelEnabled() || !catalog.isFlattenedInPos()) {
				User.currentUser().getInternalProperties().setProperty("CatalogPanel.CategoryId", category.getId());
			}

			// Models are cached in a HashMap keyed by category, so going back to a category reuses
			// its existing model rather than building a new one.
			buttonPanel.setModel(getOrCreateProductButtonPanelModel(category));
			MgWidgetUtils.focusFirstComponent(buttonPanel);
		}
		fireActionPerformed("CategorySelected");
	}

	private ProductButtonPanelModel getOrCreateProductButtonPanelModel(CatalogCategory category) {
		ProductButtonPanelModel model = models.get(category);
		if (model == null) {
			model = new CatalogCategoryProductButtonPanelModel(category, catalog.isFlattenedInPos(), buttonListener);
			models.put(category, model);
		}
		return model;
	}

	public CatalogCategory getSelectedCategory() {
		return this.category;
	}

	public void addActionListener(ActionListener actionListener) {
		this.listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		this.listenerList.remove(ActionListener.class, actionListener);
	}

	protected void fireActionPerformed(String actionCommand) {
		ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
		for (ActionListener actionListener : this.listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(actionEvent);
		}
	}

	@Override
	public Class<?> getSelectionType() {
		return CatalogEntry.class;
	}

	@Override
	public CatalogEntry getSelectedCatalogEntry(Session session) {
		return HibernateUtils.loadInSession(session, this.selectedCatalogEntry);
	}

	@Override
	public Set<CustomProperty> getSelectedCustomProperties() {
		return null;
	}

	@Override
	public int getSelectedCourse() {
		return 0;
	}

	@Override
	public JComponent getMainPanelContent() {
		return this;
	}

	@Override
	public JComponent getBottomTopPanelContent() {
		return null;
	}

	@Override
	public JComponent getBottomLeftPanelContent() {
		// A flattened catalog shows no breadcrumbs; they appear only for an unflattened or null
		// catalog.
		if (this.catalog == null || !this.catalog.isFlattenedInPos()) {
			return this.breadcrumbs;
		} else {
			return null;
		}
	}

	@Override
	public void modeChanged() {
		showRootCategoryIfNeeded();
	}

	private void showRootCategoryIfNeeded() {
		// Applies the same root rule as the constructor on every mode change.
		if (!isCategoryPanelEnabled()
					&& (OrganizationUnitSettings.getInstance().isShowRootCategoryOnEnteringCatalogInPos() || catalog.isFlattenedInPos())) {
			setCategory(getCatalog().getRootCatalogCategory());
		}
	}

	/**
	 * Finds the button for the given product, selects it, highlights it.
	 */
	public void findAndShowProductButton(CatalogProduct product) {
		// With a category grid, the product's parent category button is found, the category grid
		// is paged forward from page one until that button is visible or no next-page button
		// remains, and the button is clicked. The click then switches the product grid through
		// ButtonActionListener.
		if (isCategoryPanelEnabled()) {
			CatalogCategory parentCategory = product.getParentCategory();
			// first select category
			CatalogEntryButton categoryButton = this.categoryButtonPanelModel.getButton(parentCategory);
			// just click the category button
			if (categoryButton == null) {
				throw new UserException(I18n.i18n("CatalogPanel.CannotFindButtonForCategory",
							"Cannot find button for category {0}. Perhaps it is currently not available for selling.", new Object[]
					{ parentCategory.getButtonText() }));
			}
			// first show the first category button panel page and if needed buttons on next pages
			categoryButtonPanel.setSelectedPageIndex(0);
			while (!MgWidgetUtils.componentContains(categoryButtonPanel.getCurrentPage(), categoryButton)
						&& categoryButtonPanel.getCurrentNextPageButton() != null) {
				MgWidgetUtils.flashAndClick(categoryButtonPanel.getCurrentNextPageButton());
			}
			MgWidgetUtils.flashAndClick(categoryButton);
		} else {
			LinkedList<CatalogCategory> categoryList = new LinkedList<CatalogCategory>();
			if (catalog.isFlattenedInPos()) {
				categoryList.add(product.getParentCategory());
			} else {
				// Walks up from the product's parent and stops before the root, adding each
				// category at the front so the list runs top-down. For root > Drinks > Cold, it
				// yields [Drinks, Cold].
				for (CatalogCategory category = product.getParentCategory(); category.getParentCategory() != null; category = category.getParentCategory()) {
					categoryList.addFirst(category);
				}
				// The root breadcrumb is clicked first so the path below starts from the top of
				// the catalog.
				AbstractButton button = this.breadcrumbs.getButton(catalog.getRootCatalogCategory());
				// click the root category even if its button is already selected
				MgWidgetUtils.flashAndClick(button, button.isSelected());
			}
			// click buttons for every parent category
			for (CatalogCategory category : categoryList) {
				CatalogEntryButton categoryButton;
				if (isCategoryPanelEnabled()) {
					categoryButton = this.categoryButtonPanelModel.getButton(category);
				} else {
					// Each click replaces the product grid's model, so every lookup searches the
					// grid the previous click opened.
					categoryButton = ((ProductButtonPanelModel) buttonPanel.getModel()).getButton(category);
				}
				if (categoryButton == null) {
					throw new UserException(I18n.i18n("CatalogPanel.CannotFindButtonForCategory",
								"Cannot find button for category {0}. Perhaps it is currently not available for selling.", new Object[]
						{ category.getButtonText() }));
				}
				MgWidgetUtils.flashAndClick(categoryButton);
			}
		}
		// Navigation has finished by this point, so the product is looked up in whichever category
		// grid is now shown.
		CatalogEntryButton productButton = ((ProductButtonPanelModel) buttonPanel.getModel()).getButton(product);
		if (productButton == null) {
			throw new UserException(I18n.i18n("CatalogPanel.CannotFindButtonForProduct",
						"Cannot find button for product {0}. Perhaps it is currently not available for selling.", new Object[]
				{ product.getButtonText() }));
		}
		// show the first page and page forward until the product button is visible
		buttonPanel.setSelectedPageIndex(0);
		while (!MgWidgetUtils.componentContains(buttonPanel.getCurrentPage(), productButton)
					&& buttonPanel.getCurrentNextPageButton() != null) {
			MgWidgetUtils.flashAndClick(buttonPanel.getCurrentNextPageButton());
		}
		// Only flashes the product button and does not click it, so no "CatalogEntrySelected"
		// event is fired.
		MgWidgetUtils.flash(productButton);
	}

	@Override
	public void refreshPrices() {
		// Goes through every cached model, including ones for categories not currently shown.
		for (ProductButtonPanelModel model : models.values()) {
			model.refreshPrices();
		}
	}

	@Override
	public void initialize() {
		// do nothing
	}

	private class BreadcrumbActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The breadcrumb's category is reloaded into the panel's session before switching to
			// it.
			setCategory(HibernateUtils.loadInSession(session, breadcrumbs.getSelectedCategory()));
		}
	}

	private class ButtonActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			CatalogEntryButton button = (CatalogEntryButton) e.getSource();
			// Both grids share this listener: category entries navigate, and every other entry
			// becomes the selection.
			if (button.getCatalogEntry() instanceof CatalogCategory) {
				CatalogCategory catalogCategory = (CatalogCategory) button.getCatalogEntry();
				setCategory(HibernateUtils.loadInSession(session, catalogCategory));
			} else {
				selectedCatalogEntry = button.getCatalogEntry();
				fireActionPerformed("CatalogEntrySelected");
			}
		}
	}

	public CatalogEntry getCurrentCategory() {
		return this.category;
	}

	public Catalog getCatalog() {
		return this.catalog;
	}
}
