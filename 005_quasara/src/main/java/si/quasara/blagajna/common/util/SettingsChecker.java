package si.quasara.blagajna.common.util;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.identifier.TaxNumberValidatorFactory;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Class that performs startup checks and asks for user input if needed.
 */
public class SettingsChecker {


    public static void performChecks() {
        undeleteDefaultParty();
        checkAndSetOrgUnitVatNumber();
        BankAccountChecker.performChecks();
    }

    /**
     * If the default party is marked as deleted, resets its deleted attribute, saves it
     * and refreshes global settings.
     */
    private static void undeleteDefaultParty() {
        Party defaultParty = GlobalSettings.getInstance().getDefaultParty();
        if (defaultParty.isDeleted()) {
            Session session = HibernateUtils.createSession();
            try {
                defaultParty = HibernateUtils.loadInSession(session, defaultParty);
                Transaction tx = session.beginTransaction();
                defaultParty.setDeleted(false);
                defaultParty.save(session);
                tx.commit();
            } finally {
                session.close();
            }
            Globals.getInstance().refreshGlobalSettings();
        }
    }

    /**
     * Check if current organizational unit has set VAT number. It is needed for
     * some operations.
     */
    private static void checkAndSetOrgUnitVatNumber() {
        String vatNumber = Party.currentOrganizationUnit().getVatNumber();
        if (vatNumber == null || vatNumber.isEmpty()) {
            final VatDialogPanel panel = new VatDialogPanel();
            final MgDialog dialog = new MgDialog(null, I18n.i18n("SettingsChecker.VatNumberDialogTitle", "Missing VAT number"), panel);
            dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
            panel.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    if ("OK".equals(actionEvent.getActionCommand())) {

                        // first persist to database
                        Session session = HibernateUtils.createSession();
                        try {
                            Transaction tx = session.beginTransaction();
                            Party orgUnit = HibernateUtils.loadInSession(session, Party.currentOrganizationUnit());
                            if (orgUnit.getMainGeographicAddress() != null) {
                                TaxNumberValidatorFactory.getValidator(orgUnit.getMainGeographicAddress().getCountry()).validate(panel.getVatNumber());
                            }
                            orgUnit.setVatNumber(panel.getVatNumber());
                            orgUnit.save(session);
                            tx.commit();
                        } finally {
                            session.close();
                        }

                        Globals.getInstance().refreshOrganizationUnit();
                    }
                    dialog.dispose();
                }
            });

            dialog.setVisible(true);
        }
    }


    private static class VatDialogPanel extends JPanel {
        private MgTextField vatNumberTextField;
        private JOkCancel okCancel;
        private JPanel mainPanel;

        private VatDialogPanel() {
            $$$setupUI$$$();
            add(mainPanel);
            okCancel.addActionListener(new ForwardingActionListener(this));
        }

        public String getVatNumber() {
            return vatNumberTextField.getText();
        }

        public void addActionListener(ActionListener actionListener) {
            listenerList.add(ActionListener.class, actionListener);
        }

        public void removeActionListener(ActionListener actionListener) {
            listenerList.remove(ActionListener.class, actionListener);
        }

        protected void fireActionPerformed(String actionCommand) {
            ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
            for (ActionListener actionListener : this.listenerList.getListeners(ActionListener.class)) {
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
            mainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
            final MgLabel mgLabel1 = new MgLabel();
            mgLabel1.setText("VAT number for current organization unit is not entered. Some features might not work.");
            mgLabel1.setZz_i18n("SettingsChecker.VatDialogPanel.ExplanationLabel");
            mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
            final MgLabel mgLabel2 = new MgLabel();
            mgLabel2.setText("VAT number:");
            mgLabel2.setZz_i18n("SettingsChecker.VatDialogPanel.VatLabel");
            mainPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
            vatNumberTextField = new MgTextField();
            mainPanel.add(vatNumberTextField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
            okCancel = new JOkCancel();
            mainPanel.add(okCancel, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        }

        /**
         * @noinspection ALL
         */
        public JComponent $$$getRootComponent$$$() {
            return mainPanel;
        }
    }
}
