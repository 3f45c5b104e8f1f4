/*
 * Builds the internal act as a JasperReports print by feeding lines to MgPosFastReportBuilder,
 * with all content added inside the constructor. The constructor reads the default party and its
 * main address and takes the filtered, sorted workstations from InternalActHelper. It then writes,
 * in order, the header, the premises description, a numbered workstation list, sample invoice
 * numbers per workstation, and the closing section with the validity date and signature labels.
 * getJasperPrint only hands back the builder's result. A missing main address or post raises
 * UserException before any workstation is loaded.
 */
package si.quasara.fiscalisation.slo.internalact;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.report.MgPosFastReportBuilder;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.blagajna.sale.report.GraphicalPrint;
import si.quasara.common.UserException;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.StringUtils;
import si.quasara.fiscalisation.slo.GeographicAddressWrapper;
import si.quasara.fiscalisation.slo.RealEstateIdentifier;

public class InternalActGraphicalPosPrint implements GraphicalPrint {

    /**
     * Created in the constructor before the address check, and the only holder of the printed
     * content that getJasperPrint returns.
     */
    private final MgPosFastReportBuilder drb;
    private final InternalActHelper helper = new InternalActHelper();
    /**
     * Handed to the builder at creation time. This class adds no entries to it.
     */
    private Map<String, Object> parameters = new HashMap<>();
    /**
     * Assigned once from helper.getWorkstations(). Both workstation sections iterate this list, so
     * their entries line up in the same order.
     */
    private final List<Workstation> workstations;
    private OrganizationUnitSettings unitSettings = OrganizationUnitSettings.getInstance();
    /**
     * Read once, in the closing section, where it is formatted with SHORT_DATE_ZEROPAD.
     */
    private Date validFromDate;

