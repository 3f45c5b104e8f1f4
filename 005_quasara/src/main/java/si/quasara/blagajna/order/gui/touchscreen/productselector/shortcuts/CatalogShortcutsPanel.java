/*
 * Presents the current workstation's catalog shortcut pages as a selector. A pages panel switches
 * between pages, and a ShortcutButtonPanel shows the chosen page's buttons. Clicking a button
 * records its shortcut and fires "ShortcutSelected". Listeners then read the selection through the
 * CatalogEntrySelector methods that match its type: catalog entry, custom properties or course.
 * The pages are loaded in the constructor through a Hibernate session that is closed right away.
 * They are reattached to a new session on addNotify or a page change, and that session closes on
 * removeNotify or close. The last chosen page id is kept in the current user's internal properties
 * and restored when initialize first runs.
 */
package si.quasara.blagajna.order.gui.touchscreen.productselector.shortcuts;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.data.CustomProperty;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.gui.touchscreen.productselector.CatalogEntrySelector;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogEntry;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.selector.data.CatalogShortcut;
import si.quasara.blagajna.product.selector.data.CatalogShortcutPage;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.Pair;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.hibernate.HibernateUtils;

public class CatalogShortcutsPanel extends JPanel implements CatalogEntrySelector {

    private CatalogShortcutPage page;

    private CatalogShortcut selectedShortcut;
    /**
     * One listener instance is shared by every shortcut button on every page.
     */
    private ShortcutButtonActionListener buttonActionListener = new ShortcutButtonActionListener();

    private ProductSelectorPagesPanel pagesPanel;
    private List<CatalogShortcutPage> pages;
    private JPanel buttonPanel;
    /**
     * Open only between reopenSession and closeSession, and null while closed.
     */
    private Session session;
    private JComponent mainPanelContent;
    private boolean catalogFlattened;
    private boolean initialized;

