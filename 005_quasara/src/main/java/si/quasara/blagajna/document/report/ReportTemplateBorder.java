package si.quasara.blagajna.document.report;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;

/**
 * A border of a rectangular area.
 */
public class ReportTemplateBorder extends ReportTemplateElement
{
    /** border width */
    private int width;
    /** way the line is drawn */
    private LineType type;
    /** line color */
    private Color color;

    /**
     * Position, size and icon file go to the base element. Width, style and colour describe the
     * border.
     */
    public ReportTemplateBorder(Point position, Dimension size, String icoFilename, int width, LineType type,
	    Color color)
    {
	super(position, size, icoFilename);
	this.width = width;
	this.type = type;
	this.color = color;
    }
}
