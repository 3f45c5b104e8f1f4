/*
 * Its one step, upgradeTo1133, makes no schema change and always throws a UserException, whose
 * message says a direct upgrade from 2.4 to 3.1 is not possible.
 */
package si.quasara.blagajna.common.util.schema.upgrade.version3;

import java.io.IOException;
import java.sql.SQLException;

import si.quasara.blagajna.common.util.schema.upgrade.SchemaUpgrade;
import si.quasara.common.UserException;

public class UpgradeTo3_0 extends SchemaUpgrade {

	public void upgradeTo1133() throws SQLException, IOException {
		throw new UserException("Nadgradnja iz verzije 2.4 neposredno na 3.1 ni mo\u017ena.");
	}
}
