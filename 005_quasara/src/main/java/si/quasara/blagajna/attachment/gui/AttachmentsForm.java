/*
 * Shows and edits the attachments of one owner that implements HasAttachments, for an
 * AttachmentTarget that sets the privileges and is passed to each AttachmentForm editor.
 * updateForm must run first: it keeps the owner's attachment set, or a new empty set when there is
 * no owner, in attachments and shows it. updateData later copies that set back into the owner's
 * collection. The open and save-as row actions write selected attachment content to files and need
 * the target's view privilege, while editing needs its edit privilege.
 */
package si.quasara.blagajna.attachment.gui;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import si.quasara.blagajna.attachment.data.Attachment;
import si.quasara.blagajna.attachment.data.AttachmentTarget;
import si.quasara.blagajna.attachment.data.HasAttachments;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.action.JTableAndEditFormAction;
import si.quasara.common.UserException;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.util.DesktopUtils;

public class AttachmentsForm extends JTableAndEditForm<AttachmentForm, Attachment> {

	/**
	 * The target is kept so that every edit form created later gets the same target.
	 */
	private AttachmentTarget attachmentTarget;
	/**
	 * Set by updateForm and read by updateData, so a call to updateData has to follow updateForm.
	 */
	protected Set<Attachment> attachments;

	public AttachmentsForm(AttachmentTarget target) {
		// getFormTitle is static so it can be called in the super call, before the instance
		// exists.
		super(getFormTitle(), new JSuperTable(getTableColumnProviders()), true, false, true, true);
		this.attachmentTarget = target;
		setPrivileges(target.getEditPrivilege());

		getSuperTable().addRowAction(new ViewAttachmentAction(target));
		getSuperTable().addRowAction(new SaveToDiskAction(target));
	}


	public static String getFormTitle() {
		return I18n.i18n("AttachmentsForm.Title", "Attachments");
	}

	@Override
	protected AttachmentForm createEditForm() {
		return new AttachmentForm(attachmentTarget);
	}

	private static List<? extends TableColumnProvider> getTableColumnProviders() {
		return Arrays.asList(
				new PropertyPathTableColumnProvider(I18n.i18n("Attachments.NameColumn", "Name"), String.class, "name"),
				new PropertyPathTableColumnProvider(I18n.i18n("Attachments.SizeColumn", "Size"), String.class, "humanReadableSize"),
				new PropertyPathTableColumnProvider(I18n.i18n("Attachments.TypeColumn", "Type"), String.class, "type.name"),
				new PropertyPathTableColumnProvider(I18n.i18n("Attachments.DescriptionColumn", "Description"), String.class, "description"),
				new PropertyPathTableColumnProvider(I18n.i18n("Attachments.CreatedTimestampColumn", "Created timestamp"), Date.class, "createdTimestamp")
		);
	}

	public void updateForm(HasAttachments data) {
		// A null owner shows an empty HashSet, so the table is cleared rather than keeping earlier
		// rows.
		attachments = data == null ? new HashSet<>() : data.getAttachments();
		updateTable(attachments);
	}

	public void updateData(HasAttachments data) {
		// Unlike updateForm, this dereferences data with no null check, so it needs a non-null
		// owner.
		CollectionUtils.updateCollection(attachments, data.getAttachments());
	}

	private class ViewAttachmentAction extends JTableAndEditFormAction {
		public ViewAttachmentAction(AttachmentTarget target) {
			super(AttachmentsForm.this, ActionGroup.FILE, I18n.actionI18n("AttachmentsForm.Open", "Open", null, "Opens the selected attachment(s) for viewing"), false, true, false);
			setPrivilege(target.getViewPrivilege());
		}

		@Override
		public void performAction(ActionEvent e) {
			// Opens one attachment: its content is written to a temporary file, which is then
			// passed to DesktopUtils.openFile.
			Attachment attachment = AttachmentsForm.this.getSelectedData();
			File file;
			try {
				file = attachment.saveToTempFile();
			} catch (IOException ex) {
				// performAction declares no checked exceptions, so the IOException is wrapped in
				// an unchecked one.
				throw new RuntimeException("Unable to save attachment to file!", ex);
			}
			DesktopUtils.openFile(file);
		}
	}

	private class SaveToDiskAction extends JTableAndEditFormAction {
		public SaveToDiskAction(AttachmentTarget target) {
			super(AttachmentsForm.this, ActionGroup.FILE, I18n.actionI18n("AttachmentsForm.SaveAsAction", "Save as...", "control S", "Saves the selected attachment(s) to disk"), false, true, true);
			setPrivilege(target.getViewPrivilege());
		}

		@Override
		public void performAction(ActionEvent e) {
			List<Attachment> selectedAttachments = AttachmentsForm.this.getSelectedDataObjects();
			// The top-level ancestor has to be a Frame, or this cast throws ClassCastException.
			FileDialog fileDialog = new FileDialog((Frame) AttachmentsForm.this.getTopLevelAncestor(), I18n.i18n("AttachmentsForm.SaveAs.Title", "Select folder"), FileDialog.SAVE);
			Attachment attachment = selectedAttachments.get(0);
			fileDialog.setFile(attachment.getName());
			fileDialog.setVisible(true);

			// FileDialog returns a null file when the user cancels, and in that case nothing is
			// written.
			if(fileDialog.getFile() != null) {
				try {
					// With one selection the file is saved under the chosen name. With several,
					// only the chosen directory is used and each attachment keeps its own name:
					// choosing /tmp/a.pdf with b.pdf and c.pdf selected writes /tmp/b.pdf and
					// /tmp/c.pdf.
					if (selectedAttachments.size() == 1) {
						attachment.saveToDisk(new File(fileDialog.getDirectory(), fileDialog.getFile()));
					} else {
						for (Attachment attachmentToSave : selectedAttachments) {
							attachmentToSave.saveToDisk(new File(fileDialog.getDirectory(), attachmentToSave.getName()));
						}
					}
				} catch(IOException ex) {
					// The first IOException stops the loop, so files already written stay on disk.
					throw new UserException(I18n.i18n("AttachmentsForm.SaveAs.Error", "There was an error while writing to disk: {0}", ex));
				}
			}
		}
	}

}
