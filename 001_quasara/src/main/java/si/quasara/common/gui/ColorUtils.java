package si.quasara.common.gui;

import java.awt.Color;

public class ColorUtils {

    /**
     * Returns the color as "#rrggbb".
     */
    public static String toHtmlString(Color color) {
        return String.format("#%06x", color.getRGB() & 0xFFFFFF);
    }

    /**
     * Returns the color moved half way towards white.
     */
    public static Color paler(Color color) {
        return new Color((color.getRed() + 255) / 2, (color.getGreen() + 255) / 2, (color.getBlue() + 255) / 2, color.getAlpha());
    }
}
