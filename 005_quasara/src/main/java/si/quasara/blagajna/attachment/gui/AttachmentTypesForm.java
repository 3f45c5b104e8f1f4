/*
 * Lists every AttachmentType in a table with name and description columns, and uses
 * AttachmentTypeForm as the editor for the selected row through JTableAndEditForm. The table is
 * filled once, in the constructor, from AttachmentTypeDAO.findAll using the list session.
 */
package si.quasara.blagajna.attachment.gui;

import java.util.Arrays;
import java.util.List;

import si.quasara.blagajna.attachment.dao.AttachmentTypeDAO;
import si.quasara.blagajna.attachment.data.AttachmentType;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;

public class AttachmentTypesForm extends JTableAndEditForm<AttachmentTypeForm, AttachmentType> {

	public AttachmentTypesForm() {
		// The column providers come from a static method because they are needed inside the super
		// call, before the instance exists.
		super(I18n.i18n("AttachmentTypesForm.Title", "Attachment types"),  new JSuperTable(getTableColumnProviders()));
		updateTable(AttachmentTypeDAO.getInstance(getListSession()).findAll());
	}

	@Override
	protected AttachmentTypeForm createEditForm() {
		return new AttachmentTypeForm();
	}

	private static List<? extends TableColumnProvider> getTableColumnProviders() {
		// Each property path is resolved against an AttachmentType row, and the second argument
		// gives the column's value class.
		return Arrays.asList(
				new PropertyPathTableColumnProvider(I18n.i18n("AttachmentTypeForm.NameColumn", "Name"), String.class, "name"),
				new PropertyPathTableColumnProvider(I18n.i18n("AttachmentTypeForm.DescriptionColumn", "Description"), String.class, "description")
		);
	}

}
