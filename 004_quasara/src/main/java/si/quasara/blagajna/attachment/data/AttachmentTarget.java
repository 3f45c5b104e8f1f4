/*
 * Lists the kinds of record an attachment can belong to. Each kind holds the pair of privileges
 * used to view and to edit its attachments.
 */
package si.quasara.blagajna.attachment.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.common.i18n.Localized;

public enum AttachmentTarget implements Localized {
	
	SALES_ORDER(Privilege.VIEW_SALES_ORDER_ATTACHMENTS, Privilege.EDIT_SALES_ORDER_ATTACHMENTS),
	PURCHASE_ORDER(Privilege.VIEW_PURCHASE_ORDER_ATTACHMENTS, Privilege.EDIT_PURCHASE_ORDER_ATTACHMENTS),
	/**
	 * PERSON and ORGANIZATION share the party attachment privileges.
	 */
	PERSON(Privilege.VIEW_PARTY_ATTACHMENTS, Privilege.EDIT_PARTY_ATTACHMENTS),
	ORGANIZATION(Privilege.VIEW_PARTY_ATTACHMENTS, Privilege.EDIT_PARTY_ATTACHMENTS),
	PRODUCT(Privilege.VIEW_CATALOG_PRODUCT_ATTACHMENTS, Privilege.EDIT_CATALOG_PRODUCT_ATTACHMENTS),
	BOOKKEEPING_DOCUMENT(Privilege.VIEW_SALES_ORDER_ATTACHMENTS, Privilege.EDIT_SALES_ORDER_ATTACHMENTS);
	
	private Privilege viewPrivilege;
	private Privilege editPrivilege;
	
	private AttachmentTarget(Privilege viewPrivilege, Privilege editPrivilege) {
		this.viewPrivilege = viewPrivilege;
		this.editPrivilege = editPrivilege;
	}
	
	@Override
	public String toLocalizedString() {
		return I18n.i18n("AttachmentTarget." + name());
	}
	
	public Privilege getViewPrivilege() {
		return viewPrivilege;
	}
	
	public Privilege getEditPrivilege() {
		return editPrivilege;
	}
	
}
