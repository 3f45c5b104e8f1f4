/*
 * Contract for something that can be checked for launchability and then launched.
 */
package si.quasara.common.util.launcher;

public interface AppLauncher {
	
	public boolean isAbleToLaunch();
	
	public void launch();

}
