/*
 * Lets the user choose in a dialog where catalog products get their preparation name, then
 * overwrites that name for every catalog product in one transaction. showForm must be called
 * before run, because showForm creates the radio button that run reads. The product-name choice
 * copies the name of the product's type, and the other choice copies the product's button text.
 */
package si.quasara.blagajna.common.util.dbfixes;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.DbFixWithGUI;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgRadioButton;
import si.quasara.common.gui.panel.OkCancelPanel;
import si.quasara.common.hibernate.HibernateUtils;

public class UpdateProductPreparationNames implements DbFixWithGUI {

	private Boolean returnValue;

	private MgRadioButton productNameCheckBox;

	/**
	 * Neither radio button starts out selected. The result is false only when the listener
	 * received the "Cancel" action command; any other action leaves returnValue null, and null
	 * counts as true.
	 */
	@Override
	public boolean showForm() {
		JPanel form = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
		form.add(new MgLabel(I18n.i18n("UpdateProductPreparationNames.NameSelectionLabel", "Use:")));
		productNameCheckBox = new MgRadioButton(I18n.widgetI18n("UpdateProductPreparationNames.ProductNameLabel", "product name"));
		MgRadioButton receiptNameCheckBox = new MgRadioButton(I18n.widgetI18n("UpdateProductPreparationNames.ReceiptNameLabel", "receipt name"));
		ButtonGroup group = new ButtonGroup();
		group.add(productNameCheckBox);
		group.add(receiptNameCheckBox);
		form.add(productNameCheckBox);
		form.add(receiptNameCheckBox);
		OkCancelPanel okCancelPanel = new OkCancelPanel(form);
		final MgDialog dialog = new MgDialog(null, "", true, okCancelPanel);
		okCancelPanel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if("Cancel".equals(e.getActionCommand())) {
					returnValue = false;
				}
				dialog.dispose();
			}
		});
		dialog.setVisible(true);
		return returnValue == null || returnValue;

	}


	public void run(ProgressCallBack progressCallBack) {
		Session session = HibernateUtils.createSession();
		try {
			Transaction tx = session.beginTransaction();

			// If neither option was chosen, this test fails and the else branch runs, so the
			// button text is copied.
			if(productNameCheckBox.isSelected()) {
				// This is a native update joined to product_types, so a product with no matching
				// type row keeps its current preparation name.
				session.createSQLQuery("UPDATE catalog_products cp SET preparation_name = pt.name FROM product_types pt WHERE pt.id = cp.product_type_id").executeUpdate();
			} else {
				// An HQL bulk update on the CatalogProduct entity with no WHERE clause, so it
				// changes every product.
				session.createQuery("UPDATE CatalogProduct cp SET cp.preparationName = cp.buttonText").executeUpdate();
			}

			tx.commit();
		} finally {
			session.close();
		}
	}


	public String getDescription() {
		return "Popravi imena za tiskanje naročil na tista od artiklov ali tista za račune";
	}


	public String getProgressText() {
		return null;
	}


	public boolean isProgressTextVisible() {
		return false;
	}


	public void performAfterCompletion() {
	}


}
