/*
 * Builds the same sales-interval notice as the draft version, with the same translation keys, as a
 * graphical report through MgPosFastReportBuilder. The layout is built in the constructor.
 * getJasperPrint only hands over the builder's result.
 */
package si.quasara.blagajna.sale.report;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.report.MgPosFastReportBuilder;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.common.i18n.DateFormatKey;

public class SalesFinishInformationGraphicalPrint implements GraphicalPrint
{

	private final MgPosFastReportBuilder drb;
	
	/**
	 * This map is passed to the builder, but this class adds no entries to it.
	 */
	private Map<String, Object> parameters = new HashMap<>();

	private SalesInterval salesInterval;
	
	public SalesFinishInformationGraphicalPrint(SalesInterval salesInterval)
	{
		this.salesInterval = salesInterval;
		
		// The builder is created before any print calls, because every call below writes to it.
		drb = new MgPosFastReportBuilder(parameters);

		drb.printMultilineCenter(ZMasterData.getFullHeader(salesInterval));
		// Each message is followed by newLine, which adds spacing between lines in the graphical
		// layout.
		drb.newLine();
		drb.println(I18n.i18n(
				"SalesFinishInformationDraftPrint.Message1",
				"Sales interval finished on {0}",
				I18n.i18n(salesInterval.getBeginTimestamp(), DateFormatKey.SHORT_DATE_ZEROPAD)
		));
		drb.newLine();
		drb.println(I18n.i18n(
				"SalesFinishInformationDraftPrint.Message2",
				"Printed on {0}",
				I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME_ZEROPAD)
		));
		drb.newLine();
		drb.newLine();
		drb.newLine();
	}

	@Override
	public JasperPrint getJasperPrint()
	{
		return drb.getJasperPrint();
	}
	
}
