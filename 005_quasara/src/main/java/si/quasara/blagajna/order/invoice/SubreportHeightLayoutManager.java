package si.quasara.blagajna.order.invoice;

import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignSubreport;
import ar.com.fdvs.dj.core.layout.ClassicLayoutManager;
import ar.com.fdvs.dj.domain.entities.DJGroup;

/**
 * Lays subreports out at a set height instead of DynamicJasper's fixed SUBREPORT_DEFAULT_HEIGHT, so
 * that short concatenated reports on narrow receipts leave no gaps between them.
 */
public class SubreportHeightLayoutManager extends ClassicLayoutManager {

	private int subreportHeight = SUBREPORT_DEFAULT_HEIGHT;

	public void setSubreportHeight(int subreportHeight) {
		this.subreportHeight = subreportHeight;
	}

	@Override
	protected void layoutGroupSubreports(DJGroup group, JRDesignGroup jgroup) {
		// JasperReports keeps a group's bands in sections; its old getGroupFooter(), which the library
		// reads here, stays null, so the footer band is taken from the section.
		layOutSubReportInBand(group, (JRDesignBand) jgroup.getGroupHeader(), "header");
		layOutSubReportInBand(group, (JRDesignBand) jgroup.getGroupFooterSection().getBands()[0], "footer");
	}

	@Override
	protected void layOutSubReportInBand(DJGroup group, JRDesignBand band, String position) {
		super.layOutSubReportInBand(group, band, position);
		// The library stacks the subreports one under another, each SUBREPORT_DEFAULT_HEIGHT high;
		// each one is shrunk (or grown) and everything below it moved by the difference.
		int shift = 0;
		for (JRElement element : band.getElements()) {
			JRDesignElement designElement = (JRDesignElement) element;
			designElement.setY(designElement.getY() + shift);
			if (designElement instanceof JRDesignSubreport && designElement.getHeight() == SUBREPORT_DEFAULT_HEIGHT) {
				designElement.setHeight(subreportHeight);
				shift += subreportHeight - SUBREPORT_DEFAULT_HEIGHT;
			}
		}
		band.setHeight(band.getHeight() + shift);
	}
}
