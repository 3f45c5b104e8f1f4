/*
 * Search criteria made of a code plus a date range for DateIntervalSearchData.
 */
package si.quasara.blagajna.party.gui;

import java.util.Date;

import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.masterdetail.DateIntervalSearchData;

public class CodeSearchData extends DateIntervalSearchData {

	private String code;

	/**
	 * Leaves both dates null, so only the code constrains the search.
	 */
	public CodeSearchData(String code) {
		this(null, null, code);
	}

	public CodeSearchData(Date fromDate, Date toDate, String code) {
		super(new DateTimeInterval(fromDate, toDate));
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
