/*
 * Provides a Swing panel that copies names one way between catalog products and product types,
 * chosen by two radio buttons, optionally only where the target differs or is empty. The OK
 * handler opens a Hibernate session and builds a CopyProcess subclass for the chosen direction.
 * CopyProcess.run disables the buttons and hands a long-running task to LongRunningTaskUtils. That
 * task fetches every entity, calls doCopy on each inside one transaction, reports percentage
 * progress and commits. Cancelling rolls the transaction back, and the completion callback
 * re-enables the buttons.
 */
package si.quasara.blagajna.common.util;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingWorker;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOk;
import si.quasara.blagajna.product.catalog.dao.CatalogProductDAO;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.dao.ProductTypeDAO;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.data.SoftDeletableCatalogEntity;
import si.quasara.common.gui.InterruptibleLongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.hibernate.HibernateUtils;

public class CopyNamesToCatalogForm extends JPanel implements ActionComponent {
    private MgCheckBox copyIfEmptyCheckBox;
    private JOk okButton;
    private JClose closeButton;
    private JPanel mainPanel;
    private JRadioButton copyFromProductTypeToCatalogRadioButton;
    private JRadioButton copyFromCatalogToProductTypeRadioButton;

    /**
     * Count of entities handled so far in the current run; reset to 0 at the start of each task
     * and used to compute the percentage.
     */
    private int progress;

