/*
 * Validates the receipt label typed for a person. Each failure is reported as a
 * FieldValidationException bound to the text field, so the form can point at that field.
 */
package si.quasara.blagajna.party.data.common.identifier;

import java.util.List;

import javax.swing.JTextField;

import org.hibernate.Session;

import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.common.FieldValidationException;
import si.quasara.common.i18n.I18n;

public class LabelOnReceiptValidator {

    public static void validate(Session session, Person data, JTextField textFieldLabelOnReceipt) {

        // Surrounding whitespace is trimmed, and the trimmed label is the one both checked for
        // emptiness and searched for.
        String labelOnReceipt = textFieldLabelOnReceipt.getText().trim();

        if (labelOnReceipt.isEmpty()) {
            throw new FieldValidationException(I18n.i18n("UserSimpleForm.LabelForReceiptEmpty", "Please enter label for receipt."), textFieldLabelOnReceipt);
        }

        // The duplicate check is skipped for this party.
        if (!Party.defaultParty().isRaspopovic()) {
            List<Person> persons = PartyDAO.getInstance(session).findByLabelOnReceipt(labelOnReceipt);
            // A clash is either more than one match, or a single match whose id differs from the
            // edited person's. The message names the first match found.
            if (persons.size() > 1 || (persons.size() == 1 && !persons.get(0).getId().equals(data.getId()))) {
                Person person = persons.get(0);
                throw new FieldValidationException(I18n.i18n("UserSimpleForm.DuplicateLabelOnReceipt", "This label for receipt is already used on user {0}.", new Object[]{person.getFirstName() + " " + person.getLastName()}), textFieldLabelOnReceipt);
            }
        }
    }
}
