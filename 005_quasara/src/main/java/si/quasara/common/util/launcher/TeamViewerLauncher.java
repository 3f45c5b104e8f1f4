/*
 * Launches the command configured under teamviewer.client.command, which defaults to empty so
 * isAbleToLaunch is false when unset; getInstance lazily builds one shared instance that reads the
 * configuration once.
 */
package si.quasara.common.util.launcher;

import si.quasara.blagajna.common.Configuration;

public class TeamViewerLauncher extends AbstractAppLauncher {
	
	private static final String TEAMVIEWER_COMMAND_CONF_KEY = "teamviewer.client.command";
	
	private static AppLauncher instance;
	
	public static AppLauncher getInstance() {
		if(instance == null) {
			instance = new TeamViewerLauncher();
		}
		return instance;
	}
	
	@Override
	protected String getCliCommand() {
		return Configuration.getProperty(TEAMVIEWER_COMMAND_CONF_KEY, "");
	}

}
