package si.quasara.blagajna.common.util.dbfixes;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.party.data.common.identifier.BankAccount;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.hibernate.HibernateUtils;

public class ChangeBankAccountNumberFormatToIBAN extends AbstractDbFix {
    @Override
    public void run(ProgressCallBack progressCallBack) {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();

            Query q = session.createQuery("SELECT ba FROM BankAccount ba");
            List<BankAccount> bankAccounts = q.list();
            for (BankAccount bankAccount : bankAccounts) {
                // Matches five digits, a dash, then ten digits with optional dashes between them,
                // for fifteen digits in all. Numbers already in SI56 form do not match, so a
                // second run changes nothing.
                if (bankAccount.getNumber().matches("\\d{5}-(?:\\d-?){9}\\d")) {
                    String number = bankAccount.getNumber().replaceAll("-", "");
                    StringBuilder sb = new StringBuilder();
                    sb.append("SI56 ");
                    // The fifteen digits 123456789012345 become "SI56 1234 5678 9012 345".
                    // Math.min cuts the last group to three, and trim drops the trailing space.
                    for (int i = 0; i < 4; i++) {
                        sb.append(number.substring(i * 4, Math.min((i + 1) * 4, number.length())));
                        sb.append(" ");
                    }

                    bankAccount.setNumber(sb.toString().trim());
                    bankAccount.save(session);
                }
            }

            tx.commit();
        } finally {
            session.close();
        }
    }

    @Override
    public String getDescription() {
        return "Popravi številke računov na partnerjih v IBAN obliko";
    }
}
