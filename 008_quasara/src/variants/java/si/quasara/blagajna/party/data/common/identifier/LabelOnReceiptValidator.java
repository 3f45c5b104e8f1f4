/*
 * Checks a person's receipt label from a text field: it must be non-blank after trimming and not
 * used by another person. Failures raise a FieldValidationException tied to the field so the form
 * can point at it.
 */
package si.quasara.blagajna.party.data.common.identifier;

import java.util.List;

import javax.swing.JTextField;

import org.hibernate.Session;

import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.common.FieldValidationException;
import si.quasara.common.i18n.I18n;

public class LabelOnReceiptValidator {

	public static void validate(Session session, Person data, JTextField field) {
		String labelOnReceipt = field.getText().trim();
		if (labelOnReceipt.isEmpty()) {
			throw new FieldValidationException(I18n.i18n("UserSimpleForm.LabelForReceiptEmpty", "Please enter label for receipt."), field);
		}

		List<Person> persons = PartyDAO.getInstance(session).findByLabelOnReceipt(labelOnReceipt);
		// A single match is allowed only when it is the person being edited. A new person whose id
		// is null fails any match, since no id equals null.
		if (persons.size() > 1 || (persons.size() == 1 && !persons.get(0).getId().equals(data.getId()))) {
			// With several holders, only the first found is named in the message.
			Person person = persons.get(0);
			throw new FieldValidationException(I18n.i18n("UserSimpleForm.DuplicateLabelOnReceipt", "This label for receipt is already used on user {0}.", person.getFirstName() + " " + person.getLastName()), field);
		}
	}

}
