/*
 * Lays out the internal act as plain text through DraftPrint's line methods, with all of the work
 * done inside the constructor. It reads the default party and its main address and takes the
 * filtered, sorted workstations from InternalActHelper. It then prints a header, a premises
 * section, a numbered workstation list, sample invoice numbers for each workstation, and a closing
 * section with the validity date and signature labels. If the main address or its post is missing,
 * it throws UserException instead of printing the body.
 */
package si.quasara.fiscalisation.slo.internalact;

import java.util.Date;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.blagajna.printer.DraftPrint;
import si.quasara.common.UserException;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.StringUtils;
import si.quasara.fiscalisation.slo.GeographicAddressWrapper;
import si.quasara.fiscalisation.slo.RealEstateIdentifier;

public class InternalActDraftPrint extends DraftPrint {

    /**
     * Assigned once from helper.getWorkstations(). Both workstation sections iterate this same
     * list, so they show the same workstations in the same order.
     */
    private final List<Workstation> workstations;
    private final InternalActHelper helper = new InternalActHelper();
    private final OrganizationUnitSettings unitSettings = OrganizationUnitSettings.getInstance();
    /**
     * Used only in the closing section, where it is formatted with the SHORT_DATE_ZEROPAD key.
     */
    private Date validFromDate;

    public InternalActDraftPrint(String posPrinter, Date validFromDate) {
        // The base constructor has already run with the printer name by the time the address check
        // can throw.
        super(posPrinter);
        this.validFromDate = validFromDate;
        Party defaultParty = Party.defaultParty();
        GeographicAddress address = defaultParty.getGeographicAddress(GeographicAddressType.MAIN);

        // Both the address and its post are required because the header and section 1 call
        // address.getPost().getFullPost(). Without this check, those calls would throw
        // NullPointerException.
        if (address != null && address.getPost() != null) {
            // Workstations are loaded only after the address check passes, so a missing post fails
            // before any database access. This call can itself throw UserException for a
            // workstation that has no type.
            workstations = helper.getWorkstations();
            
            // Placeholders 0 to 3 take the party name, the address line, the full post and the VAT
            // number reduced to its digits by StringUtils.extractDigits.
            println(I18n.i18n("InternalAct.Header", "V skladu s \ufffdestim odstavkom 5. \ufffdlena Zakona o dav\ufffdnem potrjevanju ra\ufffdunov - ZDavPR (Uradni list RS, \ufffdt. 57/15) odgovorna oseba dru\ufffdbe {0}, {1}, {2}, dav\ufffdna \ufffdtevilka {3}, sprejema",
                    new Object[]{defaultParty.getName(), address.getAddressLine(), address.getPost().getFullPost(), StringUtils.extractDigits(defaultParty.getVatNumber())}));
            
            println();
            printlnCenter(I18n.i18n("InternalAct.Title"));
            println();

            println(I18n.i18n("InternalAct.Summary"));

            println();
            printlnCenter(I18n.i18n("InternalAct.Section1title"));
            println();

            // Fills its placeholders with the same four values as the header, in the same order.
            println(I18n.i18n("InternalAct.Section1", "S tem internim aktom se ureja popis poslovnih prostorov in dodelitev oznak poslovnim prostorom ter predpisujejo pravila za dodeljevanje zaporednih \ufffdtevilk ra\ufffdunov v dru\ufffdbi {0}, {1}, {2}, dav\ufffdna \ufffdtevilka {3}.",
                    new Object[]{defaultParty.getName(), address.getAddressLine(), address.getPost().getFullPost(), StringUtils.extractDigits(defaultParty.getVatNumber())}));

            println();
            printlnCenter(I18n.i18n("InternalAct.Section2title"));
            println();

            println(I18n.i18n("InternalAct.Section2", "Popis poslovnih prostorov z dodeljenimi oznakami, pripadajo\ufffdimi naslovi in identifikacijskimi oznakami iz registra nepremi\ufffdnin:"));
            println();

            println(I18n.i18n("InternalAct.BusinessPremisessIdLabel") + ":");
            printRight(unitSettings.getFiscalizationBusinessUnitCode());

            // A mobile unit prints only its unit type. Any other unit prints its real estate
            // identifier split into cadastral, building and building section numbers, followed by
            // the premises address.
            if (unitSettings.isMobileType()) {
                println(I18n.i18n("InternalAct.MobileUnitType", "Mobile unit type: {0}", new Object[]{unitSettings.getFiscalizationBusinessUnitType()}));
            } else {
                RealEstateIdentifier identifier = new RealEstateIdentifier(unitSettings.getFiscalizationRealEstateIdentifier());
                println(I18n.i18n("InternalAct.CadastralMunicipalityNumberLabel") + ":");
                printRight(String.valueOf(identifier.getCadastralNumber()));

                println(I18n.i18n("InternalAct.BuildingNumberLabel") + ":");
                printRight(String.valueOf(identifier.getBuildingNumber()));

                println(I18n.i18n("InternalAct.BuildingSectionNumberLabel") + ":");
                printRight(String.valueOf(identifier.getBuildingSectionNumber()));

                println(I18n.i18n("InternalAct.BusinessPremisesAddressLabel") + ":");
                GeographicAddressWrapper fiscalizationBusinessUnitAddress = new GeographicAddressWrapper(
                        unitSettings.getFiscalizationBusinessUnitAddress());
                printRight(fiscalizationBusinessUnitAddress.getFullAddress());
            }

            println();
            printlnCenter(I18n.i18n("InternalAct.Section3title"));
            println();
            println(I18n.i18n("InternalAct.Section3"));
            println();
            // Order numbers start at 1 and follow the sorted list: the first workstation gets 1,
            // the second gets 2. The type is dereferenced without a null check because
            // getWorkstations has already rejected any workstation without one.
            int counter = 1;
            for (Workstation workstation : workstations) {
                printlnLeftRight(I18n.i18n("InternalActWorkstationsSubReport.orderNumberLabel") + ":", String.valueOf(counter));
                printlnLeftRight(I18n.i18n("InternalActWorkstationsSubReport.typeLabel") + ":", workstation.getWorkstationType().toLocalizedString());
                printlnLeftRight(I18n.i18n("InternalActWorkstationsSubReport.idLabel") + ":", String.valueOf(workstation.getNumberPrefix()));
                println();
                counter++;
            }

            printlnCenter(I18n.i18n("InternalAct.Section4title"));
            println();
            println(I18n.i18n("InternalAct.Section4"));
            println();
            // Each workstation gets its prefix and four sample numbers. With unit code BP1 and
            // prefix 2, these read BP1-2-1, BP1-2-2, BP1-2-3 and BP1-2-n.
            for (Workstation workstation : workstations) {
                String workstationsPrefix = String.valueOf(workstation.getNumberPrefix());

                printlnLeftRight(I18n.i18n("InternalActNumberingsSubReport.idLabel") + ":", workstationsPrefix);

                printlnLeftRight(I18n.i18n("InternalActNumberingsSubReport.firstInvoiceLabel") + ":",
                        helper.generateNumber(workstationsPrefix, "1"));
                printlnLeftRight(I18n.i18n("InternalActNumberingsSubReport.secondInvoiceLabel") + ":",
                        helper.generateNumber(workstationsPrefix, "2"));
                printlnLeftRight(I18n.i18n("InternalActNumberingsSubReport.thirdInvoiceLabel") + ":",
                        helper.generateNumber(workstationsPrefix, "3"));
                printlnLeftRight(I18n.i18n("InternalActNumberingsSubReport.nInvoiceLabel") + ":",
                        helper.generateNumber(workstationsPrefix, "n"));
                println();
            }

            printlnCenter(I18n.i18n("InternalAct.Section5title"));
            println();
            // The validity date is formatted first, and the resulting string becomes placeholder 0
            // of the closing sentence.
            println(I18n.i18n("InternalAct.Section5", "Ta akt za\ufffdne veljati {0}.", new Object[]{I18n.i18n(validFromDate, DateFormatKey.SHORT_DATE_ZEROPAD)}));
            println();
            println(I18n.i18n("InternalAct.PlaceDateLabel"));
            println();
            println();
            println(I18n.i18n("InternalAct.ResponsiblePersonLabel"));
            println();
            println();
            println(I18n.i18n("InternalAct.SignatureLabel"));
            println();
            println();
            println();
        } else {
            // Reached when the main address is missing or has no post. Nothing after the address
            // check is printed, and the constructor does not complete.
            throw new UserException(I18n.i18n("InternalAct.PostValidation", "Na privzeti stranki vnesite celoten naslov. Manjka po\ufffdta in po\ufffdtna \ufffdtevilka."));
        }

    }
}
