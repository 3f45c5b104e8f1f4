/*
 * Shows the result of one weighing as a two-column grid of description and value labels, built
 * from a WeightScaleDialogData, above a close button. The close button counts down and clicks
 * itself. Its countdown length comes from the workstation setting, or three seconds when that is
 * unset. Clicking it, pressing Escape or letting the countdown run out all dispose the dialog.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgAutoClickedButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.util.SpringUtils;

public class WeightScaleDialog extends MgDialog {
    /**
     * Used only when the workstation has no auto-close setting, that is, when it returns null.
     */
    private static final int DEFAULT_AUTO_CLOSE_SECONDS = 3;

    public WeightScaleDialog(JComponent owner, WeightScaleDialogData data) {
        super(owner, I18n.i18n("WeightScaleDialog.Title", "Weight scale data"));

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setOpaque(true);
        mainPanel.setBackground(Color.WHITE);
        mainPanel.putClientProperty("MustRemainOpaque", Boolean.TRUE);

        JPanel dataPanel = createDataPanel(data);

        MgAutoClickedButton closeButton = createCloseButton();

        mainPanel.add(dataPanel, BorderLayout.CENTER);
        mainPanel.add(closeButton, BorderLayout.SOUTH);

        setContentPane(mainPanel);
    }

    @NotNull
    private MgAutoClickedButton createCloseButton() {
        MgAutoClickedButton closeButton = new MgAutoClickedButton(I18n.widgetI18n("JClose"), getAutoCloseSeconds());
        // Escape triggers the same action listener as a click, so it also disposes the dialog.
        closeButton.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        // The countdown starts while the dialog is still being constructed, not when it becomes
        // visible.
        closeButton.startCountdown();
        return closeButton;
    }

    private int getAutoCloseSeconds() {
        // A null setting falls back to 3 seconds. Otherwise the configured value is used, read a
        // second time.
        return Workstation.currentWorkstation().getWeightscaleDialogAutoCloseSeconds() == null ? DEFAULT_AUTO_CLOSE_SECONDS : Workstation.currentWorkstation().getWeightscaleDialogAutoCloseSeconds();
    }

    @NotNull
    private JPanel createDataPanel(WeightScaleDialogData data) {
        JPanel dataPanel = new JPanel(new SpringLayout());
        dataPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        dataPanel.add(getDescriptionLabel(I18n.i18n("WeightScaleDialog.ProductName", "Product name:")));
        dataPanel.add(getValueLabel(data.getProductName()));
        dataPanel.add(getDescriptionLabel(I18n.i18n("WeightScaleDialog.Price", "Price:")));
        dataPanel.add(getValueLabel(data.getPricePerUnit()));
        // Adds two extra label pairs, total weight and packaging weight, only when a non-zero
        // packaging weight exists.
        if (data.isPackagingWeightEntered()) {
            dataPanel.add(getDescriptionLabel(I18n.i18n("WeightScaleDialog.TotalWeight", "Total weight:")));
            // The "entered manually" marker is appended only in this branch, so it never appears
            // when there is no packaging weight.
            dataPanel.add(getValueLabel(data.getTotalWeight() + (data.isManuallyEntered() ? " (" + I18n.i18n("WeightScaleDialog.ManuallyEntered", "entered manually") + ")" : "")));
            dataPanel.add(getDescriptionLabel(I18n.i18n("WeightScaleDialog.PackagingWeight", "Packaging weight:")));
            dataPanel.add(getValueLabel(data.getPackagingWeight()));
        }
        // Chooses between two translation keys depending on whether packaging was entered. Their
        // English defaults are both "Weight:".
        dataPanel.add(getDescriptionLabel(data.isPackagingWeightEntered() ? I18n.i18n("WeightScaleDialog.Weight", "Weight:") : I18n.i18n("WeightScaleDialog.WeightWithoutTare", "Weight:")));
        dataPanel.add(getValueLabel(data.getWeight()));
        dataPanel.add(getDescriptionLabel(I18n.i18n("WeightScaleDialog.TotalValue", "Total value:")));
        dataPanel.add(getValueLabel(data.getTotalValue()));
        // The row count must equal the number of label pairs added above: 6 with packaging rows, 4
        // without. The grid has 2 columns, no initial offset, and 10-pixel padding in both
        // directions.
        SpringUtils.makeCompactGrid(dataPanel, data.isPackagingWeightEntered() ? 6 : 4, 2, 0, 0, 10, 10);
        return dataPanel;
    }

    @NotNull
    private MgLabel getDescriptionLabel(String text) {
        MgLabel label = new MgLabel(text);
        label.setFontSizeFactor(3.0F);
        return label;
    }

    @NotNull
    private MgLabel getValueLabel(String text) {
        MgLabel label = new MgLabel(text);
        label.setFontSizeFactor(4.0F);
        return label;
    }
}
