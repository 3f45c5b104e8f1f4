/*
 * Source of a Globals instance, and whether it has been created yet.
 */
package si.quasara.blagajna.common;

public interface GlobalsProvider
{
	public Globals getGlobals();
	public boolean isInstantiated();
}
