package si.quasara.blagajna.common.cashregister.paymentplugin.common.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentTransactionData;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PosPrinterProvider;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.TokenPrint;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.JCancel;
import si.quasara.blagajna.device.ibutton.IButtonReader;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.I18n;
import si.quasara.fiscalisation.slo.QrCode;

/**
 * This is common transaction finish "waiting" form, from which inheritors
 * can display status messages and final messages if something's wrong.
 * It also obviously counts and can cancel the payment operation or dispose its form.
 */
public abstract class AbstractTransactionForm extends CountingForm {

    public static final String FORM_CONTENT_UPDATED_ACTION_COMMAND = "AbstractTransactionFormUpdated";
    public static final String CLOSE = "CloseTransactionDialog";
    public static final String CANCEL = "CancelTransactionAction";

    private final Money grossTotal;

    private JClose closeButton;
    private JCancel cancelButton;
    private MgLabel tokenLabel;
    private JPanel statusPanel;
    private MgLabel countingLabel;
    private JPanel mainPanel;
    private JLabel logoLabel;

    public AbstractTransactionForm(Money grossTotal) {
        this(grossTotal, null);
    }

    @Override
    public void addNotify() {
        setIButtonReaderState(false);
        super.addNotify();
    }

    @Override
    public void removeNotify() {
        setIButtonReaderState(true);
        super.removeNotify();
    }

    private void setIButtonReaderState(boolean enabled) {
        IButtonReader.getInstance().setEnabled(enabled);
    }

    public AbstractTransactionForm(Money grossTotal, String logoResource) {

        $$$setupUI$$$();

        tokenLabel.setVisible(false);
        closeButton.setActionCommand(CLOSE);

        this.grossTotal = grossTotal;

        if (logoResource != null) {
            logoLabel.setIcon(new ImageIcon(getClass().getResource(logoResource)));
        }
        logoLabel.setVisible(logoResource != null);

        add(mainPanel);

        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                stopCountingInternal();
                hideTokenLabel(false);
                showCloseButton(false);
                updateStatusLabel("Transakcija preklicana");
                fireActionPerformed(CANCEL);
            }
        });
        cancelButton.setVisible(false);

        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                fireActionPerformed(CLOSE);
            }
        });
        closeButton.setVisible(false);
    }
    
    
    @Override
    protected JPanel getStatusPanel() {
        return statusPanel;
    }

    @Override
    public void showFinalMessage(String text) {
        stopCountingInternal();
        hideCountingLabel(false);
        hideTokenLabel(false);
        showCloseButton(false);
        updateStatusLabel(text);
    }

    @Override
    protected MgLabel getCountingLabel() {
        return countingLabel;
    }

    @Override
    protected abstract int getTimeoutSeconds();

    @Override
    protected String getFormUpdatedActionCommand() {
        return FORM_CONTENT_UPDATED_ACTION_COMMAND;
    }

    protected abstract boolean isCancellationEnabled();

    protected void updateTokenLabel(QrCode qrCode) {
        MgLabel tokenLabel = getTokenLabel();
        tokenLabel.setVisible(true);
        tokenLabel.setIcon(new ImageIcon(qrCode.getImage(300)));
        tokenLabel.setText("");
        fireActionPerformed(FORM_CONTENT_UPDATED_ACTION_COMMAND);
    }

    private void hideTokenLabel() {
        hideTokenLabel(true);
    }

    private void hideTokenLabel(boolean fireActionCommand){
        this.tokenLabel.setVisible(false);
        if(fireActionCommand) fireActionPerformed(FORM_CONTENT_UPDATED_ACTION_COMMAND);
    }

    private void hideCountingLabel(boolean fireActionCommand){
        countingLabel.setVisible(false);
        if(fireActionCommand) fireActionPerformed(FORM_CONTENT_UPDATED_ACTION_COMMAND);
    }

    protected Money getGrossTotal() {
        return grossTotal;
    }

    protected void showCloseButton() {
        showCloseButton(true);
    }

    protected void showCloseButton(final boolean fireActionCommand) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                cancelButton.setVisible(false);
                closeButton.setVisible(true);
                if(fireActionCommand)
                    fireActionPerformed(FORM_CONTENT_UPDATED_ACTION_COMMAND);
            }
        });
    }

    protected void printToken(String token, Money value) {

        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("token", token);
        parameters.put("total", value);
        parameters.put("date", I18n.getDateFormat(DateFormatKey.SHORT_DATETIME_ZEROPAD).format(new Date()));

        PosPrinter printer = new PosPrinterProvider().getPosPrinter(parameters);
        getTokenPrint(parameters, printer).print();
    }
    
    public void close() {
        fireActionPerformed(CLOSE);
    }

    @NotNull
    protected abstract TokenPrint getTokenPrint(Map<String, Object> parameters, PosPrinter printer);

    public void onTransactionStarted(PaymentTransactionData transactionData) {
        cancelButton.setVisible(isCancellationEnabled());
        startCounting();
    }

    public abstract void onFailure(String message);
    
    protected MgLabel getTokenLabel() {
        return tokenLabel;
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
        mainPanel.setLayout(new GridLayoutManager(5, 1, new Insets(0, 0, 0, 0), -1, -1));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel1, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        closeButton = new JClose();
        panel1.add(closeButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        cancelButton = new JCancel();
        panel1.add(cancelButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        tokenLabel = new MgLabel();
        tokenLabel.setHorizontalTextPosition(0);
        tokenLabel.setText("token");
        tokenLabel.setVerticalAlignment(0);
        tokenLabel.setVerticalTextPosition(3);
        mainPanel.add(tokenLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        statusPanel = new JPanel();
        statusPanel.setLayout(new BorderLayout(0, 0));
        mainPanel.add(statusPanel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        countingLabel = new MgLabel();
        countingLabel.setText("counting label");
        countingLabel.setVisible(false);
        mainPanel.add(countingLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        logoLabel = new JLabel();
        logoLabel.setIcon(new ImageIcon(getClass().getResource("/GoCryptoLogo.png")));
        logoLabel.setText("");
        mainPanel.add(logoLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
