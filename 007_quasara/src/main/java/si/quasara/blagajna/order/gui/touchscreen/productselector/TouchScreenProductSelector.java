/*
 * Provides a touch-screen panel for picking catalog entries in one of three modes (shortcut pages,
 * catalog tree, name search), each backed by a lazily built selector panel that shares one
 * Hibernate session and one cached catalog. A loading label is shown first. preload() initializes
 * the remembered mode's selector, then builds the mode buttons and calls setMode, which swaps the
 * selector's components into this panel. Barcode scans, programmable-keyboard codes and selector
 * events all end up storing a selection in fields and firing an ActionEvent whose command names
 * the selection kind, which callers then read through the getters. addNotify and removeNotify
 * register and unregister the device, broadcast and timer listeners and reopen or close the
 * session.
 */
package si.quasara.blagajna.order.gui.touchscreen.productselector;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.EverySecondTimer;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.BroadcastEvent;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.data.CustomProperty;
import si.quasara.blagajna.common.util.broadcast.BroadcastListener;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.device.barcode.BarcodeScannedEvent;
import si.quasara.blagajna.device.barcode.BarcodeScanner;
import si.quasara.blagajna.device.barcode.BarcodeScannerAdapter;
import si.quasara.blagajna.device.programmablekeyboard.ProgrammableKeyboardReader;
import si.quasara.blagajna.device.programmablekeyboard.ProgrammableKeyboardReaderListener;
import si.quasara.blagajna.order.gui.touchscreen.productselector.catalog.CatalogPanel;
import si.quasara.blagajna.order.gui.touchscreen.productselector.shortcuts.CatalogShortcutsPanel;
import si.quasara.blagajna.order.gui.touchscreen.productselector.table.SearchProductSelectorPanel;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.dao.CatalogDAO;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogEntry;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.selector.data.CatalogShortcutPage;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.Pair;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgToggleButton;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.Localized;

/**
 * Panel whose centre holds the active selector's main content and whose south holds the mode
 * buttons plus the selector's optional extra components; selections are reported through
 * ActionEvents and mode switches through TouchScreenProductSelectorListener.
 */
public class TouchScreenProductSelector extends JPanel {

    private static final Logger LOG = Logger
        .getLogger(TouchScreenProductSelector.class);

    public static final boolean USE_OWN_SESSION = true;

    private JPanel bottomPanel;
    private CatalogPanel catalogPanel;
    private CatalogShortcutsPanel buttonsPanel;
    private SearchProductSelectorPanel searchPanel;
    private JComponent bottomTopPanelContent;
    private JComponent bottomLeftPanelContent;
    private JComponent mainPanelContent;
    /**
     * Filled only for modes that get a single toggle button; in the flattened layout the shortcut
     * page buttons stand in for PRODUCT_SELECTOR and are not stored here, so setMode cannot
     * preselect them.
     */
    private Map<Mode, MgToggleButton> modeToButtonMap = new HashMap<>();
    private MyBarcodeScannerListener barcodeScannerListener = new MyBarcodeScannerListener();
    private ActionListener shortcutPanelActionListener = new ShortcutPanelActionListener();
    private Runnable refreshPricesRunnable = new RefreshPricesRunnable();
    /**
     * Set by barcode scans, keyboard codes and shortcut or catalog selections before
     * "CatalogEntrySelected" is fired; callers read it through getSelectedCatalogEntry.
     */
    private CatalogEntry selectedCatalogEntry;
    private Set<CustomProperty> selectedCustomProperties;
    private int selectedCourse;
    /**
     * Holds the quantity encoded in the last scanned EAN code until getAndClearQuantityFromBarcode
     * hands it out once.
     */
    private BigDecimal selectedProductQuantityFromBarcode;
    /**
     * Null until the first setMode call made from preload().
     */
    private Mode mode;
    /**
     * Loaded lazily by getCatalog and replaced by MyBroadcastListener when catalog entries change.
     */
    private Catalog catalog;
    private BroadcastListener broadcastListener = new MyBroadcastListener();
    /**
     * Opened while the object is constructed; removeNotify closes it and sets it to null, and
     * addNotify opens a new one.
     */
    private Session session = createSessionIfNeeded();
    /**
     * Shared by all instances; guards lazy creation of the selector panels, which can happen both
     * on the preloading thread and on the event thread.
     */
    private static final Object PRELOAD_LOCK = new Object();
    private boolean isPreloaded = false;
    private JPanel modeButtons;
    private ButtonGroup modeButtonGroup;
    private MyProgrammableKeyboardReaderListener programmableKeyboardReaderListener = new MyProgrammableKeyboardReaderListener();
    /**
     * Started only when CatalogPreload is "nonblocking"; close() interrupts it if it is still
     * running.
     */
    private Thread preloadingThread;

