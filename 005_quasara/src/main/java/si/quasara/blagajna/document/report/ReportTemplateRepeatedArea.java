/*
 * Describes a repeated region of a report template, shown with a background colour that the
 * constructor sets even when given null.
 */
package si.quasara.blagajna.document.report;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;

public class ReportTemplateRepeatedArea extends ReportTemplateElement
{
    private Color backgroundColor = Color.LIGHT_GRAY;

    public ReportTemplateRepeatedArea(Point position, Dimension size, String icoFilename, Color backgroundColor)
    {
	super(position, size, icoFilename);
	this.backgroundColor = backgroundColor;
    }
}
