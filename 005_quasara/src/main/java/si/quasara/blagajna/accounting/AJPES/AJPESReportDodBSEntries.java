/*
 * Builds the money entries of the DOD_BS section, AOPs 217 through 277, sixty-one in all, each
 * with an empty parent AOP, number and description. The pool constructor copies the returned map
 * into its static lookup map alongside the other sections, so these keys sit between 200–216 from
 * IBD_BI and 278–284 from DOD_IPIZ without overlap. Every entry is an anonymous subclass whose
 * validate returns true, the same answer the base class gives.
 */
package si.quasara.blagajna.accounting.AJPES;

import java.util.HashMap;
import java.util.Map;

/**
 * Package-private holder with only static members; its single job is producing the map for the
 * pool.
 */
class AJPESReportDodBSEntries {
	
	/**
	 * Shared by every entry below, so an entry meant for another section has to be built in that
	 * section's holder instead.
	 */
	private static final AJPESBalanceSection SECTION = AJPESBalanceSection.DOD_BS;
	
	/**
	 * Each call builds a new map and new entry objects, so values set on entries from one call are
	 * not seen on entries from another; the pool calls this in its constructor and putAll replaces
	 * entries in its static map with these new objects.
	 */
	public static Map<String, AJPESBalanceReportMoneyEntry> getAll () {
    	// Keyed by AOP string; HashMap put replaces an earlier value under an equal key, so a
    	// repeated key would leave only the last entry.
    	Map<String, AJPESBalanceReportMoneyEntry> map = new HashMap<> ();

		// The map key and the first constructor argument must be the same string, because lookups
		// by AOP go through the key and not through getAOP. The empty parentAOP passes the length
		// check since length 0 is accepted, and the five-argument constructor leaves
		// isNegativeValue false.
		map.put("217", new AJPESBalanceReportMoneyEntry("217", "", SECTION, "", ""){
			// Returning true reports no invalid references; the entry has none to check, as its
			// empty parent AOP shows.
			public boolean validate() {
				return true;
			}
		});
		map.put("218", new AJPESBalanceReportMoneyEntry("218", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("219", new AJPESBalanceReportMoneyEntry("219", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("220", new AJPESBalanceReportMoneyEntry("220", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("221", new AJPESBalanceReportMoneyEntry("221", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("222", new AJPESBalanceReportMoneyEntry("222", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("223", new AJPESBalanceReportMoneyEntry("223", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		// AOPs rise in steps of one, so the entry for AOP n follows n − 1; a new AOP in this
		// section is added in the same pattern.
		map.put("224", new AJPESBalanceReportMoneyEntry("224", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("225", new AJPESBalanceReportMoneyEntry("225", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("226", new AJPESBalanceReportMoneyEntry("226", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("227", new AJPESBalanceReportMoneyEntry("227", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("228", new AJPESBalanceReportMoneyEntry("228", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("229", new AJPESBalanceReportMoneyEntry("229", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		// The number argument is the empty string rather than null, and getNumber returns it as
		// given.
		map.put("230", new AJPESBalanceReportMoneyEntry("230", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("231", new AJPESBalanceReportMoneyEntry("231", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("232", new AJPESBalanceReportMoneyEntry("232", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("233", new AJPESBalanceReportMoneyEntry("233", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("234", new AJPESBalanceReportMoneyEntry("234", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("235", new AJPESBalanceReportMoneyEntry("235", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("236", new AJPESBalanceReportMoneyEntry("236", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		// No value is set here; getValue stays null until a caller sets it, and the pool's
		// getEntriesValue reports null for this AOP until then.
		map.put("237", new AJPESBalanceReportMoneyEntry("237", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("238", new AJPESBalanceReportMoneyEntry("238", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("239", new AJPESBalanceReportMoneyEntry("239", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("240", new AJPESBalanceReportMoneyEntry("240", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("241", new AJPESBalanceReportMoneyEntry("241", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("242", new AJPESBalanceReportMoneyEntry("242", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("243", new AJPESBalanceReportMoneyEntry("243", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("244", new AJPESBalanceReportMoneyEntry("244", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("245", new AJPESBalanceReportMoneyEntry("245", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("246", new AJPESBalanceReportMoneyEntry("246", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		// Each entry is its own anonymous class instance; entries share nothing but the SECTION
		// constant.
		map.put("247", new AJPESBalanceReportMoneyEntry("247", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("248", new AJPESBalanceReportMoneyEntry("248", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("249", new AJPESBalanceReportMoneyEntry("249", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("250", new AJPESBalanceReportMoneyEntry("250", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("251", new AJPESBalanceReportMoneyEntry("251", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("252", new AJPESBalanceReportMoneyEntry("252", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("253", new AJPESBalanceReportMoneyEntry("253", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("254", new AJPESBalanceReportMoneyEntry("254", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("255", new AJPESBalanceReportMoneyEntry("255", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("256", new AJPESBalanceReportMoneyEntry("256", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("257", new AJPESBalanceReportMoneyEntry("257", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("258", new AJPESBalanceReportMoneyEntry("258", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("259", new AJPESBalanceReportMoneyEntry("259", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		// The constructor requires three-character AOP strings, so a key such as "2600" would make
		// it throw IllegalArgumentException before put runs.
		map.put("260", new AJPESBalanceReportMoneyEntry("260", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("261", new AJPESBalanceReportMoneyEntry("261", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("262", new AJPESBalanceReportMoneyEntry("262", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("263", new AJPESBalanceReportMoneyEntry("263", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("264", new AJPESBalanceReportMoneyEntry("264", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("265", new AJPESBalanceReportMoneyEntry("265", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("266", new AJPESBalanceReportMoneyEntry("266", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("267", new AJPESBalanceReportMoneyEntry("267", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("268", new AJPESBalanceReportMoneyEntry("268", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("269", new AJPESBalanceReportMoneyEntry("269", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		// These anonymous subclasses still pass the pool's instanceof AJPESBalanceReportMoneyEntry
		// check, so getEntriesValue reads their values.
		map.put("270", new AJPESBalanceReportMoneyEntry("270", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("271", new AJPESBalanceReportMoneyEntry("271", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("272", new AJPESBalanceReportMoneyEntry("272", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("273", new AJPESBalanceReportMoneyEntry("273", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("274", new AJPESBalanceReportMoneyEntry("274", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("275", new AJPESBalanceReportMoneyEntry("275", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("276", new AJPESBalanceReportMoneyEntry("276", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		// AOP 277 closes this section; AOP 278 opens DOD_IPIZ in the next holder class.
		map.put("277", new AJPESBalanceReportMoneyEntry("277", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		// The caller receives the mutable HashMap itself, not a copy.
		return map;
	}

	
}