    /**
     * Builds the designer layout first, because the lines after it use the fields that the setup
     * method assigns; the "copy only if empty" box starts ticked.
     */
    public CopyNamesToCatalogForm() {
        $$$setupUI$$$();
        putClientProperty("title", "Prepis nazivov artiklov");
        setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
        add(mainPanel);
        copyIfEmptyCheckBox.setSelected(true);
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The finally block below closes this session whichever branch runs, even when
                // building or starting the process throws.
                Session session = HibernateUtils.createSession();
                try {
                    // Read once here and captured by both anonymous subclasses, so the choice in
                    // force when OK is pressed is the one used.
                    final boolean onlyIfEmpty = copyIfEmptyCheckBox.isSelected();
                    // Neither radio button is selected at start, so pressing OK with none ticked
                    // takes the else branch and copies from catalog products to product types.
                    if (copyFromProductTypeToCatalogRadioButton.isSelected()) {
                        new CopyProcess<CatalogProduct>(session) {
                            @Override
                            List<CatalogProduct> getProducts() {
                                return CatalogProductDAO.getInstance(session).findAll();
                            }
                            @Override
                            void doCopy(CatalogProduct product) {
                                final String name = product.getProductType().getName();
                                // With the box ticked, the name is written only when it is null or
                                // empty; a non-empty name is left alone and not saved. Unticked,
                                // every row is written.
                                if (!onlyIfEmpty || product.getName() == null || product.getName().isEmpty()) {
                                    product.setName(name);
                                    product.save(session);
                                }
                                // With the box ticked, the button text is replaced whenever it is
                                // null or differs from the type name, not only when empty: "Kava"
                                // against a type named "Kava bela" is overwritten. The product can
                                // be saved twice in one call when both conditions hold.
                                if (!onlyIfEmpty || product.getButtonText() == null || !product.getButtonText().equals(name)) {
                                    product.setButtonText(name);
                                    product.save(session);
                                }
                            }
                        }.run();
                    } else {
                        new CopyProcess<ProductType>(session) {
                            @Override
                            List<ProductType> getProducts() {
                                return ProductTypeDAO.getInstance(session).findAll();
                            }
                            @Override
                            void doCopy(ProductType product) {
                                // Product types with no catalog product, or with more than one,
                                // get a null here and are skipped.
                                CatalogProduct catalogProduct = product.getCatalogProductIfThereIsOnlyOne();
                                if (catalogProduct != null) {
                                    final String productName = product.getName();
                                    // With the box ticked, the name is written only when it is
                                    // null or differs from the catalog product's name; unticked,
                                    // every type that has a single catalog product is written.
                                    if (!onlyIfEmpty || productName == null || !productName.equals(catalogProduct.getName())) {
                                        product.setName(catalogProduct.getName());
                                        product.save(session);
                                    }
                                }
                            }
                        }.run();
                    }
                } finally {
                    session.close();
                }
            }
        });
        closeButton.addActionListener(new ForwardingActionListener(this, true, "Close"));
    }

    /**
     * Template for one copy run: subclasses supply the entities to visit and the per-entity
     * change, while run handles buttons, progress, transaction and cancelling.
     */
    private abstract class CopyProcess<E extends SoftDeletableCatalogEntity> {
        private Session session;
        protected CopyProcess(Session session) {
            this.session = session;
        }
        void run() {
            okButton.setEnabled(false);
            closeButton.setEnabled(false);
            // The form must sit inside a JInternalFrame, because the result is used without a null
            // check.
            JInternalFrame frame = MgWidgetUtils.getAncestorOfClass(JInternalFrame.class, CopyNamesToCatalogForm.this);
            frame.pack();
            LongRunningTaskUtils.runTask(CopyNamesToCatalogForm.this, new InterruptibleLongRunningTask() {
                // Set by interrupt() and read by the copy loop; volatile makes the write visible
                // to the thread running the loop.
                volatile boolean interrupt = false;
                @Override
                public void interrupt(SwingWorker worker) {
                    interrupt = true;
                }
                @Override
                public void run(ProgressCallBack progressCallBack) {
                    // All changes from doCopy belong to this one transaction, so a run is
                    // committed whole or rolled back whole.
                    Transaction tx = session.beginTransaction();
                    List<E> products = getProducts();
                    progressCallBack.updateProgress(0);
                    progress = 0;
                    for (E product: products) {
                        // Checked before each entity, so a cancel takes effect between rows; the
                        // rows already changed are undone by the rollback.
                        if (interrupt) {
                            tx.rollback();
                            return;
                        }
                        doCopy(product);
                        // Multiplying before the integer division keeps small fractions from
                        // becoming 0: with 3 entities the reports are 33, 66 and 100. An empty
                        // list never enters the loop, so there is no division by zero and the
                        // empty transaction is simply committed.
                        progressCallBack.updateProgress(100 * ++progress / products.size());
                    }
                    tx.commit();
                }
                @Override
                public String getTitle() {
                    return "Izvajanje...";
                }
                @Override
                public String getMajorText() {
                    return "Počakajte da se prikaže sporočilo 'Končano' zaradi komitanja transakcije!";
                }
                @Override
                public String getMinorText() {
                    return "Do konca še:";
                }
                @Override
                public boolean isMinorTextVisible() {
                    return true;
                }
                @Override
                public void performAfterCompletion() {
                    // Re-enables the two buttons that run() disabled, so another copy can be
                    // started.
                    MgOptionPane.showMessageDialog(CopyNamesToCatalogForm.this, "Končano.");
                    okButton.setEnabled(true);
                    closeButton.setEnabled(true);
                }
            });
        }
        abstract List<E> getProducts();
        abstract void doCopy(E product);
    }

    /**
     * Listeners are kept in the component's inherited listenerList, so they are stored and removed
     * with the standard Swing bookkeeping.
     */
    @Override
    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Builds one ActionEvent with this form as source and passes that same event to each
     * registered listener in turn.
     */
    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_FIRST, actionCommand);
        for (ActionListener actionListener: listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    /**
     * Lays out a 3x3 grid: row 0 holds the radio-button panel across two columns, row 1 holds the
     * checkbox across all three, and row 2 holds OK spanning the first two columns and Close in
     * the third.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(3, 3, new Insets(0, 0, 0, 0), -1, -1));
        copyIfEmptyCheckBox = new MgCheckBox();
        copyIfEmptyCheckBox.setText("Copy only where catalog name is empty");
        copyIfEmptyCheckBox.setZz_i18n("Util.CopyNamesToCatalogForm");
        mainPanel.add(copyIfEmptyCheckBox, new GridConstraints(1, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, 0, null, null, null, 0, false));
        okButton = new JOk();
        mainPanel.add(okButton, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        closeButton = new JClose();
        mainPanel.add(closeButton, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel1, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        copyFromProductTypeToCatalogRadioButton = new JRadioButton();
        copyFromProductTypeToCatalogRadioButton.setText("Iz artikla v prodajni artikel");
        panel1.add(copyFromProductTypeToCatalogRadioButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        copyFromCatalogToProductTypeRadioButton = new JRadioButton();
        copyFromCatalogToProductTypeRadioButton.setText("Iz prodajnega artikla v artikel");
        panel1.add(copyFromCatalogToProductTypeRadioButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final ButtonGroup buttonGroup;
        // Grouping the two radio buttons makes them mutually exclusive, so the OK handler sees at
        // most one of them selected.
        buttonGroup = new ButtonGroup();
        buttonGroup.add(copyFromProductTypeToCatalogRadioButton);
        buttonGroup.add(copyFromCatalogToProductTypeRadioButton);
    }

    /**
     * Returns the designer's root panel, which the constructor has already added to this form.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
