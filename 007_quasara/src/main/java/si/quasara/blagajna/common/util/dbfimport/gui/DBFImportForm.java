package si.quasara.blagajna.common.util.dbfimport.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.util.dbfimport.DBFImport;
import si.quasara.blagajna.common.util.dbfimport.DBFImportStatus;
import si.quasara.blagajna.product.catalog.dao.CatalogDAO;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.gui.CatalogComboBox;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgFileBrowseField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.panel.OkCancelPanel;
import si.quasara.common.hibernate.HibernateUtils;

public class DBFImportForm extends JPanel implements ActionComponent {
    private JPanel mainPanel = new JPanel();
    private JPanel browseAndImportPanel;
    private MgButton importButton;
    private MgLabel helpLabel;
    private MgFileBrowseField dirChooser;
    private CatalogComboBox defaultCatalogComboBox;
    Session session = HibernateUtils.createSession();
    private MgLabel statusLabel = new MgLabel("");
    private JCheckBox importPartiesCheckBox;
    private JCheckBox importUsersCheckBox;
    private JCheckBox importProductsCheckBox;
    private JCheckBox importPaymentMethodsCheckBox;
    private JCheckBox importProductLibraryCheckBox;

    public DBFImportForm() {
        $$$setupUI$$$();
        add(mainPanel);
        helpLabel.setText(I18n.i18n("DBFImport.HelpTextPanel", "Choose directory where DBF files are located."));
        dirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        final OkCancelPanel okCancelPanel = new OkCancelPanel(browseAndImportPanel);
        okCancelPanel.getOkCancel().setOkEnabled(false);
        okCancelPanel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if ("OK".equals(e.getActionCommand())) {
                    session.close();
                    fireActionPerformed("Close");
                } else {
                    session.close();
                    fireActionPerformed("Close");
                }
            }
        });
        importProductLibraryCheckBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                boolean selected = importProductLibraryCheckBox.isSelected();
                importPartiesCheckBox.setEnabled(!selected);
                importPartiesCheckBox.setSelected(false);
                importUsersCheckBox.setEnabled(!selected);
                importUsersCheckBox.setSelected(false);
                importProductsCheckBox.setEnabled(!selected);
                importProductsCheckBox.setSelected(false);
                importPaymentMethodsCheckBox.setEnabled(!selected);
                importPaymentMethodsCheckBox.setSelected(false);
            }
        });
        importButton.addActionListener(new ActionListener() {
            DBFImportStatus status = new DBFImportStatus(statusLabel);

            public void actionPerformed(ActionEvent e) {
                doImport(status, okCancelPanel.getOkCancel());
            }
        });

        List<Catalog> catalogList = CatalogDAO.getInstance(session).findAll();
        for (Iterator iterator = catalogList.listIterator(); iterator.hasNext(); ) {
            Catalog catalog = (Catalog) iterator.next();
            if (catalog.getRootCatalogCategory().getChildCategories().size() != 0) {
                iterator.remove();
            }
        }

        defaultCatalogComboBox.removeAllItems();
        defaultCatalogComboBox.addItems(catalogList);
        mainPanel.add(okCancelPanel);
        mainPanel.add(statusLabel);
    }


    public Object updateData(Object data) {
        return null;
    }

    public boolean isModified(Object data) {
        return false;
    }

    public JComponent getComponent() {
        return browseAndImportPanel;
    }

    public void doImport(final DBFImportStatus statusReporter, final JOkCancel okCancel) {
        if (!dirChooser.isEntered()) {
            throw new UserException("You should choose dir to import!");
        } else {
            final List<DBFImportParts> importParts = new ArrayList<DBFImportParts>();
            if (importPartiesCheckBox.isSelected()) {
                importParts.add(DBFImportParts.PARTIES);
            }
            if (importPaymentMethodsCheckBox.isSelected()) {
                importParts.add(DBFImportParts.PAYMENT_METHODS);
            }
            if (importUsersCheckBox.isSelected()) {
                importParts.add(DBFImportParts.USERS);
            }
            if (importProductsCheckBox.isSelected()) {
                importParts.add(DBFImportParts.PRODUCTS);
            }
            if (importProductLibraryCheckBox.isSelected()) {
                importParts.add(DBFImportParts.PRODUCT_LIBRARY);
            }
            final List<String> allDirsArrayList = getAllDirsList(dirChooser.getFile().getAbsolutePath());
            Thread importThread = new Thread() {
                @Override
                public void run() {
                    Session importSession = HibernateUtils.createSession();
                    try {
                        okCancel.setCancelEnabled(false);
                        importButton.setEnabled(false);

                        DBFImport dbfimport = new DBFImport(statusReporter);
                        dbfimport.doImport(allDirsArrayList, defaultCatalogComboBox.getCatalog(), importParts);
                    } finally {
                        okCancel.setCancelEnabled(true);
                        importSession.close();
                    }
                }
            };
            importThread.start();
        }
    }

    private List<String> getAllDirsList(String locationDir) {
        File dir = new File(locationDir);
        FileFilter fileFilter = new FileFilter() {
            public boolean accept(File file) {
                return file.isDirectory();
            }
        };

        File[] subdirectories = dir.listFiles(fileFilter);
        List<String> allDirsArrayList = new ArrayList<String>();
        if (subdirectories != null) {
            for (File subdirectory : subdirectories) {
                if (subdirectory.getName().matches("1999|20[0-9]{2}")) {
                    allDirsArrayList.add(subdirectory.getAbsolutePath());
                }
            }
            //Directory listing order is unspecified, so sort the year directories as strings.
            Collections.sort(allDirsArrayList, String.CASE_INSENSITIVE_ORDER);
        }
        allDirsArrayList.add(locationDir);
        return allDirsArrayList;
    }

    @Override
    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Notifies all registered listeners about the event.
     *
     * @param actionCommand The command to be specified in the event object.
     */
    protected void fireActionPerformed(String actionCommand) {
        final ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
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
        browseAndImportPanel = new JPanel();
        browseAndImportPanel.setLayout(new GridLayoutManager(7, 1, new Insets(0, 0, 0, 0), -1, -1));
        dirChooser = new MgFileBrowseField();
        browseAndImportPanel.add(dirChooser, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        helpLabel = new MgLabel();
        helpLabel.setText("");
        browseAndImportPanel.add(helpLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        browseAndImportPanel.add(panel1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final JLabel label1 = new JLabel();
        label1.setText("Izbira privzete prodajne ponudbe:");
        panel1.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        defaultCatalogComboBox = new CatalogComboBox();
        panel1.add(defaultCatalogComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        browseAndImportPanel.add(panel2, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        importButton = new MgButton();
        importButton.setText("Import");
        panel2.add(importButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        panel2.add(spacer1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        final JLabel label2 = new JLabel();
        label2.setText("Uvozi samo naslednje podatke:");
        browseAndImportPanel.add(label2, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        browseAndImportPanel.add(panel3, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel3.add(panel4, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        importPartiesCheckBox = new JCheckBox();
        importPartiesCheckBox.setText("Partnerji");
        panel4.add(importPartiesCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        importUsersCheckBox = new JCheckBox();
        importUsersCheckBox.setText("Uporabniki");
        panel4.add(importUsersCheckBox, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        importProductLibraryCheckBox = new JCheckBox();
        importProductLibraryCheckBox.setText("Knjižnjica artiklov");
        panel4.add(importProductLibraryCheckBox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel5 = new JPanel();
        panel5.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel3.add(panel5, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        importProductsCheckBox = new JCheckBox();
        importProductsCheckBox.setText("Artikli");
        panel5.add(importProductsCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        importPaymentMethodsCheckBox = new JCheckBox();
        importPaymentMethodsCheckBox.setText("Načini plačila");
        panel5.add(importPaymentMethodsCheckBox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JLabel label3 = new JLabel();
        label3.setText("V tem primeru se bodo uvozili samo podatki, ki so izbrani! Za import celotne baze, pusti prazno.");
        browseAndImportPanel.add(label3, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return browseAndImportPanel;
    }
}
