/*
 * Base for text-showing widgets. It caches the last text set or received, and sends text,
 * alignment and icon commands to the frontend at the widget's address.
 */
package si.quasara.mobile.orderman.sol.toolkit.widgets;

import si.quasara.mobile.orderman.sol.gui.Icon;
import si.quasara.mobile.orderman.sol.protocol.commands.FrontendCommand;
import si.quasara.mobile.orderman.sol.protocol.types.TextAlignment;
import si.quasara.mobile.orderman.sol.protocol.types.WidgetType;

/**
 * Base class for widgets showing text, with optional alignment and icon.
 * 
 */
public abstract class TextWidget extends Widget {

	/**
	 * Local copy returned by getText, written by setText and by subclasses such as TextBox on
	 * postback.
	 */
	protected String text;

	protected TextWidget(WidgetType type) {
		super(type);
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
		sendCommand(FrontendCommand.setText(address, text));
	}

	/**
	 * Set text alignment.
	 */
	public void setTextAlignment(TextAlignment alignment) {
		sendCommand(FrontendCommand.setTextAlignment(address, alignment));
	}

	public void setIcon(Icon icon) {
		// A null icon sends a clear command rather than a set.
		if(icon == null) {
			sendCommand(FrontendCommand.clearIcon(address));
		} else {
			sendCommand(FrontendCommand.setIcon(address, icon));
		}
	}
}
