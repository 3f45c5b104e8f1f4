package si.quasara.blagajna.document.report;

import java.awt.Dimension;
import java.awt.Point;

/**
 * An image.
 */
public class ReportTemplateImage extends ReportTemplateElement
{
    /** the internal name of the image */
    private String fileSource;

    /**
     * Position, size and icon go to the base element, and fileSource names the image.
     */
    public ReportTemplateImage(Point position, Dimension size, String icoFilename, String fileSource)
    {
	super(position, size, icoFilename);
	this.fileSource = fileSource;
    }
}
