/*
 * Edits a catalog's quick-button pages as tabs, with one ProductSelectorPageForm per page.
 * updateForm rebuilds the tabs from a catalog's page list, and the user can then add blank tabs or
 * remove a tab after confirming it. Removal is refused while any workstation still uses the page.
 * updateData writes the tab order and the newly added pages back into the catalog's list. Each tab
 * form stores its CatalogShortcutPage in client property "page", which is null for tabs added
 * since the last load, and that property drives updateData.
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
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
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
     * Kept in step with the tabs: entries are added in addPageTab, removed when a tab is deleted
     * and cleared on reload.
     */
    private Map<ProductSelectorPageForm, CatalogShortcutPage> pageFormToPageMap = new HashMap<>();
    /**
     * Set by updateForm, which must run before Add page is used, because addPageTab reads this
     * catalog's session.
     */
    private Catalog catalog;
    private String title = I18n.i18n("ProductSelectorPagesForm.Title", "Quick buttons");
    private MgButton removePageButton;

    public ProductSelectorPagesForm() {
        super(new BorderLayout());

        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        add(mainPanel);

        tabbedPane = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
        mainPanel.add(tabbedPane);

        MgButton addPageButton = new MgButton(I18n.widgetI18n("ProductSelectorPagesForm.AddPageButton", "Add page"));
        removePageButton = new MgButton(I18n.widgetI18n("ProductSelectorPagesForm.RemovePageButton", "Remove page"));
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(addPageButton);
        buttonPanel.add(removePageButton);
        mainPanel.add(new LeftAlignedPanel(buttonPanel), BorderLayout.SOUTH);

        addPageButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A null page marks a new tab that does not yet exist in the catalog.
                ProductSelectorPageForm pageForm = addPageTab(null, catalog);
                tabbedPane.setSelectedComponent(pageForm);
            }
        });

        tabbedPane.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // The selected index is -1 when no tab exists, which disables the button.
                removePageButton.setEnabled(tabbedPane.getSelectedIndex() != -1);
            }
        });

        // No tabs exist yet at construction, so this starts the button disabled.
        removePageButton.setEnabled(tabbedPane.getSelectedIndex() != -1);
        removePageButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int selectedIndex = tabbedPane.getSelectedIndex();
                // The button is enabled only while a tab is selected, so a form is present here.
                ProductSelectorPageForm pageForm = (ProductSelectorPageForm) tabbedPane.getSelectedComponent();
                CatalogShortcutPage catalogShortcutPage = (CatalogShortcutPage) pageForm.getClientProperty("page");
                // Only stored pages are checked against workstations, because new tabs have no
                // page to be referenced.
                if (catalogShortcutPage != null) {
                    if (!isPageDeletable(catalogShortcutPage)) {
                        return;
                    }
                }
                MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(ProductSelectorPagesForm.this,
                        I18n.i18n("ProductSelectorPagesForm.DeleteConfirmationDialog.Message", "Are you sure you want to delete selected page?"),
                        I18n.i18n("ProductSelectorPagesForm.DeleteConfirmationDialog.Title", "Deletion confirmation"),
                        MgOptionPane.OptionType.YES_NO_OPTION
                );
                if (answer == MgOptionPaneAnswer.YES) {
                    // Dropping the tab is enough for updateData to remove the page, since it
                    // rebuilds the list from the remaining tabs.
                    tabbedPane.removeTabAt(selectedIndex);
                    pageFormToPageMap.remove(pageForm);
                }
            }
        });
    }

    private boolean isPageDeletable(CatalogShortcutPage catalogShortcutPage) {
        // Opens a separate session just for the lookup, and the finally block closes it on every
        // path.
        Session session = HibernateUtils.createSession();
        try {
            List<Workstation> workstations = WorkstationDAO.getInstance(session).findByCatalogProductShortcutPage(catalogShortcutPage);
            if (workstations.isEmpty()) {
                return true;
            }
            StringBuilder name = new StringBuilder();
            for (Workstation workstation : workstations) {
                // For workstations "A" and "B" this builds ", A, B", and substring(2) gives "A,
                // B". The list is non-empty here, so cutting two characters is always valid.
                name.append(", ").append(workstation.getName());
            }
            UserExceptionDialog.showError(this, I18n.i18n("ProductSelectorPagesForm.CantDelete.Message", "Selected page can't be deleted as it is still used by workstation(s): {0}!", new Object[]{name.substring(2)}));
            return false;
        } finally {
            session.close();
        }
    }

    private ProductSelectorPageForm addPageTab(CatalogShortcutPage page, Catalog catalog) {
        // New page forms share the catalog's own session, and a catalog without one is rejected
        // with an IllegalStateException.
        Session session = catalog.getSession();
        if (session == null) {
            throw new IllegalStateException("Expected session to not be null");
        }
        ProductSelectorPageForm pageForm = new ProductSelectorPageForm(session, catalog);
        pageForm.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
        pageForm.setDataAndUpdateForm(page);
        // updateData reads this property back to tell stored pages (non-null) from new ones
        // (null).
        pageForm.putClientProperty("page", page);
        tabbedPane.addTab(page == null ? I18n.i18n("ProductSelectorPagesForm.NewGroupName", "New group") : page.getName(), pageForm);
        pageFormToPageMap.put(pageForm, page);
        pageForm.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Only rename events are handled. indexOfComponent looks up the tab's current
                // position, which may have shifted after earlier removals.
                if ("NameUpdated".equals(e.getActionCommand())) {
                    ProductSelectorPageForm pageForm = (ProductSelectorPageForm) e.getSource();
                    tabbedPane.setTitleAt(tabbedPane.indexOfComponent(pageForm), pageForm.getEnteredName());
                }
            }
        });
        return pageForm;
    }

    @Override
    public boolean canClose() {
        // The form is always closeable and never reports unsaved changes.
        return true;
    }

    public boolean isModified() {
        return false;
    }

    public void addActionListener(final ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(final ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * The given event is passed to every listener unchanged.
     */
    protected void fireActionPerformed(final ActionEvent event) {
        for (final ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(event);
        }
    }

    @SuppressWarnings( { "unchecked" })
    public void updateForm(final Catalog catalog) {
        this.catalog = catalog;
        List<CatalogShortcutPage> pages = catalog.getProductSelectorPages();
        // Tabs and the map are cleared before rebuilding, so reloading does not duplicate pages.
        tabbedPane.removeAll();
        pageFormToPageMap.clear();
        for (CatalogShortcutPage page : pages) {
            addPageTab(page, catalog);
        }
    }

    public Catalog updateData(final Catalog catalog) {
        // The first pass gathers the stored pages that still have tabs.
        List<CatalogShortcutPage> pages = new ArrayList<>();
        for (int i = 0; i < tabbedPane.getTabCount(); i++) {
            ProductSelectorPageForm form = (ProductSelectorPageForm)tabbedPane.getComponentAt(i);
            if (form.getClientProperty("page") != null) {
                pages.add((CatalogShortcutPage) form.getClientProperty("page"));
            }
        }
        // retainAll drops pages whose tabs were removed and keeps the rest in their existing
        // order.
        catalog.getProductSelectorPages().retainAll(pages);
        // The second pass inserts each new page at its tab index. For example, with catalog
        // [P1,P2,P3] and tabs [P1,new,P3]: retainAll leaves [P1,P3], i=0 matches P1, i=1 inserts N
        // giving [P1,N,P3], and i=2 matches P3.
        for (int i = 0; i < tabbedPane.getTabCount(); i++) {
            ProductSelectorPageForm form = (ProductSelectorPageForm)tabbedPane.getComponentAt(i);
            CatalogShortcutPage page = (CatalogShortcutPage) form.getClientProperty("page");
            if (page == null) {
                page = form.getUpdatedData();
                catalog.getProductSelectorPages().add(i, page);
            } else {
                // This relies on stored pages appearing in the same relative order in the tabs and
                // in the catalog list, and it throws if the two disagree at position i.
                if (!catalog.getProductSelectorPages().get(i).equals(page)) {
                    throw new RuntimeException("this should not happen.");
                } else {
                    // The call's return value is ignored here, and the list keeps the same page
                    // instance.
                    form.getUpdatedData();
                }
            }
        }
        return catalog;
    }

    public String getTitle() {
        return this.title;
    }

    public void removeShortcuts(CatalogProduct catalogProduct) {
        for (int i = 0; i < tabbedPane.getTabCount(); i++) {
            ProductSelectorPageForm form = (ProductSelectorPageForm)tabbedPane.getComponentAt(i);
            // Each tab form removes its own shortcuts for the product.
            form.removeShortcuts(catalogProduct);
        }
    }

}
