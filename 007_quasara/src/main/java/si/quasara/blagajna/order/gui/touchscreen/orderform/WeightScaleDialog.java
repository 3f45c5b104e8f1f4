/*
 * Shows a weighed product's name, unit price, optional total and packaging weights, net weight and
 * total value as a two-column grid of large labels. A close button clicks itself after a
 * countdown. The automatic click and the Escape key both dispose the dialog.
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

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.I18n;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgAutoClickedButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.util.SpringUtils;

public class WeightScaleDialog extends MgDialog {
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
        // The countdown length comes from weightscale.DialogAutoCloseSeconds and defaults to 3
        // seconds.
        MgAutoClickedButton closeButton = new MgAutoClickedButton(I18n.widgetI18n("JClose"), getAutoCloseSeconds());
        closeButton.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        // The countdown starts during construction, so the seconds run from when the dialog is
        // built, not from when it becomes visible.
        closeButton.startCountdown();
        return closeButton;
    }

    private int getAutoCloseSeconds() {
        return Configuration.getIntProperty("weightscale.DialogAutoCloseSeconds", DEFAULT_AUTO_CLOSE_SECONDS);
    }

    @NotNull
    private JPanel createDataPanel(WeightScaleDialogData data) {
        JPanel dataPanel = new JPanel(new SpringLayout());
        dataPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        dataPanel.add(getDescriptionLabel(I18n.i18n("WeightScaleDialog.ProductName", "Product name:")));
        dataPanel.add(getValueLabel(data.getProductName()));

        dataPanel.add(getDescriptionLabel(I18n.i18n("WeightScaleDialog.Price", "Price:")));
        dataPanel.add(getValueLabel(data.getPricePerUnit()));

        // The packaging rows appear only when a packaging weight was entered, and they add two
        // rows to the grid.
        if (data.isPackagingWeightEntered()) {
            dataPanel.add(getDescriptionLabel(I18n.i18n("WeightScaleDialog.TotalWeight", "Total weight:")));
            dataPanel.add(getValueLabel(data.getTotalWeight()));

            dataPanel.add(getDescriptionLabel(I18n.i18n("WeightScaleDialog.PackagingWeight", "Packaging weight:")));
            dataPanel.add(getValueLabel(data.getPackagingWeight()));
        }

        dataPanel.add(getDescriptionLabel(I18n.i18n("WeightScaleDialog.Weight", "Weight:")));
        dataPanel.add(getValueLabel(data.getWeight()));

        dataPanel.add(getDescriptionLabel(I18n.i18n("WeightScaleDialog.TotalValue", "Total value:")));
        dataPanel.add(getValueLabel(data.getTotalValue()));

        // The row count must match the label pairs added above: 4 pairs normally, 6 with
        // packaging. Each pair fills one row of 2 columns, with 10-pixel gaps.
        SpringUtils.makeCompactGrid(dataPanel, data.isPackagingWeightEntered() ? 6 : 4, 2, 0, 0, 10, 10);

        return dataPanel;
    }

    @NotNull
    private MgLabel getDescriptionLabel(String text) {
        MgLabel label = new MgLabel(text);
        // Captions use font factor 2 and values use factor 3, so values read larger than their
        // captions.
        label.setFontSizeFactor(2);
        return label;
    }

    @NotNull
    private MgLabel getValueLabel(String text) {
        MgLabel label = new MgLabel(text);
        label.setFontSizeFactor(3);
        return label;
    }
}
