/*
 * Builds the parameters and row data for a compiled Jasper report that is either a dunning letter
 * or an admission of debt for one party. The constructor turns the party's document summaries into
 * an ordered list of print lines. Only invoices are used, and each one gives a line with its
 * amount, due date and debt. That line is followed by one line per payment on its order whose
 * timestamp falls inside the given interval, and the invoice line's paid amount is then set to the
 * sum of those payments. getParameters reads organization unit settings and configuration at call
 * time, so the visibility setters must be called before it for their flags to count. getDataSource
 * walks the stored lines in that same order.
 */
package si.quasara.blagajna.order.report;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.common.workstation.data.DocumentSummaryText;
import si.quasara.blagajna.common.workstation.data.HorizontalAlignment;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartyDocumentSummary;
import si.quasara.blagajna.party.data.common.PartyDocumentSummaryType;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.data.DateTimeInterval;

public class DebtCollectionReportData extends AbstractReportData {
    private Party party;
    private DocumentType documentType;
    /**
     * Print order: each invoice line is directly followed by the payment lines that belong to it.
     */
    private List<DebtCollectionPrintLine> printLines;
    /**
     * Picks the dunning title in getParameters: 1 gives the first letter, 2 the second, and any
     * other value, such as 0 or 3, the final one. It is ignored for an admission of debt.
     */
    private int number;
    
    /**
     * These three flags default to false, so the header, footer, logo and signature are left out
     * unless the matching setter is called.
     */
    private boolean showHeaderAndFooter;
    private boolean showLogo;
    private boolean showSignature;
    
    public void setHeaderAndFooterVisible(boolean visible) {
    	this.showHeaderAndFooter = visible;
    }
    
    public void setLogoVisible(boolean visible) {
    	this.showLogo = visible;
    }
    
    public void setSignatureVisible(boolean visible) {
    	this.showSignature = visible;
    }

    /**
     * dateInterval only limits which payments are listed and added up. The invoice lines
     * themselves are not filtered by date.
     */
    public DebtCollectionReportData(Party party, List<PartyDocumentSummary> partyDocumentSummary, DocumentType documentType, int number, DateTimeInterval dateInterval) {
        super("/si/quasara/blagajna/order/report/DebtCollectionReport.jasper", 
        		I18n.i18n("DebtCollectionReportData.ReportTitle", "Dunning letter report"));
        
        this.party = party;
        // The assert is checked only when assertions are enabled. Without them any other type gets
        // through, and getParameters then gives it the admission-of-debt title.
        assert (documentType == DocumentType.DUNNING_LETTER || documentType == DocumentType.ADMISSION_OF_DEBT) 
        	: "Wrong type. DebtCollectionReportData can only be DocumentType.DUNNING_LETTER or DocumentType.ADMISSION_OF_DEBT";
        this.documentType = documentType;
        this.number = number;
        printLines = new ArrayList<>();
        
        for (PartyDocumentSummary documentSummary : partyDocumentSummary) {
            if (documentSummary.getDocumentType() != PartyDocumentSummaryType.INVOICE) {
                continue;
            }
            DocumentNumber documentNumber = documentSummary.getDocumentNumber();
            
            // This starts as null, so an invoice with no payments in the interval keeps a null
            // paid amount rather than zero.
            Money paidAmount = null;
            // The invoice line is added before its payments so that it prints above them. Its paid
            // amount is filled in once the loop has summed them.
            DebtCollectionPrintLine printLine = new DebtCollectionPrintLine(documentNumber, documentSummary.getPaymentDueDate(), 
            		documentSummary.getDebitAmount(), paidAmount, documentSummary.getDebt(), false);
            printLines.add(printLine);
            
            for (Payment payment : documentSummary.getOrder().getPayments()) {
                if (dateInterval.contains(payment.getTimestamp())) {
                	Money paymentAmount = payment.getMoneyPaidInOrderCurrency();
                	// This is a running total. For example, payments of 30 and then 20 inside the
                	// interval give 30 and then 50.
                	paidAmount = paidAmount == null ? paymentAmount : paidAmount.add(paymentAmount);
                    // A payment line carries the payment timestamp as its date and the payment as
                    // its amount. It has no paid amount or debt and is flagged as a payment line.
                    printLines.add(new DebtCollectionPrintLine(documentNumber, payment.getTimestamp(), paymentAmount, 
                    		null, null, true));
                }
            }
            
           printLine.setPaidAmount(paidAmount);
        }
    }

