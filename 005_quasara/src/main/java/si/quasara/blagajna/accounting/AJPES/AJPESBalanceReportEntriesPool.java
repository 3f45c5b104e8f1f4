package si.quasara.blagajna.accounting.AJPES;

import java.util.HashMap;
import java.util.Map;

import si.quasara.blagajna.common.data.Money;

/**
 * The class defines and provides access to all AJPES balance report entries.
 */
public class AJPESBalanceReportEntriesPool {

	/**
	 * Static map shared by every instance. Each constructor call puts all sections again, and for
	 * a repeated AOP the section put last wins.
	 */
	private static Map<String, AJPESBalanceReportEntry> entriesMap = new HashMap<> ();

    public AJPESBalanceReportEntriesPool() {
        entriesMap.putAll(AJPESReportBSEntries.getAll());
        entriesMap.putAll(AJPESReportIPIZEntries.getAll());
        entriesMap.putAll(AJPESReportIBDBIEntries.getAll());
        entriesMap.putAll(AJPESReportDodBSEntries.getAll());
        entriesMap.putAll(AJPESReportDodIPIZEntries.getAll());
    }
    
    /**
     * Gets the value from internal database of AJPES balance entries
     * @param AOP AOP of balance entry
     * @return the value of the entry if available, otherwise <code>null</code>
     */
    static Money getEntriesValue (String AOP) {
        // Null both for an unknown AOP and for an entry that does not hold Money, such as an int
        // or numeric entry.
        AJPESBalanceReportEntry balanceReportEntry = getEntry(AOP);
        if (balanceReportEntry instanceof AJPESBalanceReportMoneyEntry)
        	return ((AJPESBalanceReportMoneyEntry) balanceReportEntry).getValue();
        return null;
    }
    
    /**
     * Null when no entry is registered under this AOP.
     */
    static AJPESBalanceReportEntry getEntry(String AOP){
        return entriesMap.get(AOP);
    }
}
