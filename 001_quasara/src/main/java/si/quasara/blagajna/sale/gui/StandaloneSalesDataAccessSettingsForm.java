/*
 * Builds a panel of two date choosers and a save button, fills the choosers from an organization
 * unit's settings, and writes both dates back when the button is pressed. The constructor lays out
 * the components first, then enables each chooser by the current user's privilege, and last loads
 * the current unit's settings. save() writes to the unit held in the field, so setOrganizationUnit
 * must run before the first save. Saving uses its own session and transaction, and afterwards
 * Globals is told to refresh the organization unit settings.
 */
package si.quasara.blagajna.sale.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.date.JDateChooser;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Edits the sales data lock date and the date until which sales data stay open for bookkeeping of
 * the current organization unit. Each date can be changed only with its own privilege.
 */
public class StandaloneSalesDataAccessSettingsForm extends JPanel {
    protected JPanel mainPanel;
    protected JPanel organizationUnitPanel;
    private JDateChooser lockedUntilDateChooser;
    private JDateChooser openForBookKeepingUntilDateChooser;
    private MgButton saveButton;

    private Party organizationUnit;

    public StandaloneSalesDataAccessSettingsForm() {
        super(new BorderLayout());
        // The components are created here, so this must run before any line below that touches a
        // field, which is still null until then.
        $$$setupUI$$$();
        add(mainPanel);
        // The localized title is stored as the "title" client property, not shown inside the panel
        // itself.
        putClientProperty("title", I18n.i18n("SalesDataAccessSettingsForm.Title", "Data access"));
        // Privileges are checked only once, here. A disabled chooser still holds the loaded date,
        // and save() writes that date back as it is, so a user without the privilege leaves that
        // value unchanged.
        lockedUntilDateChooser.setEnabled(User.currentUser().hasPrivilege(Privilege.SALES_DATA_LOCK_DATE));
        openForBookKeepingUntilDateChooser.setEnabled(User.currentUser().hasPrivilege(Privilege.SALES_DATA_OPEN_FOR_BOOKKEEPING_DATE));
        saveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                save();
            }
        });
        // Runs last, once the choosers exist. If the current unit has no settings object, both
        // choosers stay empty.
        setOrganizationUnit(Party.currentOrganizationUnit());
    }

    /**
     * Remembers the unit for save() and shows its stored dates. Calling it again with another unit
     * changes which unit's settings a later save writes.
     */
    protected void setOrganizationUnit(Party organizationUnit) {
        this.organizationUnit = organizationUnit;
        OrganizationUnitSettings settings = OrganizationUnitSettings.get(organizationUnit);
        lockedUntilDateChooser.setDate(settings == null ? null : settings.getSalesDataLockedUntilDate());
        openForBookKeepingUntilDateChooser.setDate(settings == null ? null : settings.getSalesDataOpenForBookKeepingUntilDate());
    }

    private void save() {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            // The settings are looked up again and bound to this new session, so the changes below
            // are persisted through it rather than through the object read when the form was
            // filled.
            OrganizationUnitSettings settings = HibernateUtils.loadInSession(session, OrganizationUnitSettings.get(organizationUnit));
            settings.setSalesDataLockedUntilDate(lockedUntilDateChooser.getDate());
            settings.setSalesDataOpenForBookKeepingUntilDate(openForBookKeepingUntilDateChooser.getDate());
            settings.save(session);
            // Both dates go in one transaction. On an exception the commit is skipped, and the
            // session is closed in every case.
            tx.commit();
        } finally {
            session.close();
        }
        // Runs only after a successful commit, since an exception leaves the method first. It
        // makes Globals reload the organization unit settings so the values kept there include the
        // new dates.
        Globals.getInstance().refreshOrganizationUnitSettings();
    }

    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Four rows and two columns with a 10-pixel margin. Row 0 holds the organization unit
        // panel across both columns, rows 1 and 2 each hold a label and its date chooser, and row
        // 3 holds the save button at the right of column 1.
        mainPanel.setLayout(new GridLayoutManager(4, 2, new Insets(10, 10, 10, 10), -1, -1));
        organizationUnitPanel = new JPanel();
        organizationUnitPanel.setLayout(new BorderLayout());
        // Hidden here. Because it is protected, like mainPanel, a subclass can fill and show it.
        organizationUnitPanel.setVisible(false);
        mainPanel.add(organizationUnitPanel, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel lockedUntilLabel = new MgLabel();
        lockedUntilLabel.setText("Sales data locked until:");
        lockedUntilLabel.setZz_i18n("SalesDataAccessSettingsForm.LockedUntilLabel");
        mainPanel.add(lockedUntilLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        lockedUntilDateChooser = new JDateChooser();
        mainPanel.add(lockedUntilDateChooser, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel openForBookKeepingLabel = new MgLabel();
        openForBookKeepingLabel.setText("Open for bookkeeping until:");
        openForBookKeepingLabel.setZz_i18n("SalesDataAccessSettingsForm.OpenForBookKeepingUntilLabel");
        mainPanel.add(openForBookKeepingLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        openForBookKeepingUntilDateChooser = new JDateChooser();
        mainPanel.add(openForBookKeepingUntilDateChooser, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        saveButton = new MgButton();
        saveButton.setText("Save");
        saveButton.setZz_i18n("SalesDataAccessSettingsForm.SaveButton");
        mainPanel.add(saveButton, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // Links each label to its chooser, so the label's mnemonic moves focus to the chooser and
        // accessibility tools read the label as the chooser's name.
        lockedUntilLabel.setLabelFor(lockedUntilDateChooser);
        openForBookKeepingLabel.setLabelFor(openForBookKeepingUntilDateChooser);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Returns the same root panel that the constructor adds into this form.
        return mainPanel;
    }
}
