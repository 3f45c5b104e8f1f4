package si.quasara.importexport.excel.data;

/**
 * A display color written as HTML: "#RRGGBB", or "#AARRGGBB" with alpha.
 */
public class Color {

    private final String htmlColor;

    public Color(String htmlColor) {
        this.htmlColor = htmlColor;
    }

    public String getHtmlColor() {
        return htmlColor;
    }

    @Override
    public String toString() {
        return htmlColor;
    }
}
