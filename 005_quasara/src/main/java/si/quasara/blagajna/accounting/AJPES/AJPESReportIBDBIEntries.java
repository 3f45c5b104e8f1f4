/*
 * Builds the seventeen money entries of the IBD_BI section, AOPs 200 through 216, which the pool
 * merges into its static lookup map with the other sections. Each entry has an empty parent AOP,
 * number and description and overrides validate to return true, so validating it never fails.
 */
package si.quasara.blagajna.accounting.AJPES;

import java.util.HashMap;
import java.util.Map;

class AJPESReportIBDBIEntries {
	
	/**
	 * Every entry in this class is tagged IBD_BI through this constant.
	 */
	private static final AJPESBalanceSection SECTION = AJPESBalanceSection.IBD_BI;
	
	/**
	 * Returns a new HashMap on every call, holding new entry objects whose values start null.
	 */
	public static Map<String, AJPESBalanceReportMoneyEntry> getAll () {
    	Map<String, AJPESBalanceReportMoneyEntry> map = new HashMap<> ();

		// AOP 200 is the lowest key among these section holders; the next holder starts at 217,
		// right after this one ends at 216.
		map.put("200", new AJPESBalanceReportMoneyEntry("200", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("201", new AJPESBalanceReportMoneyEntry("201", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("202", new AJPESBalanceReportMoneyEntry("202", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("203", new AJPESBalanceReportMoneyEntry("203", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("204", new AJPESBalanceReportMoneyEntry("204", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("205", new AJPESBalanceReportMoneyEntry("205", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("206", new AJPESBalanceReportMoneyEntry("206", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("207", new AJPESBalanceReportMoneyEntry("207", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("208", new AJPESBalanceReportMoneyEntry("208", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("209", new AJPESBalanceReportMoneyEntry("209", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("210", new AJPESBalanceReportMoneyEntry("210", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("211", new AJPESBalanceReportMoneyEntry("211", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("212", new AJPESBalanceReportMoneyEntry("212", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("213", new AJPESBalanceReportMoneyEntry("213", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("214", new AJPESBalanceReportMoneyEntry("214", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("215", new AJPESBalanceReportMoneyEntry("215", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		map.put("216", new AJPESBalanceReportMoneyEntry("216", "", SECTION, "", ""){
			public boolean validate() {
				return true;
			}
		});
		// The returned map is the caller's to change; the pool only copies from it.
		return map;
	}

	
}
