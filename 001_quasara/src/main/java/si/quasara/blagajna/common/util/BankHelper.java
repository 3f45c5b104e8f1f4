/*
 * Guesses the Bank entity for an account number beginning with "SI56". It reads the two characters
 * that follow that prefix, maps them to a SWIFT code through the static BANKS table, and looks
 * that code up among banks loaded from the database. The lookup cache is filled once per instance,
 * at construction, in its own Hibernate session. Creating a BankHelper therefore costs a full bank
 * query, and that instance does not see later database changes. Any number that does not fit the
 * pattern yields null.
 */
package si.quasara.blagajna.common.util;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.Session;

import si.quasara.blagajna.party.dao.BankDAO;
import si.quasara.blagajna.party.data.common.identifier.Bank;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

/**
 * Intended for guessing of a bank object for a bank account. Slovenia-specific
 */
public class BankHelper
{
    /**
     * Built during field initialization, so each new BankHelper queries all banks; one instance
     * can serve many lookups.
     */
    private final Map<String, Bank> bankCache = getBankCache();

    /**
     * Maps a two-character bank prefix to a SWIFT code; several prefixes may share one code, as
     * "04" and "05" do.
     */
    private static final Map<String, String> BANKS = new HashMap<>();

    static
    {
        BANKS.put("01", "BSLJSI2XXXX");
        BANKS.put("02", "LJBASI2XXXX");
        BANKS.put("03", "SKBASI2XXXX");
        BANKS.put("04", "KBMASI2XXXX");
        BANKS.put("05", "KBMASI2XXXX");
        BANKS.put("07", "GORESI2XXXX");
        BANKS.put("10", "BAKOSI2XXXX");
        BANKS.put("19", "SZKBSI2XXXX");
        BANKS.put("29", "BACXSI22XXX");
        BANKS.put("30", "SABRSI2XXXX");
        BANKS.put("33", "HAABSI22XXX");
        BANKS.put("34", "KSPKSI22XXX");
        BANKS.put("35", "BFKKSI22XXX");
        BANKS.put("38", "SIDRSI22XXX");
        BANKS.put("60", "HLONSI22XXX");
        BANKS.put("61", "HDELSI22XXX");
        BANKS.put("64", "HKVISI22XXX");
    }

    public Bank tryGuessBank(String bankAccountNumber)
    {
        // Example: "si56 0201-0001 2345 678" normalizes to "SI56020100012345678", whose characters
        // 4 and 5 give "02".
        String normalizedBankAccountNumber = StringUtils.removeSpaces(StringUtils.extractAlphaNumeric(bankAccountNumber)).replace("-", "")
                .toUpperCase();
        // The length check guarantees that substring(4, 6) cannot run past the end.
        if (normalizedBankAccountNumber.startsWith("SI56") && normalizedBankAccountNumber.length() >= 6)
        {
            String swift = BANKS.get(normalizedBankAccountNumber.substring(4, 6));
            if (StringUtils.isEmptyOrNull(swift))
            {
                return null;
            }
            else
            {
                // Also null when no bank with that SWIFT code was loaded from the database.
                return bankCache.get(swift);
            }
        }
        return null;
    }

    private Map<String, Bank> getBankCache()
    {
        Map<String, Bank> bankMap = new HashMap<>();
        Session session = HibernateUtils.createSession();
        try
        {
            for (Bank bank : BankDAO.getInstance(session).findAll())
            {
                // Banks without a SWIFT code can never be found; if two banks share a code, the
                // last one loaded wins.
                if (!StringUtils.isEmptyOrNull(bank.getSwift()))
                {
                    bankMap.put(bank.getSwift(), bank);
                }
            }
        }
        finally
        {
            session.close();
        }
        return bankMap;
    }
}
