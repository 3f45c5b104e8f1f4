/*
 * Offers a form that moves every product type and catalog product from one tax type to another,
 * with the option of keeping gross prices unchanged. The constructor opens a Hibernate session
 * only to fill both combo boxes with a leading null entry and all tax types, and removeNotify
 * closes that session. OK optionally asks for confirmation, hands the chosen pair and the checkbox
 * to process, then fires a Close action to registered listeners. process does its updates in a
 * fresh session inside one transaction, run through LongRunningTaskUtils, so the shared field
 * session is never used for writing.
 */
package si.quasara.blagajna.common.util;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOk;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.common.AbortActionException;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.LongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;

public class ChangeTaxTypesOnProducts extends JPanel implements ActionComponent {
    /**
     * Root of the layout built by $$$setupUI$$$; the constructor adds it to this panel, which uses
     * a BorderLayout.
     */
    private JPanel mainPanel;
    private MgComboBox originalTaxField;
    private MgComboBox newTaxField;
    private MgCheckBox keepGrossPriceCheckBox;
    private JOk okButton;
    private JClose closeButton;

    /**
     * Session used only to load the tax types for the combo boxes; it is null once removeNotify
     * has closed it.
     */
    private Session session;

    public ChangeTaxTypesOnProducts() {
        super(new BorderLayout(5, 5));
        $$$setupUI$$$();
        putClientProperty("title", I18n.i18n("ChangeTaxTypesOnProducts.Title", "Change taxes on products"));

        session = HibernateUtils.createSession();
        // One renderer serves both combo boxes, and the null entry is shown with the "Without VAT"
        // text.
        MgListCellRenderer renderer = MgListCellRenderer.createNameRenderer(I18n.i18n("TaxType.NoVAT", "Without VAT"));
        originalTaxField.setRenderer(renderer);
        List<TaxType> taxTypes = TaxTypeDAO.getInstance(session).findAll();
        // The leading null entry stands for "no tax type", on both the old side and the new side.
        originalTaxField.addItem(null);
        originalTaxField.addItems(taxTypes);

        newTaxField.setRenderer(renderer);
        newTaxField.addItem(null);
        newTaxField.addItems(taxTypes);

        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only a null or zero-VAT target for a VAT-liable default party needs
                // confirmation; every other choice runs at once.
                if (shouldAskForConfirmation()) {
                    MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
                            ChangeTaxTypesOnProducts.this,
                            I18n.i18n("ChangeTaxTypeOnProducts.ZeroTaxOnVatLiablePartyDialog.Message", "Do you really want to change tax rate to zero tax? Default party is marked as VAT liable."),
                            I18n.i18n("ChangeTaxTypeOnProducts.ZeroTaxOnVatLiablePartyDialog.Title", "Zero tax"),
                            MgOptionPane.OptionType.YES_NO_OPTION,
                            MgOptionPane.MessageType.WARNING_MESSAGE,
                            MgOptionPaneAnswer.NO
                    );
                    if (answer == MgOptionPaneAnswer.NO) {
                        // Answering NO throws before process is reached, so no product is touched
                        // and Close is not fired.
                        throw new AbortActionException();
                    }
                }
                // A null selection in either combo box is passed through as is and means "no tax
                // type".
                process(
                        (TaxType)originalTaxField.getSelectedItem(),
                        (TaxType)newTaxField.getSelectedItem(),
                        keepGrossPriceCheckBox.isSelected()
                );
                // Listeners get the Close command once process has returned.
                fireActionPerformed("Close");
            }
        });
        // Close is forwarded to this component's own action listeners rather than handled here.
        closeButton.addActionListener(new ForwardingActionListener(this));

        add(mainPanel);
    }

    /**
     * Returns true when the default party is VAT liable and the new choice is either "no tax type"
     * (null) or a zero-VAT type. For example, a VAT-liable party with a zero-VAT target gives
     * true, and a party that is not VAT liable always gives false.
     */
    private boolean shouldAskForConfirmation() {
        TaxType newTaxType = (TaxType) newTaxField.getSelectedItem();
        return Party.defaultParty().isVatLiable() &&
                (newTaxType == null || newTaxType.isZeroVat());
    }

    @Override
    public void removeNotify() {
        // The session is closed when the panel leaves the component hierarchy, and nulling it
        // keeps a second removeNotify from closing it twice.
        super.removeNotify();
        if (session != null && session.isOpen()) {
            session.close();
            session = null;
        }
    }

    /**
     * Gives the same old tax type to product types (as input tax type) and to catalog products (as
     * tax type) and replaces it with newTaxType. Every change is committed together at the end, so
     * an exception before tx.commit leaves nothing committed, and the finally block still closes
     * the session.
     */
    private void process(final TaxType oldTaxType, final TaxType newTaxType, final boolean keepGrossPrice) {
        LongRunningTaskUtils.runTask(this, new LongRunningTask() {
            @Override
            public void run(ProgressCallBack progressCallBack) {
                progressCallBack.updateProgress(null);
                Session session = HibernateUtils.createSession();
                try {
                    Transaction tx = session.beginTransaction();
                    // coalesce maps a missing tax type to 0, and a null oldTaxType is bound as 0,
                    // so choosing "no tax type" selects the rows that have none.
                    List<ProductType> productTypes = session.createQuery("FROM ProductType WHERE coalesce(inputTaxType, 0) = :oldTaxType")
                            .setLong("oldTaxType", oldTaxType == null ? 0 : oldTaxType.getId())
                            .list();
                    for (ProductType productType : productTypes) {
                        // No explicit save is needed, because the entities were loaded in this
                        // session and the commit flushes the changed fields.
                        productType.setInputTaxType(newTaxType);
                    }
                    List<CatalogProduct> catalogProducts = session.createQuery("FROM CatalogProduct WHERE coalesce(taxType, 0) = :oldTaxType")
                            .setLong("oldTaxType", oldTaxType == null ? 0 : oldTaxType.getId())
                            .list();
                    for (CatalogProduct catalogProduct : catalogProducts) {
                        // Filled only when keepGrossPrice is set. Otherwise it stays empty and the
                        // restore loop below does nothing.
                        Map<CatalogProductPrice, Money> grossPrices = new HashMap<>();
                        if (keepGrossPrice) {
                            // Gross prices are recorded before setTaxType runs, so whatever that
                            // setter does to the prices, each history entry gets back its old
                            // gross amount. For example, a price of 12.20 gross under the old tax
                            // is still 12.20 gross after the change.
                            for (CatalogProductPrice price : catalogProduct.getPriceHistory()) {
                                grossPrices.put(price, price.getGrossPrice());
                            }
                        }
                        catalogProduct.setTaxType(newTaxType);
                        // Restores each recorded gross price on the same price object after the
                        // new tax type is in place.
                        for (Map.Entry<CatalogProductPrice, Money> entry : grossPrices.entrySet()) {
                            entry.getKey().setGrossPrice(entry.getValue());
                        }
                    }
                    tx.commit();
                } finally {
                    session.close();
                }
            }

            @Override
            public String getTitle() {
                return I18n.i18n("ChangeTaxTypesOnProducts.ChangingTaxes.Title", "Changing taxes");
            }

            @Override
            public String getMajorText() {
                return I18n.i18n("ChangeTaxTypesOnProducts.ChangingTaxes.Description", "Changing taxes on products");
            }

            @Override
            public String getMinorText() {
                // No minor text is shown, which matches isMinorTextVisible returning false.
                return null;
            }

            @Override
            public boolean isMinorTextVisible() {
                return false;
            }

            @Override
            public void performAfterCompletion() {
            }
        });
    }

    private void processChanges(DateTimeInterval dateInterval) {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            Query q = session.createQuery("UPDATE OrderLine ol SET ol.points = (SELECT pt.salesAgentAwardPoints FROM ProductType pt WHERE pt.id = ol.productType.id) \n" +
                    "WHERE EXISTS \n" +
                    "(SELECT 1 FROM SalesOrder so WHERE so.createdTimestamp BETWEEN :from AND :to AND so.id = ol.order.id)");
            q.setParameter("from", dateInterval.getFromDate());
            q.setParameter("to", dateInterval.getToDate());
            q.executeUpdate();
            tx.commit();
        } finally {
            session.close();
        }
    }

    public void addActionListener(ActionListener actionListener) {
        // Uses the EventListenerList inherited from JComponent, which fireActionPerformed reads
        // back by ActionListener class.
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Calls every registered ActionListener in order with the same event, which has this panel as
     * source and the given command.
     */
    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    /**
     * Builds a 3 by 4 grid. Row 0 holds the original-tax label and combo box, then the new-tax
     * label and combo box. Row 1 holds the keep-gross-price checkbox across columns 1 to 3,
     * selected by default. Row 2 holds a right-anchored panel with OK and Close.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(3, 4, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Original tax:");
        mgLabel1.setZz_i18n("ChangeTaxTypesOnProducts.OriginalTaxLabel");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        originalTaxField = new MgComboBox();
        mainPanel.add(originalTaxField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("new tax:");
        mgLabel2.setZz_i18n("ChangeTaxTypesOnProducts.NewTaxLabel");
        mainPanel.add(mgLabel2, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        newTaxField = new MgComboBox();
        mainPanel.add(newTaxField, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        keepGrossPriceCheckBox = new MgCheckBox();
        keepGrossPriceCheckBox.setSelected(true);
        keepGrossPriceCheckBox.setText("Keep gross price as is (adjust net product price)");
        keepGrossPriceCheckBox.setZz_i18n("ChangeTaxTypesOnProducts.KeepGrossPrice");
        mainPanel.add(keepGrossPriceCheckBox, new GridConstraints(1, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel1, new GridConstraints(2, 1, 1, 3, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        okButton = new JOk();
        panel1.add(okButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        closeButton = new JClose();
        panel1.add(closeButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * Returns the grid panel, not this outer BorderLayout panel.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
