/*
 * Holds shared GUI and file constants plus helpers that load icons from the classpath. Its static
 * initializer calls Mediator.getInstance() to find the background image path, so first use of this
 * class also creates the mediator. The icon helpers build a path like "/icons<size>/<name>.png"
 * and delegate to getIcon(String), which throws IllegalArgumentException when the resource is
 * missing.
 */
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
 * General constants.
 */
public class AdvantikConstants {
	public static final int SCREEN_RATIO = 40;
	/**
	 * Relative paths, resolved against the process working directory when used.
	 */
	public static final File DOWNLOAD_DIR = new File("downloads");
	public static final File PRODUCT_LIBRARY_DIR = new File("productlibrary");
	/**
	 * The mediator must be resolvable before this class is first touched, because this initializer
	 * depends on it. Keyboard background reuses the same Image object.
	 */
	public static final Image BACKGROUND_IMAGE = new ImageIcon(AdvantikConstants.class.getResource(Mediator.getInstance().getBackgroundImage())).getImage();
	public static final Image KEYBOARD_BACKGROUND_IMAGE = BACKGROUND_IMAGE;
	public static final List<Image> ICON_IMAGES = Arrays.asList(new Image[] {
			new ImageIcon(AdvantikConstants.class.getResource("/si/quasara/blagajna/ico16x16.png")).getImage(),
			new ImageIcon(AdvantikConstants.class.getResource("/si/quasara/blagajna/ico32x32.png")).getImage(),
			new ImageIcon(AdvantikConstants.class.getResource("/si/quasara/blagajna/ico64x64.png")).getImage(),
	});
	/**
	 * The single-int Color constructor reads the value as packed RGB with alpha fixed to opaque.
	 */
	public static final Color BACKGROUND_COLOR = new Color(3389182);
	public static final Color CASH_REGISTER_DIALOG_BACKGROUND_COLOR = new Color(3499937);
	public static final Color HIGHLIGHT_COLOR = new Color(16777198);
	public static final Color YELLOW = new Color(16772761);
	public static final Color ERROR_COLOR = MgInputFieldSupport.ERROR_COLOR;
	public static final Color CANCELLED_ROW_COLOR = Color.GRAY;
	public static final Color INVENTORY_NOT_KEPT_ROW_COLOR = Color.RED;
	public static final Color NEGATIVE_VALUE_COLUMN_COLOR = Color.RED;
	public static final Color TOO_LONG_SALES_INTERVAL_COLOR = Color.RED;
	public static final Color DELETED_ENTITY_ROW_COLOR = Color.GRAY;
	public static final Color TRANSFER_ORDER_ROW_COLOR = Color.YELLOW;
	/**
	 * Not final, so other code may reassign these sizes at runtime.
	 */
	public static int BUTTON_AREA_WIDTH = 605;
	public static int BUTTON_AREA_HEIGHT = 641;
	public static final Color NULL_COLOR = new Color(254, 254, 254);
	public static final Color UNPRIVILEGED_COLOR = new Color(155, 155, 155);

	public static Icon getIcon(String name, int size) {
		// For example, getIcon("save", 32) loads "/icons32/save.png"; getAnimatedIcon uses the
		// same folder with a .gif suffix.
		return getIcon("/icons" + size + "/" + name + ".png");
	}

	public static Icon getAnimatedIcon(String name, int size) {
		return getIcon("/icons" + size + "/" + name + ".gif");
	}

	public static Icon getIcon(String name) {
		// A leading slash makes the name absolute on the classpath rather than relative to this
		// package.
		URL u = AdvantikConstants.class.getResource(name);
		if (u == null) {
			throw new IllegalArgumentException("Cannot find icon " + name);
		}
		return new ImageIcon(u);
	}

	/**
	 * 72 points per inch over 25.4 mm per inch gives about 2.835 per millimetre, so 10 mm converts
	 * to about 28.35.
	 */
	public static final double MM_TO_PIXEL_CONVERSION = 72. / 2.54 / 10.;

	/**
	 * Ten-unit empty margin on all four sides, used around content panes.
	 */
	public static final Border CONTENT_PANE_BORDER = BorderFactory.createEmptyBorder(10, 10, 10, 10);

	public static final String DEFAULT_INSTALL_PATH = "/usr/local/advantik";

	public static final int KEYBOARD_REPEAT_DELAY = 500;
	public static final int KEYBOARD_REPEAT_RATE = 50;

	public static final char CSV_DEFAULT_DELIMITER = ',';

	public static final int MAX_SERVICE_AREA_ROWS = 8;

};
