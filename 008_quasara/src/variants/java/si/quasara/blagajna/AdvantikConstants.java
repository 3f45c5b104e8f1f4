/*
 * Shared GUI settings: directories, images, colors, sizes, keyboard timing and classpath icon
 * loaders. The images load when the class is initialized, and the background image path comes from
 * Mediator.getInstance(). The mediator must therefore be creatable before this class is first
 * touched.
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

public class AdvantikConstants {
    public static final int SCREEN_RATIO = 40;

    public static final String INTERNAL_WORKSTATION_DECORATION = "ksdzf783z49ieZ";

	public static final File DOWNLOAD_DIR = new File("downloads");
    public static final File PRODUCT_LIBRARY_DIR = new File("productlibrary");

    /**
     * getResource resolves a path starting with "/" from the classpath root, and any other path
     * relative to this class's package.
     */
    public static final Image BACKGROUND_IMAGE = new ImageIcon(AdvantikConstants.class.getResource(Mediator.getInstance().getBackgroundImage())).getImage();
    /**
     * The keyboard background reuses the same Image object as the main background instead of
     * loading a second copy.
     */
    public static final Image KEYBOARD_BACKGROUND_IMAGE = BACKGROUND_IMAGE;

    public static final List<Image> ICON_IMAGES = Arrays.asList(
            new ImageIcon(AdvantikConstants.class.getResource("/si/quasara/blagajna/ico16x16.png")).getImage(),
            new ImageIcon(AdvantikConstants.class.getResource("/si/quasara/blagajna/ico32x32.png")).getImage(),
            new ImageIcon(AdvantikConstants.class.getResource("/si/quasara/blagajna/ico64x64.png")).getImage()
    );

    public static final Color BACKGROUND_COLOR = new Color(0x33B6FE);
    public static final Color HIGHLIGHT_COLOR  = new Color(0xFFFFEE);

    // Stalne barve
    public static final Color YELLOW  = new Color(255, 238, 153);
    public static final Color ERROR_COLOR = MgInputFieldSupport.ERROR_COLOR;
    public static final Color CANCELLED_ROW_COLOR = Color.GRAY;
    public static final Color INVENTORY_NOT_KEPT_ROW_COLOR = Color.RED;
    public static final Color NEGATIVE_VALUE_COLUMN_COLOR = Color.RED;
    public static final Color TOO_LONG_SALES_INTERVAL_COLOR = Color.RED;
    public static final Color DELETED_ENTITY_ROW_COLOR = Color.GRAY;
    public static final Color TRANSFER_ORDER_ROW_COLOR = Color.YELLOW;


    // Dimenzije obmocja gumbov
    public static int BUTTON_AREA_WIDTH = 605;
    public static int BUTTON_AREA_HEIGHT = 641;

    // Barve
    public static final Color NULL_COLOR = new Color(254, 254, 254);
    public static final Color UNPRIVILEGED_COLOR = new Color(155, 155, 155);

    // Pretvorba velikosti mm v slikovne pike
    public static final double MM_TO_PIXEL_CONVERSION = 72D / 25.4;        // 72 dpi

    public static final Border CONTENT_PANE_BORDER = BorderFactory.createEmptyBorder(10, 10, 10, 10);

    public static final String DEFAULT_INSTALL_PATH = "/usr/local/advantik";

    // Keyboard
    public static final int KEYBOARD_REPEAT_DELAY = 500;
    public static final int KEYBOARD_REPEAT_RATE = 50;

    // Default delimiter used in CSV operations
    public static final char CSV_DEFAULT_DELIMITER = ',';

    // Najvecje stevilo vrstic servisnega podrocja
    public static final int MAX_SERVICE_AREA_ROWS = 8;

    // Vrne ikono podane velikosti
    public static Icon getIcon(String name, int size) {
        // The icon path is built from the size. For example, name "save" with size 32 gives
        // "/icons32/save.png", loaded from the classpath root.
        return getIcon("/icons" + size + "/" + name + ".png");
    }

    public static Icon getAnimatedIcon(String name, int size) {
        // This method follows the same path scheme as getIcon but uses the ".gif" extension, so a
        // file in that format can animate.
        return getIcon("/icons" + size + "/" + name + ".gif");
    }

    public static Icon getIcon(String iconPath) {
        URL url = AdvantikConstants.class.getResource(iconPath);
        // A resource that cannot be found raises an IllegalArgumentException naming the path,
        // instead of returning a null or empty icon.
        if (url == null)
            throw new IllegalArgumentException("Cannot find icon " + iconPath);
        return new ImageIcon(url);
    }

}