    /**
     * Create the panel
     */
    public TouchScreenProductSelector() {
        // The 3-pixel vertical gap separates the centre content from the bottom panel added later
        // in addBottomPanel.
        super(new BorderLayout(0, 3));
        addMainPanel();
    }

    /**
     * Adds the initial content, typically loading phrase.
     */
    private void addMainPanel() {
        // The loading label stays as main content until setMode removes it and adds the selected
        // mode's content.
        mainPanelContent = createLoadingLabel();
        add(mainPanelContent);
    }

    /**
     * Adds mode buttons and top/left panels.
     */
    private void addBottomPanel() {
        createBottomPanel();
        add(bottomPanel, BorderLayout.SOUTH);
    }

    /**
     * Creates the bottom panel for buttons and top/left panels.
     */
    private void createBottomPanel() {
        createModeButtonsPanel();
        bottomPanel = new JPanel(new BorderLayout(3, 0));
        // A flattened catalog gives the mode buttons the whole centre of the bottom row, otherwise
        // they sit at the east edge beside the selector's bottom-left content; isCatalogFlattened
        // loads the catalog and throws UserException if the organization unit has none.
        bottomPanel.add(modeButtons,
            isCatalogFlattened() ? BorderLayout.CENTER : BorderLayout.EAST);
    }

    /**
     * Creates the loading label
     * 
     * @return loading label
     */
    private MgLabel createLoadingLabel() {
        MgLabel loadingLabel = new MgLabel(I18n
            .widgetI18n("TouchScreenProductSelector.LoadingLabel",
                "Loading buttons. Please wait."));
        loadingLabel.setHorizontalAlignment(MgLabel.CENTER);
        loadingLabel.setVerticalAlignment(MgLabel.CENTER);
        return loadingLabel;
    }

    /**
     * Creates session in synchronized block.
     * 
     * @return hibernate session
     */
    private Session createSessionIfNeeded() {
        // Synchronizes on this instance, the same monitor used by getCatalog, reopenSessionIfNull
        // and removeNotify.
        synchronized (this) {
            return HibernateUtils.createSession();
        }
    }

    /**
     * Creates mode buttons
     */
    private void createModeButtonsPanel() {
        modeButtonGroup = new ButtonGroup();
        modeButtons = new JPanel();
        // A flattened catalog lays the buttons out in one row of equal cells, otherwise they are
        // packed centred with no gaps.
        modeButtons.setLayout(isCatalogFlattened() ? new GridLayout(1, 0, 0, 0)
            : new FlowLayout(FlowLayout.CENTER, 0, 0));
        // Buttons are created in declaration order (PRODUCT_SELECTOR, CATALOG, SEARCH), skipping
        // modes the current workstation disables.
        for (Mode mode : Mode.values()) {
            if (!isModeEnabled(mode)) {
                continue;
            }
            createModeButton(mode);
        }
    }

    /**
     * Creates a mode button and decorates it. In case of flattened product
     * selector, uses all button pages instead of single mode button.
     * 
     * @param mode
     *            mode
     */
    private void createModeButton(Mode mode) {
        // With a flattened catalog each shortcut page button of the buttons panel becomes a
        // PRODUCT_SELECTOR mode button; this creates the buttons panel early through
        // getButtonsPanel.
        if (mode == Mode.PRODUCT_SELECTOR && isCatalogFlattened()) {
            addProductShortcutPagesButtons();
        } else {
            MgToggleButton toggleButton = new MgToggleButton();
            toggleButton.setText(mode.toLocalizedString());
            decorateAndAddButton(mode, toggleButton);
            modeToButtonMap.put(mode, toggleButton);
        }
    }

    /**
     * Adds all product shortcut pages buttons
     */
    private void addProductShortcutPagesButtons() {
        for (MgToggleButton toggleButton : getButtonsPanel().getPagesPanel()
            .getButtons()) {
            decorateAndAddButton(Mode.PRODUCT_SELECTOR, toggleButton);
        }
    }

