package si.quasara.common.gui;

import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import si.quasara.common.UserException;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.StringUtils;

public class RuntimeCommandExecutor {
	private static final Logger LOG = Logger.getLogger(RuntimeCommandExecutor.class);

	/**
	 * Runs the given command line. Commands naming an ".exe" or ".bat" file are split
	 * into the program path and its arguments first.
	 * @return the started process
	 */
	public Process executeCommand(String cmd) {
		try {
			if (StringUtils.isEmptyOrNull(cmd))
			{
				// Empty commands fail with the localized message only. Other failures also append
				// the command.
				throw new IllegalStateException(I18n.i18n("RuntimeCommandExecutor.EmptyCommand.Error", "Runtime command is empty.\nCheck if it is set in advantik.conf file."));
			}
			String exe = ".exe";
			// ".exe" is tested before ".bat", at its first occurrence anywhere in the command.
			if (cmd.contains(exe))
			{
				return Runtime.getRuntime().exec(toCmdArray(cmd, exe));
			}
			String bat = ".bat";
			if (cmd.contains(bat))
			{
				return Runtime.getRuntime().exec(toCmdArray(cmd, bat));
			}
			return Runtime.getRuntime().exec(cmd);
		} catch (IllegalStateException e) {
			LOG.warn("Cannot execute command: "+cmd, e);
			throw new UserException(e.getMessage());
		} catch (Exception e) {
			LOG.warn("Cannot execute command: "+cmd, e);
			throw new UserException(e.getMessage()+"\n ("+cmd+")");
		}
	}

	private String[] toCmdArray(String cmd, String extension) {
		// The leading quote is dropped only when a quote directly follows the extension. Example:
		// "\"C:\My Apps\run.exe\" -a -b" becomes {"C:\My Apps\run.exe", "-a", "-b"}.
		if (cmd.startsWith("\"") && cmd.contains(extension+"\""))
		{
			cmd = cmd.substring(1).replace(extension+"\"", extension);
		}
		// All text after the first occurrence of the extension becomes arguments. These are
		// split on spaces, with no quote handling.
		String[] extensionSplit = cmd.split(Pattern.quote(extension), 2);
		String[] args = getArgs(extensionSplit);

		String[] cmdArray = new String[args.length + 1];
		cmdArray[0] = extensionSplit[0]+extension;
		System.arraycopy(args, 0, cmdArray, 1, args.length);
		return cmdArray;
	}

	@NotNull
	private String[] getArgs(String[] extensionSplit) {
		if (extensionSplit.length > 1 && !StringUtils.isEmptyOrNull(extensionSplit[1]))
		{
			String argsString = extensionSplit[1];
			return StringUtils.removeMultispaces(argsString.trim()).split(" ");
		}
		return new String[0];
	}
}
