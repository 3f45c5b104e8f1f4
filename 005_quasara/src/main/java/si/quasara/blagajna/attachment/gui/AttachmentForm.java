/*
 * An edit form for one attachment, whose contents come from a file chosen on disk, a quick scan or
 * a scan dialog. All three sources end in setFile, which keeps the file and its FileName; the name
 * field holds only the base name, the extension always comes from fileName, and the filename label
 * shows the two joined. updateForm fills the widgets from data, or from defaults for a new
 * attachment. updateData writes the widgets back and reads the file's contents into the
 * attachment, and isModified compares the widgets with the stored values. Scanning is refused
 * outside Windows and ends by closing the Morena scanner connection.
 */
package si.quasara.blagajna.attachment.gui;

import SK.gnome.morena.Morena;
import SK.gnome.morena.MorenaException;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.DocumentEvent;

import org.hibernate.Session;

import si.quasara.blagajna.attachment.dao.AttachmentTypeDAO;
import si.quasara.blagajna.attachment.data.Attachment;
import si.quasara.blagajna.attachment.data.AttachmentTarget;
import si.quasara.blagajna.attachment.data.AttachmentType;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.common.UserException;
import si.quasara.common.file.FileName;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgSimpleDocumentListener;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.FileUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;

public class AttachmentForm extends ObjectAbstractEditForm<Attachment> {

    private JPanel mainPanel;
    private MgTextField nameTextField;
    private MgTextArea descriptionTextArea;
    private MgButton changeFileMgButton;
    private JLabel sizeField;
    private MgComboBox typeComboBox;
    private MgButton scanButton;
    private MgButton quickScanButton;
    private MgLabel filenameLabel;

    /**
     * Created on first use, because its owner has to be the form's top-level window, which is
     * known only once the form sits in a window.
     */
    private FileDialog fileDialog;
    /**
     * The file picked or scanned in this editing pass. updateForm resets it to null, so updateData
     * reloads contents only when a new file was chosen.
     */
    private File file;
    /**
     * Split form of the current name, taken from a chosen file or from the stored attachment name.
     * Its extension is appended to the name field's text wherever the full name is built.
     */
    private FileName fileName;

