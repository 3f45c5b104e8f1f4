package si.quasara.common.gui;

import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import si.quasara.common.UserException;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.StringUtils;

/**
 * Executes the shell command.
 *
 * @see Runtime#exec(String)
 */
public class RuntimeCommandExecutor {

    private static final Logger LOG = Logger.getLogger(RuntimeCommandExecutor.class);


    /**
     * Executes the command found in <code>cmd</code>
     *
     * @param cmd command to be executed
     * @exception UserException if cmd is empty or null or cannot be executed
     */
    public Process executeCommand(String cmd) {
        try {

            // The empty-command case is raised as IllegalStateException so the first catch reports
            // only the message, without appending the empty cmd.
            if (StringUtils.isEmptyOrNull(cmd)) {
                throw new IllegalStateException(I18n.i18n("RuntimeCommandExecutor.EmptyCommand.Error",
                        "Runtime command is empty.\nCheck if it is set in advantik.conf file."));
            }

            // .exe and .bat commands are split into the program and its arguments
            if (cmd.contains(".exe")) {
                // Matching is case-sensitive and ".exe" is checked first, so a command containing
                // both extensions is handled as .exe.
                return Runtime.getRuntime().exec(toCmdArray(cmd, ".exe"));
            } else if (cmd.contains(".bat")) {
                return Runtime.getRuntime().exec(toCmdArray(cmd, ".bat"));
            } else {
                // Commands without either extension are passed whole to exec(String).
                return Runtime.getRuntime().exec(cmd);
            }
        } catch (IllegalStateException e) {
            LOG.warn("Cannot execute command: " + cmd, e);
            throw new UserException(e.getMessage());
        } catch (Exception e) {
            LOG.warn("Cannot execute command: " + cmd, e);
            // The command text is appended so the user can see what failed to run.
            throw new UserException(e.getMessage() + "\n (" + cmd + ")");
        }
    }

    /**
     * Makes a command array of given string.
     */
    private String[] toCmdArray(String cmd, String extension) {

        // odstrani narekovaje ce so
        if (cmd.startsWith("\"") && cmd.contains(extension + "\"")) {
            // Removes the quotes around the program path. For example, "C:\app\p.exe" -x becomes
            // C:\app\p.exe -x.
            cmd = cmd.substring(1).replace(extension + "\"", extension);
        }


        // pazi, da je argument podan po .exe in razbij cmd na dve polja
        String[] extensionSplit = cmd.split(Pattern.quote(extension), 2);

        // ce je imamo argument/-e, razbij na posamezen argument
        String argText = extensionSplit.length > 1 ? extensionSplit[1].trim() : "";
        String[] args = argText.isEmpty() ? new String[0] : argText.split(" ");

        // With no arguments, C:\app\p.exe yields a one-element array holding C:\app\p.exe.
        String[] cmdArray = new String[args.length + 1];
        // Splitting removed the extension, so it is appended again to rebuild the program path.
        cmdArray[0] = extensionSplit[0] + extension;
        System.arraycopy(args, 0, cmdArray, 1, args.length);
        return cmdArray;
    }
}
