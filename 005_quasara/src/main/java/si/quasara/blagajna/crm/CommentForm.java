/*
 * Edits one CaseComment: author, creation time and free text, laid out in a three-row grid. When
 * given no comment, setDataAndUpdateForm first creates one authored by the current user, then
 * hands it to the auto-binding base class. A new comment therefore starts with its author filled
 * in. The author and timestamp widgets are disabled, leaving the text as the only field the user
 * edits.
 */
package si.quasara.blagajna.crm;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import si.quasara.blagajna.common.gui.AutoBindingObjectAbstractEditForm;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.gui.user.UserComboBox;
import si.quasara.common.gui.date.JDateChooser;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.crm.data.common.CaseComment;

public class CommentForm extends AutoBindingObjectAbstractEditForm<CaseComment> {
    /**
     * Bound to "author" and disabled, so the form shows the comment's author but never lets the
     * user change it.
     */
    private UserComboBox authorComboBox;
    private JDateChooser createdTimestampField;
    private MgTextArea textTextArea;
    private JPanel mainPanel;

    public CommentForm() {
        super(CaseComment.class);
        // Builds the widgets before add(mainPanel); reversing these two calls would add a null
        // panel.
        $$$setupUI$$$();
        add(mainPanel);
    }

    /**
     * A null tableData means a new comment is being created. It is replaced by a CaseComment for
     * User.currentUser(), so the base class always receives a non-null object. isClone is passed
     * through unchanged.
     */
    @Override
    public void setDataAndUpdateForm(CaseComment tableData, boolean isClone) {
        if (tableData == null) {
            tableData = new CaseComment(User.currentUser());
        }
        super.setDataAndUpdateForm(tableData, isClone);
    }

    /**
     * Builds the layout produced by the form designer.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Three rows by two columns: row 0 holds the author, row 1 the creation time and row 2 the
        // text, with labels in column 0.
        mainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
        MgLabel authorLabel = new MgLabel();
        authorLabel.setText("Author:");
        mainPanel.add(authorLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                null, null, null, 0, false));
        authorComboBox = new UserComboBox();
        authorComboBox.setBoundProperty("author");
        authorComboBox.setEnabled(false);
        // The combo box may shrink or grow with the layout but does not fill its cell.
        mainPanel.add(authorComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                null, null, null, 0, false));
        createdTimestampField = new JDateChooser();
        createdTimestampField.setBoundProperty("createdTimestamp");
        createdTimestampField.setEnabled(false);
        // Time entry is switched on so the creation timestamp shows the time as well as the date.
        createdTimestampField.setTimeEnabled(true);
        mainPanel.add(createdTimestampField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED,
                null, null, null, 0, false));
        MgLabel createdLabel = new MgLabel();
        createdLabel.setText("Date created:");
        mainPanel.add(createdLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                null, null, null, 0, false));
        JScrollPane textScrollPane = new JScrollPane();
        // Only the text row wants to grow both ways, so it takes any extra space the form gets.
        mainPanel.add(textScrollPane, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_WANT_GROW,
                null, null, null, 0, false));
        textTextArea = new MgTextArea();
        // Bound to the comment's "text" property, though the label next to it reads
        // "Description:".
        textTextArea.setBoundProperty("text");
        textTextArea.setRows(5);
        textScrollPane.setViewportView(textTextArea);
        MgLabel textLabel = new MgLabel();
        textLabel.setText("Description:");
        mainPanel.add(textLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                null, null, null, 0, false));
        // setLabelFor links each label to its widget, so mnemonics and accessible names refer to
        // the right component.
        authorLabel.setLabelFor(authorComboBox);
        createdLabel.setLabelFor(createdTimestampField);
        textLabel.setLabelFor(textTextArea);
    }

    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
