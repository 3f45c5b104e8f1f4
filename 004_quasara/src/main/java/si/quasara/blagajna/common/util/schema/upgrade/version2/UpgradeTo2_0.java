/*
 * Its one step, upgradeTo743, changes no schema and always throws a UserException saying a direct
 * upgrade from 1.29 to 3.0 is not possible.
 */
package si.quasara.blagajna.common.util.schema.upgrade.version2;

import java.sql.SQLException;

import si.quasara.blagajna.common.util.schema.upgrade.SchemaUpgrade;
import si.quasara.common.UserException;

public class UpgradeTo2_0 extends SchemaUpgrade {
	
	public void upgradeTo743() throws SQLException {
		throw new UserException("Nadgradnja iz verzije 1.29 neposredno na 3.0 ni mo\u017ena.");
	}
}
