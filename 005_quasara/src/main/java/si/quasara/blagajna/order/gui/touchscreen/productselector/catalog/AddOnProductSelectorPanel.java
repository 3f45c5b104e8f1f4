/*
 * Lets the operator pick add-ons for one catalog product on a touchscreen, one add-on per button
 * press, and reports each choice to registered listeners. The constructor builds a title row with
 * a close button above a paged grid sized from the organization-unit settings, then fills the grid
 * from the product's add-on list through a ProductButtonPanelModel. Each press stores the chosen
 * entry, fires "CatalogEntrySelected", advances the counter shown in the title and, once the
 * counter passes the product's maximum number of add-ons, fires "Close". Listeners read the choice
 * through getSelectedCatalogEntry, passing their own Hibernate session.
 */
package si.quasara.blagajna.order.gui.touchscreen.productselector.catalog;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.CustomProperty;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.gui.touchscreen.productselector.CatalogEntrySelector;
import si.quasara.blagajna.product.catalog.data.CatalogEntry;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.common.gui.EnhancedMultiPageButtonPanel;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * This class shows a group of add-on Products on additional part of the main panel
 *
 */
@SuppressWarnings("serial")
public class AddOnProductSelectorPanel extends JPanel implements CatalogEntrySelector {
	private ActionListener buttonListener = new ButtonActionListener();
	private CatalogEntry selectedCatalogEntry;
	private ProductButtonPanelModel model;
	private EnhancedMultiPageButtonPanel buttonPanel;
	private final MgLabel titleLabel;
	private CatalogProduct product;
	/**
	 * One-based number of the add-on being chosen next; it starts at 1 to match the title set in
	 * the constructor and only ever grows.
	 */
	private int addOnNumber = 1;

	public AddOnProductSelectorPanel(CatalogProduct catalogProduct) {
		super(new BorderLayout(0, 5));
		int rows = OrganizationUnitSettings.getInstance().getNumberOfServicePointLines();
		int cols = OrganizationUnitSettings.getInstance().getNumberOfServicePointColumns();
		JClose closeButton = new JClose(I18n.widgetI18n("EnterOrderLineCommentForm.BackToProductSelection", "Back to\nproducts"));
		closeButton.setFocusable(false);
		closeButton.setMargin(new Insets(0, 6, 0, 6));
		closeButton.addActionListener(new ForwardingActionListener(this));
		JPanel topPanel = new JPanel(new BorderLayout());
		titleLabel = new MgLabel("");
		titleLabel.setFontSizeFactor(1.2f);
		topPanel.add(titleLabel, BorderLayout.WEST);
		topPanel.add(closeButton, BorderLayout.EAST);
		add(topPanel, BorderLayout.NORTH);

		// The grid starts without a model and must exist before setCatalogProduct, which installs
		// the model on it; the title update comes last because it reads the product that
		// setCatalogProduct stores.
		this.buttonPanel = new EnhancedMultiPageButtonPanel(null, rows, cols);
		this.buttonPanel.setAlignButtonsToBottom(false);
		add(this.buttonPanel, BorderLayout.CENTER);
		setCatalogProduct(catalogProduct);
		updateTitleLabelText(1);
	}

	/**
	 * With the default text, number 2 and a maximum of 3, this shows " Select add-ons   (2. / 3)".
	 */
	private void updateTitleLabelText(int number) {
		titleLabel.setText(" " + I18n.i18n("AddOnProductSelectorPanel.Title.Text", "Select add-ons") + "   (" + number + ". / "
							+ product.getMaxNumberOfAddOns() + ")");
	}

	/**
	 * Builds a new model on every call, and that model wires each add-on button to the shared
	 * buttonListener.
	 */
	public void setCatalogProduct(CatalogProduct product) {
		this.product = product;
		this.model = new ProductButtonPanelModel(product.getAddOnProducts(), buttonListener);
		this.buttonPanel.setModel(this.model);
	}

	public void addActionListener(ActionListener actionListener) {
		this.listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		this.listenerList.remove(ActionListener.class, actionListener);
	}

	/**
	 * Builds a single event with this panel as its source and delivers it synchronously to each
	 * registered listener, so every listener has run by the time this returns.
	 */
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
		// Re-associates the stored entry with the caller's session; the stored entry stays null
		// until the first button press.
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
		return null;
	}

	@Override
	public void modeChanged() {
		// do nothing here
	}

	@Override
	public void refreshPrices() {
		// Delegates to the model created by the most recent setCatalogProduct call.
		this.model.refreshPrices();
	}

	@Override
	public void initialize() {
		// do nothing
	}

	private class ButtonActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			CatalogEntryButton button = (CatalogEntryButton) e.getSource();
			selectedCatalogEntry = button.getCatalogEntry();
			// The event is fired before the counter moves, so listeners handle the entry while the
			// title still shows its position.
			fireActionPerformed("CatalogEntrySelected");
			addOnNumber++;
			updateTitleLabelText(addOnNumber);
			// With a maximum of 2, the first press raises the counter to 2 and keeps the panel
			// open, while the second press raises it to 3 and also fires "Close".
			if (addOnNumber > product.getMaxNumberOfAddOns()) {
				fireActionPerformed("Close");
			}
		}
	}
}
