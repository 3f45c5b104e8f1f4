/*
 * Edits a LabelTemplate entity through form fields and saves it in the form's Hibernate session.
 * updateForm copies the inherited data object into the fields. updateData validates, creates the
 * object if none is loaded, copies the fields back, saves and commits. isModified compares the
 * fields with the object to tell whether anything changed. Choosing a preset sheet format
 * overwrites ten measure fields with that format's values and leaves font size alone, while CUSTOM
 * keeps whatever is typed; empty integer fields are read as 0 both when saving and when comparing.
 */
package si.quasara.blagajna.common.util.labels.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.LabelSheetFormat;
import si.quasara.blagajna.common.data.LabelTemplate;
import si.quasara.blagajna.common.data.LabelTemplateType;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.common.FieldValidationException;
import si.quasara.common.gui.mgwidget.MgEnumComboBox;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.util.ObjectUtils;

/**
 * Edits a label template: its name, type and sheet format, the template text, and the sheet's
 * measures, all whole numbers.
 */
public class LabelTemplateForm extends ObjectAbstractEditForm<LabelTemplate> {

    /**
     * Root panel, a grid of 15 rows and 2 columns with one row per edited property.
     */
    private JPanel mainPanel;
    private MgTextField nameTextField;
    /**
     * Must hold a value before saving, since validateData rejects a null type.
     */
    private MgEnumComboBox<LabelTemplateType> typeComboBox;
    /**
     * Its item listener, set up in the constructor, copies a preset format's measures into the
     * fields below.
     */
    private MgEnumComboBox<LabelSheetFormat> formatComboBox;
    private MgTextArea templateTextArea;
    /**
     * This field and the nine after it, down to rightBorderField, are the measures that a preset
     * format fills in.
     */
    private MgIntegerField paperWidthField;
    private MgIntegerField paperHeightField;
    private MgIntegerField labelsPerRowField;
    private MgIntegerField rowsPerPageField;
    private MgIntegerField horizontalGapField;
    private MgIntegerField verticalGapField;
    private MgIntegerField topBorderField;
    private MgIntegerField leftBorderField;
    private MgIntegerField bottomBorderField;
    private MgIntegerField rightBorderField;
    /**
     * Set only by hand or from the loaded template, because the format listener does not touch it.
     */
    private MgIntegerField fontSizeField;

