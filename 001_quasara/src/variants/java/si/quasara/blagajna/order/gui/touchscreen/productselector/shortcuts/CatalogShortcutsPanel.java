/*
 * A product selector that shows the current workstation's shortcut pages as grids of buttons. The
 * constructor loads the pages in a short-lived Hibernate session and builds the page tab strip.
 * The pages are reattached to a fresh session whenever the panel is shown or the page changes, and
 * that session is closed on removal or close(). initialize opens the page this user last used, or
 * the first page. Pressing a button records the shortcut and fires "ShortcutSelected". Listeners
 * then read the choice through getSelectionType, getSelectedCatalogEntry or getSelectedCourse.
 */
package si.quasara.blagajna.order.gui.touchscreen.productselector.shortcuts;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.hibernate.Query;
import org.hibernate.Session;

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
    /**
     * The page currently shown. It stays null until initialize, and stays null for good when the
     * workstation has no pages.
     */
    private CatalogShortcutPage page;

    /**
     * Set only by the button listener. The getters that read it do not check for null, so they
     * must be called after a "ShortcutSelected" event.
     */
    private CatalogShortcut selectedShortcut;

    private ShortcutButtonActionListener buttonActionListener = new ShortcutButtonActionListener();

    private ProductSelectorPagesPanel pagesPanel;
    private List<CatalogShortcutPage> pages;
    private JPanel buttonPanel;
    /**
     * Session the shortcut pages are attached to while the panel is displayed.
     */
    private Session session;
    private JComponent mainPanelContent;
    private boolean catalogFlattened;
    private boolean initialized;


    public CatalogShortcutsPanel(boolean catalogFlattened) {
        super(new BorderLayout());
        this.catalogFlattened = catalogFlattened;
        // The query runs in its own session, which the finally block closes. The loaded pages are
        // therefore detached until reopenSession reattaches them.
        session = HibernateUtils.createSession();
        try {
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
            // The tab strip is only useful for choosing between pages, so it is hidden when there
            // is one page or none.
            pagesPanel.setVisible(pages.size() > 1);
        } finally {
            closeSession();
        }
    }

    /**
     * Releases the session whenever the panel leaves the component hierarchy. addNotify reopens it
     * on the way back.
     */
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

    /**
     * On the first display, initialize picks a page, and setPage already opens a session. On later
     * displays, initialize returns at once and only reopenSession runs, reattaching the pages.
     */
    public void addNotify() {
        initialize();
        super.addNotify();
        reopenSession();
    }

    @Override
    public void initialize() {
        // Only the first call chooses a page, so showing the panel again keeps the page the user
        // was on.
        if (initialized) {
            return;
        }
        initialized = true;
        if (! pages.isEmpty()) {
            // The last page id is stored per user. If the stored id is missing or matches no
            // loaded page (say id 7 when only pages 3 and 4 exist), findPage returns null and the
            // first page is used.
            Long pageId = User.currentUser().getInternalProperties().getLongProperty("CatalogShortcutsPanel.PageId");
            CatalogShortcutPage page = findPage(pageId);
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
        // Null-safe equality check. Choosing the page already shown does nothing, so its button
        // panel is not rebuilt and the stored user property is not rewritten.
        if (this.page == null ? page == null : this.page.equals(page)) {
            return;
        }
        this.page = page;
        // Keeps the tab strip in step when the page is set in code, as initialize and
        // selectFirstPage do.
        pagesPanel.setPage(this.page);
        removeAll();
        // Reattaches the pages before ShortcutButtonPanel reads the new page, so the page sits in
        // an open session while its buttons are built.
        reopenSession();
        if (page == null) {
            add(new JLabel());
        } else {
            // Remembers this page for the current user, so that initialize can reopen it next
            // time.
            User.currentUser().getInternalProperties().setProperty("CatalogShortcutsPanel.PageId", this.page.getId());
            buttonPanel = new ShortcutButtonPanel(this.page, buttonActionListener);
            add(buttonPanel);
        }
        // The children were swapped on a container that may already be displayed, so the layout
        // and painting must be redone.
        revalidate();
        repaint();
    }

    public CatalogShortcut getSelectedShortcut() {
        return selectedShortcut;
    }

    /**
     * Adds an ActionListener. The listener will receive an action event
     * with one of the actions: ShortcutSelected (fired only when an
     * active button is pressed).
     *
     * @param   l  the ActionListener that is to be notified
     */
    public void addActionListener(ActionListener l) {
        listenerList.add(ActionListener.class, l);
    }

    /**
     * Removes an ActionListener.
     *
     * @param   l  the action listener to be removed
     */
    public void removeActionListener(ActionListener l) {
        listenerList.remove(ActionListener.class, l);
    }

    /**
     * Notifies all listeners that have registered interest for
     * notification on this event type.
     *
     * @see EventListenerList
     */
    protected void fireActionPerformed(String command) {
        // Every listener receives the same event, with this panel as its source.
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListeners(ActionListener.class);
        for (Object listener1 : listeners) {
            ((ActionListener) listener1).actionPerformed(actionEvent);
        }
    }

    public ProductSelectorPagesPanel getPagesPanel() {
        return pagesPanel;
    }

    /**
     * Scans the pages in load order and returns the first page holding an entry equal to the
     * product, together with that page's own entry object. Returns null when no page has it.
     */
    public Pair<CatalogShortcutPage, CatalogProduct> findProductButton(CatalogProduct product) {
        for (CatalogShortcutPage page : pages) {
            for (CatalogEntry catalogEntry : page.getCatalogEntries(true)) {
                if (product.equals(catalogEntry)) {
                    return new Pair<>(page, (CatalogProduct) catalogEntry);
                }
            }
        }
        return null;
    }

    /**
     * The page button is clicked first so that the chosen page's buttons are in buttonPanel. Only
     * then is the product's button looked up and flashed.
     */
    public void showProductButton(Pair<CatalogShortcutPage, CatalogProduct> pair) {
        AbstractButton shortcutPageButton = pagesPanel.getButton(pair.getFirst());
        MgWidgetUtils.flashAndClick(shortcutPageButton);
        CatalogShortcutButton productButton = findButton(pair.getSecond());
        MgWidgetUtils.flash(productButton);
    }

    /**
     * Searches only the direct children of the current buttonPanel and skips shortcuts that are
     * not catalog entries. Returns null if no button matches.
     */
    private CatalogShortcutButton findButton(CatalogProduct product) {
        for (int i = 0; i < buttonPanel.getComponentCount(); i++) {
            Component component = buttonPanel.getComponent(i);
            if (component instanceof CatalogShortcutButton) {
                CatalogShortcutButton button = (CatalogShortcutButton) component;
                if (button.getShortcut().getType() == CatalogShortcut.Type.CATALOG_ENTRY &&
                        product.equals(button.getShortcut().getCatalogEntry())) {
                    return button;
                }
            }
        }
        return null;
    }

    public void selectFirstPage() {
        // Requires at least one page, because pages.get(0) throws on an empty list.
        setPage(pages.get(0));
    }

    /**
     * Does nothing while a session is open. Otherwise it opens a new session and reattaches every
     * loaded page with update.
     */
    public void reopenSession() {
        if (session == null) {
            session = HibernateUtils.createSession();
            for (CatalogShortcutPage catalogShortcutPage : pages) {
                session.update(catalogShortcutPage);
            }
        }
    }

    @Override
    public void refreshPrices() {
        // buttonPanel is null until a page has been shown, so there is nothing to refresh before
        // then.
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
        // Maps the shortcut type to the kind of value it selects: CATALOG_ENTRY gives
        // CatalogEntry, COURSE gives Integer, and any other type gives String.
        if (getSelectedShortcut().getType() == CatalogShortcut.Type.CATALOG_ENTRY) {
            return CatalogEntry.class;
        } else if (getSelectedShortcut().getType() == CatalogShortcut.Type.COURSE) {
            return Integer.class;
        } else {
            return String.class;
        }
    }

    @Override
    public CatalogEntry getSelectedCatalogEntry(Session session) {
        CatalogShortcut selectedShortcut = getSelectedShortcut();
        if (selectedShortcut.getType() == CatalogShortcut.Type.CATALOG_ENTRY) {
            CatalogEntry selectedCatalogEntry = selectedShortcut.getCatalogEntry();
            // Categories are reloaded into the caller's session so the caller can work with them
            // there. Other entries are returned as they are.
            if (selectedCatalogEntry instanceof CatalogCategory) {
                return (CatalogEntry) HibernateUtils.loadInSession(session, (CatalogCategory) selectedCatalogEntry);
            } else {
                return selectedCatalogEntry;
            }
        } else {
            return null;
        }
    }

    @Override
    public int getSelectedCourse() {
        CatalogShortcut selectedShortcut = getSelectedShortcut();
        // Shortcuts that are not courses report course 0.
        if (selectedShortcut.getType() == CatalogShortcut.Type.COURSE) {
            return getSelectedShortcut().getCourse();
        } else {
            return 0;
        }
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
        // The tab strip goes in the bottom-left area only when the catalog is not flattened.
        // Otherwise the slot is left empty.
        return !isCatalogFlattened() ? getPagesPanel() : null;
    }

    public void modeChanged() {
    }

    public boolean isCatalogFlattened() {
        return catalogFlattened;
    }

    public void close() {
        closeSession();
    }

    /**
     * One instance serves every shortcut button. The cast assumes it is registered only on
     * CatalogShortcutButton sources.
     */
    private class ShortcutButtonActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            CatalogShortcutButton button = (CatalogShortcutButton) e.getSource();
            selectedShortcut = button.getShortcut();
            fireActionPerformed("ShortcutSelected");
        }
    }
}
