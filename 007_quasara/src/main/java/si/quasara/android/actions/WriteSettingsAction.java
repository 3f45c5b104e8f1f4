/*
 * Writes a single CSV record with the settings the Android POS needs. These are the receipt texts,
 * the currency, the course configuration, and display and printing flags from the organisation
 * unit settings. It also holds identity fields of the current workstation and organisation unit,
 * tax data of the default party, and the payment plugins in use. Columns are positional, so adding
 * or moving one means the reader must change in step. The Hibernate session is used here only for
 * the course lookup and is closed in finally.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;

import si.quasara.android.pos.service.PaymentPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.util.RestaurantUtils;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.StringUtils;

public class WriteSettingsAction extends WriteAction {

    public WriteSettingsAction(CsvWriter csv) {
        super(csv);
    }

    @Override
    public void execute() throws IOException {
        Workstation workstation = Workstation.currentWorkstation();

        Session session = HibernateUtils.createSession();

        try {
            
            OrganizationUnitSettings orgUnitSettings = OrganizationUnitSettings.getInstance();

            
            this.csv.write(orgUnitSettings.getReceiptHeader());
            // The footer gets the promotional text appended when the setting asks for it.
            // Otherwise "" is appended and the footer is unchanged.
            this.csv.write(orgUnitSettings.getReceiptFooter() + getQuasaraCommercial(orgUnitSettings));
            this.csv.write(orgUnitSettings.getCurrency().getCode());

            boolean usingCourses = RestaurantUtils.isUsingCourses();
            this.csv.write(String.valueOf(usingCourses));
            // With courses on, the available courses are joined by StringUtils.build with a "-"
            // separator. With courses off, the column is empty.
            this.csv.write(usingCourses ? StringUtils.build(RestaurantUtils.findAvailableCourses(session), "-") : "");

            this.csv.write(String.valueOf(orgUnitSettings.isMayPrintOnlySingleCopyOfDocument()));
            this.csv.write(String.valueOf(orgUnitSettings.isPriceOnProductButtonVisible()));
            this.csv.write(String.valueOf(orgUnitSettings.isInactiveProductsVisibleInPosCatalog()));
            // The VAT flag and the tax number are both taken from the default party, not from the
            // workstation.
            this.csv.write(String.valueOf(Party.defaultParty().isVatLiable()));
            this.csv.write(String.valueOf(workstation.isPosPrinterSet()));
            this.csv.write(String.valueOf(orgUnitSettings.getNumberOfDispatchDocumentCopies()));
            this.csv.write(String.valueOf(orgUnitSettings.isSalesCodeVisible()));
            this.csv.write(workstation.getQuasaraUuid());
            this.csv.write(workstation.getName());
            this.csv.write(workstation.getCode());
            this.csv.write(orgUnitSettings.getOrganizationUnit().getCode());
            this.csv.write(String.valueOf(Party.defaultParty().getTaxNumber()));
            this.csv.write(String.valueOf(Workstation.currentWorkstation().isEnableCatalog()));
            this.csv.write(String.valueOf(Workstation.currentWorkstation().isEnableSearch()));
            this.csv.write(String.valueOf(ExternalInvoicingPluginFactory.isAnyPluginEnabled()));
            this.csv.write(getAvailablePaymentPlugins(orgUnitSettings));
            this.csv.write(String.valueOf(orgUnitSettings.isPrintInternalDocument()));
            this.csv.write(String.valueOf(orgUnitSettings.isPrintPaymentMethodOnPos()));
            this.csv.endRecord();

        } finally {
            session.close();
        }
    }

    /**
     * Returns the promotional text prefixed by two newlines, so it stands as its own paragraph
     * under the footer. Returns "" when the logo-text setting is off.
     */
    private String getQuasaraCommercial(OrganizationUnitSettings orgUnitSettings) {
        if(!orgUnitSettings.isPrintAdvantikLogoText()) {
            return "";
        }
        return "\n\n" + I18n.i18n("OrdermanReceipt.AdvantikSoftware");
    }
    
    /**
     * Adds each of the two PaymentPlugin constants whose setting is in use, and joins them with
     * "-". The order of the checks fixes the order in the output.
     */
    private String getAvailablePaymentPlugins(OrganizationUnitSettings orgUnitSettings)
    {
        List<PaymentPlugin> paymentPlugins = new ArrayList<>();
        
        if(orgUnitSettings.isMonetaInUse())
        {
            paymentPlugins.add(PaymentPlugin.EPOS);
        }
        
        if(orgUnitSettings.isMbillsInUse())
        {
            paymentPlugins.add(PaymentPlugin.MBILLS);
        }
        
        return StringUtils.build(paymentPlugins, "-");
    }

}
