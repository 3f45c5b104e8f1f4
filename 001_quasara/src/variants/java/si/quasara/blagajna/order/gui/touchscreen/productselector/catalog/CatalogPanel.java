/*
 * Shows one catalog as a touchscreen grid of product and category buttons, plus breadcrumbs for
 * moving back up. When the workstation sets category rows, a second grid of category buttons sits
 * below the product grid. Clicks on category buttons or breadcrumbs go through setCategory, which
 * swaps in a per-category button model cached in models, remembers the category in the user's
 * internal properties and fires "CategorySelected". Clicks on other entries store the entry and
 * fire "CatalogEntrySelected". Navigation reloads categories into the session given by setSession.
 * findAndShowProductButton replays these clicks to bring a given product into view.
 */
package si.quasara.blagajna.order.gui.touchscreen.productselector.catalog;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;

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

public class CatalogPanel extends JPanel implements CatalogEntrySelector {
	
	private ActionListener buttonListener = new ButtonActionListener();
	private CatalogEntry selectedCatalogEntry;
	private ProductCategoryBreadcrumbs breadcrumbs;
	private Catalog catalog;
	private CatalogCategory category;
	/**
	 * Holds one model per visited category, so revisiting a category reuses its buttons and
	 * refreshPrices can update each of them.
	 */
	private Map<CatalogCategory,ProductButtonPanelModel> models = new HashMap<CatalogCategory, ProductButtonPanelModel>();
	private Session session;
	private EnhancedMultiPageButtonPanel buttonPanel;
	
	private EnhancedMultiPageButtonPanel categoryButtonPanel;
	private CategoryButtonPanelModel categoryButtonPanelModel;
	
	public CatalogPanel(Catalog catalog) {
		this.catalog = catalog;
		
		int rows = OrganizationUnitSettings.getInstance().getNumberOfServicePointLines();
		int cols = OrganizationUnitSettings.getInstance().getNumberOfServicePointColumns();
		
		// Category rows are taken out of the service-point rows, and the product grid gets what
		// remains.
		int categoryRows = getCategoryRows();
		int productRows = rows - categoryRows;
		
		if(isCategoryPanelEnabled()) {
			// Example: 6 rows with 2 for categories gives 4 product rows, so 100 * 4 / 6 = 66
			// percent goes to products and 34 to categories; the integer division rounds down.
			int productHeightPercentage = 100 * productRows / rows;
			setLayout(new TopBottomPercentageLayout(10, productHeightPercentage, 100 - productHeightPercentage));
		} else {
			setLayout(new BorderLayout());
		}
		
		buttonPanel = new EnhancedMultiPageButtonPanel(null, productRows, cols);
		add(buttonPanel);
		
		if(isCategoryPanelEnabled()) {
			categoryButtonPanelModel = new CategoryButtonPanelModel(catalog, buttonListener);
			categoryButtonPanel = new EnhancedMultiPageButtonPanel(categoryButtonPanelModel, categoryRows, cols);
			add(categoryButtonPanel, BorderLayout.SOUTH);
			
			// When focus moves down off the product grid, it enters the category grid at the same
			// position; moving up off the category grid brings it back.
			buttonPanel.addFocusMovementListener(new FocusMovementListener() {
				public void focusMoved(String direction, int x, int y) {
					if ("Down".equals(direction)) {
						categoryButtonPanel.handleFocusMovementEntry(direction, x, y);
					}
				}
			});
			categoryButtonPanel.addFocusMovementListener(new FocusMovementListener() {
				public void focusMoved(String direction, int x, int y) {
					if ("Up".equals(direction)) {
						buttonPanel.handleFocusMovementEntry(direction, x, y);
					}
				}
			});
		}

		breadcrumbs = new ProductCategoryBreadcrumbs();
		breadcrumbs.addActionListener(new BreadcrumbActionListener());
		
		// The starting category is chosen in this order. A missing catalog gets none. With no
		// category grid, the root is used when the root-on-entry setting is on or the catalog is
		// flattened. Otherwise the category remembered for the user is used, then the first
		// category button, then the root.
		if(catalog == null) {
			setCategory(null);
		} else if(!isCategoryPanelEnabled() && (OrganizationUnitSettings.getInstance().isShowRootCategoryOnEnteringCatalogInPos() || catalog.isFlattenedInPos())) {
			setCategory(catalog.getRootCatalogCategory());
		} else {
			// The id is the one stored by setCategory; it is null when nothing was stored yet, and
			// getCategory then returns null.
			Long categoryId = User.currentUser().getInternalProperties().getLongProperty("CatalogPanel.CategoryId");
			CatalogCategory category = getCategory(catalog, categoryId);
			if(category == null){
				if(isCategoryPanelEnabled() && categoryButtonPanelModel != null && categoryButtonPanelModel.getCount() > 0) {
					category = (CatalogCategory) ((CatalogEntryButton) categoryButtonPanelModel.getButton(0)).getCatalogEntry();
				}
			}
			setCategory(category == null ? catalog.getRootCatalogCategory() : category);
		}
	}

