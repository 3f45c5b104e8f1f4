/*
 * Progress bar widget whose only action is sending a value to the frontend. setValue clamps the
 * value to 0 to 100 first, and any incoming event throws.
 */
package si.quasara.mobile.orderman.sol.toolkit.widgets;

import si.quasara.mobile.orderman.sol.protocol.ArgReader;
import si.quasara.mobile.orderman.sol.protocol.EventParseException;
import si.quasara.mobile.orderman.sol.protocol.commands.FrontendCommand;
import si.quasara.mobile.orderman.sol.protocol.types.WidgetType;
import si.quasara.mobile.orderman.util.Escape;

/**
 * Progress bar widget showing a value between 0 and 100.
 * 
 *
 */
public class ProgressBar extends Widget {

	public ProgressBar() {
		super(WidgetType.PROGRESS_BAR);
	}

	@Override
	public void parseEvent(ArgReader reader)
			throws EventParseException {
		// The command byte is read only so it can appear in the exception message.
		int command = reader.readByte();
		throw new EventParseException("Progress bar does not receive events! Command: "
				+ Escape.toHex(command));
	}

	public void setValue(int value) {
		// Clamps out-of-range input rather than rejecting it. For example, -5 sends 0 and 150
		// sends 100.
		if(value < 0) {
			value = 0;
		} else if(value > 100) {
			value = 100;
		}
		sendCommand(FrontendCommand.setProgressBarValue(address, value));
	}

}
