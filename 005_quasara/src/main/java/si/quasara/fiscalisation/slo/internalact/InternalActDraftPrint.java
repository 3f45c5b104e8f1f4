/*
 * Builds a plain-text printout of an internal act for the current organization unit, entirely
 * inside the constructor, through the print methods inherited from DraftPrint for the given POS
 * printer. The constructor first checks that the default party's main address has a post. It then
 * loads the unit's active workstations in a short Hibernate session and sorts them. Only after
 * that does it write the sections in a fixed order: header, title, summary, premises description,
 * workstation list, numbering examples, and the validity and signature block. Both workstation
 * sections iterate the same sorted list, and generateNumber reads the unit settings for the
 * business unit code.
 */
package si.quasara.fiscalisation.slo.internalact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.blagajna.printer.DraftPrint;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.StringUtils;
import si.quasara.fiscalisation.slo.GeographicAddressWrapper;
import si.quasara.fiscalisation.slo.RealEstateIdentifier;

public class InternalActDraftPrint extends DraftPrint {
    /**
     * Active workstations of the current unit, filled and sorted once in the constructor; sections
     * 3 and 4 both iterate it, so their entries appear in the same order.
     */
    private final List<Workstation> workstations = new ArrayList<>();
    /**
     * Read once from OrganizationUnitSettings.getInstance() before any printing; it supplies the
     * business unit code for section 2 and for generateNumber, and decides between mobile and
     * fixed premises output.
     */
    private OrganizationUnitSettings unitSettings;
    /**
     * Read only when the validity line of section 5 is printed.
     */
    private Date validFromDate;

