/*
 * Shows a catalog's shortcut pages as tabs, with one ProductSelectorPageForm per page, and lets
 * the user add new pages and remove existing ones. updateForm rebuilds the tabs from the catalog
 * and must run first, because adding a tab reads the stored catalog's session. Each tab carries
 * its stored page in the "page" client property, or null when the page is new. updateData later
 * reconciles the catalog's page list with the tabs: pages whose tabs were removed are dropped, and
 * new pages are inserted at their tab positions.
 */
package si.quasara.blagajna.product.selector.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.hibernate.Session;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.exception.UserExceptionDialog;
import si.quasara.blagajna.common.gui.ConditionallyCloseable;
import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogEntry;
import si.quasara.blagajna.product.selector.data.CatalogShortcutPage;
import si.quasara.common.gui.LeftAlignedPanel;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.hibernate.HibernateUtils;

public class ProductSelectorPagesForm extends JPanel implements ConditionallyCloseable, ActionComponent {
	
	private JTabbedPane tabbedPane;
	
	/**
	 * Pairs each tab's form with the same page held in its "page" client property, so new tabs map
	 * to null; it is kept in step on add, remove and reload.
	 */
	private Map<ProductSelectorPageForm, CatalogShortcutPage> pageFormToPageMap = new HashMap<>();
	private Catalog catalog;
	private String title = I18n.i18n("ProductSelectorPagesForm.Title", "Quick buttons");
	private MgButton removePageButton;
	
	
	
