package si.quasara.common.hibernate.dbfix;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Popravek baze, izveden v javi.
 */
public interface Fix {

	/**
	 * Edinstveni kod fix-a, ki ga zapisemo v bazi v tabelo db_info ko je fix
	 * bil narejen. Po tem se tudi identificira.
	 */
	String getUniqueCode();

	/**
	 * Fix se izvede samo enkrat
	 */
	boolean runOnlyOnce();

	/**
	 * Naredimo fix na bazi
	 */
	void performFix(Connection conn) throws SQLException, IOException;

}
