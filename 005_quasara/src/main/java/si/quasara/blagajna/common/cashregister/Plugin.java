/*
 * Contract with one no-argument method, initializeDatabase, for implementers to provide.
 */
package si.quasara.blagajna.common.cashregister;

public interface Plugin {

	void initializeDatabase();
}
