/*
 * Holds the minimum size, in pixels, that touch controls should have, as one shared instance. The
 * instance starts from 53 on first use and is replaced by either reset method.
 */
package si.quasara.common.util;

import java.awt.Dimension;

import si.quasara.blagajna.common.workstation.data.ScreenComponentsSize;

public class TouchableSizeProvider
{

	private static TouchableSizeProvider instance;

	private static int DEFAULT_MIN_TOUCHABLE_SIZE = 53;

	private int minTouchableSize;

	private Dimension minTouchableDimensions;

	private TouchableSizeProvider(int minTouchableSize)
	{
		this.minTouchableSize = minTouchableSize;
		// One Dimension object is built per instance and the same object is returned by every call
		// to getMinTouchableDimensions.
		this.minTouchableDimensions = new Dimension(minTouchableSize, minTouchableSize);
	}

	public static TouchableSizeProvider getInstance()
	{
		if (instance == null)
			instance = new TouchableSizeProvider(DEFAULT_MIN_TOUCHABLE_SIZE);
		return instance;
	}

	public int getMinTouchableSize()
	{
		return minTouchableSize;
	}

	public Dimension getMinTouchableDimensions()
	{
		return minTouchableDimensions;
	}

	public static void reset(int minTouchableSize)
	{
		// Callers that kept the previous instance still see its old values.
		instance = new TouchableSizeProvider(minTouchableSize);
	}

	public static void reset(ScreenComponentsSize screenComponentsSize)
	{
		// Scales the default by the screen's magnifying factor and truncates the result, so a
		// factor of 1.5 gives (int) 79.5 = 79.
		instance = new TouchableSizeProvider((int) (DEFAULT_MIN_TOUCHABLE_SIZE *
				screenComponentsSize.getMagnifyingFactor()));
	}
}
