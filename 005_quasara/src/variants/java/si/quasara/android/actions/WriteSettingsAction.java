/*
 * Writes one CSV record of receipt, catalog and workstation settings for the current organization
 * unit and workstation. It reads these from OrganizationUnitSettings, the default Party and
 * Workstation. A Hibernate session is opened only so the available courses can be looked up, and
 * it is closed in finally.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.io.IOException;

import org.hibernate.Session;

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

            csv.write(orgUnitSettings.getReceiptHeader());
            // The receipt footer and the optional extra text from getQuasaraCommercial are
            // combined into a single field, not written as separate columns.
            csv.write(orgUnitSettings.getReceiptFooter() + getQuasaraCommercial(orgUnitSettings));
            csv.write(orgUnitSettings.getCurrency().getCode());
            boolean usingCourses = RestaurantUtils.isUsingCourses();
            csv.write(String.valueOf(usingCourses));
            // The course list is built only when courses are in use, using "-" with the courses
            // found through this session. When courses are off, the field is left empty, so the
            // column count stays the same either way.
            csv.write(usingCourses ? StringUtils.build(RestaurantUtils.findAvailableCourses(session), "-") : "");
            csv.write(String.valueOf(orgUnitSettings.isMayPrintOnlySingleCopyOfDocument()));
            csv.write(String.valueOf(orgUnitSettings.isPriceOnProductButtonVisible()));
            csv.write(String.valueOf(orgUnitSettings.isInactiveProductsVisibleInPosCatalog()));
            csv.write(String.valueOf(Party.defaultParty().isVatLiable()));
            csv.write(String.valueOf(workstation.isPosPrinterSet()));
            csv.write(String.valueOf(orgUnitSettings.getNumberOfDispatchDocumentCopies()));
            csv.write(String.valueOf(orgUnitSettings.isSalesCodeVisible()));
            csv.write(workstation.getQuasaraUuid());
            csv.write(workstation.getName());
            csv.write(workstation.getCode());
            csv.write(orgUnitSettings.getOrganizationUnit().getCode());
            csv.write(String.valueOf(Party.defaultParty().getTaxNumber()));
            csv.write(String.valueOf(Workstation.currentWorkstation().isEnableCatalog()));
            csv.write(String.valueOf(Workstation.currentWorkstation().isEnableSearch()));

            // One record of nineteen fields is written per call. The reader relies on the order,
            // from receipt header through the catalog and search flags.
            csv.endRecord();
        } finally {
            session.close();
        }
    }

    /**
     * Returns "" when the flag is off. Otherwise it returns two newlines followed by the localized
     * text, so the text is printed after a blank line below the footer.
     */
    private String getQuasaraCommercial(OrganizationUnitSettings orgUnitSettings) {
        if (!orgUnitSettings.isPrintAdvantikLogoText()) {
            return "";
        }
        return "\n\n" + I18n.i18n("OrdermanReceipt.AdvantikSoftware");
    }
}
