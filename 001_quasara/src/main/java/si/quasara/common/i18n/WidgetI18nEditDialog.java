/*
 * A translation editor for one widget at a time. updateForm must be called first to record the
 * widget and its WidgetI18n and to fill the fields. save then writes the text and tool tip into
 * the current locale's properties under the widget's base key, clears the resource bundle cache,
 * builds a fresh WidgetI18n and applies it to the widget. Close only hides the dialog, so the same
 * instance can be reused for the next widget.
 */
package si.quasara.common.i18n;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import si.quasara.common.gui.mgwidget.MgWidgetUtils;

/**
 * In translation mode, edits the text and the tool tip of the widget that was clicked, in the
 * translation file of the current language, and shows the change on the widget at once.
 */
public class WidgetI18nEditDialog extends JDialog {

    /**
     * All filled by $$$setupUI$$$, so none of them exist before that call.
     */
    private JPanel mainPanel;
    private JLabel keyLabel;
    private JTextField textField;
    private JTextField toolTipTextField;
    private JButton saveButton;
    private JButton closeButton;

    /**
     * Must be set by updateForm before Save is used, since save reads both.
     */
    private JComponent component;
    private WidgetI18n widgetI18n;

    public WidgetI18nEditDialog() {
        setTitle("Translation");
        // Builds the components first, since the content pane and the listeners below refer to
        // them.
        $$$setupUI$$$();
        setContentPane(mainPanel);
        saveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                save();
            }
        });
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
    }

    public void updateForm(JComponent component, WidgetI18n widgetI18n) {
        this.component = component;
        this.widgetI18n = widgetI18n;
        keyLabel.setText(widgetI18n.getBaseKey());
        // A null text or tool tip shows as an empty field.
        textField.setText(widgetI18n.getTextAndMnemonic() == null ? "" : widgetI18n.getTextAndMnemonic().getTextAndMnemonic());
        toolTipTextField.setText(widgetI18n.getTooltipText() == null ? "" : widgetI18n.getTooltipText());
    }

    private void save() {
        I18nBundle bundle = I18nBundle.getInstance(LocaleManager.getLocale());
        String baseKey = widgetI18n.getBaseKey();
        // The properties holding this base key are read, changed and then stored back as a whole.
        Properties properties = bundle.getProperties(baseKey);
        // The text key is always written, even when empty, while an empty tool tip removes its
        // key.
        properties.setProperty(baseKey + ".Text", textField.getText());
        if (toolTipTextField.getText().isEmpty()) {
            properties.remove(baseKey + ".ToolTipText");
        } else {
            properties.setProperty(baseKey + ".ToolTipText", toolTipTextField.getText());
        }
        // The file is stored before the cache is cleared, so the next bundle lookup through the
        // translation class loader reads the new values.
        bundle.storeProperties(properties, baseKey);
        ResourceBundle.clearCache(I18nBundle.getTranslationClassLoader());

        // The new WidgetI18n is built from the typed values and keeps the old icon; an empty tool
        // tip becomes null, matching its removal from the file.
        widgetI18n = bundle.widgetI18n(baseKey, textField.getText(), toolTipTextField.getText().isEmpty() ? null : toolTipTextField.getText(), widgetI18n.getIcon());
        MgWidgetUtils.setWidgetI18n(component, widgetI18n);
        // Applies the new translation to the widget so the change shows at once.
        MgWidgetUtils.i18nComponent(component, true);
        // The dialog is hidden only after the save has gone through; an exception above leaves it
        // open.
        setVisible(false);
    }

    /**
     * Builds a 4 by 2 grid: rows for the key, text and tool tip, each with a caption in column 0,
     * and a right-aligned row of Save and Close buttons that spans both columns.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(4, 2, new Insets(10, 10, 10, 10), -1, -1));
        mainPanel.add(new JLabel("Key:"), new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
        keyLabel = new JLabel();
        mainPanel.add(keyLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
        mainPanel.add(new JLabel("Text:"), new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
        textField = new JTextField();
        // The text fields take a preferred width of 300 pixels and grow horizontally; -1 leaves
        // the height to the field.
        mainPanel.add(textField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(300, -1), null, 0, false));
        mainPanel.add(new JLabel("Tool tip:"), new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
        toolTipTextField = new JTextField();
        mainPanel.add(toolTipTextField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(300, -1), null, 0, false));
        final JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        saveButton = new JButton("Save");
        buttonsPanel.add(saveButton);
        closeButton = new JButton("Close");
        buttonsPanel.add(closeButton);
        mainPanel.add(buttonsPanel, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
    }

    /**
     * The same grid panel that the constructor sets as the content pane.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
