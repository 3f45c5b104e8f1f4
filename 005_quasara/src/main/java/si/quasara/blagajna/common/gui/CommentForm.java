/*
 * Edit form for one Comment: comment text, an active flag, and a multi-select list of organization
 * units, plus a comment type combo that is filled with a single type and hidden. updateForm copies
 * the bound entity, or defaults when none is bound, into the widgets. isModified compares the
 * widgets with the entity. updateData validates, creates the entity if needed, copies the widget
 * values back and saves it in a Hibernate transaction on the inherited session. $$$setupUI$$$
 * builds all widgets, so it must run before the constructor touches any of them.
 */
package si.quasara.blagajna.common.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Comment;
import si.quasara.blagajna.common.data.CommentType;
import si.quasara.blagajna.party.PartyUtils;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.BusinessException;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.data.NamedEntity;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.renderer.LocalizedListCellRenderer;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;

public class CommentForm extends ObjectAbstractEditForm<Comment> {

    private MgTextArea commentTextArea;
    private MgComboBox typeComboBox;
    private JPanel mainPanel;
    private MgCheckBox activeCheckBox;
    private JSelectListField orgUnitsField;

    public CommentForm() {
        super(I18n.i18n("CommentForm.Title", "Comment"));
        $$$setupUI$$$();

        // ORDERLINE_COMMENT is the only item, so while the combo stays hidden every comment saved
        // here gets that type.
        typeComboBox.addItem(CommentType.ORDERLINE_COMMENT);
        typeComboBox.setRenderer(new LocalizedListCellRenderer(""));
        typeComboBox.setVisible(false); // hide comment type field - use only list option
        // Options are shown by name, so every option given to setOptions must be a Party or this
        // cast fails.
        orgUnitsField.setRenderer(new TextRenderer() {
            @Override
            public String render(final Object o) {
                Party c = (Party) o;
                return c.getName();
            }
        });

        // The options are the sub-units of the default party, sorted by name so the list order
        // does not depend on lookup order.
        List<Party> organizationUnits = new ArrayList<Party>();
        Party defaultParty = Party.defaultParty();
        organizationUnits.addAll(PartyUtils.findSubUnits(defaultParty, true, true));
        Collections.sort(organizationUnits, new NamedEntity.NameComparator());
        orgUnitsField.setOptions(organizationUnits);

        typeComboBox.setRequired(true);

        commentTextArea.setRequired(true);

        add(mainPanel);
    }

    @Override
    public void updateForm(final boolean isClone) {
        // With no bound entity only the type and the unit selection are set. The text area and
        // check box keep whatever they already show.
        if (data == null) {
            typeComboBox.setSelectedItem(CommentType.ORDERLINE_COMMENT);
            orgUnitsField.setSelectedOption(null);
        } else {
            typeComboBox.setSelectedItem(data.getCommentType());
            commentTextArea.setText(data.getCommentText());
            activeCheckBox.setSelected(data.isActive());
            orgUnitsField.setSelectedOptions(data.getOrganizationUnits());
        }
    }

    @Override
    public void updateData() {
        CommentType commentType = (CommentType) typeComboBox.getSelectedItem();
        if (commentType == null) {
            // Both checks run before the transaction begins, so a rejected input leaves the entity
            // untouched and no transaction open.
            throw new BusinessException(I18n.i18n("CommentType.IsNullError", "The comment type is a required value."));
        }
        String commentText = commentTextArea.getText();
        if (StringUtils.isEmptyOrNull(commentText)) {
            throw new BusinessException(I18n.i18n("CommentText.IsNullError", "The comment text is a required value."));
        }

        boolean active = activeCheckBox.isSelected();

        // Creating, filling and saving the entity all happen inside this one transaction. If save
        // throws, commit is not reached.
        Transaction tx = session.beginTransaction();
        if (data == null) {
            data = new Comment();
        }
        data.setCommentType(commentType);
        data.setCommentText(commentText);
        data.setActive(active);

        // Units are written through the entity's existing collection object; there is no setter
        // call.
        CollectionUtils.updateCollection(orgUnitsField.getSelectedOptions(), data.getOrganizationUnits());

        data.save(session);
        tx.commit();
    }

    @Override
    public boolean isModified() {
        // For a new entry, any selected type, any entered text or a ticked active box counts as a
        // change.
        if (data == null) {
            return typeComboBox.getSelectedItem() != null ||
                    commentTextArea.isEntered() ||
                    activeCheckBox.isSelected();
        }
        return ObjectUtils.isDifferent(typeComboBox.getSelectedItem(), data.getCommentType()) ||
                ObjectUtils.isDifferent(commentTextArea.getText(), data.getCommentText()) ||
                ObjectUtils.isDifferent(activeCheckBox.isSelected(), data.isActive());
    }

    // GUI layout generated by the IntelliJ form designer
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // A grid of 4 rows by 2 columns: labels sit in column 0 and editors in column 1, in the
        // row order type, text, active, organization units.
        mainPanel.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1));
        typeComboBox = new MgComboBox();
        mainPanel.add(typeComboBox, new GridConstraints(0, 1, 1, 1, 8, 1, 2, 0, null, null, null, 0, false));
        JScrollPane scrollPane1 = new JScrollPane();
        mainPanel.add(scrollPane1, new GridConstraints(1, 1, 1, 1, 0, 3, 5, 5, null, null, null, 0, false));
        commentTextArea = new MgTextArea();
        commentTextArea.setRows(3);
        scrollPane1.setViewportView(commentTextArea);
        MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Type:");
        mgLabel1.setZz_i18n("CommentForm.TypeLabel");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Text:");
        mgLabel2.setZz_i18n("CommentForm.TextLabel");
        mainPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, 9, 0, 0, 0, null, null, null, 0, false));
        activeCheckBox = new MgCheckBox();
        activeCheckBox.setSelectedDefault(true);
        activeCheckBox.setText("");
        mainPanel.add(activeCheckBox, new GridConstraints(2, 1, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
        MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Active:");
        mgLabel3.setZz_i18n("CommentForm.ActiveLabel");
        mainPanel.add(mgLabel3, new GridConstraints(2, 0, 1, 1, 9, 0, 0, 0, null, null, null, 0, false));
        JScrollPane scrollPane2 = new JScrollPane();
        mainPanel.add(scrollPane2, new GridConstraints(3, 1, 1, 1, 0, 3, 4, 4, null, null, null, 0, false));
        orgUnitsField = new JSelectListField();
        scrollPane2.setViewportView(orgUnitsField);
        MgLabel mgLabel4 = new MgLabel();
        mgLabel4.setText("Organization units:");
        mgLabel4.setZz_i18n("CommentForm.OrganizationUnitsLabel");
        mainPanel.add(mgLabel4, new GridConstraints(3, 0, 1, 1, 9, 0, 0, 0, null, null, null, 0, false));
        mgLabel1.setLabelFor(typeComboBox);
    }

    /**
     * Returns the panel built in $$$setupUI$$$. The constructor runs that setup, so the panel is
     * set on every constructed form.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
