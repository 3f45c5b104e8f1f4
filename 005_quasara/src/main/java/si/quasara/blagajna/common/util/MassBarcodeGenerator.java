package si.quasara.blagajna.common.util;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.device.barcode.BarcodeGenerator;
import si.quasara.common.BusinessException;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgFilteredField;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.util.StringUtils;

/**
 * Generates a sequence of EAN-13 or EAN-8 barcodes from a prefix and a number range and saves them to a file.
 */
public class MassBarcodeGenerator extends JPanel implements ActionComponent {
    private JPanel mainPanel;
    private MgComboBox typeCombo;
    private MgFilteredField prefixField;
    private MgIntegerField firstField;
    private MgIntegerField countField;
    private JOkCancel okCancel;
    private MgLabel firstGenerated;
    private MgLabel lastGenerated;

    public MassBarcodeGenerator() {
        $$$setupUI$$$();
        putClientProperty("title", I18n.i18n("MassBarcodeGenerator.Title", "Mass barcode generator"));

        add(mainPanel);

        typeCombo.addItems(BarcodeType.values());
        typeCombo.setSelectedItem(BarcodeType.EAN13);
        typeCombo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                updateFirstAndLast();
            }
        });

        okCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if ((!"OK".equals(e.getActionCommand()) || generateCodes())) {
                    fireActionPerformed("Close");
                }
            }
        });

        DocumentListener listener = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateFirstAndLast();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateFirstAndLast();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateFirstAndLast();
            }
        };

        prefixField.getDocument().addDocumentListener(listener);
        firstField.getDocument().addDocumentListener(listener);
        countField.getDocument().addDocumentListener(listener);
    }

    private BarcodeType getBarcodeType() {
        return (BarcodeType) typeCombo.getSelectedItem();
    }

    private String generateDataDigitsFromPrefixAndNumber(String prefix, long number, int length) {
        String string = String.valueOf(number);
        if (prefix.length()+string.length() > length) {
            throw new IllegalArgumentException("result longer than expected");
        }
        return prefix+ StringUtils.leftPad(string, length-prefix.length(), '0');
    }

    private void updateFirstAndLast() {
        String prefix = prefixField.getText();
        Integer first = firstField.getValue();
        Integer count = countField.getValue();
        BarcodeType type = getBarcodeType();
        if (first == null || count == null) {
            firstGenerated.setText("-");
            lastGenerated.setText("-");
        } else {
            printGenerated(firstGenerated, prefix, first, type);
            printGenerated(lastGenerated, prefix, first+count-1, type);
        }
    }


    private void printGenerated(MgLabel label, String prefix, int number, BarcodeType type) {
        try {
            label.setText(createBarcode(prefix, number, type));
            label.setForeground(Color.BLACK);
        } catch (IllegalArgumentException e) {
            label.setText("#");
            label.setForeground(Color.RED);
        }
    }

    private String createBarcode(String prefix, int number, BarcodeType type) {
        return type.generateChecksum(generateDataDigitsFromPrefixAndNumber(prefix, number, type.getDataLength()));
    }

    private boolean generateCodes() {
        String prefix = prefixField.getText();
        Integer first = firstField.getValue();
        Integer count = countField.getValue();
        BarcodeType type = getBarcodeType();
        
        if (first == null || count == null) {
            throw new UserException(I18n.i18n("MassBarcodeGenerator.MissingValue", "Please enter the first code and the number of codes"));
        }
        try {
            createBarcode(prefix, first+count-1, type);
        } catch (IllegalArgumentException e) {
            throw new UserException(I18n.i18n("MassBarcodeGenerator.LengthExceeded", "The specified prefix and number combination exceeds desired length"));
        }
        FileDialog fd = new FileDialog((Frame) null, I18n.i18n("MassBarcodeGenerator.FileDialogTitle", "Save barcodes to file"), FileDialog.SAVE);
        fd.setFile("barcodes.csv");
        fd.setVisible(true);
        String filename = fd.getFile();
        String directory = fd.getDirectory();
        if (filename == null) {
            return false;
        }
        File file = new File(directory, filename);
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            try {
                for (int i=0; i<count; i++) {
                    writer.write(createBarcode(prefix, first+i, type));
                    writer.newLine();
                }

            } finally {
                writer.close();
            }
        } catch (IOException e) {
            throw new BusinessException(I18n.i18n("MassBarcodeGenerator.IOError", "Error writing to file"));
        }

        return true;
    }

    @Override
    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }


    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_FIRST, actionCommand);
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
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(7, 2, new Insets(0, 0, 0, 0), -1, -1));
        MgLabel prefixLabel;
        prefixLabel = new MgLabel();
        prefixLabel.setText("Prefix");
        prefixLabel.setZz_i18n("MassBarcodeGenerator.Prefix");
        mainPanel.add(prefixLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
        MgLabel firstCodeLabel;
        firstCodeLabel = new MgLabel();
        firstCodeLabel.setText("First code");
        firstCodeLabel.setZz_i18n("MassBarcodeGenerator.FirstCode");
        mainPanel.add(firstCodeLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
        MgLabel countLabel;
        countLabel = new MgLabel();
        countLabel.setText("Number of codes");
        countLabel.setZz_i18n("MassBarcodeGenerator.NumberOfCodes");
        mainPanel.add(countLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
        prefixField = new MgFilteredField();
        prefixField.setText("");
        mainPanel.add(prefixField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        firstField = new MgIntegerField();
        mainPanel.add(firstField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        countField = new MgIntegerField();
        mainPanel.add(countField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        okCancel = new JOkCancel();
        mainPanel.add(okCancel, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        MgLabel firstGeneratedLabel;
        firstGeneratedLabel = new MgLabel();
        firstGeneratedLabel.setText("First generated code");
        firstGeneratedLabel.setZz_i18n("MassBarcodeGenerator.FirstGenerated");
        mainPanel.add(firstGeneratedLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
        MgLabel lastGeneratedLabel;
        lastGeneratedLabel = new MgLabel();
        lastGeneratedLabel.setText("Last generated code");
        lastGeneratedLabel.setZz_i18n("MassBarcodeGenerator.LastGenerated");
        mainPanel.add(lastGeneratedLabel, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
        firstGenerated = new MgLabel();
        firstGenerated.setFont(new Font(firstGenerated.getFont().getName(), Font.BOLD, firstGenerated.getFont().getSize()));
        firstGenerated.setText("-");
        mainPanel.add(firstGenerated, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
        lastGenerated = new MgLabel();
        lastGenerated.setFont(new Font(lastGenerated.getFont().getName(), Font.BOLD, lastGenerated.getFont().getSize()));
        lastGenerated.setText("-");
        mainPanel.add(lastGenerated, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
        typeCombo = new MgComboBox();
        mainPanel.add(typeCombo, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        MgLabel typeLabel;
        typeLabel = new MgLabel();
        typeLabel.setText("Barcode type");
        typeLabel.setZz_i18n("MassBarcodeGenerator.BarcodeType");
        mainPanel.add(typeLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
        prefixLabel.setLabelFor(prefixField);
        firstCodeLabel.setLabelFor(firstField);
        countLabel.setLabelFor(countField);
        typeLabel.setLabelFor(typeCombo);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

    private static enum BarcodeType {
        EAN13("EAN-13", 12) {
            @Override
            public String generateChecksum(String dataDigits) {
                return BarcodeGenerator.generateEAN13Checksum(dataDigits);
            }
        },
        EAN8("EAN-8", 7) {
            @Override
            public String generateChecksum(String dataDigits) {
                return BarcodeGenerator.generateEAN8Checksum(dataDigits);
            }
        };

        private String name;
        private int dataLength;

        private BarcodeType(String name, int dataLength) {
            this.name = name;
            this.dataLength = dataLength;
        }

        public int getDataLength() {
            return dataLength;
        }

        @Override
        public String toString() {
            return name;
        }

        public abstract String generateChecksum(String dataDigits);
    }
}