    public LabelTemplateForm() {
        super(I18n.i18n("LabelTemplateForm.Title", "Label template"));
        // Must run before the combo boxes are configured below, since this is where they are
        // created.
        $$$setupUI$$$();
        // Binds each combo box to the constants of its enum.
        typeComboBox.setEnumClass(LabelTemplateType.class);
        formatComboBox.setEnumClass(LabelSheetFormat.class);
        // Reacts to selection changes of the format combo box; each change also reports the
        // previously selected item as deselected, which the check on SELECTED filters out.
        formatComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // A preset sheet brings its measures; a custom one keeps those typed.
                if (e.getStateChange() == ItemEvent.SELECTED && e.getItem() != LabelSheetFormat.CUSTOM) {
                    // The cast holds because the combo box is typed to LabelSheetFormat, and
                    // CUSTOM never reaches this point.
                    LabelSheetFormat format = (LabelSheetFormat) e.getItem();
                    paperWidthField.setValue(format.getPaperWidth());
                    paperHeightField.setValue(format.getPaperHeight());
                    labelsPerRowField.setValue(format.getLabelsPerRow());
                    rowsPerPageField.setValue(format.getRowsPerPage());
                    horizontalGapField.setValue(format.getHorizontalGap());
                    verticalGapField.setValue(format.getVerticalGap());
                    topBorderField.setValue(format.getTopBorder());
                    leftBorderField.setValue(format.getLeftBorder());
                    bottomBorderField.setValue(format.getBottomBorder());
                    rightBorderField.setValue(format.getRightBorder());
                }
            }
        });
        // Puts the laid-out panel into this form once the listeners are attached.
        add(mainPanel);
    }

    /**
     * With no loaded template the fields keep what they hold. isClone makes no difference here, so
     * a clone shows every value of its source, the name included.
     */
    @Override
    protected void updateForm(boolean isClone) {
        if (data != null) {
            nameTextField.setText(data.getName());
            typeComboBox.setSelectedItem(data.getType());
            // Set before the measure fields, so that if the format listener fires for this
            // selection, the stored measures written below replace the preset's values.
            formatComboBox.setSelectedItem(data.getFormat());
            templateTextArea.setText(data.getTemplate());
            paperWidthField.setValue(data.getPaperWidth());
            paperHeightField.setValue(data.getPaperHeight());
            labelsPerRowField.setValue(data.getLabelsPerRow());
            rowsPerPageField.setValue(data.getRowsPerPage());
            horizontalGapField.setValue(data.getHorizontalGap());
            verticalGapField.setValue(data.getVerticalGap());
            topBorderField.setValue(data.getTopBorder());
            leftBorderField.setValue(data.getLeftBorder());
            bottomBorderField.setValue(data.getBottomBorder());
            rightBorderField.setValue(data.getRightBorder());
            fontSizeField.setValue(data.getFontSize());
        }
    }

    /**
     * Throws FieldValidationException from validateData before any transaction is opened when the
     * name or type is missing. Otherwise it creates a LabelTemplate if the form has none, copies
     * every field into it, saves it with the form's session and commits.
     */
    @Override
    protected void updateData() {
        validateData();

        Transaction tx = session.beginTransaction();
        if (data == null) {
            // The new object is kept in data, so a later isModified or updateData on this form
            // works on it and does not create another.
            data = new LabelTemplate();
        }
        // The name is stored trimmed, the same text that validateData checked, while the template
        // text is stored exactly as typed.
        data.setName(nameTextField.getText().trim());
        data.setType(typeComboBox.getSelectedItem());
        data.setFormat(formatComboBox.getSelectedItem());
        data.setTemplate(templateTextArea.getText());
        // Blank measure fields are saved as 0, e.g. an empty paper width gives paperWidth 0.
        data.setPaperWidth(getInt(paperWidthField));
        data.setPaperHeight(getInt(paperHeightField));
        data.setLabelsPerRow(getInt(labelsPerRowField));
        data.setRowsPerPage(getInt(rowsPerPageField));
        data.setHorizontalGap(getInt(horizontalGapField));
        data.setVerticalGap(getInt(verticalGapField));
        data.setTopBorder(getInt(topBorderField));
        data.setLeftBorder(getInt(leftBorderField));
        data.setBottomBorder(getInt(bottomBorderField));
        data.setRightBorder(getInt(rightBorderField));
        data.setFontSize(getInt(fontSizeField));
        // The save goes through the form's session inside the transaction opened above, and takes
        // effect with the commit.
        data.save(session);
        tx.commit();
    }

    /**
     * Checks the name first, then the type, and throws for the first failure only, passing the
     * field at fault. Format, template text and measures are not checked, so any whole number, 0
     * and negatives included, can be saved.
     */
    private void validateData() {
        // A name of only spaces counts as empty, e.g. "   " trims to "".
        if (nameTextField.getText().trim().isEmpty()) {
            throw new FieldValidationException(I18n.i18n("LabelTemplateForm.NameEmptyError", "Please enter name."), nameTextField);
        }
        if (typeComboBox.getSelectedItem() == null) {
            throw new FieldValidationException(I18n.i18n("LabelTemplateForm.TypeNotSelectedError", "Please select the type."), typeComboBox);
        }
    }

    /**
     * An empty field counts as 0.
     */
    private static int getInt(MgIntegerField field) {
        // Reads the value twice. A blank field gives 0 and 12 gives 12, which matches the 0 that
        // updateData stores, so a blank field and a stored 0 compare equal in isModified.
        return field.getValue() == null ? 0 : field.getValue();
    }

    /**
     * For a new template only the name and the template text count, so changing just the type, the
     * format or a measure on an empty form reports no change. For a loaded template every field is
     * compared with its stored value.
     */
    @Override
    public boolean isModified() {
        if (data == null) {
            // The template area counts as changed as soon as it holds any text, whitespace
            // included.
            return nameTextField.isEntered() || !templateTextArea.getText().isEmpty();
        }
        // The name is compared untrimmed, e.g. typing "A " over a stored "A" reports a change even
        // though saving would store "A" again.
        return ObjectUtils.isDifferent(nameTextField.getText(), data.getName())
                || ObjectUtils.isDifferent(typeComboBox.getSelectedItem(), data.getType())
                || ObjectUtils.isDifferent(formatComboBox.getSelectedItem(), data.getFormat())
                || ObjectUtils.isDifferent(templateTextArea.getText(), data.getTemplate())
                || getInt(paperWidthField) != data.getPaperWidth()
                || getInt(paperHeightField) != data.getPaperHeight()
                || getInt(labelsPerRowField) != data.getLabelsPerRow()
                || getInt(rowsPerPageField) != data.getRowsPerPage()
                || getInt(horizontalGapField) != data.getHorizontalGap()
                || getInt(verticalGapField) != data.getVerticalGap()
                || getInt(topBorderField) != data.getTopBorder()
                || getInt(leftBorderField) != data.getLeftBorder()
                || getInt(bottomBorderField) != data.getBottomBorder()
                || getInt(rightBorderField) != data.getRightBorder()
                || getInt(fontSizeField) != data.getFontSize();
    }

    /**
     * Lays out labels in column 0 and inputs in column 1, from the name at row 0 to the font size
     * at row 14.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(15, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel nameLabel = new MgLabel();
        nameLabel.setText("Name:");
        nameLabel.setZz_i18n("LabelTemplateForm.NameLabel");
        mainPanel.add(nameLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
        nameTextField = new MgTextField();
        mainPanel.add(nameTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(200, -1), null, 0, false));
        final MgLabel typeLabel = new MgLabel();
        typeLabel.setText("Type:");
        typeLabel.setZz_i18n("LabelTemplateForm.TypeLabel");
        mainPanel.add(typeLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
        typeComboBox = new MgEnumComboBox<LabelTemplateType>();
        mainPanel.add(typeComboBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        final MgLabel formatLabel = new MgLabel();
        formatLabel.setText("Format:");
        formatLabel.setZz_i18n("LabelTemplateForm.FormatLabel");
        mainPanel.add(formatLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
        formatComboBox = new MgEnumComboBox<LabelSheetFormat>();
        mainPanel.add(formatComboBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        final MgLabel templateLabel = new MgLabel();
        templateLabel.setText("Template:");
        templateLabel.setZz_i18n("LabelTemplateForm.TemplateLabel");
        // Anchored to the top left because the template row grows taller than the other rows.
        mainPanel.add(templateLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
        final JScrollPane templateScrollPane = new JScrollPane();
        // The scroll pane, not the text area, goes into the grid, so long templates scroll. It can
        // grow in both directions and has a preferred size of 300 by 150.
        mainPanel.add(templateScrollPane, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(300, 150), null, 0, false));
        templateTextArea = new MgTextArea();
        templateScrollPane.setViewportView(templateTextArea);
        final MgLabel paperWidthLabel = new MgLabel();
        paperWidthLabel.setText("Paper width:");
        paperWidthLabel.setZz_i18n("LabelTemplateForm.PaperWidthLabel");
        mainPanel.add(paperWidthLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
        paperWidthField = new MgIntegerField();
        // All measure fields share a preferred width of 60; a height of -1 leaves the height
        // unset.
        mainPanel.add(paperWidthField, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 0, 0, null, new Dimension(60, -1), null, 0, false));
        final MgLabel paperHeightLabel = new MgLabel();
        paperHeightLabel.setText("Paper height:");
        paperHeightLabel.setZz_i18n("LabelTemplateForm.PaperHeightLabel");
        mainPanel.add(paperHeightLabel, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
        paperHeightField = new MgIntegerField();
        mainPanel.add(paperHeightField, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 0, 0, null, new Dimension(60, -1), null, 0, false));
        final MgLabel labelsPerRowLabel = new MgLabel();
        labelsPerRowLabel.setText("Labels per row:");
        labelsPerRowLabel.setZz_i18n("LabelTemplateForm.LabelsPerRowLabel");
        mainPanel.add(labelsPerRowLabel, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
        labelsPerRowField = new MgIntegerField();
        mainPanel.add(labelsPerRowField, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 0, 0, null, new Dimension(60, -1), null, 0, false));
        final MgLabel rowsPerPageLabel = new MgLabel();
        rowsPerPageLabel.setText("Rows per page:");
        rowsPerPageLabel.setZz_i18n("LabelTemplateForm.RowsPerPageLabel");
        mainPanel.add(rowsPerPageLabel, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
        rowsPerPageField = new MgIntegerField();
        mainPanel.add(rowsPerPageField, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 0, 0, null, new Dimension(60, -1), null, 0, false));
        final MgLabel horizontalGapLabel = new MgLabel();
        horizontalGapLabel.setText("Horizontal gap:");
        horizontalGapLabel.setZz_i18n("LabelTemplateForm.HorizontalGapLabel");
        mainPanel.add(horizontalGapLabel, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
        horizontalGapField = new MgIntegerField();
        mainPanel.add(horizontalGapField, new GridConstraints(8, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 0, 0, null, new Dimension(60, -1), null, 0, false));
        final MgLabel verticalGapLabel = new MgLabel();
        verticalGapLabel.setText("Vertical gap:");
        verticalGapLabel.setZz_i18n("LabelTemplateForm.VerticalGapLabel");
        mainPanel.add(verticalGapLabel, new GridConstraints(9, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
        verticalGapField = new MgIntegerField();
        mainPanel.add(verticalGapField, new GridConstraints(9, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 0, 0, null, new Dimension(60, -1), null, 0, false));
        final MgLabel topBorderLabel = new MgLabel();
        topBorderLabel.setText("Top border:");
        topBorderLabel.setZz_i18n("LabelTemplateForm.TopBorderLabel");
        mainPanel.add(topBorderLabel, new GridConstraints(10, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
        topBorderField = new MgIntegerField();
        mainPanel.add(topBorderField, new GridConstraints(10, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 0, 0, null, new Dimension(60, -1), null, 0, false));
        final MgLabel leftBorderLabel = new MgLabel();
        leftBorderLabel.setText("Left border:");
        leftBorderLabel.setZz_i18n("LabelTemplateForm.LeftBorderLabel");
        mainPanel.add(leftBorderLabel, new GridConstraints(11, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
        leftBorderField = new MgIntegerField();
        mainPanel.add(leftBorderField, new GridConstraints(11, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 0, 0, null, new Dimension(60, -1), null, 0, false));
        final MgLabel bottomBorderLabel = new MgLabel();
        bottomBorderLabel.setText("Bottom border:");
        bottomBorderLabel.setZz_i18n("LabelTemplateForm.BottomBorderLabel");
        mainPanel.add(bottomBorderLabel, new GridConstraints(12, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
        bottomBorderField = new MgIntegerField();
        mainPanel.add(bottomBorderField, new GridConstraints(12, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 0, 0, null, new Dimension(60, -1), null, 0, false));
        final MgLabel rightBorderLabel = new MgLabel();
        rightBorderLabel.setText("Right border:");
        rightBorderLabel.setZz_i18n("LabelTemplateForm.RightBorderLabel");
        mainPanel.add(rightBorderLabel, new GridConstraints(13, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
        rightBorderField = new MgIntegerField();
        mainPanel.add(rightBorderField, new GridConstraints(13, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 0, 0, null, new Dimension(60, -1), null, 0, false));
        final MgLabel fontSizeLabel = new MgLabel();
        fontSizeLabel.setText("Font size:");
        fontSizeLabel.setZz_i18n("LabelTemplateForm.FontSizeLabel");
        mainPanel.add(fontSizeLabel, new GridConstraints(14, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
        fontSizeField = new MgIntegerField();
        mainPanel.add(fontSizeField, new GridConstraints(14, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 0, 0, null, new Dimension(60, -1), null, 0, false));
    }

    /**
     * Returns the root panel built in the setup method.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
