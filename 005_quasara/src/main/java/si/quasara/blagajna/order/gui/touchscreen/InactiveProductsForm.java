/*
 * Shows the current workstation catalog's inactive products and categories in a table, next to a
 * touch-screen product selector, and lets the user flip an entry's active flag. An entry is
 * flipped by picking it in the selector, by selecting table rows and pressing the return button,
 * or by removing the selector's current category. Each flip updates the table model, commits the
 * new flag in its own short Hibernate session, and then flips the in-memory object. A separate
 * long-lived session, opened when the panel is built, loads the initial list. It is closed when
 * Close is pressed, and that button's action command is then passed on to this panel's own action
 * listeners.
 */
package si.quasara.blagajna.order.gui.touchscreen;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.MutableListModelSetImpl;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.gui.touchscreen.productselector.TouchScreenProductSelector;
import si.quasara.blagajna.order.gui.touchscreen.productselector.TouchScreenProductSelectorListener;
import si.quasara.blagajna.product.catalog.data.CatalogEntry;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.LeftRightPercentageLayout;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.panel.JStackPanel;
import si.quasara.common.hibernate.HibernateUtils;

public class InactiveProductsForm extends JStackPanel {

	public static final Logger LOG = Logger.getLogger(InactiveProductsForm.class);

	private TouchScreenProductSelector productSelector;
	private JSuperTable table;

	/**
	 * Opened at construction and used by findInactiveCatalogEntries; closeSession closes it and
	 * sets it to null, so getSession returns null after the form is closed.
	 */
	private Session session = HibernateUtils.createSession();
	private Set<CatalogEntry> inactiveCatalogEntries;
	private MutableListModelSetImpl listModel;

	private MgButton removeWholeCategoryButton;
	private JPanel selectorButtonsPanel;

