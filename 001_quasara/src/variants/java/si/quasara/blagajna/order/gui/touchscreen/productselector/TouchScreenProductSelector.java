/*
 * A Swing panel for a touch-screen till that lets the user pick a catalog entry, a course or a
 * product type in one of three modes: browsing the catalog, pressing shortcut buttons, or
 * searching. It first shows only a loading label; preload() builds the remembered mode's selector
 * on a background thread and then, on the event thread, adds the bottom bar of mode buttons and
 * switches to that mode. setMode swaps the active selector's main, bottom-top and bottom-left
 * components in and saves the mode in the current user's internal properties. Selections from
 * child panels, barcode scans and broadcast updates become selection state, which is passed on to
 * registered ActionListeners as "CatalogEntrySelected", "CourseSelected" or "ProductTypeSelected".
 * The panel has its own Hibernate session: addNotify reopens it if it was closed, and removeNotify
 * closes it through close().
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

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;

import si.quasara.blagajna.common.EverySecondTimer;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.BroadcastEvent;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.util.broadcast.BroadcastListener;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.device.barcode.BarcodeScannedEvent;
import si.quasara.blagajna.device.barcode.BarcodeScanner;
import si.quasara.blagajna.device.barcode.BarcodeScannerAdapter;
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
 * Display that is used on touch screen to allow selection of i.e. catalog product or course.
 */
public class TouchScreenProductSelector extends JPanel {
	/**
	 * Used for warnings raised on the preloading thread, on the button-showing threads and during
	 * the per-second price refresh.
	 */
	private static final Logger LOG = Logger.getLogger(TouchScreenProductSelector.class);
	
	/**
	 * If true, this selector keeps its own Hibernate session.
	 */
	public static final boolean USE_OWN_SESSION = true;
	
	/**
	 * Created only in the event-thread step of preload(), so it is null until that step runs; it
	 * holds the mode buttons plus the active selector's bottom components.
	 */
	private JPanel bottomPanel;
	private CatalogPanel catalogPanel;
	private CatalogShortcutsPanel buttonsPanel;
	private SearchProductSelectorPanel searchPanel;
	/**
	 * These three fields hold the components setMode last installed, so the next setMode call can
	 * remove them before adding the new selector's components.
	 */
	private JComponent bottomTopPanelContent;
	private JComponent bottomLeftPanelContent;
	private JComponent mainPanelContent;
	/**
	 * Only buttons made by the non-flattened branch of createModeButton are stored here, so in a
	 * flattened catalog PRODUCT_SELECTOR has no entry.
	 */
	private Map<Mode, MgToggleButton> modeToButtonMap = new HashMap<Mode, MgToggleButton>();
	private MyBarcodeScannerListener barcodeScannerListener = new MyBarcodeScannerListener();
	private ActionListener shortcutPanelActionListener = new ShortcutPanelActionListener();
	private Runnable refreshPricesRunnable = new RefreshPricesRunnable();
	
	/**
	 * Set by barcode scans and by catalog or shortcut selections; listeners read it after
	 * "CatalogEntrySelected" is fired.
	 */
	private CatalogEntry selectedCatalogEntry;
	private int selectedCourse;
	/**
	 * Quantity parsed from the last scanned barcode; getAndClearQuantityFromBarcode hands it out
	 * only once.
	 */
	private BigDecimal selectedProductQuantityFromBarcode;
	
	/**
	 * The mode currently in use.
	 */
	private Mode mode;
	
	/**
	 * Loaded lazily by getCatalog and replaced with a reloaded instance when a
	 * CATALOG_ENTRY_UPDATED broadcast arrives.
	 */
	private Catalog catalog;

	/** 
	 * Passive listener that refreshes data in panels when catalog entries or
	 * shortcut pages are updated.
	 */
	private BroadcastListener broadcastListener = new MyBroadcastListener();

	/**
	 * If {@link #USE_OWN_SESSION} is true, we use this session for all catalog entries.
	 */
	private Session session = createSessionIfNeeded();
	
	/**
	 * Static, so it is shared by all instances; it serializes getCatalogEntrySelector between the
	 * preloading thread and the event thread so both cannot create the same lazily built panel at
	 * once.
	 */
	private final static Object PRELOAD_LOCK = new Object();
	
	/**
	 * Set to true when the preloading thread ends, whether preloading succeeded or failed.
	 */
	private boolean isPreloaded = false;

