/*
 * A read-only text field that shows a document number from the DocumentNumbering of the set
 * document type, and becomes editable on a double-click or through the "Change number" popup item
 * when the user has the optional privilege. While it is read-only, updateNumberField proposes the
 * next number for a date. The text is replaced only when it is empty or its year differs from the
 * next number's year. Parsing the text gives a DocumentNumber, or a FieldValidationException that
 * shows the numbering's preview format. validateInput rejects a typed number that is a future
 * number or already used in a given table. setDocumentType must come before any numbering lookup.
 */
package si.quasara.blagajna.order.gui.edit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.fiscalistion.slo.SlovenianInvoiceNumberFormatter;
import si.quasara.blagajna.order.data.DocumentNumbering;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.order.gui.DocumentNumberFormatter;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.FieldValidationException;
import si.quasara.common.data.Entity;
import si.quasara.common.gui.mgwidget.MgMenuItem;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.ui.MgPopupMenu;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ObjectUtils;

public class DocumentNumberField extends MgTextField {

	private DocumentType documentType;
	private Privilege editPrivilege;
	
	public DocumentNumberField() {
		super("", 10);
		
		// Starts read-only so the shown number comes from the numbering; editing has to be
		// unlocked.
		setEditable(false);
		
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if(e.getClickCount() == 2) {
					// A null privilege lets every user unlock editing.
					if(editPrivilege == null || User.currentUser().hasPrivilege(editPrivilege)) {
						enableEditing();
					}
				}
			}
		});
		
		createPopupMenu();
	}
	
	private void enableEditing() {
		setEditable(true);
		// Focuses and selects only if the field really became editable, so typing replaces the
		// whole number.
		if(isEditable()) {
			requestFocus();
			selectAll();
		}
	}
	
	private void createPopupMenu() {
		MgPopupMenu popupMenu = new MgPopupMenu();
		
		// The item takes the privilege as it is at creation, which is why setPrivilege builds the
		// menu again.
		MgMenuItem menuItem = new MgMenuItem(I18n.widgetI18n("DocumentNumberField.PopupMenu.ChangeNumberMenuItem", "Change number"), "ChangeNumber", editPrivilege);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				enableEditing();
			}
		});
		popupMenu.add(menuItem);
		
		setComponentPopupMenu(popupMenu);
	}
	
	public void setPrivilege(Privilege privilege) {
		editPrivilege = privilege;
		// Rebuilds the menu, because the constructor built it while editPrivilege was still null.
		createPopupMenu();
	}
	
	public void setDocumentType(DocumentType documentType) {
		this.documentType = documentType;
	}
	
	public void updateNumberField(Date date) {
		updateNumberField(date, null);
	}

	public void updateNumberField(Date date, DocumentNumberFormatter formatter) {
		// An editable field holds a number the user typed, which must not be overwritten; with no
		// date there is nothing to compute.
		if(isEditable() || date == null) return;
		DocumentNumber enteredNumber = getNumber();
		// Example: the field shows a number of year N and the date falls in year N+1; the years
		// differ, so the next number of year N+1 replaces the text. If the years are the same, the
		// shown number stays. Each getNextNumber call opens its own session.
		if(enteredNumber == null 
		|| enteredNumber.getYear() != getNextNumber(date).getYear()) {
			DocumentNumber nextNumber = getNextNumber(date);
			if(formatter != null) nextNumber.setFormatter(formatter);
			setText(nextNumber.getFullNumber());
		}
	}
	
	/**
	 * Unlike updateNumberField, this does not check editability or a null date. The year is
	 * compared against the document type's numbering, while the new number comes from the INVOICE
	 * numbering for the business unit.
	 */
	public void updateNumberFieldForSalesBook(Date date, String businessUnitId) {
		DocumentNumber enteredNumber = getNumber();
		if(enteredNumber == null 
		|| enteredNumber.getYear() != getNextNumber(date).getYear()) {
			DocumentNumber nextNumber = getNextNumberForSalesBook(date, businessUnitId);
			nextNumber.setFormatter(new SlovenianInvoiceNumberFormatter());
			setText(nextNumber.getFullNumber());
		}
	}
	
	private DocumentNumber getNextNumber(Date date) {
		// Opens a session just for this lookup and always closes it, even when the numbering call
		// throws.
		Session session = HibernateUtils.createSession();
		try {
			DocumentNumbering documentNumbering = getDocumentNumbering();
			return documentNumbering.getNextNumber(session, date, false);
		} finally {
			session.close();
		}
	}
	
	private DocumentNumber getNextNumberForSalesBook(Date date, String businessUnitId) {
		Session session = HibernateUtils.createSession();
		try {
			DocumentNumbering documentNumbering = DocumentNumbering.getByDocumentType(DocumentType.INVOICE);
			return documentNumbering.getNextNumberForSalesBook(session, date, false, businessUnitId);
		} finally {
			session.close();
		}
	}
	
	private DocumentNumbering getDocumentNumbering() {
		return DocumentNumbering.getByDocumentType(documentType);
	}
	
	public void setNumber(DocumentNumber number) {
		setNumber(number, null);
	}

	public void setNumber(DocumentNumber number, DocumentNumberFormatter formatter) {
		// The formatter is applied only when both are non-null; a null number clears the text.
		if(formatter != null && number != null) number.setFormatter(formatter);
		setText(number == null ? null : number.getFullNumber());
	}
	
	public DocumentNumber getNumber() {
		return getNumberEvenIfNotEntered();
	}
	
	/**
	 * Empty text gives null rather than an error; parse failures become a field error that names
	 * this field.
	 */
	private DocumentNumber getNumberEvenIfNotEntered() {
		try {
			return getText().isEmpty() ? null : DocumentNumber.parse(getText());
		}
		catch(IllegalArgumentException e) {
			DocumentNumbering documentNumbering = getDocumentNumbering();
			throw new FieldValidationException(I18n.i18n("DocumentNumberField.InvalidDocumentNumberFormat", "Document number is in wrong format, please enter it in the following format: {0}!",
					new Object[]{documentNumbering.getPreview()}), this);
		}
	}
	
	public boolean isEntered() {
		// A proposed number never counts as entered; only text in an unlocked field does.
		return isEditable() && super.isEntered();
	}
	
	public boolean isModified(DocumentNumber documentNumber) {
		// A read-only field never reports a change; when editable, documentNumber must not be
		// null.
		return isEditable() && ObjectUtils.isDifferent(getText(), documentNumber.getFullNumber());
	}

	public void validateInput(String table, Entity entity) {
		// Proposed numbers and empty text skip both the future-number and the duplicate checks.
		if(!isEditable() || getText().isEmpty()) return;
		DocumentNumber number = getNumber();
		Session session = HibernateUtils.createSession();
		try {
			DocumentNumbering numbering = getDocumentNumbering();
			if(numbering.isFutureNumber(session, number)) {
				throw new FieldValidationException(I18n.i18n("DocumentNumberField.FutureNumber", "The number you entered ({0}) is a number that will come up in the future.",
						new Object[]{number.getFullNumber()}), this);
			}
			
			// For a persistent entity its own id is excluded, so saving it again with its
			// unchanged number passes the duplicate check.
			final Integer exists = (Integer) session.createQuery("SELECT 1 FROM " + table + " WHERE number = :number " + 
					(entity != null && HibernateUtils.isPersistent(entity) ? "AND id <> " + entity.getId() : "")).setString("number", getText()).setMaxResults(1).uniqueResult();
			// The query yields 1 when another row has this number and null when none does.
			if(exists != null && exists == 1) {
				throw new FieldValidationException(I18n.i18n("DocumentNumberField.NumberAlreadyExists", "Document with the number {0} already exists!",
						new Object[]{getText()}), this);
			}
		} finally {
			session.close();
		}
	}
	
	public void setBoundPropertyValue(Object value) {
		setNumber((DocumentNumber) value);
	}

	public Object getBoundPropertyValue() {
		// Parses the text even when the field is read-only, unlike isEntered.
		return getNumberEvenIfNotEntered();
	}
	
	public boolean isModified(Object value) {
		// Compares parsed numbers, so malformed text throws here instead of returning a result.
		return ObjectUtils.isDifferent(getNumber(), value);
	}
}