    /**
     * Decorates the button and adds it to modeButtons
     * 
     * @param mode
     *            mode
     * @param toggleButton
     *            toggle button
     */
    private void decorateAndAddButton(final Mode mode,
            MgToggleButton toggleButton) {
        // Not focusable, so pressing a mode button leaves keyboard focus in the selector content.
        toggleButton.setFocusable(false);
        toggleButton.setMargin(new Insets(0, 6, 0, 6));
        // Each button switches to the mode captured when it was decorated; for page buttons this
        // is always PRODUCT_SELECTOR.
        toggleButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setMode(mode);
            }
        });
        modeButtons.add(toggleButton);
        // The shared ButtonGroup makes the mode buttons mutually exclusive, so at most one appears
        // selected.
        modeButtonGroup.add(toggleButton);
    }

    /**
     * Returns the session
     * 
     * @return session
     */
    private Session getSession() {
        return session;
    }

    /**
     * Returns the mode selected last time, or Catalog/Search/Shortcut based on
     * which first gets enabled.
     * 
     * @return mode
     */
    private static Mode getRememberedMode() {
        // The mode last stored by setMode in the user's internal properties wins if that mode is
        // still enabled. Example: stored "SEARCH" with search disabled and catalog enabled returns
        // CATALOG. An unknown stored name is ignored through the caught IllegalArgumentException.
        // If nothing matches, PRODUCT_SELECTOR is returned even when shortcuts are disabled.
        boolean catalogEnabled = isModeEnabled(Mode.CATALOG);
        boolean searchByNameEnabled = isModeEnabled(Mode.SEARCH);
        boolean shortcutsEnabled = isModeEnabled(Mode.PRODUCT_SELECTOR);
        Mode mode = null;
        try {
            String modeName = User.currentUser().getInternalProperties()
                .getProperty("TouchScreenProductSelector.Mode");
            if (modeName != null) {
                mode = Mode.valueOf(modeName);
            }
        } catch (IllegalArgumentException e) {
            // do nothing
        }
        if ((mode == Mode.CATALOG && !catalogEnabled)
                || (mode == Mode.PRODUCT_SELECTOR && !shortcutsEnabled)
                || (mode == Mode.SEARCH && !searchByNameEnabled)) {
            mode = null;
        }
        if (mode == null) {
            if (catalogEnabled) {
                return Mode.CATALOG;
            }
            if (searchByNameEnabled) {
                return Mode.SEARCH;
            }
            return Mode.PRODUCT_SELECTOR;
        }
        return mode;
    }

    /**
     * Overridden as a no-op, so callers cannot change this panel's focusability through this
     * setter.
     */
    @Override
    public void setFocusable(boolean focusable) {
        // do nothing
    }

    /**
     * Called when the panel joins a displayable hierarchy; it restores the session closed by an
     * earlier removeNotify and registers the listeners that removeNotify unregisters, so removing
     * and re-adding the panel keeps it working.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        reopenSessionIfNull();
        BarcodeScanner.getInstance()
            .addBarcodeScannerListener(barcodeScannerListener);
        BroadcastingSystem.getInstance().addListener(broadcastListener);
        EverySecondTimer.getInstance().addRunnable(refreshPricesRunnable);
        ProgrammableKeyboardReader.getInstance()
            .addListener(programmableKeyboardReaderListener);
    }

    /**
     * Reopens session if it is null.
     */
    private synchronized void reopenSessionIfNull() {
        // A new session is created only after closeSession has nulled the field. The catalog panel
        // is switched to it, and the cached catalog is reattached with session.update so lazy
        // loading works again; the search panel gets the catalog again only if it is the active
        // mode.
        if (session == null) {
            session = HibernateUtils.createSession();
            if (catalogPanel != null) {
                catalogPanel.setSession(session);
            }
            if (getCatalog() != null) {
                session.update(getCatalog());
                if (mode == Mode.SEARCH) {
                    searchPanel.setCatalog(getCatalog());
                }
            }
        }
    }

    /**
     * Unregisters every listener added in addNotify, then close() interrupts preloading and closes
     * the session and the search and buttons panels.
     */
    @Override
    public synchronized void removeNotify() {
        super.removeNotify();
        EverySecondTimer.getInstance().removeRunnable(refreshPricesRunnable);
        BarcodeScanner.getInstance()
            .removeBarcodeScannerListener(barcodeScannerListener);
        BroadcastingSystem.getInstance().removeListener(broadcastListener);
        ProgrammableKeyboardReader.getInstance()
            .removeListener(programmableKeyboardReaderListener);
        close();
    }

    /**
     * Nulling the field lets reopenSessionIfNull and the preload error handling detect that the
     * session was closed.
     */
    public void closeSession() {
        if (session != null) {
            session.close();
            session = null;
        }
    }

    /**
     * Sets the current mode.
     * 
     * @param mode
     *            mode
     */
    private void setMode(Mode mode) {
        // Old content is removed before the new selector is fetched, because the new selector may
        // hand back the same components, which are then added again below.
        removeChild(bottomPanel, bottomTopPanelContent);
        removeChild(bottomPanel, bottomLeftPanelContent);
        removeChild(this, mainPanelContent);
        CatalogEntrySelector catalogEntrySelector = getCatalogEntrySelector(
            mode);
        mainPanelContent = catalogEntrySelector.getMainPanelContent();
        bottomTopPanelContent = catalogEntrySelector.getBottomTopPanelContent();
        bottomLeftPanelContent = catalogEntrySelector
            .getBottomLeftPanelContent();
        // Notifies the selector that it became active before its components are added.
        catalogEntrySelector.modeChanged();
        MgToggleButton modeButton = modeToButtonMap.get(mode);
        if (modeButton != null) {
            modeButton.setSelected(true);
        }
        if (bottomTopPanelContent != null) {
            bottomPanel.add(bottomTopPanelContent, BorderLayout.NORTH);
        }
        if (bottomLeftPanelContent != null) {
            // Added without a constraint, which BorderLayout places in the bottom panel's centre.
            bottomPanel.add(bottomLeftPanelContent);
        }
        if (mainPanelContent != null) {
            add(mainPanelContent, BorderLayout.CENTER);
            // Focus goes to the first focusable component of the new content so the user can act
            // at once, for example type in the search field.
            MgWidgetUtils.focusFirstComponent(mainPanelContent);
        }
        this.mode = mode;
        // Persists the mode name so getRememberedMode picks it up on the next preload.
        User.currentUser().getInternalProperties()
            .setProperty("TouchScreenProductSelector.Mode", mode.name());
        fireModeChanged();
        // The component tree changed after display, so layout and painting must be refreshed
        // explicitly.
        revalidate();
        repaint();
    }

    /**
     * Remove child component from parent
     * 
     * @param container
     *            parent component
     * @param child
     *            child component
     */
    private void removeChild(JComponent container, JComponent child) {
        if (child != null) {
            container.remove(child);
        }
    }

    /**
     * Returns true if catalog is shown on the first level of the catalog
     * 
     * @return true if catalog is shown on the first level of the catalog,
     *         otherwise false.
     */
    private boolean isCatalogFlattened() {
        // Read from the catalog through getCatalog, so it loads the catalog on first use and
        // throws UserException when none exists.
        return getCatalog().isFlattenedInPos();
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * Returns the catalog entry selector for the specified mode.
     * 
     * @param mode
     *            mode
     * @return catalog entry selector
     */
    private CatalogEntrySelector getCatalogEntrySelector(Mode mode) {
        // The shared lock makes sure that the preloading thread and the event thread never build
        // two instances of the same panel.
        synchronized (PRELOAD_LOCK) {
            switch (mode) {
            case CATALOG:
                return getCatalogPanel();
            case SEARCH:
                return getSearchPanel();
            // PRODUCT_SELECTOR, the only remaining constant, lands here.
            default:
                return getButtonsPanel();
            }
        }
    }

    /**
     * Lazyly creates and returns the catalog panel.
     * 
     * @return catalog panel.
     */
    private CatalogPanel getCatalogPanel() {
        if (catalogPanel == null) {
            catalogPanel = new CatalogPanel(getCatalog());
            // The catalog panel uses this selector's session; reopenSessionIfNull replaces it when
            // the session is reopened.
            catalogPanel.setSession(session);
            // Two listeners: the shared one turns selections into this panel's events, and
            // CatalogPanelActionListener updates the mode buttons during category navigation.
            catalogPanel.addActionListener(shortcutPanelActionListener);
            catalogPanel.addActionListener(new CatalogPanelActionListener());
        }
        return catalogPanel;
    }

    /**
     * Lazyly creates and returns the buttons panel.
     * 
     * @return buttons panel.
     */
    private CatalogShortcutsPanel getButtonsPanel() {
        if (buttonsPanel == null) {
            buttonsPanel = new CatalogShortcutsPanel(isCatalogFlattened());
            buttonsPanel.addActionListener(shortcutPanelActionListener);
        }
        return buttonsPanel;
    }

    /**
     * Lazyly creates and returns the search panel, otherwise refreshes its
     * catalog.
     * 
     * @return search panel.
     */
    private SearchProductSelectorPanel getSearchPanel() {
        if (searchPanel == null) {
            searchPanel = new SearchProductSelectorPanel(isCatalogFlattened());
            searchPanel.addActionListener(new SearchPanelActionListener());
        } else {
            // A reused search panel gets the catalog again, since MyBroadcastListener may have
            // reloaded it in the meantime.
            searchPanel.setCatalog(getCatalog());
        }
        return searchPanel;
    }

    /**
     * Returns last selected catalog entry.
     * 
     * @return last selected catalog entry or null if no catalog entry is
     *         selected.
     */
    public CatalogEntry getSelectedCatalogEntry() {
        return selectedCatalogEntry;
    }

    /**
     * Returns last selected product type
     * 
     * @return last selected product type or null if no product type is selected
     */
    public ProductType getSelectedProductType() {
        // Reads the product type from the search panel using this selector's session.
        return searchPanel.getSelectedProductType(session);
    }

    /**
     * Returns last selected product quantity, and clears the quantity.
     * 
     * @return last selected product quantity, or null if no quantity is
     *         selected
     */
    public BigDecimal getAndClearQuantityFromBarcode() {
        BigDecimal quantity = selectedProductQuantityFromBarcode;
        // Clearing here means the value is returned once, so a later selection without a barcode
        // gets null.
        selectedProductQuantityFromBarcode = null;
        return quantity;
    }

    /**
     * Returns last selected custom properties.
     * 
     * @return last selected custom properties or null if no custom
     *         properties are selected.
     */
    public Set<CustomProperty> getSelectedCustomProperties() {
        return selectedCustomProperties;
    }

    /**
     * Returns last selected course.
     * 
     * @return last selected course.
     */
    public int getSelectedCourse() {
        return selectedCourse;
    }

    /**
     * Adds action listener
     * 
     * @param actionListener
     *            action listener
     */
    public void addActionListener(ActionListener actionListener) {
        // Uses the EventListenerList inherited from JComponent, shared with the
        // TouchScreenProductSelectorListener registrations.
        listenerList.add(ActionListener.class, actionListener);
    }

    /**
     * Removes action listener
     * 
     * @param actionListener
     *            action listener
     */
    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Fires action event
     * 
     * @param actionCommand
     *            action command
     */
    protected void fireActionPerformed(String actionCommand) {
        // The event's source is this selector, whatever component triggered the selection;
        // listeners are called synchronously on the caller's thread.
        ActionEvent actionEvent = new ActionEvent(this,
            ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList
            .getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    /**
     * Returns focusable component
     * 
     * @return focusable component
     */
    public Component getFocusableComponent() {
        // Only search mode exposes a component for focus; the other modes return null.
        if (mode == Mode.SEARCH) {
            return searchPanel.getFocusableComponent();
        }
        return null;
    }

    /**
     * Returns the catalog fetched for current organization unit
     * 
     * @return catalog
     */
    private synchronized Catalog getCatalog() {
        if (catalog == null) {
            // Looked up for the current organization unit using this selector's session and cached
            // until MyBroadcastListener replaces it.
            catalog = CatalogDAO.getInstance(getSession())
                .find(Party.currentOrganizationUnit());
            if (catalog == null) {
                throw new UserException(I18n.i18n(
                    "TouchScreenProductSelector.CatalogNullException",
                    "No catalog is set for your organization unit"));
            }
        }
        return catalog;
    }

    /**
     * Preloads the catalog entry selector in the remembered mode.
     * 
     */
    public void preload() {
        // The CatalogPreload setting defaults to "nonblocking"; any value other than "blocking" or
        // "nonblocking" preloads nothing and leaves the loading label in place.
        String preloadOption = Configuration.getProperty("CatalogPreload",
            "nonblocking");
        if ("blocking".equals(preloadOption)) {
            // "blocking" does all the work in a later event-thread task, so the interface is busy
            // until the selector is initialized.
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    preloadCatalogEntrySelector(getRememberedMode());
                    isPreloaded = true;
                    addBottomPanel();
                    // getRememberedMode is evaluated again here; it gives the same result unless
                    // the user's properties or the workstation flags changed in between.
                    setMode(getRememberedMode());
                }
            });
        } else if ("nonblocking".equals(preloadOption)) {
            preloadingThread = new Thread() {
                @Override
                public void run() {
                    try {
                        // The slow initialization runs on the background thread, and only the
                        // Swing changes are posted to the event thread.
                        preloadCatalogEntrySelector(getRememberedMode());
                        EventQueue.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    addBottomPanel();
                                    setMode(getRememberedMode());
                                } catch (RuntimeException ex) {
                                    // rethrow only while the session is
                                    // still open
                                    if (session != null && session.isOpen()) {
                                        throw ex;
                                    }

                                }
                            }
                        });
                    } catch (Exception ex) {
                        // Thread.interrupted also clears the flag; failures caused by close()
                        // interrupting the thread are not logged, and any other failure is.
                        if (!Thread.interrupted()) {
                            LOG.warn("Exception while preloading", ex);
                        }
                    }
                    isPreloaded = true;
                }
            };
            preloadingThread.start();
        }
    }

    /**
     * Preloads the specified catalog entry selector
     * 
     * @param mode
     *            mode
     * @return catalog entry selector
     */
    private CatalogEntrySelector preloadCatalogEntrySelector(Mode mode) {
        CatalogEntrySelector catalogEntrySelector = getCatalogEntrySelector(
            mode);
        // initialize does the selector's loading work; callers run it either on the event thread
        // or on the preloading thread.
        catalogEntrySelector.initialize();
        return catalogEntrySelector;
    }

    /**
     * Returns the current category or null.
     * 
     * @return current category
     */
    public CatalogEntry getCurrentCategory() {
        // Only catalog mode has a current category; every other mode answers null.
        switch (mode) {
        case CATALOG:
            return catalogPanel.getCurrentCategory();
        default:
            return null;
        }
    }

    /**
     * Adds touch screen product selector listener.
     * 
     * @param listener
     *            listener
     */
    public void addTouchScreenProductSelectorListener(
            TouchScreenProductSelectorListener listener) {
        listenerList.add(TouchScreenProductSelectorListener.class, listener);
    }

    /**
     * Removes touch screen product selector listener.
     * 
     * @param listener
     *            listener
     */
    public void removeTouchScreenProductSelectorListener(
            TouchScreenProductSelectorListener listener) {
        listenerList.remove(TouchScreenProductSelectorListener.class, listener);
    }

    /**
     * Fires mode changed event.
     */
    protected void fireModeChanged() {
        // Called at the end of setMode, after the new content is in place and the mode field is
        // updated.
        for (TouchScreenProductSelectorListener listener : listenerList
            .getListeners(TouchScreenProductSelectorListener.class)) {
            listener.modeChanged();
        }
    }

    /**
     * Stops preloading and closes the session and the panels.
     */
    public void close() {
        // Interrupting lets the preloading thread stop without logging its failure.
        if (preloadingThread != null && preloadingThread.isAlive()) {
            preloadingThread.interrupt();
        }
        closeSession();
        if (searchPanel != null) {
            searchPanel.close();
        }
        if (buttonsPanel != null) {
            buttonsPanel.close();
        }
    }

    /**
     * Listener for barcode
     */
    private class MyBarcodeScannerListener extends BarcodeScannerAdapter {

        @Override
        public void barcodeScanned(BarcodeScannedEvent event) {
            // Scans are ignored when no user is logged in or the panel is not on screen.
            if (User.currentUser().isNull()) {
                return;
            }
            if (!isShowing()) {
                return;
            }
            // The scanned code is looked up in the cached catalog. The entry field is assigned
            // before the check, so an unrecognized barcode leaves it null and then throws
            // UserException with the barcode in the message.
            CatalogProduct scannedCatalogProduct = getCatalog()
                .findProductByBarcode(event.getBarcode());
            selectedCatalogEntry = scannedCatalogProduct;
            if (selectedCatalogEntry == null) {
                throw new UserException(
                    I18n.i18n(
                        "TouchScreenProductSelector.UnrecognizedBarcode",
                        "Unrecognized barcode: {0}",
                        new Object[] { event.getBarcode() }));
            }
            // EAN codes can carry an amount; the extracted quantity is kept for
            // getAndClearQuantityFromBarcode.
            selectedProductQuantityFromBarcode = scannedCatalogProduct
                .extractQuantityAmountFromEanCode(event.getBarcode());
            fireActionPerformed("CatalogEntrySelected");
        }
    }

    /**
     * Listener for events located in component of CatalogEntrySelector.
     * 
     */
    private class ShortcutPanelActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Only selection commands are handled; everything else the selectors fire is ignored.
            if (!"CatalogEntrySelected".equals(e.getActionCommand())
                    && !"ShortcutSelected".equals(e.getActionCommand())) {
                return;
            }
            // The event source must be a CatalogEntrySelector. Its selection type picks the
            // branch: CatalogEntry, CustomProperty or Integer (a course).
            CatalogEntrySelector catalogEntrySelector = (CatalogEntrySelector) e
                .getSource();
            if (catalogEntrySelector.getSelectionType()
                .equals(CatalogEntry.class)) {
                // The entry is resolved in this selector's session. A deleted entry throws
                // UserException, and a category navigates instead of reporting a product.
                selectedCatalogEntry = catalogEntrySelector
                    .getSelectedCatalogEntry(session);
                if (selectedCatalogEntry != null
                        && selectedCatalogEntry.isDeleted()) {
                    throw new UserException(I18n
                        .i18n("TouchScreenProductSelector.ProductOnShortcutDeleted",
                            "Product or category for this shortcut is deleted. Please edit your shortcuts."));
                }
                if (selectedCatalogEntry instanceof CatalogCategory) {
                    showCategory((CatalogCategory) selectedCatalogEntry);
                } else {
                    fireActionPerformed("CatalogEntrySelected");
                }
            } else if (catalogEntrySelector.getSelectionType()
                .equals(CustomProperty.class)) {
                selectedCustomProperties = catalogEntrySelector
                    .getSelectedCustomProperties();
                fireActionPerformed("CustomPropertiesSelected");
            } else if (catalogEntrySelector.getSelectionType()
                .equals(Integer.class)) {
                selectedCourse = catalogEntrySelector.getSelectedCourse();
                fireActionPerformed("CourseSelected");
            }
        }
    }

    /**
     * Switches to catalog mode first, so the catalog panel exists and is displayed, then opens the
     * category inside it.
     */
    private void showCategory(CatalogCategory catalogCategory) {
        setMode(Mode.CATALOG);
        catalogPanel.setCategory(catalogCategory);
    }

    /**
     * Mode for catalog entry selector
     * 
     */
    public enum Mode implements Localized {

        /**
         * Shows catalog shortcuts.
         */
        PRODUCT_SELECTOR,

        /**
         * Shows catalog panel.
         */
        CATALOG,

        
        /**
         * Search by name
         */
        SEARCH;

        @Override
        public String toLocalizedString() {
            return I18n.i18n("Mode." + name());
        }

        /**
         * Cycles through the constants in declaration order; for example SEARCH (ordinal 2) gives
         * (2 + 1) % 3 = 0, which is PRODUCT_SELECTOR.
         */
        public Mode getNextMode() {
            Mode[] modes = Mode.values();
            return modes[(ordinal() + 1) % modes.length];
        }
    }

    /**
     * Runnable for refreshing prices
     */
    private class RefreshPricesRunnable implements Runnable {

        /**
         * Registered with EverySecondTimer in addNotify, so this runs once a second while the
         * panel is in a displayable hierarchy.
         */
        @Override
        public void run() {
            try {
                // Panels not created yet are null and skipped. A HibernateException is logged and
                // also skips the remaining panels until the next tick.
                for (CatalogEntrySelector selector : Arrays
                    .<CatalogEntrySelector> asList(catalogPanel,
                        buttonsPanel, searchPanel)) {
                    if (selector != null) {
                        selector.refreshPrices();
                    }
                }
            } catch (HibernateException e) {
                LOG.warn("Could not refresh prices", e);
            }
        }
    }

    /**
     * Listener of catalog notifications
     */
    private class MyBroadcastListener implements BroadcastListener {

        @Override
        public void eventReceived(BroadcastEvent event) {
            if (User.currentUser().isNull()) {
                return;
            }
            // A changed catalog entry reloads the catalog into the session and drops the catalog
            // panel; getCatalogPanel builds a fresh one on the next access, at once if catalog
            // mode is showing.
            if (isModeEnabled(Mode.CATALOG)
                    && event.getType() == BroadcastEventType.CATALOG_ENTRY_UPDATED) {
                catalog = HibernateUtils.reloadInSession(getSession(),
                    getCatalog());
                catalogPanel = null;
                if (mode == Mode.CATALOG) {
                    setMode(mode);
                }
            }
            // CATALOG_ENTRY_UPDATED can run both blocks. Shortcut changes refresh the workstation,
            // then close and drop the buttons panel so it is rebuilt on the next access.
            if (isModeEnabled(Mode.PRODUCT_SELECTOR)
                    && (event
                        .getType() == BroadcastEventType.CATALOG_ENTRY_UPDATED
                            || event
                                .getType() == BroadcastEventType.CATALOG_SHORTCUT_PAGE_UPDATED)) {
                Globals.getInstance().refreshWorkstation();
                if (buttonsPanel != null) {
                    buttonsPanel.close();
                }
                buttonsPanel = null;
                if (mode == Mode.PRODUCT_SELECTOR) {
                    setMode(mode);
                }
            }
        }
    }

    /**
     * Listener for events located in search panel.
     * 
     */
    private class SearchPanelActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Catalog entry selections from the search panel go through the shared selection
            // handling with the search panel as source; product type selections are passed on as
            // they are.
            if ("CatalogEntrySelected".equals(e.getActionCommand())) {
                shortcutPanelActionListener.actionPerformed(e);
            } else if ("ProductTypeSelected".equals(e.getActionCommand())) {
                fireActionPerformed("ProductTypeSelected");
            } else if ("ShowButton".equals(e.getActionCommand())) {
                // "ShowButton" locates the selected product's button: first on a shortcut page if
                // shortcuts are enabled, otherwise in the catalog panel. If the workstation
                // enables neither, a UserException is thrown.
                final CatalogProduct product = (CatalogProduct) searchPanel
                    .getSelectedCatalogEntry(session);
                final Pair<CatalogShortcutPage, CatalogProduct> pair;
                if (Workstation.currentWorkstation().isEnableShortcuts()) {
                    CatalogShortcutsPanel buttonsPanel = getButtonsPanel();
                    buttonsPanel.reopenSession();
                    pair = buttonsPanel.findProductButton(product);
                } else {
                    pair = null;
                }
                if (pair == null) {
                    if (!Workstation.currentWorkstation().isEnableCatalog()) {
                        throw new UserException(I18n.i18n(
                            "TouchScreenProductSelector.NoQuickButtonForProduct",
                            "There is no quick button for the selected product!"));
                    }
                    // Runs on a new thread: it flashes and clicks the catalog mode button so
                    // catalog mode is entered, then asks the catalog panel to show the product;
                    // failures are only logged.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                MgWidgetUtils.flashAndClick((AbstractButton)
                                    modeToButtonMap.get(Mode.CATALOG));
                                catalogPanel.findAndShowProductButton(product);
                            } catch (Exception ex) {
                                LOG.warn("Exception in background "
                                        + "thread while showing button.", ex);
                            }
                        }
                    }.start();
                } else {
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                buttonsPanel.showProductButton(pair);
                            } catch (Exception ex) {
                                LOG.warn("Exception in background "
                                        + "thread while showing button.", ex);
                            }
                        }
                    }.start();
                }
            }
        }
    }

    /**
     * Listener for events located in component of the CatalogPanel.
     * 
     */
    private class CatalogPanelActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // In the flattened layout the top-level categories are the mode buttons, so entering a
            // sub-category (one with a parent) clears the button selection.
            if ("CategorySelected".equals(e.getActionCommand())
                    && isCatalogFlattened() && catalogPanel
                        .getSelectedCategory().getParentCategory() != null) {
                modeButtonGroup.clearSelection();
            }
        }
    }

    /**
     * Listener for events fired by the programmable keyboard reader
     * 
     */
    private class MyProgrammableKeyboardReaderListener
            implements ProgrammableKeyboardReaderListener {

        @Override
        public void keyPressed(String code) {
            if (User.currentUser().isNull()) {
                return;
            }
            if (!isShowing()) {
                return;
            }
            // A key code is first checked as a category code, which navigates; otherwise it is
            // resolved as a product code, and an unknown code throws UserException.
            CatalogCategory category = getCatalog().findCategoryByCode(code);
            if (category != null) {
                showCategory(category);
            } else {
                selectedCatalogEntry = getCatalog().findProductByCode(code);
                if (selectedCatalogEntry == null) {
                    throw new UserException(I18n.i18n(
                        "TouchScreenProductSelector.UnrecognizedCode",
                        "Unrecognized product code: {0}",
                        new Object[] { code }));
                }
                fireActionPerformed("CatalogEntrySelected");
            }
        }
    }

    /**
     * Each mode is enabled by a flag on the current workstation; the default branch is not reached
     * by the three current constants.
     */
    private static boolean isModeEnabled(Mode mode) {
        switch (mode) {
        case PRODUCT_SELECTOR:
            return Workstation.currentWorkstation().isEnableShortcuts();
        case CATALOG:
            return Workstation.currentWorkstation().isEnableCatalog();
        case SEARCH:
            return Workstation.currentWorkstation().isEnableSearch();
        default:
            return false;
        }
    }

}
