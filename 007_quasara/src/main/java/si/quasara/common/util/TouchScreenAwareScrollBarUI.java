/*
 * A Metal scroll bar UI that enlarges a scroll bar when TouchScreenUtils reports its component as
 * decorated for touch use, and otherwise keeps Metal's normal sizes. Sizes come from the shared
 * TouchableSizeProvider, so resetting that provider changes the sizes of scroll bars that are laid
 * out later.
 */
package si.quasara.common.util;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalScrollBarUI;

public class TouchScreenAwareScrollBarUI extends MetalScrollBarUI
{

	/**
	 * The component passed to createUI, which getMinimumThumbSize checks for touch decoration.
	 */
	private JComponent component;

	public TouchScreenAwareScrollBarUI(JComponent component)
	{
		this.component = component;
	}

	public static ComponentUI createUI(JComponent c)
	{
		return new TouchScreenAwareScrollBarUI(c);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Dimension getPreferredSize(JComponent c)
	{
		if (TouchScreenUtils.isDecorated(c))
		{
			// Along the scroll axis the bar is three touch sizes plus 10 pixels; with the default
			// 53 a vertical bar prefers 53 x 169.
			if (scrollbar.getOrientation() == SwingConstants.VERTICAL)
				return new Dimension(TouchableSizeProvider.getInstance().getMinTouchableSize(), TouchableSizeProvider.getInstance().getMinTouchableSize() * 3 + 10);
			else
				return new Dimension(TouchableSizeProvider.getInstance().getMinTouchableSize() * 3 + 10, TouchableSizeProvider.getInstance().getMinTouchableSize());
		}
		else
		{
			return super.getPreferredSize(c);
		}
	}

	@Override
	protected Dimension getMinimumThumbSize()
	{
		return TouchScreenUtils.isDecorated(component)
				? TouchScreenUtils.calculateTouchableSize(component)
				: super.getMinimumThumbSize();
	}

	public static void registerAsDefault()
	{
		// Stores the class name so that Swing calls createUI for each scroll bar it creates after
		// this call.
		UIManager.getLookAndFeelDefaults().put("ScrollBarUI", TouchScreenAwareScrollBarUI.class.getName());
	}
}
