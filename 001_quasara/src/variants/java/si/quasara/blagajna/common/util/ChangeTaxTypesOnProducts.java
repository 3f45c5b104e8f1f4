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

    private JPanel mainPanel;

    private MgComboBox originalTaxField;
    private MgComboBox newTaxField;
    private MgCheckBox keepGrossPriceCheckBox;
    private JOk okButton;
    private JClose closeButton;

    private Session session;

    public ChangeTaxTypesOnProducts() {
        super(new BorderLayout(5, 5));

        $$$setupUI$$$();

        putClientProperty("title", I18n.i18n("ChangeTaxTypesOnProducts.Title", "Change taxes on products"));

        session = HibernateUtils.createSession();
        MgListCellRenderer renderer = MgListCellRenderer.createNameRenderer(I18n.i18n("TaxType.NoVAT", "Without VAT"));

        originalTaxField.setRenderer(renderer);
        List<TaxType> taxTypes = TaxTypeDAO.getInstance(session).findAll();
        originalTaxField.addItem(null);
        originalTaxField.addItems(taxTypes);

        newTaxField.setRenderer(renderer);
        newTaxField.addItem(null);
        newTaxField.addItems(taxTypes);


        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (shouldAskForConfirmation()) {
                    MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(ChangeTaxTypesOnProducts.this,
                            I18n.i18n("ChangeTaxTypeOnProducts.ZeroTaxOnVatLiablePartyDialog.Message", "Do you really want to change tax rate to zero tax? Default party is marked as VAT liable."),
                            I18n.i18n("ChangeTaxTypeOnProducts.ZeroTaxOnVatLiablePartyDialog.Title", "Zero tax"),
                            MgOptionPane.OptionType.YES_NO_OPTION, MgOptionPane.MessageType.WARNING_MESSAGE, MgOptionPaneAnswer.NO
                    );
                    if (answer == MgOptionPaneAnswer.NO) throw new AbortActionException();
                }
                process((TaxType) originalTaxField.getSelectedItem(), (TaxType) newTaxField.getSelectedItem(), keepGrossPriceCheckBox.isSelected());
                fireActionPerformed("Close");
            }
        });

        closeButton.addActionListener(new ForwardingActionListener(this));

        add(mainPanel);
    }

    private boolean shouldAskForConfirmation() {
        TaxType newTaxType = (TaxType) newTaxField.getSelectedItem();
        return Party.defaultParty().isVatLiable() && (newTaxType == null || newTaxType.isZeroVat());
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        if (session != null && session.isOpen()) {
            session.close();
            session = null;
        }
    }

    private void process(final TaxType oldTaxType, final TaxType newTaxType, final boolean keepGrossPrice) {

        LongRunningTask longRunningTask = new LongRunningTask() {

            @Override
            public void run(ProgressCallBack progressCallBack) {

                progressCallBack.updateProgress(null);
                final Session session = HibernateUtils.createSession();

                try {
                    final Transaction tx = session.beginTransaction();

                    List<ProductType> productTypes = session.createQuery("FROM ProductType WHERE coalesce(inputTaxType, 0) = :oldTaxType")
                            .setLong("oldTaxType", oldTaxType == null ? 0 : oldTaxType.getId())
                            .list();
                    for (ProductType productType : productTypes) {
                        productType.setInputTaxType(newTaxType);
                    }

                    List<CatalogProduct> catalogProducts = session.createQuery("FROM CatalogProduct WHERE coalesce(taxType, 0) = :oldTaxType")
                            .setLong("oldTaxType", oldTaxType == null ? 0 : oldTaxType.getId())
                            .list();

                    for (CatalogProduct catalogProduct : catalogProducts) {
                        Map<CatalogProductPrice, Money> grossPrices = new HashMap<CatalogProductPrice, Money>();
                        if (keepGrossPrice) {
                            for (CatalogProductPrice price : catalogProduct.getPriceHistory()) {
                                grossPrices.put(price, price.getGrossPrice());
                            }
                        }
                        catalogProduct.setTaxType(newTaxType);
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
                return null;
            }

            @Override
            public boolean isMinorTextVisible() {
                return false;
            }

            @Override
            public void performAfterCompletion() {
            }
        };

        LongRunningTaskUtils.runTask(this, longRunningTask);

    }

    private void processChanges(DateTimeInterval dateInterval) {
        Session session = HibernateUtils.createSession();

        try {
            Transaction tx = session.beginTransaction();
            Query q = session.createQuery("UPDATE OrderLine ol SET ol.points = (SELECT cp.salesAgentAwardPoints FROM CatalogProduct cp WHERE cp.id = ol.catalogProduct.id) \n" +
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

    @Override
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

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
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
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
