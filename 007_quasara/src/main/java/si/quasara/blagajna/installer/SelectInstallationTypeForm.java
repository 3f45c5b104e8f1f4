package si.quasara.blagajna.installer;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SelectInstallationTypeForm extends WizardPanel {
    private JRadioButton newInstallationRadioButton;
    private JRadioButton upgradeExistingInstallationRadioButton;
    private JList pathList;
    private JPanel mainPanel;
    private JTextField pathTextField;
    private JProgressBar searchProgressBar;
    private JLabel selectLabel;
    private JScrollPane pathListPanel;
    private JButton browseButton;
    private JFileChooser installDirChooser;

    public SelectInstallationTypeForm(final InstallerForm installerForm) {
        super(installerForm);
        $$$setupUI$$$();
        add(mainPanel);
        DefaultListModel model = new DefaultListModel();
        pathList.setModel(model);
        pathList.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                if (value instanceof File) {
                    File file = (File) value;
                    value = file.getPath();
                }
                return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            }
        });
        upgradeExistingInstallationRadioButton.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                pathList.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
                File dir = (File) pathList.getSelectedValue();
                if (dir != null) {
                    pathTextField.setText(dir.getPath());
                }
            }
        });
        newInstallationRadioButton.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    pathTextField.setText("");
                }
            }
        });
        pathList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    File dir = (File) pathList.getSelectedValue();
                    pathTextField.setText(dir.getPath());
                }
            }
        });

        selectLabel.setVisible(false);
        newInstallationRadioButton.setVisible(false);
        upgradeExistingInstallationRadioButton.setVisible(false);
        pathListPanel.setVisible(false);
        pathList.setVisible(false);

        searchProgressBar.setVisible(false);

        setInitialDir();
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int result = installDirChooser.showOpenDialog(SelectInstallationTypeForm.this);
                if (result == JFileChooser.APPROVE_OPTION) {

                    updatePathTextField();
                }
            }
        });
    }
    private void setInitialDir() {
        installDirChooser = new JFileChooser();
        installDirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        installDirChooser.setAcceptAllFileFilterUsed(false);

        String installDir = InstallUtils.getDefaultInstallDir();
        if (installDir != null && !"".equals(installDir)) {
            installDirChooser.setSelectedFile(new File(installDir));
        }

        updatePathTextField();
    }

    private void updatePathTextField() {
        if (installDirChooser.getSelectedFile() != null) {
            pathTextField.setText(installDirChooser.getSelectedFile().getPath());
        }
    }

    private boolean isAdvantikDir(File dir) {
        return dir.isDirectory() && "advantik".equals(dir.getName());
    }

    public void cancelSearch() {
    }

    public File getSelectedDir() {
        return pathTextField.getText().trim().length() == 0 ? null : new File(pathTextField.getText());
    }

    public boolean isNewInstallation() {
        return newInstallationRadioButton.isSelected();
    }

    private class AdvantikSearchThread extends Thread {
        private boolean cancelled;
        private Set<File> advantikDirs = new HashSet<File>();
        @Override
        public void run() {
            findAdvantikDirs(new File("/usr/local/advantik").getAbsoluteFile());
            findAdvantikDirs(new File("/advantik").getAbsoluteFile());

            findAdvantikDirs(new File("/").getAbsoluteFile());
            searchProgressBar.setString("Search finished.");

            searchProgressBar.setIndeterminate(false);
        }

        private void findAdvantikDirs(final File dir) {
            if (isAdvantikDir(dir) && !advantikDirs.contains(dir)) {
                advantikDirs.add(dir);
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        DefaultListModel model = (DefaultListModel) pathList.getModel();
                        model.add(model.size(), dir);
                    }
                });
            }
            File[] children = dir.listFiles();
            if (children != null) {
                for (File file : children) {
                    if (cancelled) {
                        return;
                    }
                    if (file.isDirectory()) {
                        findAdvantikDirs(file);
                    }
                }
            }
        }

        public void cancel() {
            cancelled = true;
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
        mainPanel.setLayout(new GridLayoutManager(6, 2, new Insets(0, 0, 0, 0), -1, -1));
        selectLabel = new JLabel();
        selectLabel.setText("Select:");
        mainPanel.add(selectLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        newInstallationRadioButton = new JRadioButton();
        newInstallationRadioButton.setSelected(true);
        newInstallationRadioButton.setText("New installation");
        mainPanel.add(newInstallationRadioButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        upgradeExistingInstallationRadioButton = new JRadioButton();
        upgradeExistingInstallationRadioButton.setText("Upgrade existing installation:");
        mainPanel.add(upgradeExistingInstallationRadioButton, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        pathListPanel = new JScrollPane();
        mainPanel.add(pathListPanel, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 2, false));
        pathList = new JList();
        pathList.setEnabled(false);
        pathList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        pathListPanel.setViewportView(pathList);
        searchProgressBar = new JProgressBar();
        searchProgressBar.setIndeterminate(true);
        searchProgressBar.setString("Searching for existing installations");
        searchProgressBar.setStringPainted(true);
        mainPanel.add(searchProgressBar, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 2, false));
        final Spacer spacer1 = new Spacer();
        mainPanel.add(spacer1, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, 1, GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(-1, 20), null, 0, false));
        JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel1, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        pathTextField = new JTextField();
        panel1.add(pathTextField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        browseButton = new JButton();
        browseButton.setText("Browse");
        panel1.add(browseButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JLabel label1 = new JLabel();
        label1.setText("Install dir:");
        mainPanel.add(label1, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        ButtonGroup buttonGroup;
        buttonGroup = new ButtonGroup();
        buttonGroup.add(newInstallationRadioButton);
        buttonGroup.add(upgradeExistingInstallationRadioButton);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
