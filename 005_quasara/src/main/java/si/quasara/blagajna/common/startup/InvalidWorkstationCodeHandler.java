/*
 * Lets the user pick a replacement workstation when the configured code cannot be used, and can
 * also rewrite the configuration file with that choice. getWorkstation builds a
 * SelectorAndUpdaterForm that lists only workstations that are not deleted, not disabled and able
 * to run as Advantik. It shows the form in a dialog owned by this panel and returns the chosen
 * workstation, or null on cancel. If the save box is ticked, the file is read line by line and the
 * line matching the current workstation.code property is replaced. The old file is then renamed to
 * a .backup copy and the new content is written under the original name.
 */
package si.quasara.blagajna.common.startup;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.hibernate.Session;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;

/**
 * If Workstation code from advantik.conf file does not exist in db, or it is disabled, an invalid workstation code is
 * reported in advantik.conf file. So in order to run the program the correct workstation code has to be entered. Or
 * even better, the invalid workstation code has to be replaced with a correct one. Then the program can be restarted
 * with valid workstation data.
 */
public class InvalidWorkstationCodeHandler extends JPanel { // the panel serves as the owner of the selection dialog
    /**
     * Path of the configuration file that is rewritten when the user chooses to save the
     * selection.
     */
    private String confFilename;
    /**
     * Hibernate session, used only to load the workstation list for the form.
     */
    private Session session;

    public InvalidWorkstationCodeHandler(Session session, String confFilename) {
        this.session = session;
        this.confFilename = confFilename;
    }

