package si.quasara.blagajna.common.util.csvimport.parsers.person;

/**
 * Reads the same fixed column layout as MgPersonRowParser and reports a different format name.
 */
public class BK300PersonRowParser extends MgPersonRowParser {

	private static final String FORMAT_NAME = "BK 300";

	@Override
	public String getFormatName() {
		return FORMAT_NAME;
	}
}