    @SuppressWarnings("unchecked")
    public CatalogShortcutsPanel(boolean catalogFlattened) {
        super(new BorderLayout());
        this.catalogFlattened = catalogFlattened;

        session = HibernateUtils.createSession();
        try {
            // Selects the pages collection of the current workstation. The raw list this returns
            // is why unchecked warnings are suppressed.
            Query query = session.createQuery("SELECT w.catalogShortcutPages FROM Workstation w WHERE w=:workstation");
            query.setParameter("workstation", Workstation.currentWorkstation());
            pages = query.list();

            pagesPanel = new ProductSelectorPagesPanel(pages);
            pagesPanel.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    CatalogShortcutPage selectedPage = pagesPanel.getSelectedPage();
                    setPage(selectedPage);
                }
            });

            // The page switcher is hidden when there are zero or one pages, since there is nothing
            // to switch between.
            pagesPanel.setVisible(pages.size() > 1);
        }
        finally {
            // Closed even if the query fails. The loaded pages stay in memory until reopenSession
            // attaches them to a new session.
            closeSession();
        }

    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        closeSession();
    }

    private void closeSession() {
        if (session != null) {
            session.close();
            session = null;
        }
    }

    @Override
    public void addNotify() {
        // initialize runs before the peer is created and may already open a session through
        // setPage. The later reopenSession only opens one if none is open.
        initialize();
        super.addNotify();
        reopenSession();
    }

    @Override
    public void initialize() {
        // Runs only once. With no pages, nothing is added and the panel stays empty.
        if (initialized) {
            return;
        }
        initialized = true;

        if (!pages.isEmpty()) {
            Long pageId = User.currentUser().getInternalProperties().getLongProperty("CatalogShortcutsPanel.PageId");
            CatalogShortcutPage page = findPage(pageId);
            // A missing stored id, or one that matches no current page, falls back to the first
            // page.
            setPage(page == null ? pages.get(0) : page);
        }
    }

    private CatalogShortcutPage findPage(Long pageId) {
        if (pageId == null) {
            return null;
        }

        for (CatalogShortcutPage page : pages) {
            if (pageId.equals(page.getId())) {
                return page;
            }
        }

        return null;
    }

    public CatalogShortcutPage getPage() {
        return page;
    }

    private void setPage(CatalogShortcutPage page) {
        // A null-safe inequality test. Switching from null to null, or to an equal page, does
        // nothing, so clicking the current page again does not rebuild it.
        if (this.page == null
                ? page != null
                : !this.page.equals(page)) {
            this.page = page;
            pagesPanel.setPage(this.page);

            removeAll();

            // Reattaches the pages to an open session before the button panel is built from the
            // page.
            reopenSession();

            // A null page shows an empty label. A real page is saved as the user's last page
            // before its buttons are built.
            if (page == null) {
                add(new JLabel());
            } else {
                User.currentUser().getInternalProperties().setProperty("CatalogShortcutsPanel.PageId", this.page.getId());
                buttonPanel = new ShortcutButtonPanel(this.page, buttonActionListener);
                add(buttonPanel);
            }

            revalidate();
            repaint();
        }
    }

    public CatalogShortcut getSelectedShortcut() {
        return selectedShortcut;
    }

    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    public ProductSelectorPagesPanel getPagesPanel() {
        return pagesPanel;
    }

    /**
     * @return the first page that contains the product, together with the product; null if no page contains it.
     */
    public Pair<CatalogShortcutPage, CatalogProduct> findProductButton(CatalogProduct product) {

        for (CatalogShortcutPage page : pages) {

            // Pages are searched in list order and the first match wins. The returned product is
            // the page's own entry, not the argument.
            for (CatalogEntry catalogEntry : page.getCatalogEntries(true)) {
                if (product.equals(catalogEntry)) {
                    return new Pair<CatalogShortcutPage, CatalogProduct>(page, (CatalogProduct) catalogEntry);
                }
            }
        }

        return null;
    }

    public void showProductButton(Pair<CatalogShortcutPage, CatalogProduct> pair) {
        // findButton searches the button panel that is current at that moment. So the product
        // button is found only if that panel shows the pair's page.
        AbstractButton shortcutPageButton = pagesPanel.getButton(pair.getFirst());

        MgWidgetUtils.flashAndClick(shortcutPageButton);

        CatalogShortcutButton productButton = findButton(pair.getSecond());

        MgWidgetUtils.flash(productButton);
    }

    private CatalogShortcutButton findButton(CatalogProduct product) {

        // Scans only the direct children of the current button panel and compares catalog-entry
        // shortcuts with the product. Returns null when none match.
        for (int i = 0; i < buttonPanel.getComponentCount(); i++) {
            Component component = buttonPanel.getComponent(i);
            if (component instanceof CatalogShortcutButton) {
                CatalogShortcutButton button = (CatalogShortcutButton) component;
                if (button.getShortcut().getType() == CatalogShortcut.Type.CATALOG_ENTRY) {

                    if (product.equals(button.getShortcut().getCatalogEntry())) {
                        return button;
                    }
                }
            }
        }

        return null;
    }

    public void selectFirstPage() {
        // Needs at least one page; with an empty list, get(0) throws IndexOutOfBoundsException.
        setPage(pages.get(0));
    }

    public void reopenSession() {
        // Does nothing while a session is open. Otherwise it opens one and reattaches every loaded
        // page to it with update.
        if (session == null) {
            session = HibernateUtils.createSession();
            for (CatalogShortcutPage catalogShortcutPage : pages) {
                session.update(catalogShortcutPage);
            }
        }
    }

    @Override
    public void refreshPrices() {
        // There is nothing to refresh before a page has been shown. Only shortcut buttons among
        // the panel's direct children are refreshed.
        if (buttonPanel != null) {
            for (Component component : buttonPanel.getComponents()) {
                if (component instanceof CatalogShortcutButton) {
                    CatalogShortcutButton button = (CatalogShortcutButton) component;
                    button.refreshPrice();
                }
            }
        }

    }

    @Override
    public Class<?> getSelectionType() {
        // Maps the selected shortcut's type to the kind of value callers should read: a catalog
        // entry, a course number as Integer, or otherwise custom properties. A shortcut must have
        // been selected by a click first.
        if (getSelectedShortcut().getType() == CatalogShortcut.Type.CATALOG_ENTRY) {
            return CatalogEntry.class;
        }

        if (getSelectedShortcut().getType() == CatalogShortcut.Type.COURSE) {
            return Integer.class;
        }
        return CustomProperty.class;
    }

    @Override
    public CatalogEntry getSelectedCatalogEntry(Session session) {
        CatalogShortcut selectedShortcut = getSelectedShortcut();
        if (selectedShortcut.getType() == CatalogShortcut.Type.CATALOG_ENTRY) {
            CatalogEntry selectedCatalogEntry = selectedShortcut.getCatalogEntry();
            // Categories go through HibernateUtils.loadInSession with the caller's session; other
            // entries are returned as the shortcut holds them. Shortcuts that are not catalog
            // entries yield null.
            if (selectedCatalogEntry instanceof CatalogCategory) {
                return (CatalogEntry) HibernateUtils.loadInSession(session, ((CatalogCategory) selectedCatalogEntry));
            }
            return selectedCatalogEntry;
        }
        return null;
    }

    @Override
    public Set<CustomProperty> getSelectedCustomProperties() {
        CatalogShortcut selectedShortcut = getSelectedShortcut();
        if (selectedShortcut.getType() == CatalogShortcut.Type.CUSTOM_PROPERTY) {
            return getSelectedShortcut().getCustomProperties();
        }
        return null;
    }

    @Override
    public int getSelectedCourse() {
        CatalogShortcut selectedShortcut = getSelectedShortcut();
        if (selectedShortcut.getType() == CatalogShortcut.Type.COURSE) {
            return getSelectedShortcut().getCourse();
        }
        // Zero stands for no course when the selected shortcut is not a course shortcut.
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
        // The pages panel goes into the bottom-left area only when the catalog is not flattened.
        if (!isCatalogFlattened()) {
            return getPagesPanel();
        }
        return null;
    }

    @Override
    public void modeChanged() {

    }

    public boolean isCatalogFlattened() {
        return catalogFlattened;
    }

    public void close() {
        closeSession();
    }

    private class ShortcutButtonActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            CatalogShortcutButton button = (CatalogShortcutButton) e.getSource();
            // The clicked button's shortcut becomes the selection before listeners are notified,
            // so they can read it in their handlers.
            selectedShortcut = button.getShortcut();
            fireActionPerformed("ShortcutSelected");
        }
    }
}