    public AttachmentForm(AttachmentTarget target) {
        super(I18n.i18n("AttachmentForm.Title", "Attachment"), false);
        $$$setupUI$$$();
        add(mainPanel);

        typeComboBox.setRenderer(MgListCellRenderer.createNameRenderer());
        // Attachment types for the given target are read once, and the session is closed right
        // after, so the combo box holds detached objects.
        Session session = HibernateUtils.createSession();
        try {
            typeComboBox.setModel(new DefaultComboBoxModel(AttachmentTypeDAO.getInstance(session).findAll(target).toArray()));
        } finally {
            session.close();
        }
        changeFileMgButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // One dialog instance is reused across clicks instead of building a new one each
                // time.
                if (fileDialog == null) {
                    fileDialog = createFileDialog();
                }
                // Clearing the file first means a cancelled dialog leaves getFile() null, and the
                // check below treats that as no selection. AWT file dialogs are modal, so
                // setVisible blocks until the user closes it.
                fileDialog.setFile(null);
                fileDialog.setVisible(true);
                if (fileDialog.getFile() != null) {
                    File file = new File(fileDialog.getDirectory(), fileDialog.getFile());
                    // A null actual name makes setFile copy the picked file's base name into the
                    // name field.
                    setFile(file, null);
                }
            }
        });
        quickScanButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Throws a UserException before any scanner call on other systems.
                assertWindowsOS();
                File file = ScannerForm.doQuickScan();
                if (file != null) {
                    // A non-empty name resets the name field, so updateData falls back to the
                    // type-based generic name unless the user types one.
                    setFile(file, file.getName());
                    // The file must be set before OK is fired, because updateData rejects a new
                    // attachment that has no file.
                    fireActionPerformed("OK"); // perform OK
                }
                // Reached whether or not the scan produced a file; it is skipped only when the
                // Windows check throws.
                closeTwainDriver();
            }
        });
        scanButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                assertWindowsOS();
                // The listener disposes the dialog on any action. Only an "OK" command turns the
                // scan into a file via createPdf, and a null result leaves the current file
                // unchanged.
                final ScannerForm scannerForm = new ScannerForm();
                final MgDialog dialog = new MgDialog(AttachmentForm.this, "Scan", true, scannerForm);
                scannerForm.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        dialog.dispose();
                        if ("OK".equals(e.getActionCommand())) {
                            File file = scannerForm.createPdf();
                            if (file != null) {
                                setFile(file, file.getName());
                            }
                        }
                    }
                });
                dialog.setVisible(true);
                // The scanner connection is closed after setVisible returns.
                closeTwainDriver();
            }
        });
        // change filename
        nameTextField.getDocument().addDocumentListener(new MgSimpleDocumentListener() {
            @Override
            public void documentChanged(DocumentEvent e) {
                // Each edit of the name refreshes the label, so it previews the stored name
                // together with the kept extension.
                updateFilenameLabel();
            }
        });
    }

    /**
     * A failure to close is only printed, so it does not interrupt the form.
     */
    private void closeTwainDriver() {
        try {
            Morena.close();
        } catch (MorenaException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * FileDialog needs a Frame or a Dialog as owner, so the form's top-level window is checked for
     * which of the two it is.
     */
    private FileDialog createFileDialog() {
        String title = I18n.i18n("AttachmentForm.FileDialog.Title", "Select file");
        Container topLevelAncestor = getTopLevelAncestor();
        if (topLevelAncestor instanceof Frame) {
            return new FileDialog((Frame) topLevelAncestor, title, FileDialog.LOAD);
        } else {
            return new FileDialog((Dialog) topLevelAncestor, title, FileDialog.LOAD);
        }
    }

    private void assertWindowsOS() {
        // A substring test, so any os.name containing "Windows", for example "Windows 10", passes.
        if (!System.getProperty("os.name").contains("Windows")) {
            throw new UserException(I18n.i18n("AttachmentForm.ScanningSupportedInWindowsOnly", "Scanning is only supported in Windows"));
        }
    }

    /**
     * Does nothing until a FileName exists, because there is no extension to show. Otherwise the
     * label shows the typed name followed by fileName's extension.
     */
    private void updateFilenameLabel() {
        if (fileName != null) {
            filenameLabel.setText(nameTextField.getText() + fileName.getExtension());
        }
    }

    /**
     * actualFileName only acts as a flag: a non-empty value resets the name field, while null or
     * empty fills it with the file's base name. The size label uses File.length(), which is 0 for
     * a file that does not exist.
     */
    private void setFile(File file, String actualFileName) {
        this.file = file;
        fileName = new FileName(file);
        if (actualFileName != null && !actualFileName.isEmpty()) {
            nameTextField.reset();
        } else {
            nameTextField.setText(fileName.getName());
        }
        sizeField.setText(FileUtils.getHumanReadableFileSize(file.length()));
    }

    @Override
    protected void updateForm(boolean isClone) {
        // Dropping the picked file makes a later updateData on an existing attachment keep its
        // stored contents unless a new file is chosen.
        file = null;
        filenameLabel.setText("");
        if (data == null) { // new object
            // Guards against an empty type list, where selecting index 0 would throw.
            if (typeComboBox.getItemCount() > 0) {
                typeComboBox.setSelectedIndex(0);
            }
            sizeField.setText("0 KB");
        } else { // edit object
            // The stored name is split so that the field shows only the base name and the
            // extension is kept for saving.
            fileName = new FileName(data.getName());
            nameTextField.setText(fileName.getName());
            updateFilenameLabel();
            descriptionTextArea.setText(data.getDescription());
            typeComboBox.setSelectedItem(data.getType());
            sizeField.setText(data.getHumanReadableSize());
        }
    }

    @Override
    protected void updateData() {
        if (data == null) { // new object
            // A new attachment cannot be created without contents, while an edited one may keep
            // its old file.
            if (file == null) {
                throw new UserException(I18n.i18n("AttachmentForm.NoFileSelected", "You must attach or scan a file!"));
            }
            data = new Attachment();
        }
        // without an entered name, the name is derived from the attachment type
        String name = nameTextField.getDataSafeText();
        AttachmentType type = (AttachmentType) typeComboBox.getSelectedItem();
        // fileName is set here by setFile for a new object, or by updateForm for an existing one.
        // Example: with no name and type "Delivery note", the result is "Delivery_note" followed
        // by the extension.
        data.setName((name == null ? getGenericName(type) : name) + fileName.getExtension());
        data.setDescription(descriptionTextArea.getText());
        data.setType(type);
        // Contents are read only for a newly picked or scanned file. A missing file becomes a
        // UserException that carries its absolute path.
        if (file != null) {
            try {
                data.loadFromDisk(file);
            } catch (FileNotFoundException e) {
                throw new UserException(I18n.i18n("AttachmentForm.FileNotFound", "File {0} not found", new Object[]{file.getAbsolutePath()}));
            }
        }
    }

    private String getGenericName(AttachmentType type) {
        // With no type the name is "scanned"; otherwise StringUtils.removeCarons is applied and
        // spaces become underscores.
        return type == null ? "scanned" : StringUtils.removeCarons(type.getName()).replace(" ", "_");
    }

    @Override
    public boolean isModified() {
        // A new form counts as modified once a name or a description is entered; choosing only a
        // file or a type does not count.
        if (data == null) {
            return nameTextField.isEntered() || descriptionTextArea.isEntered();
        } else {
            // For an existing attachment, the full name (rebuilt as name plus extension), the
            // description and the type are compared with the stored values. A newly picked file is
            // not part of the comparison.
            return ObjectUtils.isDifferent(nameTextField.getText() + fileName.getExtension(), data.getName())
                    || ObjectUtils.isDifferent(descriptionTextArea.getText(), data.getDescription())
                    || ObjectUtils.isDifferent(typeComboBox.getSelectedItem(), data.getType());
        }
    }

    /**
     * Builds the form's components and layout.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // A 5-row by 4-column grid holding, from the top, the name row, the filename row, the type
        // and size row, the description and the button row.
        mainPanel.setLayout(new GridLayoutManager(5, 4, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Name:");
        mgLabel1.setZz_i18n("CodeNameDescriptionPanel.NameLabel");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Description:");
        mgLabel2.setZz_i18n("CodeNameDescriptionPanel.DescriptionLabel");
        mainPanel.add(mgLabel2, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        nameTextField = new MgTextField();
        mainPanel.add(nameTextField, new GridConstraints(0, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(150, -1), null, 0, false));
        final JScrollPane scrollPane1 = new JScrollPane();
        // The description area scrolls and grows in both directions; it starts with two rows and
        // wraps at word boundaries.
        mainPanel.add(scrollPane1, new GridConstraints(3, 1, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(300, -1), null, 0, false));
        descriptionTextArea = new MgTextArea();
        descriptionTextArea.setColumns(0);
        descriptionTextArea.setLineWrap(true);
        descriptionTextArea.setRows(2);
        descriptionTextArea.setWrapStyleWord(true);
        scrollPane1.setViewportView(descriptionTextArea);
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Type:");
        mgLabel3.setZz_i18n("AttachmentForm.TypeLabel");
        mainPanel.add(mgLabel3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        typeComboBox = new MgComboBox();
        mainPanel.add(typeComboBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel4 = new MgLabel();
        mgLabel4.setText("Size:");
        mgLabel4.setZz_i18n("AttachmentForm.SizeLabel");
        mainPanel.add(mgLabel4, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        // The three file buttons share a nested 1-by-3 grid below the description.
        mainPanel.add(panel1, new GridConstraints(4, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        changeFileMgButton = new MgButton();
        changeFileMgButton.setText("Change file");
        changeFileMgButton.setZz_i18n("AttachmentForm.ChangeFileButton");
        panel1.add(changeFileMgButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        quickScanButton = new MgButton();
        quickScanButton.setText("Quick scan");
        quickScanButton.setZz_i18n("AttachmentForm.QuickScanButton");
        panel1.add(quickScanButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        scanButton = new MgButton();
        scanButton.setText("Scan...");
        scanButton.setZz_i18n("AttachmentForm.ScanDocumentButton");
        panel1.add(scanButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        sizeField = new JLabel();
        sizeField.setText("0 KB");
        mainPanel.add(sizeField, new GridConstraints(2, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel5 = new MgLabel();
        mgLabel5.setText("Filename:");
        mgLabel5.setZz_i18n("AttachmentForm.FileNameLabel");
        mainPanel.add(mgLabel5, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        filenameLabel = new MgLabel();
        // Placeholder text; updateForm clears it and updateFilenameLabel replaces it.
        filenameLabel.setText("filename.txt");
        mainPanel.add(filenameLabel, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * Returns the same root panel that the constructor adds to this form.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

}