    /**
     * All content of the printout is written by this constructor; no other member adds to it, and
     * a UserException from the address check stops it before anything is printed.
     */
    public InternalActDraftPrint(final String posPrinter, final Date validFromDate) {
        super(posPrinter);
        this.validFromDate = validFromDate;
        this.unitSettings = OrganizationUnitSettings.getInstance();

        final Party defaultParty = Party.defaultParty();

        final GeographicAddress address = defaultParty.getGeographicAddress(GeographicAddressType.MAIN);
        // The post is checked here because address.getPost().getFullPost() is dereferenced in the
        // header and in section 1; failing this check throws before any database access.
        if (address == null || address.getPost() == null)
            throw new UserException(I18n.i18n("InternalAct.PostValidation", "Na privzeti stranki vnesite celoten naslov. Manjka po\u0161ta in po\u0161tna \u0161tevilka."));

        // The session exists only for the workstation query and is closed in finally, so an
        // exception from findAll still releases it.
        final Session session = HibernateUtils.createSession();
        try {
            for (final Workstation workstation : WorkstationDAO.getInstance(session).findAll(Party.currentOrganizationUnit())) {
                // Deleted and disabled workstations are skipped, so only the remaining ones are
                // numbered and listed.
                if (!(workstation.isDeleted() || workstation.isDisabled()))
                    this.workstations.add(workstation);
            }
        } finally {
            session.close();
        }
        // Sorting uses Workstation's natural order and runs after the session is closed, since
        // only the loaded list is touched.
        Collections.sort(this.workstations);

        // The header and section 1 take the same four arguments: party name, address line, full
        // post, and the VAT number reduced by extractDigits to its digits.
        this.println(I18n.i18n("InternalAct.Header", "V skladu s \u0161estim odstavkom 5. \u010dlena Zakona o dav\u010dnem potrjevanju ra\u010dunov - ZDavPR (Uradni list RS, \u0161t. 57/15) odgovorna oseba dru\u017ebe {0}, {1}, {2}, dav\u010dna \u0161tevilka {3}, sprejema", new Object[]{defaultParty.getName(), address.getAddressLine(), address.getPost().getFullPost(), StringUtils.extractDigits(defaultParty.getVatNumber())}));
        this.println();
        this.printlnCenter(I18n.i18n("InternalAct.Title"));
        this.println();
        this.println(I18n.i18n("InternalAct.Summary"));
        this.println();
        this.printlnCenter(I18n.i18n("InternalAct.Section1title"));
        this.println();
        this.println(I18n.i18n("InternalAct.Section1", "S tem internim aktom se ureja popis poslovnih prostorov in dodelitev oznak poslovnim prostorom ter predpisujejo pravila za dodeljevanje zaporednih \u0161tevilk ra\u010dunov v dru\u017ebi {0}, {1}, {2}, dav\u010dna \u0161tevilka {3}.", new Object[]{defaultParty.getName(), address.getAddressLine(), address.getPost().getFullPost(), StringUtils.extractDigits(defaultParty.getVatNumber())}));
        this.println();
        this.printlnCenter(I18n.i18n("InternalAct.Section2title"));
        this.println();
        this.println(I18n.i18n("InternalAct.Section2", "Popis poslovnih prostorov z dodeljenimi oznakami, pripadajo\u010dimi naslovi in identifikacijskimi oznakami iz registra nepremi\u010dnin:"));
        this.println();

        // Each label ends with a colon and is printed on its own line, with its value following
        // through printRight.
        this.println(I18n.i18n("InternalAct.BusinessPremisessIdLabel") + ":");
        this.printRight(this.unitSettings.getFiscalizationBusinessUnitCode());

        // A mobile unit prints only its business unit type, while a fixed unit prints the three
        // parts of the real-estate identifier and the premises address instead.
        if (this.unitSettings.isMobileType())
            this.println(I18n.i18n("InternalAct.MobileUnitType", "Mobile unit type: {0}", new Object[]{this.unitSettings.getFiscalizationBusinessUnitType()}));
        else {
            // The stored identifier is split by RealEstateIdentifier into cadastral municipality,
            // building and building section numbers, each printed through String.valueOf.
            final RealEstateIdentifier identifier = new RealEstateIdentifier(this.unitSettings.getFiscalizationRealEstateIdentifier());
            this.println(I18n.i18n("InternalAct.CadastralMunicipalityNumberLabel") + ":");
            this.printRight(String.valueOf(identifier.getCadastralNumber()));
            this.println(I18n.i18n("InternalAct.BuildingNumberLabel") + ":");
            this.printRight(String.valueOf(identifier.getBuildingNumber()));
            this.println(I18n.i18n("InternalAct.BuildingSectionNumberLabel") + ":");
            this.printRight(String.valueOf(identifier.getBuildingSectionNumber()));
            this.println(I18n.i18n("InternalAct.BusinessPremisesAddressLabel") + ":");
            final GeographicAddressWrapper fiscalizationBusinessUnitAddress = new GeographicAddressWrapper(this.unitSettings.getFiscalizationBusinessUnitAddress());
            this.printRight(fiscalizationBusinessUnitAddress.getFullAddress());
        }
        this.println();

        this.printlnCenter(I18n.i18n("InternalAct.Section3title"));
        this.println();
        this.println(I18n.i18n("InternalAct.Section3"));
        this.println();
        // The counter starts at 1 and rises once per printed workstation, so three workstations
        // get order numbers 1, 2 and 3 in sorted order.
        int counter = 1;
        for (final Workstation workstation : this.workstations) {
            this.printlnLeftRight(I18n.i18n("InternalActWorkstationsSubReport.orderNumberLabel") + ":", String.valueOf(counter));
            this.printlnLeftRight(I18n.i18n("InternalActWorkstationsSubReport.typeLabel") + ":", workstation.getWorkstationType().toLocalizedString());
            this.printlnLeftRight(I18n.i18n("InternalActWorkstationsSubReport.idLabel") + ":", String.valueOf(workstation.getNumberPrefix()));
            this.println();
            counter += 1;
        }

        this.printlnCenter(I18n.i18n("InternalAct.Section4title"));
        this.println();
        this.println(I18n.i18n("InternalAct.Section4"));
        this.println();
        for (final Workstation workstation : this.workstations) {
            // The prefix is converted once and reused for the id line and all four sample invoice
            // numbers.
            final String workstationsPrefix = String.valueOf(workstation.getNumberPrefix());
            this.printlnLeftRight(I18n.i18n("InternalActNumberingsSubReport.idLabel") + ":", workstationsPrefix);
            this.printlnLeftRight(I18n.i18n("InternalActNumberingsSubReport.firstInvoiceLabel") + ":", generateNumber(workstationsPrefix, "1"));
            this.printlnLeftRight(I18n.i18n("InternalActNumberingsSubReport.secondInvoiceLabel") + ":", generateNumber(workstationsPrefix, "2"));
            this.printlnLeftRight(I18n.i18n("InternalActNumberingsSubReport.thirdInvoiceLabel") + ":", generateNumber(workstationsPrefix, "3"));
            // After the three concrete examples, the literal n marks the general case of the
            // sequence.
            this.printlnLeftRight(I18n.i18n("InternalActNumberingsSubReport.nInvoiceLabel") + ":", generateNumber(workstationsPrefix, "n"));
            this.println();
        }

        this.printlnCenter(I18n.i18n("InternalAct.Section5title"));
        this.println();
        // The valid-from date is formatted with SHORT_DATE_ZEROPAD and fills the single
        // placeholder of the section 5 text.
        this.println(I18n.i18n("InternalAct.Section5", "Ta akt za\u010dne veljati {0}.", new Object[]{I18n.i18n(this.validFromDate, DateFormatKey.SHORT_DATE_ZEROPAD)}));
        this.println();
        // The empty lines printed after each of these labels leave blank space below it on the
        // paper.
        this.println(I18n.i18n("InternalAct.PlaceDateLabel"));
        this.println();
        this.println();
        this.println(I18n.i18n("InternalAct.ResponsiblePersonLabel"));
        this.println();
        this.println();
        this.println(I18n.i18n("InternalAct.SignatureLabel"));
        this.println();
        this.println();
        this.println();
    }

    /**
     * Joins the business unit code, workstation prefix and sequence part with hyphens; for
     * example, code PP1, prefix 2 and number 3 give PP1-2-3.
     */
    private String generateNumber(final String workstationsPrefix, final String number) {
        return this.unitSettings.getFiscalizationBusinessUnitCode() + "-" + workstationsPrefix + "-" + number;
    }
}