	private JPanel modeButtons;

	/**
	 * Groups the mode toggle buttons so that at most one of them is selected.
	 */
	private ButtonGroup modeButtonGroup;

	/**
	 * Kept so close() can interrupt preloading that is still running.
	 */
	private Thread preloadingThread;
	
	
	/**
	 * Shows only the loading label; the bottom panel and the real content appear after preload()
	 * has finished.
	 */
	public TouchScreenProductSelector() {
		// The 3-pixel vertical gap separates the main content from the bottom panel.
		super(new BorderLayout(0, 3));
		addMainPanel();
	}
	
	private void addMainPanel() {
		// The loading label becomes mainPanelContent so the first setMode call removes it along
		// with any other old content.
		mainPanelContent = createLoadingLabel();
		add(mainPanelContent);
	}
	
	private void addBottomPanel() {
		createBottomPanel();
		add(bottomPanel, BorderLayout.SOUTH);
	}
	
	private void createBottomPanel() {
		createModeButtonsPanel();
		
		bottomPanel = new JPanel(new BorderLayout(3, 0));
		// In a flattened catalog the buttons fill the centre; otherwise they sit at the east edge,
		// which leaves the centre for bottom-left content that setMode adds with the default
		// constraint.
		bottomPanel.add(modeButtons, isCatalogFlattened() ? BorderLayout.CENTER : BorderLayout.EAST);
	}
	
	private MgLabel createLoadingLabel() {
		MgLabel loadingLabel = new MgLabel(I18n.widgetI18n("TouchScreenProductSelector.LoadingLabel",
				"Loading buttons. Please wait."));
		loadingLabel.setHorizontalAlignment(SwingConstants.CENTER);
		loadingLabel.setVerticalAlignment(SwingConstants.CENTER);
		return loadingLabel;
	}
	
	/**
	 * Called from the field initializer, so it runs before the constructor body; it returns null
	 * when USE_OWN_SESSION is false.
	 */
	private Session createSessionIfNeeded() {
		synchronized (this) {
			return USE_OWN_SESSION ? HibernateUtils.createSession() : null;
		}
	}
	
	private void createModeButtonsPanel() {
		modeButtonGroup = new ButtonGroup();
		modeButtons = new JPanel();
		// GridLayout(1, 0) puts every button in a single row of equal-width cells; FlowLayout
		// centres buttons at their natural size with no gaps.
		modeButtons.setLayout(isCatalogFlattened() ? 
				new GridLayout(1, 0, 0, 0) : new FlowLayout(FlowLayout.CENTER, 0, 0));
		
		// Buttons appear in enum order PRODUCT_SELECTOR, CATALOG, SEARCH, and modes disabled on
		// the workstation are skipped.
		for (Mode candidate : Mode.values()) {
			if (isModeEnabled(candidate)) {
				createModeButton(candidate);
			}
		}
	}

	/**
	 * Adds a button for the mode. If the catalog is flattened in POS, adds buttons for the product shortcut
	 * pages instead of a single shortcut mode button.
	 *
	 * @param mode mode to add a button for
	 */
	private void createModeButton(Mode mode) {
        // getButtonsPanel creates the shortcuts panel here, before any mode is selected, because
        // the page buttons come from it.
        if (mode == Mode.PRODUCT_SELECTOR && isCatalogFlattened()) {
			addProductShortcutPagesButtons();
        } else {
            MgToggleButton toggleButton = new MgToggleButton();
            toggleButton.setText(mode.toLocalizedString());
            decorateAndAddButton(mode, toggleButton);
            modeToButtonMap.put(mode, toggleButton);
        }
    }

	private void addProductShortcutPagesButtons() {
		// Each shortcut page button gets the same mode-switching listener, so pressing any page
		// button switches to PRODUCT_SELECTOR.
		for (MgToggleButton toggleButton : getButtonsPanel().getPagesPanel().getButtons()) {
			decorateAndAddButton(Mode.PRODUCT_SELECTOR, toggleButton);
		}
	}

