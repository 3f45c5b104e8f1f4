package si.quasara.blagajna.document.report;

import java.awt.Dimension;
import java.awt.Point;

/**
 * An element placed on a report template: its position, its size and the icon that represents it.
 */
public abstract class ReportTemplateElement
{
    /** top-left corner of the element */
    private Point position;
    /** width and height of the element */
    private Dimension size;
    /** file of the icon shown for the element */
    private String icoFilename;

    public ReportTemplateElement(Point position, Dimension size, String icoFilename)
    {
	this.position = position;
	this.size = size;
	this.icoFilename = icoFilename;
    }

    public Point getPosition()
    {
	return position;
    }

    /**
     * Never null, so that subclasses can read it while they are initialised.
     */
    public Dimension getSize()
    {
	return size == null ? new Dimension() : size;
    }

    public String getIcoFilename()
    {
	return icoFilename;
    }
}
