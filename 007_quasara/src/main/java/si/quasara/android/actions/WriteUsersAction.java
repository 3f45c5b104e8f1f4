/*
 * Writes one CSV record per user, read in a fresh session. Only users whose validity interval, if
 * set, contains the current time are kept, and only if their organisation units, if set, include
 * the current one. Each record holds id, username, public name, a fixed sequence of privilege
 * flags, the maximum discount percent, a working-hours validation flag, the VIP service point flag
 * and the line-altering timeout. Columns are positional and must match the reader.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.Employment;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.hibernate.HibernateUtils;

public class WriteUsersAction extends WriteAction {

    /**
     * Written in place of the order-line altering timeout when the user's timeout is null, so the
     * column always holds a number.
     */
    public static final int NO_ALTERING_TIMEOUT = -1;

    public WriteUsersAction(CsvWriter csv) {
        super(csv);
    }

    @Override
    public void execute() throws IOException {
        Session session = HibernateUtils.createSession();
        try {
            UserDAO userDAO = UserDAO.getInstance(session);
            List<User> users = userDAO.findAll(false, false);
            for (User user : users) {
                // A null validity interval or a null organisation-unit set means no restriction on
                // that side. new Date() is evaluated per user, so each check uses the moment that
                // user is examined.
                if ((user.getValidityInterval() == null || user.getValidityInterval().contains(new Date()))
                        && (user.getOrganizationUnits() == null || user.getOrganizationUnits().contains(Party.currentOrganizationUnit()))) {

                    this.csv.write(String.valueOf(user.getId()));
                    this.csv.write(user.getUsername());
                    this.csv.write(user.getPublicName());
                    this.csv.write(String.valueOf(user.hasPrivilege(Privilege.CHANGE_LINES_OF_OPEN_ORDER)));
                    this.csv.write(String.valueOf(user.hasPrivilege(Privilege.EDITING_ORDERS)));
                    this.csv.write(String.valueOf(user.hasPrivilege(Privilege.EDIT_OTHER_USERS_ORDERS)));
                    // An unlimited discount is reported as 100 percent. Otherwise the user's
                    // maximum discount percentage is written.
                    this.csv.write(String.valueOf(user.isUnlimitedDiscount() ? new BigDecimal(100) : user.getMaxDiscount().getPercentage()));
                    this.csv.write(String.valueOf(user.hasPrivilege(Privilege.SAVE_ORDER)));
                    this.csv.write(String.valueOf(user.hasPrivilege(Privilege.ISSUE_INVOICE)));
                    this.csv.write(String.valueOf(user.hasPrivilege(Privilege.ISSUE_DISPATCH_DOCUMENT)));
                    this.csv.write(String.valueOf(user.hasPrivilege(Privilege.ISSUE_REPRESENTATION)));
                    this.csv.write(String.valueOf(user.hasPrivilege(Privilege.CAN_PRINT_SALES_ORDER_AND_INFORMATIVE_INVOICE)));

                    // Working hours are validated only when the user has an employment whose
                    // validation type is not NONE. A user without an employment gets false.
                    boolean validateWorkingHours = user.getEmployment() != null
                            && user.getEmployment().getEmploymentValidationType() != Employment.EmploymentValidationType.NONE;
                    this.csv.write(String.valueOf(validateWorkingHours));
                    this.csv.write(String.valueOf(user.canWorkWithVipServicePoints()));
                    this.csv.write(String.valueOf(user.hasPrivilege(Privilege.REPRINT_RECEIPT)));
                    this.csv.write(String.valueOf(user.hasPrivilege(Privilege.REPRINT_DISPATCH_DOCUMENT)));
                    this.csv.write(String.valueOf(user.hasPrivilege(Privilege.REPRINT_REPRESENTATION)));
                    this.csv.write(String.valueOf(user.hasPrivilege(Privilege.TRANSFER_ORDER_TO_ROOM)));
                    this.csv.write(String.valueOf(user.hasPrivilege(Privilege.REPRINT_LAST_OWN_DOCUMENT)));
                    // Example: a user with a 15-minute timeout gets "15", and a user with none
                    // gets "-1".
                    this.csv.write(String.valueOf(user.getOrderLinesAlteringTimeoutMinutes() == null ? NO_ALTERING_TIMEOUT : user.getOrderLinesAlteringTimeoutMinutes()));

                    this.csv.endRecord();
                }
            }
        } finally {
            session.close();
        }
    }

}