	public ProductSelectorPagesForm() {
		super(new BorderLayout());
		
		final JPanel mainPanel = new JPanel(new BorderLayout(10,10));
		add(mainPanel);
				
		tabbedPane = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
		mainPanel.add(tabbedPane);
		
		final MgButton addPageButton = new MgButton(I18n.widgetI18n("ProductSelectorPagesForm.AddPageButton", "Add page"));
		removePageButton = new MgButton(I18n.widgetI18n("ProductSelectorPagesForm.RemovePageButton", "Remove page"));
		final JPanel buttonPanel = new JPanel();
		buttonPanel.add(addPageButton);
		buttonPanel.add(removePageButton);
		mainPanel.add(new LeftAlignedPanel(buttonPanel), BorderLayout.SOUTH);
		
		addPageButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A null page makes a blank new tab, and addPageTab dereferences the stored
				// catalog, so this depends on updateForm having run.
				final ProductSelectorPageForm pageForm = addPageTab(null, catalog);
				tabbedPane.setSelectedComponent(pageForm);
			}
		});
		
		tabbedPane.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// getSelectedIndex is -1 only when no tab exists, so removal is offered only while
				// some tab is selected.
				removePageButton.setEnabled(tabbedPane.getSelectedIndex() != -1);
			}
		});
		// Sets the initial state: the pane is still empty here, so the button starts disabled.
		removePageButton.setEnabled(tabbedPane.getSelectedIndex() != -1);
		removePageButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				final int selectedIndex = tabbedPane.getSelectedIndex();
				final ProductSelectorPageForm pageForm = (ProductSelectorPageForm)tabbedPane.getSelectedComponent();
				final CatalogShortcutPage catalogShortcutPage = (CatalogShortcutPage)pageForm.getClientProperty("page");
				// A new tab has no stored page, so no workstation can reference it and the usage
				// check is skipped.
				if (catalogShortcutPage != null) {
					if (!isPageDeletable(catalogShortcutPage)) {
						return;
					}
				}

				MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(ProductSelectorPagesForm.this, 
						I18n.i18n("ProductSelectorPagesForm.DeleteConfirmationDialog.Message", "Are you sure you want to delete selected page?"), 
						I18n.i18n("ProductSelectorPagesForm.DeleteConfirmationDialog.Title", "Deletion confirmation"), 
						MgOptionPane.OptionType.YES_NO_OPTION);
				if (answer == MgOptionPaneAnswer.YES) {
					// Only the tab goes away now; the page leaves the catalog's list when
					// updateData runs retainAll.
					tabbedPane.removeTabAt(selectedIndex);
					pageFormToPageMap.remove(pageForm);
				}
			}
		});
	}
	
	/**
	 * Uses its own short-lived session for the lookup and returns true only when no workstation
	 * references the page; otherwise it reports the workstation names and returns false.
	 */
	private boolean isPageDeletable(CatalogShortcutPage catalogShortcutPage) {
		final Session session = HibernateUtils.createSession();
		try {
			final List<Workstation> workstations = WorkstationDAO.getInstance(session).findByCatalogProductShortcutPage(catalogShortcutPage);
			if (workstations.isEmpty()) {
				return true;
			}
			// Each name is prefixed with ", ", and substring(2) drops the first prefix, so
			// workstations A and B give ", A, B", which becomes "A, B".
			final StringBuilder name = new StringBuilder();
			for (Workstation workstation: workstations) {
				name.append(", ").append(workstation.getName());
			}
			UserExceptionDialog.showError(ProductSelectorPagesForm.this, I18n.i18n("ProductSelectorPagesForm.CantDelete.Message", 
					"Selected page can't be deleted as it is still used by workstation(s): {0}!", name.substring(2)));
			return false;
		} finally {
			session.close();
		}
	}

	/**
	 * Precondition: the catalog must carry an open session, which the new form is built on. A null
	 * page yields a tab with the default title.
	 */
	private ProductSelectorPageForm addPageTab(final CatalogShortcutPage page, final Catalog catalog) {
		final Session session = catalog.getSession();
		if (session == null) {
			throw new IllegalStateException("Expected session to not be null");
		}
		final ProductSelectorPageForm pageForm = new ProductSelectorPageForm(session, catalog);
		pageForm.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
		pageForm.setDataAndUpdateForm(page);
		pageForm.putClientProperty("page", page);
		tabbedPane.addTab(page == null ? I18n.i18n("ProductSelectorPagesForm.NewGroupName", "New group") : page.getName(), pageForm);
		pageFormToPageMap.put(pageForm, page);
		
		pageForm.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ("NameUpdated".equals(e.getActionCommand())) {
					final ProductSelectorPageForm pageForm = (ProductSelectorPageForm)e.getSource();
					// Looks up the index at event time because earlier removals can shift this
					// form's tab position.
					tabbedPane.setTitleAt(tabbedPane.indexOfComponent(pageForm), pageForm.getEnteredName());
				}
			}
		});
		
		return pageForm;
	}
	
	@Override
	public boolean canClose() {
		return true;
	}

	public boolean isModified() {
		return false;
	}
	
	@Override
	public void addActionListener(ActionListener actionListener) {
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	protected void fireActionPerformed (ActionEvent event) {
		for (ActionListener actionListener: listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(event);
		}
	}

	public void updateForm(Catalog catalog) {
		this.catalog = catalog;
		final List<CatalogShortcutPage> pages = catalog.getProductSelectorPages();
		// Clearing both the tabs and the map keeps them matched before the rebuild.
		tabbedPane.removeAll();
		pageFormToPageMap.clear();

		for (CatalogShortcutPage page: pages) {
			addPageTab(page, catalog);
		}
	}

	/**
	 * Works in two passes. First, retainAll drops catalog pages whose tabs were removed and keeps
	 * the rest in order. Second, each new tab's page is inserted at its tab index. For example,
	 * catalog [A,B,C] with tabs [A,new,C]: retainAll gives [A,C], inserting N at index 1 gives
	 * [A,N,C], and C then matches index 2.
	 */
	public Catalog updateData(Catalog catalog) {
		
		final List<CatalogShortcutPage> pages = new ArrayList<>();
		for (int i = 0; i < tabbedPane.getTabCount(); i++) {
			final ProductSelectorPageForm form = (ProductSelectorPageForm)tabbedPane.getComponentAt(i);
			if (form.getClientProperty("page") != null) {
				pages.add((CatalogShortcutPage)form.getClientProperty("page"));
			}
		}
		catalog.getProductSelectorPages().retainAll(pages);

		for (int i = 0; i < tabbedPane.getTabCount(); i++) {
			final ProductSelectorPageForm form = (ProductSelectorPageForm)tabbedPane.getComponentAt(i);
			
			CatalogShortcutPage page = (CatalogShortcutPage)form.getClientProperty("page");
			if (page == null) {
				page = form.getUpdatedData();
				catalog.getProductSelectorPages().add(i, page);
			} else {
				// Stored pages must already sit at their tab index, because tabs keep the
				// catalog's order and new pages are inserted as they are reached.
				if (!catalog.getProductSelectorPages().get(i).equals(page)) {
					throw new RuntimeException("this should not happen.");
				}
				// The result is not used because this page is already in the list at index i.
				form.getUpdatedData();
			}
		}

		return catalog;
	}

	
	public String getTitle() {
		return title;
	}

	/**
	 * Hands the entry to every tab's form so it is removed from each page.
	 */
	public void removeShortcuts(final CatalogEntry catalogEntry) {
		for (int i = 0; i < tabbedPane.getTabCount(); i++) {
			final ProductSelectorPageForm form = (ProductSelectorPageForm)tabbedPane.getComponentAt(i);
			form.removeShortcuts(catalogEntry);
		}
	}
	
	
	
}