    public InternalActGraphicalPosPrint(Date validFromDate) {
        this.validFromDate = validFromDate;
        // The builder must exist before any line is added, so it is created first, bound to the
        // parameters map.
        drb = new MgPosFastReportBuilder(parameters);
        Party defaultParty = Party.defaultParty();
        GeographicAddress address = defaultParty.getGeographicAddress(GeographicAddressType.MAIN);

        // The header and section 1 both call address.getPost().getFullPost(), so both the address
        // and its post must be present. Otherwise UserException is thrown rather than
        // NullPointerException.
        if (address != null && address.getPost() != null) {
            // Loading only after the address check means a missing post fails before the database
            // is touched. getWorkstations may also throw UserException if a kept workstation has
            // no type.
            workstations = helper.getWorkstations();

            // Placeholders 0 to 3 are filled with the party name, address line, full post, and the
            // digits extracted from the VAT number.
            drb.println(I18n.i18n("InternalAct.Header", "V skladu s \ufffdestim odstavkom 5. \ufffdlena Zakona o dav\ufffdnem potrjevanju ra\ufffdunov - ZDavPR (Uradni list RS, \ufffdt. 57/15) odgovorna oseba dru\ufffdbe {0}, {1}, {2}, dav\ufffdna \ufffdtevilka {3}, sprejema",
                    new Object[]{defaultParty.getName(), address.getAddressLine(), address.getPost().getFullPost(), StringUtils.extractDigits(defaultParty.getVatNumber())}));

            drb.newLine();
            drb.printCenter(I18n.i18n("InternalAct.Title"));

            drb.newLine();
            drb.println(I18n.i18n("InternalAct.Summary"));

            drb.newLine();
            drb.printCenter(I18n.i18n("InternalAct.Section1title"));
            drb.newLine();

            // Uses the same four values as the header, in the same order.
            drb.println(I18n.i18n("InternalAct.Section1", "S tem internim aktom se ureja popis poslovnih prostorov in dodelitev oznak poslovnim prostorom ter predpisujejo pravila za dodeljevanje zaporednih \ufffdtevilk ra\ufffdunov v dru\ufffdbi {0}, {1}, {2}, dav\ufffdna \ufffdtevilka {3}.",
                    new Object[]{defaultParty.getName(), address.getAddressLine(), address.getPost().getFullPost(), StringUtils.extractDigits(defaultParty.getVatNumber())}));

            drb.newLine();
            drb.printCenter(I18n.i18n("InternalAct.Section2title"));
            drb.newLine();
            drb.println(I18n.i18n("InternalAct.Section2", "Popis poslovnih prostorov z dodeljenimi oznakami, pripadajo\ufffdimi naslovi in identifikacijskimi oznakami iz registra nepremi\ufffdnin:"));

            drb.newLine();
            drb.println(I18n.i18n("InternalAct.BusinessPremisessIdLabel") + ":");
            drb.printRight(unitSettings.getFiscalizationBusinessUnitCode());

            // For a mobile unit only the unit type is printed. Otherwise the real estate
            // identifier is split into cadastral, building and building section numbers, and the
            // premises address is printed last.
            if (unitSettings.isMobileType()) {
                drb.println(I18n.i18n("InternalAct.MobileUnitType", "Mobile unit type: {0}", new Object[]{unitSettings.getFiscalizationBusinessUnitType()}));
            } else {
                RealEstateIdentifier identifier = new RealEstateIdentifier(unitSettings.getFiscalizationRealEstateIdentifier());
                drb.println(I18n.i18n("InternalAct.CadastralMunicipalityNumberLabel") + ":");
                drb.printRight(String.valueOf(identifier.getCadastralNumber()));

                drb.println(I18n.i18n("InternalAct.BuildingNumberLabel") + ":");
                drb.printRight(String.valueOf(identifier.getBuildingNumber()));

                drb.println(I18n.i18n("InternalAct.BuildingSectionNumberLabel") + ":");
                drb.printRight(String.valueOf(identifier.getBuildingSectionNumber()));

                drb.println(I18n.i18n("InternalAct.BusinessPremisesAddressLabel") + ":");
                GeographicAddressWrapper fiscalizationBusinessUnitAddress = new GeographicAddressWrapper(
                        unitSettings.getFiscalizationBusinessUnitAddress());
                drb.printRight(fiscalizationBusinessUnitAddress.getFullAddress());
            }

            drb.newLine();
            drb.printCenter(I18n.i18n("InternalAct.Section3title"));
            drb.newLine();
            drb.println(I18n.i18n("InternalAct.Section3"));
            drb.newLine();
            // The counter begins at 1 and advances once per workstation, so with three
            // workstations the order numbers are 1, 2 and 3. getWorkstationType() needs no null
            // check here because getWorkstations already rejected any workstation without a type.
            int counter = 1;
            for (Workstation workstation : workstations) {
                drb.printlnLeftRight(I18n.i18n("InternalActWorkstationsSubReport.orderNumberLabel") + ":", String.valueOf(counter));
                drb.printlnLeftRight(I18n.i18n("InternalActWorkstationsSubReport.typeLabel") + ":", workstation.getWorkstationType().toLocalizedString());
                drb.printlnLeftRight(I18n.i18n("InternalActWorkstationsSubReport.idLabel") + ":", String.valueOf(workstation.getNumberPrefix()));
                drb.newLine();
                counter++;
            }

            drb.printCenter(I18n.i18n("InternalAct.Section4title"));
            drb.newLine();
            drb.println(I18n.i18n("InternalAct.Section4"));
            drb.newLine();

            // Each prefix is printed with the numbers for sequence parts 1, 2, 3 and n. For a unit
            // code BP1 and prefix 5, these read BP1-5-1, BP1-5-2, BP1-5-3 and BP1-5-n.
            for (Workstation workstation : workstations) {
                String workstationsPrefix = String.valueOf(workstation.getNumberPrefix());

                drb.printlnLeftRight(I18n.i18n("InternalActNumberingsSubReport.idLabel") + ":", workstationsPrefix);
                drb.printlnLeftRight(I18n.i18n("InternalActNumberingsSubReport.firstInvoiceLabel") + ":",
                        helper.generateNumber(workstationsPrefix, "1"));
                drb.printlnLeftRight(I18n.i18n("InternalActNumberingsSubReport.secondInvoiceLabel") + ":",
                        helper.generateNumber(workstationsPrefix, "2"));
                drb.printlnLeftRight(I18n.i18n("InternalActNumberingsSubReport.thirdInvoiceLabel") + ":",
                        helper.generateNumber(workstationsPrefix, "3"));
                drb.printlnLeftRight(I18n.i18n("InternalActNumberingsSubReport.nInvoiceLabel") + ":",
                        helper.generateNumber(workstationsPrefix, "n"));
                drb.newLine();
            }

            drb.printCenter(I18n.i18n("InternalAct.Section5title"));
            drb.newLine();

            // The validity date is formatted with SHORT_DATE_ZEROPAD first, and that string fills
            // placeholder 0 of the closing sentence.
            drb.println(I18n.i18n("InternalAct.Section5", "Ta akt za\ufffdne veljati {0}.", new Object[]{I18n.i18n(validFromDate, DateFormatKey.SHORT_DATE_ZEROPAD)}));

            drb.newLine();
            drb.println(I18n.i18n("InternalAct.PlaceDateLabel"));
            drb.newLine();
            drb.newLine();
            drb.println(I18n.i18n("InternalAct.ResponsiblePersonLabel"));
            drb.newLine();
            drb.newLine();
            drb.println(I18n.i18n("InternalAct.SignatureLabel"));
            drb.newLine();
            drb.newLine();
            drb.newLine();

        } else {
            // Thrown when the default party has no main address or that address has no post. The
            // constructor then never completes, so no print object is produced.
            throw new UserException(I18n.i18n("InternalAct.PostValidation", "Na privzeti stranki vnesite celoten naslov. Manjka po\ufffdta in po\ufffdtna \ufffdtevilka."));
        }

    }

    /**
     * Delegates to the builder. Because the constructor adds every line, the result already holds
     * the complete act when this is called.
     */
    @Override
    public JasperPrint getJasperPrint() {
        return drb.getJasperPrint();
    }

}
