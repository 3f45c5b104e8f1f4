package si.quasara.blagajna;

import java.awt.Color;
import java.awt.Image;
import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.border.Border;

import si.quasara.common.gui.widget.MgInputFieldSupport;

/**
 * Loading this class runs the static initialisers, which call Mediator.getInstance() and read
 * images from the classpath. A missing mediator class or image resource makes class initialisation
 * fail, not just one constant.
 */
public class AdvantikConstants {

	public static final int SCREEN_RATIO = 40;

	/**
	 * Decoration for workstation identifiers used for internal
	 * workstations.
	 */
	public static final String INTERNAL_WORKSTATION_DECORATION =
		"ksdzf783z49ieZ";

	/** Directory where downloaded files are saved. */
	public static final File DOWNLOAD_DIR =
		new File("downloads");

	/** Product library directory. */
	public static final File PRODUCT_LIBRARY_DIR =
		new File("productlibrary");

	/**
	 * Background image, as supplied by the mediator.
	 */
	public static final Image BACKGROUND_IMAGE = new ImageIcon(
		AdvantikConstants.class.getResource(
		Mediator.getInstance().getBackgroundImage())).getImage();

	/**
	 * Background image for the Virtual Keyboard.
	 * Now the same as menu background.
	 */
	public static final Image KEYBOARD_BACKGROUND_IMAGE =
		BACKGROUND_IMAGE;

	/**
	 * Images for Advantik icons in different sizes.
	 */
	public static final List<Image> ICON_IMAGES =
		Arrays.asList(
			new Image[] {
				new ImageIcon(
					AdvantikConstants.class.getResource(
					"/si/quasara/blagajna/ico16x16.png")).getImage(),
				new ImageIcon(
					AdvantikConstants.class.getResource(
					"/si/quasara/blagajna/ico32x32.png")).getImage(),
				new ImageIcon(
					AdvantikConstants.class.getResource(
					"/si/quasara/blagajna/ico64x64.png")).getImage()
			}
		);

	/**
	 * Background color.
	 */
	public static final Color BACKGROUND_COLOR = new Color(0x33b6fe);
	public static final Color CASH_REGISTER_DIALOG_BACKGROUND_COLOR = new Color(3499937);

	/**
	 * Light yellow color.
	 */
	public static final Color HIGHLIGHT_COLOR = new Color(0xffffee);

	/**
	 * Yellow color.
	 */
	public static final Color YELLOW = new Color(0xffee99);

	/**
	 * Error color for data entry fields.
	 */
	public static final Color ERROR_COLOR = MgInputFieldSupport.ERROR_COLOR;

	/**
	 * Color for cancelled rows.
	 */
	public static final Color CANCELLED_ROW_COLOR = Color.GRAY;

	/**
	 * Color for rows whose inventory is not kept.
	 */
	public static final Color INVENTORY_NOT_KEPT_ROW_COLOR = Color.RED;

	/**
	 * Color for columns where values are negative.
	 */
	public static final Color NEGATIVE_VALUE_COLUMN_COLOR = Color.RED;

	/**
	 * Color indicating a too long sales interval.
	 */
	public static final Color TOO_LONG_SALES_INTERVAL_COLOR = Color.RED;

	/**
	 * Gray that indicates an entity is deleted.
	 */
	public static final Color DELETED_ENTITY_ROW_COLOR = Color.GRAY;

	/**
	 * Indicates a transfer order.
	 */
	public static final Color TRANSFER_ORDER_ROW_COLOR = Color.YELLOW;

	/**
	 * Width of the panel with buttons.
	 */
	public static int BUTTON_AREA_WIDTH = 605;

	/**
	 * Height of the panel with buttons.
	 */
	public static int BUTTON_AREA_HEIGHT = 641;

	public static final Color NULL_COLOR = new Color(0xfefefe);

	/** Used for icons that are disabled for current user. */
	public static final Color UNPRIVILEGED_COLOR = new Color(0x9b9b9b);
	
	/**
	 * 1 millimeter to pixel conversion: 72 / 25.4.
	 */
	public static final double MM_TO_PIXEL_CONVERSION = 2.834645669291339;
	
	/**
	 * Border that is applied to content component to cause a spacing
	 * around it.
	 */
	public static final Border CONTENT_PANE_BORDER =
		BorderFactory.createEmptyBorder(10, 10, 10, 10);

	public static final String DEFAULT_INSTALL_PATH = "/usr/local/advantik";

	/**
	 * Delay in millis to start repeating a key while held on
	 * virtual keyboard.
	 */
	public static final int KEYBOARD_REPEAT_DELAY = 500;

	/**
	 * Repeat key in millis on the virtual keyboard.
	 */
	public static final int KEYBOARD_REPEAT_RATE = 50;

	/**
	 * Loads an animated GIF icon of the given size from the icons directory.
	 */
	public static Icon getAnimatedIcon(String id, int size) {
		// The size becomes part of the directory name: id "save" with size 32 resolves to
		// /icons32/save.gif. Only sizes with a matching icons directory can be found.
		return getIcon("/icons" + size + "/" + id + ".gif");
	}

	/**
	 * Loads a PNG icon of the given size from the icons directory.
	 */
	public static Icon getIcon(String id, int size) {
		// Same layout as getAnimatedIcon but with the .png extension, for example
		// /icons16/save.png.
		return getIcon("/icons" + size + "/" + id + ".png");
	}

	/**
	 * Loads icon for given file, without adding default path.
	 */
	public static Icon getIcon(String icon) {
		// Class.getResource treats a path without a leading slash as relative to this class's
		// package. The overloads above always build an absolute path starting with a slash.
		final URL iconUrl = AdvantikConstants.class.getResource(icon);
		// A missing icon is reported here with its path as an IllegalArgumentException. The static
		// images above fail during class initialisation instead.
		if (iconUrl == null) {
			throw new IllegalArgumentException(
				"Cannot find icon " + icon);
		}
		return new ImageIcon(iconUrl);
	}
}