	private CatalogCategory getCategory(Catalog catalog, Long categoryId) {
		if(categoryId == null)
			return null;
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
		// Choosing the current category again does nothing, so no model is swapped and no event
		// fires.
		if(ObjectUtils.equalOrBothNull(this.category, category))
			return;
		this.category = category;
		breadcrumbs.setCategory(category);
		if(category != null) {
			// The id is not stored only for a flattened catalog without a category grid, where the
			// constructor opens the root anyway.
			if(isCategoryPanelEnabled() || !catalog.isFlattenedInPos())
				User.currentUser().getInternalProperties().setProperty("CatalogPanel.CategoryId", category.getId());
			buttonPanel.setModel(getOrCreateProductButtonPanelModel(category));
			MgWidgetUtils.focusFirstComponent(buttonPanel);
		}
		// Fired for every change, including a change to null, after the grid already shows the new
		// model.
		fireActionPerformed("CategorySelected");
	}

	private ProductButtonPanelModel getOrCreateProductButtonPanelModel(CatalogCategory category) {
		// The HashMap lookup uses CatalogCategory equality, so a category loaded in another
		// session finds the cached model only if it counts as equal.
		ProductButtonPanelModel model = models.get(category);
		if(model == null) {
			model = new CatalogCategoryProductButtonPanelModel(category, catalog.isFlattenedInPos(), buttonListener);
			models.put(category, model);
		}
		return model;
	}
	
	public CatalogCategory getSelectedCategory() {
		return category;
	}
	
