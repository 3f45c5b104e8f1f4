package si.quasara.common.gui.panel;

import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.i18n.WidgetI18n;

/**
 * Close button with action command "Close" and an Escape accelerator. Its icon is set but hidden
 * by default.
 */
public class JClose extends MgButton
{
	/**
	 * Loaded once at class initialisation. If the resource is missing, getResource returns null
	 * and ImageIcon cannot be built, so the class fails to load.
	 */
	private static Icon ICON = new ImageIcon(JClose.class.getResource("/si/quasara/blagajna/X.gif"));

	public static final String CLOSE_ACTION_COMMAND = "Close";
	
	private String hiddenText;
	
	private boolean textVisible = true; // is the original text of the button visible?
	

	public JClose()
	{
		// The cast picks the Privilege constructor, because a bare null would match more than one
		// constructor.
		this((Privilege)null);
	}
	
	
	public JClose(Privilege privilege)
	{
		this(null, privilege);
	}

	
	/** @param widgetI18n WidgetI18n object with localizations for text and tooltip. Can be null, in which case default values are used. */
	public JClose(WidgetI18n widgetI18n)
	{
		this(widgetI18n, null);
	}

	
	public JClose(WidgetI18n widgetI18n, Privilege privilege)
	{
		super(privilege);
		
		setActionCommand(CLOSE_ACTION_COMMAND);

		setWidgetI18n(widgetI18n == null ? getDefaultWidgetI18n() : widgetI18n);
		
		setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
		
		setIcon(ICON);
		
		setIconVisible(false);
	}

	
	@Override
	public void setText(String text)
	{
		// While the text is hidden, new text (for example from localization) is only remembered,
		// so showing it again gives the latest value.
		if (textVisible)
		{
			super.setText(text);
		}
		else
		{
			hiddenText = text;
		}
	}

	
	/** Sets the text visibility of the original text. If text visibility is true, it should be the same as JButton.
	 * If text visibility is false, the text is moved to the variable and made empty. */
	public void setTextVisible(boolean visible)
	{
		boolean wasVisible = this.textVisible;
		this.textVisible = visible;
		
		// Showing restores hiddenText, which stays null until the text has been hidden once. Only
		// a hide of shown text takes the current button text, so a second hide keeps it.
		if (visible)
		{
			super.setText(hiddenText);
		}
		else
		{
			if (wasVisible)
				hiddenText = getText();
			super.setText(null);
		}
	}
	

	public boolean isTextVisible()
	{
		return textVisible;
	}


	
	public static WidgetI18n getDefaultWidgetI18n()
	{
		return I18n.widgetI18n("JClose", "Close", "Close this screen");
	}

}