    /**
     * Returns a new map on every call. When the logo or signature is shown, a fresh file stream is
     * opened for each call.
     */
    @Override
    public Map<String, Object> getParameters() {
        Map<String, Object> parameters = new HashMap<>();
        
        if (showHeaderAndFooter) {
            // headerPosition is set only when the logo is not aligned to the top border. Otherwise
            // the key is left out.
            if (!OrganizationUnitSettings.getInstance().getA4LogoHorizontalAlignment().equals(HorizontalAlignment.TOP_BORDER)) {
                parameters.put("headerPosition", "TOP_OF_PAGE");
            }
            parameters.put("header", OrganizationUnitSettings.getInstance().getA4ReceiptHeader());
            parameters.put("footer", OrganizationUnitSettings.getInstance().getA4ReceiptFooter());
        }
        
        // If the logo file cannot be found, a RuntimeException is thrown and the whole report
        // fails.
        if (showLogo && OrganizationUnitSettings.getInstance().getA4LogoFile() != null) {
            try {
                parameters.put("LogoInputStream", new FileInputStream(OrganizationUnitSettings.getInstance().getA4LogoFile()));
            } catch (FileNotFoundException e) {
                throw new RuntimeException("Could not get logo blob's binary stream", e);
            }
            parameters.put("horizontalLogoAlignment", OrganizationUnitSettings.getInstance().getA4LogoHorizontalAlignment().name());
        }
        
        try {
        	if (showSignature) {
		        String signaturePath = Configuration.getProperty("signaturePath", "");
		        // An empty path stores a null signature image. A path to a missing file only
		        // prints the stack trace and leaves the key out, so the report is still produced.
		        if (signaturePath.isEmpty()) {
		        	parameters.put("showSignatureImage", null);
		        } else {
		            File file = new File(signaturePath);
					InputStream logo = new FileInputStream(file);
					parameters.put("showSignatureImage", logo);
		        }
        	}
        } catch (FileNotFoundException e) {
			e.printStackTrace();
		}
        
        String title;
        if (documentType == DocumentType.DUNNING_LETTER) {
            if (number == 1) {
                title = I18n.i18n("DebtCollectionReportData.DunningLetterTitle", "Dunning letter");
            } else if (number == 2) {
                title = I18n.i18n("DebtCollectionReportData.2ndDunningLetterTitle", "2. Dunning letter");
            } else {
                title = I18n.i18n("DebtCollectionReportData.FinalDunningLetterTitle", "Final dunning letter");
            }
        } else {
            title = I18n.i18n("DebtCollectionReportData.AddmissionOfDebtTitle", "Admission of debt");
        }
        parameters.put("title", title);
        
        parameters.put("party", party);

        // If there is no summary text for this document type, all three summary parameters become
        // empty strings.
        DocumentSummaryText summaryText = OrganizationUnitSettings.getInstance().getA4DocumentSummaryText(null, documentType);
        parameters.put("leftSummaryText", summaryText == null ? "" : summaryText.getLeftText());
        parameters.put("centerSummaryText", summaryText == null ? "" : summaryText.getCenterText());
        parameters.put("rightSummaryText", summaryText == null ? "" : summaryText.getRightText());

        return parameters;
    }

    @Override
    public JRDataSource getDataSource() {
        // Each call returns a new source with its own iterator over the same list, so the report
        // can be filled more than once.
        return new JRDataSource() {
            private Iterator<DebtCollectionPrintLine> printLineIterator = printLines.iterator();
            private DebtCollectionPrintLine line;

            @Override
            public boolean next() throws JRException {
                if (!printLineIterator.hasNext()) {
                    return false;
                }
                line = printLineIterator.next();
                return true;
            }

            @Override
            public Object getFieldValue(JRField field) throws JRException {
                if ("documentNumber".equals(field.getName())) {
                    // A line without a document number shows as an asterisk.
                    return line.getDocumentNumber() == null ? "*" : line.getDocumentNumber().toString();
                } else if ("paymentOrDueDate".equals(field.getName())) {
                    return line.getPaymentOrDueDate();
                } else if ("amount".equals(field.getName())) {
                    return line.getAmount();
                } else if ("paidAmount".equals(field.getName())) {
                    return line.getPaidAmount();
                } else if ("debt".equals(field.getName())) {
                    // The sign is flipped, so a stored debt of -25 reaches the report as 25.
                    // Payment lines have no debt and stay null.
                    return line.getDebt() == null ? null : line.getDebt().negate();
                } else if ("isPaymentLine".equals(field.getName())) {
                    return line.isPaymentLine();
                }
                // Any field name not listed here yields null.
                return null;
            }
        };
    }

    /**
     * One report row, either an invoice or a payment. paidAmount is the only field that can change
     * after construction.
     */
    private static class DebtCollectionPrintLine {
        private DocumentNumber documentNumber;
        private Date paymentOrDueDate;
        private Money amount;
        private Money paidAmount;
        private Money debt;
        private boolean isPaymentLine;

        private DebtCollectionPrintLine(DocumentNumber documentNumber, Date paymentOrDueDate, Money amount, 
        		Money paidAmount, Money debt, boolean isPaymentLine) {
            this.documentNumber = documentNumber;
            this.paymentOrDueDate = paymentOrDueDate;
            this.amount = amount;
            this.paidAmount = paidAmount;
            this.debt = debt;
            this.isPaymentLine = isPaymentLine;
        }
        
        public DocumentNumber getDocumentNumber() {
            return documentNumber;
        }

        public Date getPaymentOrDueDate() {
            return paymentOrDueDate;
        }

        public Money getAmount() {
            return amount;
        }

        public Money getPaidAmount() {
            return paidAmount;
        }

        public Money getDebt() {
            return debt;
        }

        public boolean isPaymentLine() {
            return isPaymentLine;
        }
        
        public void setPaidAmount(Money paidAmount) {
            this.paidAmount = paidAmount;
        }
    }
}