	public void addActionListener(ActionListener actionListener) {
		listenerList.add(ActionListener.class, actionListener);
	}
	
	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}
	
	protected void fireActionPerformed(String actionCommand) {
		ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
		for( ActionListener actionListener : listenerList.getListeners(ActionListener.class) ) 
			actionListener.actionPerformed(actionEvent);
	}
	
	public Class<?> getSelectionType() {
		return CatalogEntry.class;
	}

	public CatalogEntry getSelectedCatalogEntry(Session session) {
		return (CatalogEntry) HibernateUtils.loadInSession(session, selectedCatalogEntry);
	}

	public int getSelectedCourse() {
		return 0;
	}

	public JComponent getMainPanelContent() {
		return this;
	}

	public JComponent getBottomTopPanelContent() {
		return null;
	}

	public JComponent getBottomLeftPanelContent() {
		// Breadcrumbs go in the bottom-left area unless the catalog is flattened; with no catalog
		// they are still shown.
		if(catalog == null || !catalog.isFlattenedInPos())
			return breadcrumbs;
		return null;
	}

	public void modeChanged() {
		// A mode change may jump back to the root, under the same condition the constructor uses.
		showRootCategoryIfNeeded();
	}

	private void showRootCategoryIfNeeded() {
		if(!isCategoryPanelEnabled() && (OrganizationUnitSettings.getInstance().isShowRootCategoryOnEnteringCatalogInPos() || catalog.isFlattenedInPos())) {
			setCategory(getCatalog().getRootCatalogCategory());
		}
	}
	
	public void findAndShowProductButton(CatalogProduct product) {
		// With a category grid, the product's parent category is reached by one click in that
		// grid. Pages are turned from the first page until the button's page is showing or there
		// is no next page.
		if(isCategoryPanelEnabled()) {
			CatalogCategory parentCategory = product.getParentCategory();
			CatalogEntryButton categoryButton = categoryButtonPanelModel.getButton(parentCategory);
			// A null button means the parent category has no button in the category grid model,
			// and the user gets a UserException.
			if(categoryButton == null)
				throw new UserException(I18n.i18n("CatalogPanel.CannotFindButtonForCategory", 
						"Cannot find button for category {0}. Perhaps it is currently not available for selling.", new Object[]{parentCategory.getButtonText()}));
			
			categoryButtonPanel.setSelectedPageIndex(0);
			while(!MgWidgetUtils.componentContains(categoryButtonPanel.getCurrentPage(), categoryButton) && categoryButtonPanel.getCurrentNextPageButton() != null) {
				MgWidgetUtils.flashAndClick(categoryButtonPanel.getCurrentNextPageButton());
			}
			
			// Clicking runs ButtonActionListener, which calls setCategory and so swaps in the
			// product grid model searched below.
			MgWidgetUtils.flashAndClick(categoryButton);
		} else {
		
			// select categories
			LinkedList<CatalogCategory> categoryList = new LinkedList<CatalogCategory>();
			if(catalog.isFlattenedInPos()) {
				categoryList.add(product.getParentCategory());
			} else {
				CatalogCategory category = product.getParentCategory();
				// For root > A > B with the product in B, the loop adds B and then puts A in
				// front, giving [A, B]. The root is never added because it has no parent.
				while(category.getParentCategory() != null) {
					categoryList.addFirst(category);
					category = category.getParentCategory();
				}
				// Clicking the root breadcrumb first makes the path start from the root's grid.
				AbstractButton button = breadcrumbs.getButton(catalog.getRootCatalogCategory());
				MgWidgetUtils.flashAndClick(button, button.isSelected());
			}
			
			for(CatalogCategory category : categoryList) {
				CatalogEntryButton button;
				if(isCategoryPanelEnabled()) {
					button = categoryButtonPanelModel.getButton(category);
				} else {
					// Each click changes the product grid model, so the next category is looked up
					// among the buttons of the category just opened.
					button = ((ProductButtonPanelModel)buttonPanel.getModel()).getButton(category);
				}
				if(button == null)
					throw new UserException(I18n.i18n("CatalogPanel.CannotFindButtonForCategory", 
							"Cannot find button for category {0}. Perhaps it is currently not available for selling.", new Object[]{category.getButtonText()}));
				MgWidgetUtils.flashAndClick(button);
			}
		}
		
		// select product
		CatalogEntryButton productButton = ((ProductButtonPanelModel)buttonPanel.getModel()).getButton(product);
		if(productButton == null)
			throw new UserException(I18n.i18n("CatalogPanel.CannotFindButtonForProduct", 
					"Cannot find button for product {0}. Perhaps it is currently not available for selling.", new Object[]{product.getButtonText()}));
		buttonPanel.setSelectedPageIndex(0);
		while(!MgWidgetUtils.componentContains(buttonPanel.getCurrentPage(), productButton) && buttonPanel.getCurrentNextPageButton() != null) {
			MgWidgetUtils.flashAndClick(buttonPanel.getCurrentNextPageButton());
		}
		// The product button is only flashed, not clicked, so it is brought into view but not
		// selected.
		MgWidgetUtils.flash(productButton);
	}

	public void refreshPrices() {
		// Only models of categories visited so far exist here; other categories get their models
		// built on first visit.
		for(ProductButtonPanelModel model : models.values())
			model.refreshPrices();
	}

	public void initialize() {
	}

	public CatalogEntry getCurrentCategory() {
		return category;
	}
	
	public Catalog getCatalog() {
		return catalog;
	}

	private class BreadcrumbActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// The breadcrumb's category is reloaded into the panel's session before the panel
			// moves to it.
			setCategory((CatalogCategory) HibernateUtils.loadInSession(session, breadcrumbs.getSelectedCategory()));
		}
	}
	
	private class ButtonActionListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			CatalogEntryButton button = (CatalogEntryButton) e.getSource();
			// Category buttons navigate inside the panel; any other entry counts as a selection
			// and is passed on to listeners.
			if(button.getCatalogEntry() instanceof CatalogCategory) {
				CatalogCategory catalogCategory = (CatalogCategory) button.getCatalogEntry();
				setCategory((CatalogCategory) HibernateUtils.loadInSession(session, catalogCategory));
			} else {
				selectedCatalogEntry = button.getCatalogEntry();
				fireActionPerformed("CatalogEntrySelected");
			}
		}
		
	}
}
