package si.quasara.blagajna.party;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Random;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.panel.OkCancelPanel;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

public class PartiesRegisterRenewalForm extends JPanel implements ActionComponent {

    private static final long DEFAULT_MULTIPLIER = 5;

    private MgLabel keyNumberValueLabel;
    private MgTextField renewalStringTextField;
    private JPanel mainRenewalPanel;
    private String keyNumber;

    private final String validationErrorMessage = I18n.i18n("PartiesRegisterRenewalForm.validationError", "Invalid renewal code.");

    public PartiesRegisterRenewalForm() {
        $$$setupUI$$$();

        putClientProperty("title", I18n.i18n("PartiesRegisterRenewalForm.Title", "Parties register renewal form"));
        OkCancelPanel okCancelPanel = new OkCancelPanel(mainRenewalPanel);
        okCancelPanel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if ("OK".equals(e.getActionCommand())) {
                    fireActionPerformed("OK");
                } else {
                    fireActionPerformed("Close");
                }
            }
        });
        this.keyNumber = generateKeyNumber();
        keyNumberValueLabel.setText(this.keyNumber);

        add(okCancelPanel);
    }

    public String getKeyNumber() {
        return keyNumber;
    }

    public String getValidationErrorMessage() {
        return validationErrorMessage;
    }

    public static String getExpectedCodeString(String keyNumber) {

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(keyNumber.getBytes());
            byte[] hash = digest.digest();
            String keyMD5Hex = StringUtils.toHex(hash);

            StringBuilder code = new StringBuilder();

            for (int i = 0; i < keyNumber.length() - 1; i++) {
                if (i % 2 != 0) {
                    code.append(keyMD5Hex.charAt(Integer.parseInt(String.valueOf(keyNumber.charAt(i)))));
                }
            }
            return code.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static String generateKeyNumber() {
        Long day = (DateUtils.getCalendar().getTimeInMillis() / 1000 / 86400) * 7;
        String dayHex = Long.toHexString(day);
        Random randomGenerator = new Random();
        Integer randomInt = (randomGenerator.nextInt(9999) + 11) * 1381;
        String random = randomInt.toString();

        StringBuilder key = new StringBuilder();

        for (int i = 0; i < dayHex.length(); i++) {
            key.append(dayHex.charAt(i));
            if (i != dayHex.length() - 1) {
                key.append(random.charAt(i));
            }
        }
        return key.toString();
    }

    public static String generateRenewalString(String keyNumber, Date toDate) {
        String code = PartiesRegisterRenewalForm.getExpectedCodeString(keyNumber);
        String dateHex = Long.toHexString((toDate.getTime() / 1000 / 86400) * getMultiplier(keyNumber));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < dateHex.length(); i++) {
            sb.append(dateHex.charAt(i));
            if (i < code.length()) {
                sb.append(code.charAt(i));
            }
        }
        return sb.toString();
    }

    public boolean validateRenewalStringAndUpdateSetting() {
        String renewalString = this.renewalStringTextField.getText();

        if (validateRenewalString(renewalString)) {
            try {
                Date validityDate = getValidToDateFromRenewalString(renewalString);
                // A renewal must not set a validity date before today
                if (! DateUtils.isAfterOrEqual(validityDate, DateUtils.today())) {
                    return false;
                }
                this.updateValidToSetting(validityDate);
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }

        return false;
    }

    public boolean validateRenewalString(String renewalString) {
        return getCodeFromRenewalString(renewalString).equals(getExpectedCodeString(keyNumber));
    }

    public String getCodeFromRenewalString(String renewalString) {
        StringBuilder code = new StringBuilder();

        for (int i = 0; i < renewalString.length(); i++) {
            if (i % 2 != 0) {
                code.append(renewalString.charAt(i));
            }
        }
        return code.toString();
    }

    public Date getValidToDateFromRenewalString(String renewalString) throws NumberFormatException {
        StringBuilder dateHex = new StringBuilder();

        for (int i = 0; i < renewalString.length(); i++) {
            if (i % 2 == 0) {
                dateHex.append(renewalString.charAt(i));
            }
        }
        Long date = Long.parseLong(dateHex.toString(), 16);
        date = date * 1000 * 86400 / getMultiplier(keyNumber);
        return new Date(date);
    }

    private void updateValidToSetting(Date validityDate) {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            GlobalSettings globalSettings = (GlobalSettings) HibernateUtils.loadInSession(session, GlobalSettings.getInstance());
            globalSettings.setPartiesRegisterValidToDate(validityDate);
            globalSettings.save(session);
            tx.commit();
            Globals.getInstance().refreshGlobalSettings();
        } finally {
            session.close();
        }
    }

    private static Long getMultiplier(String keyNumber) {
        Long multiplier = DEFAULT_MULTIPLIER;
        for (int i = keyNumber.length() - 1; i >= 0; i--) {
            Long possibleMultiplier = null;
            try {
                possibleMultiplier = Long.parseLong(String.valueOf(keyNumber.charAt(i)));
            } catch (NumberFormatException e) {
                // Not a digit - skip it
            }
            if (possibleMultiplier != null && multiplier == DEFAULT_MULTIPLIER && possibleMultiplier > multiplier) {
                multiplier = possibleMultiplier;
            }
        }
        return multiplier;
    }

    //region ActionComponent implementation

    @Override
    public void addActionListener(ActionListener actionListener) {
        this.listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        this.listenerList.remove(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(final String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : this.listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    //endregion

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainRenewalPanel = new JPanel();
        mainRenewalPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Key number:");
        mgLabel1.setZz_i18n("PartiesRegisterRenewalForm.KeyNumber");
        mainRenewalPanel.add(mgLabel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        keyNumberValueLabel = new MgLabel();
        keyNumberValueLabel.setFont(new Font(keyNumberValueLabel.getFont().getName(), Font.BOLD, keyNumberValueLabel.getFont().getSize()));
        keyNumberValueLabel.setText("");
        mainRenewalPanel.add(keyNumberValueLabel, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Renewal code:");
        mgLabel2.setZz_i18n("PartiesRegisterRenewalForm.UnlockCode");
        mainRenewalPanel.add(mgLabel2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        renewalStringTextField = new MgTextField();
        mainRenewalPanel.add(renewalStringTextField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Your parties register has expired! Please contant Example Software Ltd. (phone number: 555 01 00).");
        mgLabel3.setZz_i18n("PartiesRegisterRenewalForm.NoticeText");
        mainRenewalPanel.add(mgLabel3, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainRenewalPanel;
    }

}
