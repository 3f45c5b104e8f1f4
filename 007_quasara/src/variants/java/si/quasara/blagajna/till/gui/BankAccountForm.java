package si.quasara.blagajna.till.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.party.dao.BankDAO;
import si.quasara.blagajna.party.data.common.identifier.Bank;
import si.quasara.blagajna.party.data.common.identifier.BankAccountNumber;
import si.quasara.blagajna.till.data.BankAccount;
import si.quasara.blagajna.till.data.BankStatementFileFormat;
import si.quasara.common.FieldValidationException;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgEnumComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ObjectUtils;

public class BankAccountForm extends ObjectAbstractEditForm<BankAccount> {

    private JPanel mainPanel;
    private MgTextField nameTextField;
    private MgTextField numberTextField;
    private MgComboBox bankComboBox;
    private MgEnumComboBox<BankStatementFileFormat> statementFileFormatComboBox;

    public BankAccountForm() {
        super(I18n.i18n("BankAccountForm.Title", "Bank account"));
        $$$setupUI$$$();

        statementFileFormatComboBox.setEnumClass(BankStatementFileFormat.class);

        bankComboBox.setRenderer(new MgListCellRenderer<Bank>());
        loadBanksComboBox();

        add(mainPanel);
    }

    private void loadBanksComboBox() {
        Session session = HibernateUtils.createSession();
        try {
            bankComboBox.addItems(BankDAO.getInstance(session).findAll());
        } finally {
            session.close();
        }
    }

    @Override
    protected void updateForm(boolean isClone) {
        if (data != null) {
            nameTextField.setText(data.getName());
            BankAccountNumber number = data.getNumber();
            if (number != null) {
                numberTextField.setText(number.getIdentifier());
                bankComboBox.setSelectedItem(number.getBank());
            }
            statementFileFormatComboBox.setSelectedItem(data.getFileFormat());
        }
    }

    @Override
    protected void updateData() {
        validateData();

        Transaction tx = session.beginTransaction();

        if (data == null) {
            data = new BankAccount(nameTextField.getText());
        } else {
            data.setName(nameTextField.getText());
        }

        final Bank bank = (Bank)session.load(Bank.class, ((Bank)bankComboBox.getSelectedItem()).getId());
        if (data.getNumber() == null) {
            data.setNumber(new BankAccountNumber(bank, numberTextField.getText()));
        } else {
            BankAccountNumber number = data.getNumber();
            number.setBank(bank);
            number.setIdentifier(numberTextField.getText());
        }

        data.setFileFormat(statementFileFormatComboBox.getSelectedItem());

        data.save(session);
        tx.commit();
    }

    private void validateData() {
        if (nameTextField.getText().trim().isEmpty()) {
            throw new FieldValidationException(
                    I18n.i18n("BankAccountForm.NameEmptyError", "Please enter name."),
                    nameTextField);
        }

        if (numberTextField.getText().trim().isEmpty()) {
            throw new FieldValidationException(
                    I18n.i18n("BankAccountForm.NumberEmptyError", "Please enter account number."),
                    numberTextField);
        }

        if (bankComboBox.getSelectedItem() == null) {
            throw new FieldValidationException(
                    I18n.i18n("BankAccountForm.BankNotSelectedError", "Please select bank."),
                    bankComboBox);
        }

        if (statementFileFormatComboBox.getSelectedItem() == null) {
            throw new FieldValidationException(
                    I18n.i18n("BankAccountForm.StatementFileFormatNotSelectedError", "Please statement file format."),
                    statementFileFormatComboBox);
        }
    }

    @Override
    public boolean isModified() {
        if (data == null) {
            return nameTextField.isEntered() || numberTextField.isEntered();
        }
        return ObjectUtils.isDifferent(nameTextField.getText(), data.getName()) ||
                ObjectUtils.isDifferent(numberTextField.getText(),
                        data.getNumber() == null ? null : data.getNumber().getIdentifier()) ||
                ObjectUtils.isDifferent(bankComboBox.getSelectedItem(),
                        data.getNumber() == null ? null : data.getNumber().getBank()) ||
                ObjectUtils.isDifferent(statementFileFormatComboBox.getSelectedItem(), data.getFileFormat());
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
        mainPanel.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Name:");
        mgLabel1.setZz_i18n("BankAccountForm.NameLabel");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        nameTextField = new MgTextField();
        mainPanel.add(nameTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        numberTextField = new MgTextField();
        mainPanel.add(numberTextField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Account number:");
        mgLabel2.setZz_i18n("BankAccountForm.NumberLabel");
        mainPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Bank:");
        mgLabel3.setZz_i18n("BankAccountForm.BankLabel");
        mainPanel.add(mgLabel3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        bankComboBox = new MgComboBox();
        mainPanel.add(bankComboBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        statementFileFormatComboBox = new MgEnumComboBox<>();
        mainPanel.add(statementFileFormatComboBox, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel4 = new MgLabel();
        mgLabel4.setText("Statement file format:");
        mgLabel4.setZz_i18n("BankAccountForm.StatementFileFormatLabel");
        mainPanel.add(mgLabel4, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mgLabel1.setLabelFor(nameTextField);
        mgLabel2.setLabelFor(numberTextField);
        mgLabel3.setLabelFor(bankComboBox);
        mgLabel4.setLabelFor(statementFileFormatComboBox);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
