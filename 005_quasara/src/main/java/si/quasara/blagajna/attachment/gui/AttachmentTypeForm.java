/*
 * Edits one AttachmentType: its name, its description and the set of AttachmentTarget values it
 * applies to. The constructor builds the Swing layout and fills the target selector with every
 * AttachmentTarget constant before any data is shown. updateForm copies the inherited data object
 * into the widgets. updateData validates the widgets and writes them back into data, creating it
 * if absent, then saves it through the inherited session in a transaction. isModified compares the
 * widgets with data to report unsaved edits.
 */
package si.quasara.blagajna.attachment.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.hibernate.Transaction;

import si.quasara.blagajna.attachment.data.AttachmentTarget;
import si.quasara.blagajna.attachment.data.AttachmentType;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JSelectField;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.common.FieldValidationException;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.util.ObjectUtils;

public class AttachmentTypeForm extends ObjectAbstractEditForm<AttachmentType> {

	private JPanel mainPanel;
	private MgTextField nameTextField;
	private MgTextArea descriptionTextArea;
	private JSelectField targetsSelectField;

	public AttachmentTypeForm() {
		super(I18n.i18n("AttachmentTypeForm.Title", "Attachment type"));
		// The layout must be built first, because mainPanel and targetsSelectField stay null until
		// $$$setupUI$$$ assigns them; the next two lines would otherwise throw
		// NullPointerException.
		$$$setupUI$$$();
		add(mainPanel);
		// The options are all enum constants in declaration order; which ones are selected is set
		// later by updateForm.
		targetsSelectField.setOptions(Arrays.asList(AttachmentTarget.values()));
	}

	@Override
	protected void updateForm(boolean isClone) {

		// Without data, the name, description and target selection are cleared.
		if(data == null) {
			nameTextField.setText("");
			descriptionTextArea.setText("");
			targetsSelectField.setSelectedOption(null);
		} else {
			nameTextField.setText(data.getName());
			descriptionTextArea.setText(data.getDescription());
			targetsSelectField.setSelectedOptions(data.getTargets());
		}
	}

	@Override
	protected void updateData() {
		// A null result counts as an empty name and is rejected before a transaction begins, so
		// failed validation leaves both the session and data unchanged.
		String name = nameTextField.getDataSafeText();
		if(name == null) {
			throw new FieldValidationException(I18n.i18n("CustomPropertyTypeForm.NameEmptyException", "Name should not be empty!"), nameTextField);
		}

		Transaction tx = session.beginTransaction();

		// The description is read with getText, not getDataSafeText, so it is stored as typed;
		// isModified compares it the same way when data exists.
		String description = descriptionTextArea.getText();

		// A new AttachmentType is created only on the first save; after that data refers to it, so
		// later saves update the same object.
		if(data == null) {
			data = new AttachmentType();
		}

		data.setName(name);
		data.setDescription(description);
		// The selected targets are passed first and the entity's own targets collection second,
		// the same argument order AttachmentsForm.updateData uses.
		CollectionUtils.updateCollection(targetsSelectField.getSelectedOptions(), data.getTargets());

		data.save(session);
		// The commit comes only after save has run.
		tx.commit();
	}

	@Override
	public boolean isModified() {
		// For an object not yet created, a non-empty name or description, or any entered target,
		// counts as a modification.
		if(data == null) {
			return nameTextField.getDataSafeText() != null || descriptionTextArea.getDataSafeText() != null || targetsSelectField.isEntered();
		}

		return ObjectUtils.isDifferent(nameTextField.getDataSafeText(), data.getName()) || ObjectUtils.isDifferent(descriptionTextArea.getText(), data.getDescription()) || ObjectUtils.isDifferent(targetsSelectField.getSelectedOptions(), data.getTargets());
	}

	// Builds the form layout: name, description and target rows
	private void $$$setupUI$$$() {
		mainPanel = new JPanel();
		// The grid has three rows by two columns: labels go in column 0 and editors in column 1,
		// with the rows in order name, description, targets.
		mainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
		nameTextField = new MgTextField();
		nameTextField.setColumns(40);
		mainPanel.add(nameTextField, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
		JScrollPane descriptionScrollPane = new JScrollPane();
		mainPanel.add(descriptionScrollPane, new GridConstraints(1, 1, 1, 1, 0, 3, 3, 4, null, null, null, 0, false));
		descriptionTextArea = new MgTextArea();
		descriptionTextArea.setColumns(40);
		descriptionTextArea.setLineWrap(true);
		descriptionTextArea.setRows(3);
		descriptionScrollPane.setViewportView(descriptionTextArea);
		MgLabel descriptionLabel = new MgLabel();
		descriptionLabel.setText("Description:");
		descriptionLabel.setZz_i18n("CustomPropertyTypeForm.DescriptionLabel");
		mainPanel.add(descriptionLabel, new GridConstraints(1, 0, 1, 1, 9, 0, 0, 0, null, null, null, 0, false));
		MgLabel nameLabel = new MgLabel();
		nameLabel.setText("Name:");
		nameLabel.setZz_i18n("CustomPropertyTypeForm.NameLabel");
		mainPanel.add(nameLabel, new GridConstraints(0, 0, 1, 1, 9, 0, 0, 0, null, null, null, 0, false));
		MgLabel targetsLabel = new MgLabel();
		targetsLabel.setText("Targets:");
		targetsLabel.setZz_i18n("CustomPropertyTypeForm.TargetLabel");
		mainPanel.add(targetsLabel, new GridConstraints(2, 0, 1, 1, 9, 0, 0, 0, null, null, null, 0, false));
		targetsSelectField = new JSelectField();
		// Multiple selection lets one attachment type apply to several targets, which matches the
		// collection returned by getTargets.
		targetsSelectField.setMultipleSelection(true);
		targetsSelectField.setVerticalLayout(true);
		mainPanel.add(targetsSelectField, new GridConstraints(2, 1, 1, 1, 9, 0, 3, 3, null, null, null, 0, false));
		// setLabelFor ties each label to its component, so Swing can move focus from a label
		// mnemonic to that component.
		descriptionLabel.setLabelFor(descriptionTextArea);
		nameLabel.setLabelFor(nameTextField);
		targetsLabel.setLabelFor(targetsSelectField);
	}

	public JComponent $$$getRootComponent$$$() {
		return mainPanel;
	}
}
