/*
 * Flags a party as non-fiscal when its name, after StringUtils.removeCarons, exactly matches one
 * of the fixed names in the set; a null party throws.
 */
package si.quasara.blagajna.party.data.common;

import java.util.HashSet;
import java.util.Set;

import si.quasara.common.util.StringUtils;

public class NonFiscalPaties {
	
	private static Set<String> parties = new HashSet<String>();
	
	static {
		parties.add("Example Trade d.o.o.");
		parties.add("Example Bar, Jan Novak");
	}
	
	public static boolean isNonFiscal(Party party) {
		return parties.contains(StringUtils.removeCarons(party.getName()));
	}
	
}
