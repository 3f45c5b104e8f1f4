/*
 * Builds the seven money entries of the DOD_IPIZ section, AOPs 278 through 284, in the same form
 * as the DOD_BS holder: empty parent AOP, number and description, and a validate override that
 * returns true. The pool copies this map into its shared lookup map.
 */
package si.quasara.blagajna.accounting.AJPES;

import java.util.HashMap;
import java.util.Map;

class AJPESReportDodIPIZEntries {
	
	private static final AJPESBalanceSection SECTION = AJPESBalanceSection.DOD_IPIZ;
	
	/**
	 * Returns a fresh map on each call; every key must match its entry's AOP argument, or lookups
	 * by AOP miss the entry.
	 */
	public static Map<String, AJPESBalanceReportMoneyEntry> getAll () {
    	Map<String, AJPESBalanceReportMoneyEntry> map = new HashMap<> ();

		map.put("278", new AJPESBalanceReportMoneyEntry("278", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("279", new AJPESBalanceReportMoneyEntry("279", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("280", new AJPESBalanceReportMoneyEntry("280", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("281", new AJPESBalanceReportMoneyEntry("281", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("282", new AJPESBalanceReportMoneyEntry("282", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("283", new AJPESBalanceReportMoneyEntry("283", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("284", new AJPESBalanceReportMoneyEntry("284", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		return map;
	}

	
}