	private void decorateAndAddButton(final Mode mode, MgToggleButton toggleButton) {
		// Not focusable, so pressing a mode button does not take keyboard focus away from the
		// content.
		toggleButton.setFocusable(false);
		toggleButton.setMargin(new Insets(0, 6, 0, 6));
		toggleButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setMode(mode);
			}
		});
		modeButtons.add(toggleButton);
		modeButtonGroup.add(toggleButton);
	}
	
	private Session getSession() {
		return session;
	}

	/**
	 * Reads the mode name saved by setMode; an unknown name makes Mode.valueOf throw
	 * IllegalArgumentException, which is caught and leaves the mode null. A remembered mode that
	 * is now disabled is dropped. The fallback is CATALOG if enabled, else SEARCH if enabled, else
	 * PRODUCT_SELECTOR, which is chosen even when it is disabled. For example, a stored "SEARCH"
	 * with search disabled and catalog enabled gives CATALOG.
	 */
	private static Mode getRememberedMode() {
		boolean catalogEnabled = isModeEnabled(Mode.CATALOG);
		boolean searchByNameEnabled = isModeEnabled(Mode.SEARCH);
		boolean shortcutsEnabled = isModeEnabled(Mode.PRODUCT_SELECTOR);

		Mode mode = null;
		
		try {
			String modeName = User.currentUser().getInternalProperties().getProperty(
					"TouchScreenProductSelector.Mode");
			if (modeName != null) {
				mode = Mode.valueOf(modeName);
			}
		} catch (IllegalArgumentException ex) {
			// Ignored - stick to defaults
		}
		
		if ((mode == Mode.CATALOG && !catalogEnabled) || 
				(mode == Mode.PRODUCT_SELECTOR && !shortcutsEnabled) ||
				(mode == Mode.SEARCH && !searchByNameEnabled)) {
			mode = null;
		}
		
		if (mode == null) {
			return ((catalogEnabled)                  ? Mode.CATALOG : 
				   ((searchByNameEnabled)             ? Mode.SEARCH :
				                                        Mode.PRODUCT_SELECTOR));
		} else {
			return mode;
		}
	}
	
	/**
	 * Ignores every call, so this panel's focusability never changes through this method.
	 */
	@Override
	public void setFocusable(boolean focusable) {
		// Do not set focusable to true.
	}

    /**
     * Each time the panel is attached, this reopens a session closed by an earlier removeNotify
     * and registers with the barcode scanner, the broadcasting system and the one-second timer;
     * removeNotify reverses all three registrations.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        
        reopenSessionIfNull();
        
        BarcodeScanner.getInstance().addBarcodeScannerListener(barcodeScannerListener);
        BroadcastingSystem.getInstance().addListener(broadcastListener);
        EverySecondTimer.getInstance().addRunnable(refreshPricesRunnable);
    }

    /**
     * After a remove-then-add cycle the session is null, so a new one is opened and given to the
     * catalog panel. The cached catalog is reattached with session.update so later loads go
     * through the new session, and in SEARCH mode the search panel gets the catalog again.
     */
    private synchronized void reopenSessionIfNull() {
        if (USE_OWN_SESSION) {
            if (session == null) {
                session = HibernateUtils.createSession();
                if (catalogPanel != null) {
                    catalogPanel.setSession(session);
                }

                // If no catalog is cached yet, getCatalog loads it through the new session and
                // throws UserException when the organization unit has none.
                if (getCatalog() != null) {
                    session.update(getCatalog());

                    if (mode == Mode.SEARCH) {
                        searchPanel.setCatalog(getCatalog());
                    }
                }
            }
        }
    }
    
    /**
     * Unregisters from the timer, scanner and broadcasts, then close() interrupts preloading,
     * closes the session and closes the search and shortcuts panels.
     */
    @Override
    public synchronized void removeNotify() {
        super.removeNotify();
        
        EverySecondTimer.getInstance().removeRunnable(refreshPricesRunnable);
        BarcodeScanner.getInstance().removeBarcodeScannerListener(barcodeScannerListener);
        BroadcastingSystem.getInstance().removeListener(broadcastListener);

        close();
    }
    
    
    public void closeSession() {
        if (session != null) {
            // The field is set to null after closing so that reopenSessionIfNull and the check in
            // preload can tell the session is gone.
            session.close();
            session = null;
        }
    }
    
    /**
     * The order is: remove the old components, get or lazily create the selector, read its three
     * components, tell it the mode changed, select the button, add the new components, then record
     * and save the mode and notify listeners.
     */
    private void setMode(Mode mode) {
        removeChild(bottomPanel, bottomTopPanelContent);
        removeChild(bottomPanel, bottomLeftPanelContent);
        removeChild(this, mainPanelContent);

        CatalogEntrySelector catalogEntrySelector = getCatalogEntrySelector(mode);

        mainPanelContent = catalogEntrySelector.getMainPanelContent();
        bottomTopPanelContent = catalogEntrySelector.getBottomTopPanelContent();
        bottomLeftPanelContent = catalogEntrySelector.getBottomLeftPanelContent();

        // When getting main panel contents, the class should prepare for displaying
        catalogEntrySelector.modeChanged();

        // Null for PRODUCT_SELECTOR in a flattened catalog, where no single button stands for that
        // mode.
        MgToggleButton modeButton = modeToButtonMap.get(mode);
        if (modeButton != null) {
            modeButton.setSelected(true);
        }

        if (bottomTopPanelContent != null) {
            bottomPanel.add(bottomTopPanelContent, BorderLayout.NORTH);
        }
        if (bottomLeftPanelContent != null) {
            // Added without a constraint, so BorderLayout places it in the centre.
            bottomPanel.add(bottomLeftPanelContent);
        }
        if (mainPanelContent != null) {
            add(mainPanelContent, BorderLayout.CENTER);
            // If any component is focusable, focus it.
            MgWidgetUtils.focusFirstComponent(mainPanelContent);
        }

        this.mode = mode;
        // Saved so that getRememberedMode restores this mode next time.
        User.currentUser().getInternalProperties().setProperty("TouchScreenProductSelector.Mode", mode.name());
        // Fired after the field is updated, so listeners that call getMode see the new mode.
        fireModeChanged();

        // Children of a container that is already displayed were swapped, so layout and painting
        // must be redone.
        revalidate();
        repaint();
    }
	
	private void removeChild(JComponent container, JComponent child) {
		if (child != null) {
			container.remove(child);
		}
	}

	/**
	 * Goes through getCatalog, so it can load the catalog and throw UserException.
	 */
	private boolean isCatalogFlattened() {
		return getCatalog().isFlattenedInPos();
	}
	
	public Mode getMode() {
		return mode;
	}

	/**
	 * The default branch covers PRODUCT_SELECTOR.
	 */
	private CatalogEntrySelector getCatalogEntrySelector(Mode mode) {
		synchronized(PRELOAD_LOCK) {
			switch (mode) {
			case CATALOG:
				return getCatalogPanel();
			case SEARCH:
				return getSearchPanel();
			default:
				return getButtonsPanel();
			}
		}
	}
	
	/**
	 * Built lazily and set back to null by the broadcast listener after a catalog update, so the
	 * next call builds a panel for the reloaded catalog.
	 */
	private CatalogPanel getCatalogPanel() {
		if (catalogPanel == null) {
			catalogPanel = new CatalogPanel(getCatalog());
			if (USE_OWN_SESSION) {
				catalogPanel.setSession(session);
			}
			catalogPanel.addActionListener(shortcutPanelActionListener);
			// Registered after the selection listener; it only adjusts mode-button selection for
			// subcategories.
			catalogPanel.addActionListener(new CatalogPanelActionListener());
		}
		
		return catalogPanel;
	}
	
	private CatalogShortcutsPanel getButtonsPanel() {
		if (buttonsPanel == null) {
			buttonsPanel = new CatalogShortcutsPanel(isCatalogFlattened());
            buttonsPanel.addActionListener(shortcutPanelActionListener);
		}
		return buttonsPanel;
	}
	
	/**
	 * On later calls the current catalog is passed in again, so the panel sees an instance
	 * reloaded after a broadcast.
	 */
	private SearchProductSelectorPanel getSearchPanel() {
		if (searchPanel == null) {
			searchPanel = new SearchProductSelectorPanel(isCatalogFlattened());
			searchPanel.addActionListener(new SearchPanelActionListener());
		} else {
			searchPanel.setCatalog(getCatalog());
		}
		return searchPanel;
	}
	
	public CatalogEntry getSelectedCatalogEntry() {
		return selectedCatalogEntry;
	}
	
	public ProductType getSelectedProductType() {
		// Uses this selector's own session to resolve the search panel's selection.
		return searchPanel.getSelectedProductType(session);
	}
	
	/**
	 * Returns the quantity taken from the last scanned barcode and clears it.
	 * @return The quantity entered as part of barcode, null if none was entered
	 */
	public BigDecimal getAndClearQuantityFromBarcode() {
		// Cleared on read so that a quantity from one scan is not applied to a later selection.
		BigDecimal quantity = selectedProductQuantityFromBarcode;
		selectedProductQuantityFromBarcode = null;
		return quantity;
	}
	
	public int getSelectedCourse() {
		return selectedCourse;
	}
	
	public void addActionListener(ActionListener actionListener) {
		// listenerList is inherited from JComponent and also holds the
		// TouchScreenProductSelectorListener instances.
		listenerList.add(ActionListener.class, actionListener);
	}
	
	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}
	
	/**
	 * Listeners are called synchronously on the calling thread, which may be the barcode or
	 * broadcast callback thread.
	 */
	protected void fireActionPerformed(String actionCommand) {
		ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(actionEvent);
		}
	}

	/**
	 * @return Whatever component makes sense to put focus on, if any.
	 */
	public Component getFocusableComponent() {
		// Only search mode offers a component to focus.
		if (mode == Mode.SEARCH) {
			return searchPanel.getFocusableComponent();
		} else {
			return null;
		}
	}

	/**
	 * Synchronized because both the preloading thread and the event thread call it. The first call
	 * looks up the current organization unit's catalog through this selector's session, caches it,
	 * and throws UserException if there is none.
	 */
	private synchronized Catalog getCatalog() {
		if (catalog == null) {
			catalog = CatalogDAO.getInstance(getSession()).find(Party.currentOrganizationUnit());
			if (catalog == null) {
				throw new UserException(I18n.i18n("TouchScreenProductSelector.CatalogNullException", 
						"No catalog is set for your organization unit"));
			}
		}
		return catalog;
	}
	
	/**
	 * The slow part, creating and initializing the remembered mode's selector, runs on a new
	 * thread; the Swing changes are queued to the event thread. getRememberedMode is checked again
	 * there, so both threads resolve it on their own.
	 */
	public void preload() {
		preloadingThread = new Thread() {
			@Override
			public void run() {
				try {
					preloadCatalogEntrySelector(getRememberedMode());
					EventQueue.invokeLater(new Runnable() {
						@Override
						public void run() {
							// Replace loading label with proper content and make it visible
							try {
								addBottomPanel();
								TouchScreenProductSelector.this.setMode(getRememberedMode());
							} catch (RuntimeException e) {
								// A failure is swallowed only when the session is null or closed,
								// as happens after close(); otherwise it is rethrown on the event
								// thread.
								if (session != null && session.isOpen()) {
									throw e;
								}
							}
						}
					});
				} catch (Exception ex) {
					// Thread.interrupted also clears the flag; an exception caused by close()
					// interrupting this thread is not logged.
					if (!Thread.interrupted()) {
						LOG.warn("Exception while preloading", ex);
					}
				}
				isPreloaded = true;
			}
		};
		preloadingThread.start();
	}

	/**
	 * Runs the selector's initialize() on the calling thread, which is the preloading thread when
	 * called from preload().
	 */
	private CatalogEntrySelector preloadCatalogEntrySelector(Mode mode) {
		CatalogEntrySelector selector = getCatalogEntrySelector(mode);
		selector.initialize();
		return selector;
	}

	/**
	 * Needs a mode to be set first, because a switch on a null enum throws NullPointerException;
	 * every mode except CATALOG returns null.
	 */
	public CatalogEntry getCurrentCategory() {
		switch (mode) {
		case CATALOG:
			return catalogPanel.getCurrentCategory();
		default:
			return null;
		}
	}
	
	public void addTouchScreenProductSelectorListener(TouchScreenProductSelectorListener listener) {
		listenerList.add(TouchScreenProductSelectorListener.class, listener);
	}
	
	public void removeTouchScreenProductSelectorListener(TouchScreenProductSelectorListener listener) {
		listenerList.remove(TouchScreenProductSelectorListener.class, listener);
	}
	
	protected void fireModeChanged() {
		for (TouchScreenProductSelectorListener listener : 
				listenerList.getListeners(TouchScreenProductSelectorListener.class)) {
			listener.modeChanged();
		}
	}

	/**
	 * Interrupts preloading only while its thread is alive, then closes the session and any search
	 * or shortcuts panel already built.
	 */
	public void close() {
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
	 * Ignores scans when no user is logged in or the panel is not showing; otherwise it looks up
	 * the barcode in the catalog and fires "CatalogEntrySelected".
	 */
	private class MyBarcodeScannerListener extends BarcodeScannerAdapter {
		@Override
		public void barcodeScanned(BarcodeScannedEvent event) {
			if (User.currentUser().isNull()) {
				return;	
			}

			if (!isShowing()) {
				return;
			}
			
			CatalogProduct scannedCatalogProduct = getCatalog().findProductByBarcode(event.getBarcode());
			// Assigned before the null check, so an unrecognized barcode also clears the previous
			// selection before UserException is thrown.
			selectedCatalogEntry = scannedCatalogProduct;
			
			if (scannedCatalogProduct == null) {
				throw new UserException(I18n.i18n("TouchScreenProductSelector.UnrecognizedBarcode", 
						"Unrecognized barcode: {0}", event.getBarcode()));
			} else {
				// Parsed from the same EAN code and read later through
				// getAndClearQuantityFromBarcode.
				selectedProductQuantityFromBarcode = scannedCatalogProduct.extractQuantityAmountFromEanCode(event.getBarcode());
				fireActionPerformed("CatalogEntrySelected");
			}
		}
	}
	
	private class ShortcutPanelActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The event source is cast to CatalogEntrySelector, and its selection type decides the
			// path: CatalogEntry means an entry was chosen, Integer means a course.
			if ("CatalogEntrySelected".equals(e.getActionCommand()) || "ShortcutSelected".equals(e.getActionCommand())) {
				CatalogEntrySelector catalogEntrySelector = ((CatalogEntrySelector) e.getSource());
				if (catalogEntrySelector.getSelectionType().equals(CatalogEntry.class)) {
					selectedCatalogEntry = catalogEntrySelector.getSelectedCatalogEntry(session);
					
					// Deleted entries are rejected with UserException, though selectedCatalogEntry
					// already holds the deleted entry at this point.
					if (selectedCatalogEntry != null && selectedCatalogEntry.isDeleted()) {
						throw new UserException(I18n.i18n("TouchScreenProductSelector.ProductOnShortcutDeleted", 
								"Product or category for this shortcut is deleted. Please edit your shortcuts."));
					}
					
					// Choosing a category opens it in catalog mode instead of reporting a
					// selection.
					if (selectedCatalogEntry instanceof CatalogCategory) {
						showCategory((CatalogCategory) selectedCatalogEntry);
					} else {
						fireActionPerformed("CatalogEntrySelected");
					}
				} else if (catalogEntrySelector.getSelectionType().equals(Integer.class)) {
					selectedCourse = catalogEntrySelector.getSelectedCourse();
					fireActionPerformed("CourseSelected");
				}
			}
		}
	}

	/**
	 * setMode comes first because it creates catalogPanel through getCatalogEntrySelector if it
	 * does not exist yet.
	 */
	private void showCategory(CatalogCategory category) {
		setMode(Mode.CATALOG);
		catalogPanel.setCategory(category);
	}

	/**
	 * Checks whether that mode is enabled on the current workstation.
	 *
	 * @param mode the mode to check
	 * @return true if the mode is enabled
	 */
	private static boolean isModeEnabled(Mode mode) {
		// The current workstation's flags are read on every call, so this reflects any changes
		// after the workstation is refreshed.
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

	public static enum Mode implements Localized {
		PRODUCT_SELECTOR, CATALOG, SEARCH;

		@Override
		public String toLocalizedString() {
			// The key is "Mode." plus the constant name, for example "Mode.SEARCH".
			return I18n.i18n("Mode." + name());
		}
		
		public Mode getNextMode() {
			Mode[] modes = values();
			// Cycles through the modes in order: SEARCH has ordinal 2, so (2 + 1) % 3 = 0 gives
			// PRODUCT_SELECTOR.
			return modes[(ordinal() + 1) % modes.length];
		}
	}
	
	/**
	 * Run each second by EverySecondTimer while the panel is attached; panels not built yet are
	 * skipped. A HibernateException is logged and ends refreshing for that tick.
	 */
	private class RefreshPricesRunnable implements Runnable {
		@Override
		public void run() {
			try {
				// Arrays.asList allows the null entries that the loop skips.
				for (CatalogEntrySelector selector : Arrays.asList(catalogPanel, buttonsPanel, searchPanel)) {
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
	 * "CatalogEntrySelected" is handled by the shortcut listener and "ProductTypeSelected" is
	 * passed straight on. "ShowButton" looks for the selected product's shortcut button first,
	 * falls back to the catalog, and throws UserException when catalog mode is disabled and no
	 * shortcut exists.
	 */
	private class SearchPanelActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			if ("CatalogEntrySelected".equals(e.getActionCommand())) {
				shortcutPanelActionListener.actionPerformed(e);
			} else if ("ProductTypeSelected".equals(e.getActionCommand())) {
				fireActionPerformed("ProductTypeSelected");
			} else if ("ShowButton".equals(e.getActionCommand())) {
				// The cast assumes that, for "ShowButton", the search panel's selection is a
				// CatalogProduct.
				final CatalogProduct product = (CatalogProduct) searchPanel.getSelectedCatalogEntry(session);
				
				final Pair<CatalogShortcutPage, CatalogProduct> pair;
				
				if (Workstation.currentWorkstation().isEnableShortcuts()) {
					CatalogShortcutsPanel buttonsPanel = getButtonsPanel();
					// The session is reopened before the shortcut pages are searched for the
					// product.
					buttonsPanel.reopenSession();
                    pair = buttonsPanel.findProductButton(product);
				} else {
					pair = null;
				}
				
				if (pair == null) {
					if (!Workstation.currentWorkstation().isEnableCatalog()) {
						throw new UserException(I18n.i18n("TouchScreenProductSelector.NoQuickButtonForProduct", 
								"There is no quick button for the selected product!"));
					}

					// Flashes and clicks the catalog mode button, then finds the product in the
					// catalog panel, on a separate thread.
					new Thread() {
						@Override
						public void run() {
							try {
								MgWidgetUtils.flashAndClick(modeToButtonMap.get(Mode.CATALOG));
								catalogPanel.findAndShowProductButton(product);
							} catch (Exception ex) {
								LOG.warn("Exception in background thread while showing button.", ex);
							}
						}
					}.start();
				} else {
					// pair holds the shortcut page and the product, which the shortcuts panel
					// shows on a separate thread.
					new Thread() {
						@Override
						public void run() {
							try {
								buttonsPanel.showProductButton(pair);
							} catch (Exception ex) {
								LOG.warn("Exception in background thread while showing button.", ex);
							}
						}
					}.start();
				}
			}
		}
	}

	/**
	 * Ignored when no user is logged in. Catalog entry updates reload the catalog and rebuild the
	 * catalog panel; catalog entry or shortcut page updates rebuild the shortcuts panel. Either
	 * panel is rebuilt immediately only if its mode is the one showing.
	 */
	private class MyBroadcastListener implements BroadcastListener {
		@Override
		public void eventReceived(BroadcastEvent event) {
			if (User.currentUser().isNull()) {
				return;
			}
			
			if (isModeEnabled(Mode.CATALOG) && event.getType() == BroadcastEventType.CATALOG_ENTRY_UPDATED) {
				/*
				 * Refresh both catalog AND refresh panel 
				 */
                catalog = (Catalog) HibernateUtils.reloadInSession(getSession(), getCatalog());
				// Dropping the panel makes the next getCatalogPanel call build it again for the
				// reloaded catalog.
				catalogPanel = null;
				if (mode == Mode.CATALOG) {
					setMode(mode);
				}
			}
			
			if (isModeEnabled(Mode.PRODUCT_SELECTOR) && (
					event.getType() == BroadcastEventType.CATALOG_ENTRY_UPDATED || 
					event.getType() == BroadcastEventType.CATALOG_SHORTCUT_PAGE_UPDATED)) {
				// The global workstation is refreshed before the shortcuts panel is rebuilt.
				Globals.getInstance().refreshWorkstation();
				if (buttonsPanel != null) {
					// The old panel is closed before it is discarded.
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
	 * When a category below the top level is selected in a flattened catalog, clears the selection of the
	 * mode buttons.
	 */
	private class CatalogPanelActionListener implements ActionListener {
		@Override
		public void actionPerformed(final ActionEvent e) {
			if ("CategorySelected".equals(e.getActionCommand())) {
				// A null parent category means a top-level category, for which the current mode
				// button stays selected.
				if (isCatalogFlattened() && catalogPanel.getSelectedCategory().getParentCategory() != null) {     // for top-level, do not select
					modeButtonGroup.clearSelection();
				}
			}
		}
	}
}
