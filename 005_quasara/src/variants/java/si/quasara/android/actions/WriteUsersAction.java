/*
 * Exports one CSV record per user returned by UserDAO.findAll whose validity interval covers the
 * current time. Each record holds the user's identity, a series of privilege flags, the maximum
 * discount percentage and whether working hours are validated. The DAO uses its own Hibernate
 * session, which is closed in finally even if a write fails.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;

import org.hibernate.Session;

import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.Employment;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.hibernate.HibernateUtils;

public class WriteUsersAction extends WriteAction {


    public WriteUsersAction(CsvWriter csv) {
        super(csv);
    }


    @Override
    public void execute() throws IOException {
        Session session = HibernateUtils.createSession();
        try {
            UserDAO userDAO = UserDAO.getInstance(session);

            for (User user : userDAO.findAll(false, false)) {
                // Only pick users who are currently valid.
                if (user.getValidityInterval() != null && !user.getValidityInterval().contains(new Date())) {
                    // A user with no validity interval at all is never skipped. A new Date is
                    // taken for each user when it is checked.
                    continue;
                }

                csv.write(String.valueOf(user.getId()));
                csv.write(user.getUsername());
                csv.write(user.getPublicName());
                csv.write(String.valueOf(user.hasPrivilege(Privilege.CHANGE_LINES_OF_OPEN_ORDER)));
                csv.write(String.valueOf(user.hasPrivilege(Privilege.EDITING_ORDERS)));
                csv.write(String.valueOf(user.hasPrivilege(Privilege.EDIT_OTHER_USERS_ORDERS)));
                // Unlimited discount is written as 100. Otherwise getMaxDiscount must be non-null,
                // and its percentage is written as BigDecimal text, for example "15.5".
                csv.write(String.valueOf(user.isUnlimitedDiscount() ? new BigDecimal(100) : user.getMaxDiscount().getPercentage()));
                csv.write(String.valueOf(user.hasPrivilege(Privilege.SAVE_ORDER)));
                csv.write(String.valueOf(user.hasPrivilege(Privilege.ISSUE_INVOICE)));
                csv.write(String.valueOf(user.hasPrivilege(Privilege.ISSUE_DISPATCH_DOCUMENT)));
                csv.write(String.valueOf(user.hasPrivilege(Privilege.ISSUE_REPRESENTATION)));
                csv.write(String.valueOf(user.hasPrivilege(Privilege.CAN_PRINT_SALES_ORDER_AND_INFORMATIVE_INVOICE)));
                // Working hours count as validated only when the user has an employment and its
                // validation type is anything but NONE. A user without an employment gets "false".
                boolean validateWorkingHours = user.getEmployment() != null
                    && user.getEmployment().getEmploymentValidationType() != Employment.EmploymentValidationType.NONE;
                csv.write(String.valueOf(validateWorkingHours));
                csv.write(String.valueOf(user.canWorkWithVipServicePoints()));

                csv.write(String.valueOf(user.hasPrivilege(Privilege.REPRINT_RECEIPT)));
                csv.write(String.valueOf(user.hasPrivilege(Privilege.REPRINT_DISPATCH_DOCUMENT)));
                csv.write(String.valueOf(user.hasPrivilege(Privilege.REPRINT_REPRESENTATION)));

                // Each record has seventeen fields, and the reader depends on this column order. A
                // new privilege must be appended at the position the reader expects.
                csv.endRecord();
            }
        } finally {
            session.close();
        }
    }

}