	public InactiveProductsForm() {
		User user = User.currentUser();

		// Decides both the layout percentages and the order in which the two panels are added
		// below: right-handed users get the table panel added first and the selector second.
		boolean cameFromLeftSide = user.isRightHanded();

		JPanel orderPanel = new JPanel(cameFromLeftSide ? new LeftRightPercentageLayout(10, 40, 0) :
						new LeftRightPercentageLayout(10, 0, 40));
		this.add(orderPanel);

		productSelector = new TouchScreenProductSelector();
		productSelector.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only a completed entry pick with a non-null selection toggles anything; other
				// selector commands are ignored.
				if ("CatalogEntrySelected".equals(e.getActionCommand()) &&
						productSelector.getSelectedCatalogEntry() != null) {
					handleCatalogEntrySelected(productSelector.getSelectedCatalogEntry());
				}
			}
		});
		productSelector.preload();

		// Must run before the list model is built from it below.
		inactiveCatalogEntries = findInactiveCatalogEntries();

		JPanel tablePanel = new JPanel(new BorderLayout(5, 5));

		table = new JSuperTable(Arrays.asList(new PropertyPathTableColumnProvider("entry",
				I18n.i18n("InactiveProductsForm.InactiveCatalogEntries",
						"Inactive catalog entries"), String.class, "name")));

		listModel = new MutableListModelSetImpl(inactiveCatalogEntries);
		table.setListModel(listModel);

		tablePanel.add(table);

		MgButton button;

		button = new MgButton(I18n.widgetI18n("InactiveProductsForm.SelectAllButton",
				"Select all", "Selects all inactive entries"));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				table.getTable().selectAll();
			}
		});
		MgButton selectAllButton = button;

		button = new MgButton(I18n.widgetI18n("InactiveProductsForm.DeselectAllButton",
				"Deselect all", "Deselects all inactive entries"));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				table.getTable().clearSelection();
			}
		});
		MgButton deselectAllButton = button;

		button = new MgButton(
				I18n.widgetI18n("InactiveProductsForm.Reactivate", "Return entry",
						"Return the selected entries to the catalog"),
				Privilege.REMOVE_PRODUCTS_FROM_SALES);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Each selected CatalogEntry goes through the same toggle as a selector pick; rows
				// are inactive entries, so each is reactivated and removed from the model.
				for (Object o : table.getSelectedObjects()) {
					if (o instanceof CatalogEntry) {
						CatalogEntry entry = (CatalogEntry) o;
						handleCatalogEntrySelected(entry);
					}
				}
			}
		});
		MgButton reactivateButton = button;

		button = new MgButton(I18n.widgetI18n("InactiveProductsForm.Close", "Close",
				"Goes back to the previous screen."), "Close");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeForm(e);
			}
		});
		MgButton closeButton = button;

		JPanel buttonsPanel = new JPanel(new GridLayout(1, 4, 0, 0));
		buttonsPanel.add(selectAllButton);
		buttonsPanel.add(deselectAllButton);
		buttonsPanel.add(reactivateButton);
		buttonsPanel.add(closeButton);

		tablePanel.add(buttonsPanel, BorderLayout.SOUTH);

		// Makes the bottom buttons non-focusable and removes their margins, so they fill their
		// grid cells.
		for (Component component : buttonsPanel.getComponents()) {
			if (component instanceof AbstractButton) {
				AbstractButton button1 = (AbstractButton) component;
				button1.setFocusable(false);
				button1.setMargin(new Insets(0, 0, 0, 0));
			}
		}

		selectorButtonsPanel = new JPanel(new GridLayout(1, 2, 5, 5));
		removeWholeCategoryButton = new MgButton(
				I18n.widgetI18n("InactiveProductsForm.RemoveWholeCategory",
						"Remove the whole category from sales"),
				Privilege.REMOVE_PRODUCTS_FROM_SALES);
		removeWholeCategoryButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Toggles the selector's current category as a whole, using the same path as a
				// single entry.
				handleCatalogEntrySelected(productSelector.getCurrentCategory());
			}
		});
		selectorButtonsPanel.add(removeWholeCategoryButton);
		selectorButtonsPanel.add(new JLabel());

		JPanel selectorPanel = new JPanel(new BorderLayout(5, 5));
		selectorPanel.add(productSelector);
		selectorPanel.add(selectorButtonsPanel, BorderLayout.SOUTH);

		if (cameFromLeftSide) {
			orderPanel.add(tablePanel);
			orderPanel.add(selectorPanel);
		}
		else {
			orderPanel.add(selectorPanel);
			orderPanel.add(tablePanel);
		}

		// Shows the category button row only while the selector is in CATALOG mode.
		productSelector.addTouchScreenProductSelectorListener(
				new TouchScreenProductSelectorListener() {
					public void modeChanged() {
						selectorButtonsPanel.setVisible(productSelector.getMode() ==
								TouchScreenProductSelector.Mode.CATALOG);
					}
				});

		// Sets the initial visibility, because the listener above only reacts to later mode
		// changes.
		selectorButtonsPanel.setVisible(
				productSelector.getMode() == TouchScreenProductSelector.Mode.CATALOG);
	}

	/**
	 * Runs two HQL queries, one for products and one for categories, each limited to inactive
	 * entries whose parent category belongs to the workstation's catalog. The HashSet merges both
	 * results, so an entity returned twice appears once.
	 */
	private Set<CatalogEntry> findInactiveCatalogEntries() {
		Set<CatalogEntry> set = new HashSet<CatalogEntry>();
		set.addAll(session.createQuery("FROM CatalogProduct cp WHERE cp.active = false AND " +
				"cp.parentCatalogCategory.catalog = :catalog").setParameter("catalog",
				Workstation.currentWorkstation().getCatalog()).list());
		set.addAll(session.createQuery("FROM CatalogCategory cp WHERE cp.active = false AND " +
				"cp.parentCatalogCategory.catalog = :catalog").setParameter("catalog",
				Workstation.currentWorkstation().getCatalog()).list());
		return set;
	}

	/**
	 * The table change depends on the state before the flip. For example, an active entry
	 * (active=true) is added to the table, stored as false, and then set to false in memory. An
	 * inactive entry is removed from the table and comes back as active.
	 */
	private void handleCatalogEntrySelected(CatalogEntry selectedCatalogEntry) {
		// front-end update:

		if (selectedCatalogEntry.isActive()) {
			listModel.addElement(selectedCatalogEntry);
		}
		else {
			listModel.removeElement(selectedCatalogEntry);
		}

		// back-end transaction:

		Session session = HibernateUtils.createSession();
		try {
			Transaction tx = session.beginTransaction();

			// Works on the entry as loaded into this write session, so the flip is saved on
			// commit; the object passed in is flipped separately afterwards.
			CatalogEntry entry =
					HibernateUtils.loadInSession(session, selectedCatalogEntry);
			entry.setActive(!entry.isActive());

			tx.commit();
		}
		finally {
			session.close();
		}

		// front-end update:

		selectedCatalogEntry.setActive(!selectedCatalogEntry.isActive());
	}

	public void addActionListener(ActionListener actionListener) {
		// Uses the listenerList inherited from the Swing component hierarchy; fireActionPerformed
		// notifies these listeners.
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	protected void fireActionPerformed(String actionCommand) {
		ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
				actionCommand);
		// Listeners are called synchronously on the calling thread, with this panel as the event
		// source.
		ActionListener[] actionListeners = listenerList.getListeners(ActionListener.class);
		for (ActionListener actionListener : actionListeners) {
			actionListener.actionPerformed(actionEvent);
		}
	}

	private void closeSession() {
		// The null check makes a second call do nothing.
		if (session != null) {
			session.close();
			session = null;
			HibernateUtils.registerSession(this, null);
		}
	}

	public Session getSession() {
		return session;
	}

	private void closeForm(ActionEvent e) {
		// The session is closed before listeners are notified, so a listener calling getSession
		// sees null.
		closeSession();
		fireActionPerformed(e.getActionCommand());
	}

}
