/*
 * Lets callers obtain a filled JasperReports document from a report implementation.
 */
package si.quasara.blagajna.sale.report;

import net.sf.jasperreports.engine.JasperPrint;

public interface GraphicalPrint {
	JasperPrint getJasperPrint();
}
