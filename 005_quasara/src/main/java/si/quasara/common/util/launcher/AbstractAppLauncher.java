/*
 * Base launcher that reads its command line once, while being constructed, from the subclass's
 * getCliCommand. It runs that command through RuntimeCommandExecutor and reports it can launch
 * only when the command is non-empty.
 */
package si.quasara.common.util.launcher;

import si.quasara.common.gui.RuntimeCommandExecutor;
import si.quasara.common.util.StringUtils;

public abstract class AbstractAppLauncher implements AppLauncher {

	private String command;

	protected AbstractAppLauncher() {
		command = getCliCommand();
	}

	protected abstract String getCliCommand();
	
	@Override
	public void launch() {
		new RuntimeCommandExecutor().executeCommand(command);
	}

	@Override
	public boolean isAbleToLaunch() {
		return !StringUtils.isEmptyOrNull(command);
	}
}