    public Workstation getWorkstation(){
        final SelectorAndUpdaterForm panel = new SelectorAndUpdaterForm(session);
        // The selection reaches the caller through the listener below, which stores it in the
        // array before disposing this dialog.
        final MgDialog dialog = new MgDialog(this, I18n.i18n("InvalidWorkstationCodeHandler.Title", "Select workstation"), true, panel);
        final Workstation[] workstation = new Workstation[1]; // workstation must be declared final, so a final array is used.
        panel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if ("OK".equals(e.getActionCommand())) {
                    // Not null here in normal use, because OK is enabled only while a list item is
                    // selected.
                    workstation[0] = panel.getSelectedWorkstation();
                    if (panel.isSaveSelection()) {
                        try {
                            BufferedReader reader = new BufferedReader(new FileReader(confFilename));
                            StringBuilder sbuf = new StringBuilder();
                            String line;
                            while ((line = reader.readLine()) != null) {
                                // Only a line exactly equal to workstation.code=<current code>,
                                // with no spaces around '=', is replaced: with current code A and
                                // chosen code B, workstation.code=A becomes workstation.code=B,
                                // while workstation.code = A is copied unchanged. If no line
                                // matches, the file is rewritten with the same content.
                                if (("workstation.code=" + Configuration.getProperty("workstation.code")).equals(line)) {
                                    line = "workstation.code=" + workstation[0].getCode();
                                }
                                // Every line is written back ending in \n, whatever line
                                // separators the file had before.
                                sbuf.append(line + "\n");
                            }
                            reader.close();
                            // create backup file
                            File oldFile = new File(confFilename);
                            File newFile = new File(confFilename + ".backup");
                            // The original is moved to <name>.backup before it is rewritten; the
                            // delete then removes the original if it is still there, so the writer
                            // starts from a fresh file.
                            oldFile.renameTo(newFile);
                            new File(confFilename).delete();
                            // new file
                            BufferedWriter out = new BufferedWriter(new FileWriter(confFilename));
                            out.write(sbuf.toString());
                            out.close();
                        } catch (IOException e1) {
                            // I/O failures leave the listener as an unchecked exception, before
                            // the dialog is disposed.
                            throw new RuntimeException(e1);
                        }
                    }
                } else {
                    // Cancel, or any command other than OK, leaves the result null and the file
                    // untouched.
                    workstation[0] = null;
                }
                dialog.pack();
                // Disposing the dialog ends the wait in setVisible, so getWorkstation can return
                // the stored value.
                dialog.dispose();
            }
        });
        // The value read on the next line relies on this call blocking until the listener has
        // disposed the dialog.
        dialog.setVisible(true);
        return workstation[0];
    }

    /**
     * Dialog content, top to bottom: a label naming the missing code, a prompt, a single-selection
     * list of valid workstations, a save-to-conf checkbox and OK/Cancel buttons. OK/Cancel events
     * reach this panel's own action listeners.
     */
    private static class SelectorAndUpdaterForm extends JPanel {
        private JList list;
        private MgCheckBox saveSelectionCheckBox;
        private JOkCancel okCancel;
        private JPanel mainPanel;
        private MgLabel workstationDoesNotExistLabel;

        /**
         * $$$setupUI$$$ must run first, because it creates the list, buttons, checkbox, label and
         * mainPanel that the rest of the constructor uses.
         */
        public SelectorAndUpdaterForm(Session session) {
            super(new BorderLayout(5, 5));
            // initialize the ui from form
            $$$setupUI$$$();
            // list workstations
            final List<Workstation> workstations = WorkstationDAO.getInstance(session).findAll();
            // remove invalid workstations
            Iterator<Workstation> iterator = workstations.iterator();
            // Elements are removed through the iterator, the only way to drop them while iterating
            // without a ConcurrentModificationException.
            while (iterator.hasNext()) {
                Workstation workstation = iterator.next();
                if ((!workstation.isDeleted() && !workstation.isDisabled() && workstation.canRunAsAdvantik())) {
                    // ok, workstation valid ...
                } else { // ... but this one is not
                    iterator.remove(); // remove all but valid workstations
                }
            }
            // create list model
            list.setModel(new ListModel() {
                // Read-only model over the filtered list. Listener registration is ignored, since
                // the list is not changed after filtering and there is never a change to report.
                public int getSize() {
                    return workstations.size();
                }
                public Object getElementAt(int index) {
                    return workstations.get(index);
                }
                public void addListDataListener(ListDataListener l) {
                }
                public void removeListDataListener(ListDataListener l) {
                }
            });
            // create cell renderer
            list.setCellRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    // Non-Workstation values pass through unchanged; a workstation named Till with
                    // code T1 is shown as "Till (T1)".
                    if (value instanceof Workstation) {
                        Workstation workstation = (Workstation) value;
                        // modify value
                        value = workstation.getName() + " (" + workstation.getCode() + ")";
                    }
                    // specify the possibly updated value
                    return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                }
            });
            // other listeners
            okCancel.addActionListener(new ForwardingActionListener(this));
            // OK and the save checkbox follow the selection: enabled while an item is selected,
            // disabled once the selection is cleared.
            list.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    boolean enabled = SelectorAndUpdaterForm.this.list.getSelectedValue() != null;
                    enableOrDisableComponents(enabled);
                }
            });
            list.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // A double click acts as pressing OK on the clicked item, which the first
                    // click of the pair has already selected.
                    if (e.getClickCount() == 2) {
                        okCancel.doOkClick();
                    }
                }
            });
            // enable or disable components
            enableOrDisableComponents(list.getSelectedValue() != null);
            // translate the workstation does not exist label
            workstationDoesNotExistLabel.setText(I18n.i18n(
                    "InvalidWorkstationCodeHandler.SelectorAndUpdaterForm.WorkstationDoesNotExistLabel",
                    "Workstation '{0}' as defined in advantik.conf does not exist.",
                    new Object[]{Configuration.getProperty("workstation.code")}
            ));
            // add the main panel
            add(mainPanel);
        }

        /**
         * Runs once at construction, when nothing is selected yet, and again on each selection
         * change.
         */
        private void enableOrDisableComponents(boolean enabled) {
            okCancel.setOkEnabled(enabled);
            saveSelectionCheckBox.setEnabled(enabled);
        }

        /**
         * getWorkstation registers here the listener that expects "OK" as the command for
         * confirming the selection.
         */
        public void addActionListener(ActionListener actionListener) {
            listenerList.add(ActionListener.class, actionListener);
        }

        public void removeActionListener(ActionListener actionListener) {
            listenerList.remove(ActionListener.class, actionListener);
        }

        /**
         * Builds one ACTION_PERFORMED event with this panel as its source and passes it to each
         * registered listener in turn.
         */
        protected void fireActionPerformed(String actionCommand) {
            ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
            for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
                actionListener.actionPerformed(actionEvent);
            }
        }
        
        /**
         * Returns null when nothing is selected.
         */
        private Workstation getSelectedWorkstation() {
            return (Workstation) list.getSelectedValue();
        }

        private boolean isSaveSelection() {
            return saveSelectionCheckBox.isSelected();
        }

        /**
         * Method generated by IntelliJ IDEA GUI Designer
         * generated source code
         */
        private void $$$setupUI$$$() {
            mainPanel = new JPanel();
            // Five rows in one column: row 0 the missing-code label, row 1 the prompt, row 2 the
            // scrolling list (the only row that grows), row 3 the save checkbox and row 4
            // OK/Cancel anchored to the right.
            mainPanel.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(5, 1, new Insets(0, 0, 0, 0), -1, -1));
            okCancel = new JOkCancel();
            mainPanel.add(okCancel, new com.intellij.uiDesigner.core.GridConstraints(4, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_EAST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
            final JScrollPane scrollPane1 = new JScrollPane();
            mainPanel.add(scrollPane1, new com.intellij.uiDesigner.core.GridConstraints(2, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
            list = new JList();
            // With single selection, getSelectedValue always stands for the one chosen
            // workstation.
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            scrollPane1.setViewportView(list);
            saveSelectionCheckBox = new MgCheckBox();
            saveSelectionCheckBox.setText("Save to conf file");
            saveSelectionCheckBox.setZz_i18n("InvalidWorkstationCodeHandler.SelectorAndUpdaterForm.SaveToConfFileCheckbox");
            mainPanel.add(saveSelectionCheckBox, new com.intellij.uiDesigner.core.GridConstraints(3, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
            workstationDoesNotExistLabel = new MgLabel();
            // Placeholder text; the constructor replaces it with the translated message naming the
            // configured code.
            workstationDoesNotExistLabel.setText("Workstation \"station\" in advantik.conf file does not exist.");
            workstationDoesNotExistLabel.setVerticalAlignment(0);
            mainPanel.add(workstationDoesNotExistLabel, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_NORTHWEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
            final MgLabel mgLabel1 = new MgLabel();
            mgLabel1.setText("Please select one of the valid workstations from the list:");
            mgLabel1.setZz_i18n("InvalidWorkstationCodeHandler.SelectorAndUpdaterForm.SelectWorkstationLabel");
            mainPanel.add(mgLabel1, new com.intellij.uiDesigner.core.GridConstraints(1, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        }

        /**
         * @noinspection ALL
         */
        public JComponent $$$getRootComponent$$$() {
            return mainPanel;
        }
    }
}
