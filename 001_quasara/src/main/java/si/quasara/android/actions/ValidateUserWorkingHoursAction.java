/*
 * Runs the employment working-hours check for a user. A failure is reported through attributes as
 * a translated message plus an abort flag, so the caller can either stop or ask for confirmation.
 * Nothing is written to the CSV writer.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.io.IOException;
import java.util.Map;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.user.EmploymentValidator;
import si.quasara.blagajna.user.data.User;

public class ValidateUserWorkingHoursAction extends WriteAction {

    private User user;
    private Session session;
    private Map<String, String> attributes;

    public ValidateUserWorkingHoursAction(User user, Session session, CsvWriter csv, Map<String, String> attributes) {
        super(csv);
        this.user = user;
        this.session = session;
        this.attributes = attributes;
    }

    @Override
    public void execute() throws IOException {
        try {
            // A passing check leaves attributes untouched.
            EmploymentValidator.getInstance().validate(user, session);
        } catch (EmploymentValidator.EmploymentValidatorException ex) {
            // The abort flag picks one of two message keys; both are filled with the maximum hours
            // taken from the exception.
            String msg = ex.isAbortAction() ?
                    I18n.i18n("IssueReceiptProcess.EmploymentWorkTimeExceeded", "",
                              new Object[]{Integer.valueOf(ex.getMaxHours())}) :
                    I18n.i18n("IssueReceiptProcess.EmploymentWorkTimeExceededConfirmation", "",
                              new Object[]{Integer.valueOf(ex.getMaxHours())});

            attributes.put("validationFailedMessage", msg);
            // Stored as the text "true" or "false".
            attributes.put("abortAction", String.valueOf(ex.isAbortAction()));
        }
    }
}
