/*
 * Lets the user pick add-ons for one catalog product from a multi-page button grid, under a title
 * that counts the add-ons chosen so far. The grid's rows and columns come from the organization
 * unit settings. Each button click goes to ButtonActionListener, which stores the chosen entry and
 * fires "CatalogEntrySelected" to listeners added through addActionListener. It then advances the
 * count and fires "Close" once the product's maximum is passed. Callers read the choice through
 * getSelectedCatalogEntry.
 */
package si.quasara.blagajna.order.gui.touchscreen.productselector.catalog;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.gui.touchscreen.productselector.CatalogEntrySelector;
import si.quasara.blagajna.product.catalog.data.CatalogEntry;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.common.gui.EnhancedMultiPageButtonPanel;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.hibernate.HibernateUtils;

public class AddOnProductSelectorPanel extends JPanel implements CatalogEntrySelector {
	
	/**
	 * Shared by the buttons of every model built in setCatalogProduct, so all clicks land in the
	 * same inner listener.
	 */
	private ActionListener buttonListener = new ButtonActionListener();
	private CatalogEntry selectedCatalogEntry;
	private ProductButtonPanelModel model;
	private EnhancedMultiPageButtonPanel buttonPanel;
	private final MgLabel titleLabel;
	private CatalogProduct product;
	/**
	 * One-based number of the add-on now being chosen. It starts at 1 and is reset to 1 when
	 * setCatalogProduct replaces the product.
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
		buttonPanel = new EnhancedMultiPageButtonPanel(null, rows, cols);
		buttonPanel.setAlignButtonsToBottom(false);
		add(buttonPanel, BorderLayout.CENTER);
		
		// setCatalogProduct uses buttonPanel and titleLabel, so it must run after both are built.
		setCatalogProduct(catalogProduct);
		updateTitleLabelText(1);
	}

	/**
	 * Shows the title together with the current add-on number and the maximum number of add-ons.
	 */
	private void updateTitleLabelText(int number) {
		// For example, with a maximum of 3 and number 2, the label shows the translated title
		// followed by "   (2. / 3)".
		titleLabel.setText(" " + I18n.i18n("AddOnProductSelectorPanel.Title.Text", "Select add-ons") + "   (" + number + ". / " + product.getMaxNumberOfAddOns() + ")");
	}
	
	public void setCatalogProduct(CatalogProduct product) {
		this.product = product;
		addOnNumber = 1;
		// A new model is built for each product and replaces the previous one on buttonPanel,
		// while the count starts again at 1.
		model = new ProductButtonPanelModel(product.getAddOnProducts(), buttonListener);
		buttonPanel.setModel(model);
		updateTitleLabelText(addOnNumber);
	}

	public void addActionListener(ActionListener actionListener) {
		listenerList.add(ActionListener.class, actionListener);
	}
	
	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}
	
	protected void fireActionPerformed(String actionCommand) {
		ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
		// Every listener registered through addActionListener gets the same event, with this panel
		// as its source.
		for( ActionListener actionListener : listenerList.getListeners(ActionListener.class) ) 
			actionListener.actionPerformed(actionEvent);
	}
	
	public Class<?> getSelectionType() {
		return CatalogEntry.class;
	}

	public CatalogEntry getSelectedCatalogEntry(Session session) {
		// Returns the last clicked add-on loaded into the caller's session, rather than the object
		// taken from the button.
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
		return null;
	}

	public void modeChanged() {
	}

	public void refreshPrices() {
		model.refreshPrices();
	}

	public void initialize() {
	}
	
	private class ButtonActionListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			// The cast relies on only buttons from the product models being wired to this
			// listener.
			CatalogEntryButton button = (CatalogEntryButton) e.getSource();
			selectedCatalogEntry = button.getCatalogEntry();
			// Listeners hear of the choice before the count moves on, so the title still shows the
			// number just chosen while they run.
			fireActionPerformed("CatalogEntrySelected");
			
			// increase add-on number, update title label text
			addOnNumber++;
			updateTitleLabelText(addOnNumber);
			
			// With a maximum of 3, the third click raises the count to 4, which passes 3 and fires
			// "Close"; with a maximum of 0, the first click already closes.
			if(addOnNumber > product.getMaxNumberOfAddOns()) {
				fireActionPerformed("Close");
			}
		}
		
	}
}
