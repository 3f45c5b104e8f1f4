/*
 * Describes a line in a report template by its colour, its LineType stroke and the Shape to draw,
 * with position and size passed to ReportTemplateElement.
 */
package si.quasara.blagajna.document.report;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Line2D;

public class ReportTemplateLine extends ReportTemplateElement
{
    private Color color;
    private LineType type;
    private Shape line = new Line2D.Float(0, 0, getSize().width, getSize().height);

    public ReportTemplateLine(Point position, Dimension size, String icoFilename, Color color, LineType type, Shape line)
    {
	super(position, size, icoFilename);
	this.color = color;
	this.type = type;
	this.line = line;
    }
}
