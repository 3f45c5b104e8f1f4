/*
 * Supplies the advance-payments subreport of an A4 receipt: its compiled report, its label
 * parameters and one data row per advance payment document. The report, its cached bundle and the
 * label bundle are static and shared by all instances. Each constructor call replaces the shared
 * bundle, so getReport and getParameters use the language of the most recently built instance.
 */
package si.quasara.blagajna.order.invoice;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.I18nBundle;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.AdvancePaymentDocument;
import si.quasara.common.data.Language;
import si.quasara.common.i18n.DateFormatKey;

public class AdvancePaymentsSubReport {
      
    private static JasperReport jasperReport;
    private static I18nBundle reportBundle;
    private Collection<AdvancePaymentDocument> documents;
	/**
	 * The field is static although it is set per instance, so a later constructor call with
	 * another language changes it for every caller.
	 */
	private static I18nBundle i18nBundle;
      
    public AdvancePaymentsSubReport(Collection<AdvancePaymentDocument> documents, Language language) {
        this.documents = documents;
		i18nBundle = I18n.getI18nBundle(language);
    }

    /**
     * The report is loaded and localized, then cached until the bundle changes, when it is
     * loaded and localized again. A constructor must have run before the first call, because the
     * bundle is read here.
     */
    public static JasperReport getReport() throws JRException {
            // Bundles are compared by reference, so any different bundle object forces a reload,
            // even for the same language.
            if (jasperReport == null || reportBundle != i18nBundle) {
              jasperReport = (JasperReport) JRLoader.loadObject (
                  AdvancePaymentsSubReport.class.getResourceAsStream (
                     "/si/quasara/blagajna/sale/report/A4ReceiptAdvancePaymentsSubReport.jasper"));
              i18nBundle.i18n(jasperReport);
              reportBundle = i18nBundle;
            }
            return jasperReport;
    } 
    
	public JRRewindableDataSource getDataSource() {
            return new MyDataSource(documents);
    } 
    
    /**
     * Builds a new map of localized labels on each call. Calling it before any constructor has run
     * throws NullPointerException, because the bundle is still null.
     */
    public static Map getParameters() {
        Map<String, Object> parameters = new HashMap<>();
		parameters.put("invoceForAdvancePaymentLabel", i18nBundle.i18n("AdvancePaymentsSubReport.InvoiceForAdvencePaymentLabel","Invoce for advance payment No:"));
		parameters.put("dateIssuedLabel", i18nBundle.i18n("AdvancePaymentsSubReport.DateIssuedLabel","issued on"));
		parameters.put("vatLabel", i18nBundle.i18n("AdvancePaymentsSubReport.VatLabel","VAT"));
        return parameters;
    }

    public static class MyDataSource extends RewindableIteratorDataSource<AdvancePaymentDocument> {

        public MyDataSource(Collection<AdvancePaymentDocument> documents) {
            super(documents);
        }

        @Override
        public Object getFieldValue (JRField jrField) throws JRException {

            // Reads the row the iterator currently points at; a field name not listed below yields
            // null.
            AdvancePaymentDocument doc = getCurrentElement();
            if ("advancePaymentNumber".equals(jrField.getName())) {
                return doc.getNumber().getFullNumber();
            } else if ("advancePaymentDate".equals (jrField.getName())) {
				// The date and amounts are formatted through the static I18n, not the bundle
				// passed to the constructor.
				return I18n.i18n(doc.getEventTimestamp(), DateFormatKey.SHORT_DATE);
			} else if ("advancePaymentAmount".equals (jrField.getName())) {
            	return I18n.i18n(doc.getMoneyPaid().round(4),true);
			} else if ("advancePaymentTax".equals(jrField.getName())) {
            		Money taxAmount = doc.getTaxAmount();
            	// A missing tax prints the plain string "0", not a formatted money value. Amounts
            	// that are present are rounded to four places first.
            	return taxAmount==null ? "0" : I18n.i18n(taxAmount.round(4),true);
			}
            return null;
        }
    }
}
