/*
 * Builds an internal act for the current organization unit as a graphical report, writing every
 * line into an MgPosFastReportBuilder from the constructor, while getJasperPrint returns the
 * JasperPrint that the builder yields. The constructor draws on three sources: the default party
 * and its main address, the active workstations of the current unit, and the organization unit
 * settings. The workstations are loaded in a short Hibernate session and sorted. These sources
 * feed, in a fixed order, the header, title, summary, premises description, workstation list,
 * numbering examples, and the validity and signature block. The sorted list is shared by the
 * listing and numbering sections, and generateNumber reads the shared unit settings for the
 * business unit code.
 */
package si.quasara.fiscalisation.slo.internalact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.report.MgPosFastReportBuilder;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.blagajna.sale.report.GraphicalPrint;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.StringUtils;
import si.quasara.fiscalisation.slo.GeographicAddressWrapper;
import si.quasara.fiscalisation.slo.RealEstateIdentifier;

public class InternalActGraphicalPosPrint implements GraphicalPrint {
    /**
     * Created with the parameters map and written only from the constructor; getJasperPrint asks
     * it for the finished report.
     */
    private final MgPosFastReportBuilder drb;
    /**
     * Handed to the builder at construction and not read or changed anywhere else in this class.
     */
    private Map<String, Object> parameters = new HashMap<>();
    /**
     * Holds only workstations that are neither deleted nor disabled and have a type, in sorted
     * order; sections 3 and 4 both iterate it, so their entries match one to one.
     */
    private final List<Workstation> workstations = new ArrayList<>();
    /**
     * Read once from OrganizationUnitSettings.getInstance(); it supplies the business unit code
     * for section 2 and for generateNumber, and selects mobile or fixed premises output.
     */
    private OrganizationUnitSettings unitSettings;
    /**
     * Used only when formatting the validity line of section 5.
     */
    private Date validFromDate;

    /**
     * All content is written to the builder here. getJasperPrint only returns the result. Throws
     * UserException before any output if the default party's main address or post is missing, or
     * if an active workstation has no workstation type set.
     */
    public InternalActGraphicalPosPrint(final Date validFromDate) {
        this.validFromDate = validFromDate;
        // The builder must exist before the first print call below, and every line of the act goes
        // through this single instance.
        this.drb = new MgPosFastReportBuilder(this.parameters);
        this.unitSettings = OrganizationUnitSettings.getInstance();

        final Party defaultParty = Party.defaultParty();

        final GeographicAddress address = defaultParty.getGeographicAddress(GeographicAddressType.MAIN);
        // The post is validated because address.getPost().getFullPost() is dereferenced in the
        // header and in section 1; this check runs before the session is opened.
        if (address == null || address.getPost() == null)
            throw new UserException(I18n.i18n("InternalAct.PostValidation", "Na privzeti stranki vnesite celoten naslov. Manjka po\u0161ta in po\u0161tna \u0161tevilka."));

        // The session is used only for the query and is closed in finally, including when the
        // missing-type UserException is thrown from inside the loop.
        final Session session = HibernateUtils.createSession();
        try {
            for (final Workstation workstation : WorkstationDAO.getInstance(session).findAll(Party.currentOrganizationUnit())) {
                // Deleted or disabled workstations are skipped without a type check, so only the
                // workstations that will be printed must have a type.
                if (!(workstation.isDeleted() || workstation.isDisabled())) {
                    // Requiring a type here keeps section 3 from calling toLocalizedString on a
                    // null type, and the workstation code in the message names the one that needs
                    // fixing.
                    if (workstation.getWorkstationType() == null)
                        throw new UserException("Blagajni oz. pisarni " + workstation.getCode() + " morate dolo\u010diti tip.");
                    this.workstations.add(workstation);
                }
            }
        } finally {
            session.close();
        }
        // Sorting uses Workstation's natural order on the loaded list after the session is closed,
        // so both listing sections follow one order.
        Collections.sort(this.workstations);

        // The header and section 1 take the same four arguments: party name, address line, full
        // post, and the VAT number reduced by extractDigits to its digits.
        this.drb.println(I18n.i18n("InternalAct.Header", "V skladu s \u0161estim odstavkom 5. \u010dlena Zakona o dav\u010dnem potrjevanju ra\u010dunov - ZDavPR (Uradni list RS, \u0161t. 57/15) odgovorna oseba dru\u017ebe {0}, {1}, {2}, dav\u010dna \u0161tevilka {3}, sprejema", new Object[]{defaultParty.getName(), address.getAddressLine(), address.getPost().getFullPost(), StringUtils.extractDigits(defaultParty.getVatNumber())}));
        // Blank lines between blocks come from newLine rather than from an empty println.
        this.drb.newLine();
        this.drb.printCenter(I18n.i18n("InternalAct.Title"));
        this.drb.newLine();
        this.drb.println(I18n.i18n("InternalAct.Summary"));
        this.drb.newLine();
        this.drb.printCenter(I18n.i18n("InternalAct.Section1title"));
        this.drb.newLine();
        this.drb.println(I18n.i18n("InternalAct.Section1", "S tem internim aktom se ureja popis poslovnih prostorov in dodelitev oznak poslovnim prostorom ter predpisujejo pravila za dodeljevanje zaporednih \u0161tevilk ra\u010dunov v dru\u017ebi {0}, {1}, {2}, dav\u010dna \u0161tevilka {3}.", new Object[]{defaultParty.getName(), address.getAddressLine(), address.getPost().getFullPost(), StringUtils.extractDigits(defaultParty.getVatNumber())}));
        this.drb.newLine();
        this.drb.printCenter(I18n.i18n("InternalAct.Section2title"));
        this.drb.newLine();
        this.drb.println(I18n.i18n("InternalAct.Section2", "Popis poslovnih prostorov z dodeljenimi oznakami, pripadajo\u010dimi naslovi in identifikacijskimi oznakami iz registra nepremi\u010dnin:"));
        this.drb.newLine();

        // Each label ends with a colon and is printed on its own line, with its value following
        // through printRight.
        this.drb.println(I18n.i18n("InternalAct.BusinessPremisessIdLabel") + ":");
        this.drb.printRight(this.unitSettings.getFiscalizationBusinessUnitCode());

        // A mobile unit prints only its business unit type, while a fixed unit prints the
        // real-estate identifier parts and the premises address instead.
        if (this.unitSettings.isMobileType())
            this.drb.println(I18n.i18n("InternalAct.MobileUnitType", "Mobile unit type: {0}", new Object[]{this.unitSettings.getFiscalizationBusinessUnitType()}));
        else {
            // The stored identifier is split by RealEstateIdentifier into cadastral municipality,
            // building and building section numbers, each printed through String.valueOf.
            final RealEstateIdentifier identifier = new RealEstateIdentifier(this.unitSettings.getFiscalizationRealEstateIdentifier());
            this.drb.println(I18n.i18n("InternalAct.CadastralMunicipalityNumberLabel") + ":");
            this.drb.printRight(String.valueOf(identifier.getCadastralNumber()));
            this.drb.println(I18n.i18n("InternalAct.BuildingNumberLabel") + ":");
            this.drb.printRight(String.valueOf(identifier.getBuildingNumber()));
            this.drb.println(I18n.i18n("InternalAct.BuildingSectionNumberLabel") + ":");
            this.drb.printRight(String.valueOf(identifier.getBuildingSectionNumber()));
            this.drb.println(I18n.i18n("InternalAct.BusinessPremisesAddressLabel") + ":");
            final GeographicAddressWrapper fiscalizationBusinessUnitAddress = new GeographicAddressWrapper(this.unitSettings.getFiscalizationBusinessUnitAddress());
            this.drb.printRight(fiscalizationBusinessUnitAddress.getFullAddress());
        }
        this.drb.newLine();

        this.drb.printCenter(I18n.i18n("InternalAct.Section3title"));
        this.drb.newLine();
        this.drb.println(I18n.i18n("InternalAct.Section3"));
        this.drb.newLine();
        // The counter starts at 1 and rises per workstation, so three sorted workstations print
        // order numbers 1, 2 and 3.
        int counter = 1;
        for (final Workstation workstation : this.workstations) {
            this.drb.printlnLeftRight(I18n.i18n("InternalActWorkstationsSubReport.orderNumberLabel") + ":", String.valueOf(counter));
            this.drb.printlnLeftRight(I18n.i18n("InternalActWorkstationsSubReport.typeLabel") + ":", workstation.getWorkstationType().toLocalizedString());
            this.drb.printlnLeftRight(I18n.i18n("InternalActWorkstationsSubReport.idLabel") + ":", String.valueOf(workstation.getNumberPrefix()));
            this.drb.newLine();
            counter += 1;
        }

        this.drb.printCenter(I18n.i18n("InternalAct.Section4title"));
        this.drb.newLine();
        this.drb.println(I18n.i18n("InternalAct.Section4"));
        this.drb.newLine();
        for (final Workstation workstation : this.workstations) {
            // The prefix is converted once and reused for the id line and all four sample numbers
            // of this workstation.
            final String workstationsPrefix = String.valueOf(workstation.getNumberPrefix());
            this.drb.printlnLeftRight(I18n.i18n("InternalActNumberingsSubReport.idLabel") + ":", workstationsPrefix);
            this.drb.printlnLeftRight(I18n.i18n("InternalActNumberingsSubReport.firstInvoiceLabel") + ":", generateNumber(workstationsPrefix, "1"));
            this.drb.printlnLeftRight(I18n.i18n("InternalActNumberingsSubReport.secondInvoiceLabel") + ":", generateNumber(workstationsPrefix, "2"));
            this.drb.printlnLeftRight(I18n.i18n("InternalActNumberingsSubReport.thirdInvoiceLabel") + ":", generateNumber(workstationsPrefix, "3"));
            // After the three concrete examples, the literal n marks the general case of the
            // sequence.
            this.drb.printlnLeftRight(I18n.i18n("InternalActNumberingsSubReport.nInvoiceLabel") + ":", generateNumber(workstationsPrefix, "n"));
            this.drb.newLine();
        }

        this.drb.printCenter(I18n.i18n("InternalAct.Section5title"));
        this.drb.newLine();
        // The valid-from date is formatted with SHORT_DATE_ZEROPAD and fills the single
        // placeholder of the section 5 text.
        this.drb.println(I18n.i18n("InternalAct.Section5", "Ta akt za\u010dne veljati {0}.", new Object[]{I18n.i18n(this.validFromDate, DateFormatKey.SHORT_DATE_ZEROPAD)}));
        this.drb.newLine();
        // The empty lines after the place/date, responsible person and signature labels leave
        // blank space below each of them in the report.
        this.drb.println(I18n.i18n("InternalAct.PlaceDateLabel"));
        this.drb.newLine();
        this.drb.newLine();
        this.drb.println(I18n.i18n("InternalAct.ResponsiblePersonLabel"));
        this.drb.newLine();
        this.drb.newLine();
        this.drb.println(I18n.i18n("InternalAct.SignatureLabel"));
        this.drb.newLine();
        this.drb.newLine();
        this.drb.newLine();
    }

    /**
     * Joins the business unit code, workstation prefix and sequence part with hyphens; for
     * example, code PP1, prefix 4 and n give PP1-4-n.
     */
    private String generateNumber(final String workstationsPrefix, final String number) {
        return this.unitSettings.getFiscalizationBusinessUnitCode() + "-" + workstationsPrefix + "-" + number;
    }

    /**
     * Adds no content; each call asks the builder again for the report built from what the
     * constructor wrote.
     */
    @Override
    public JasperPrint getJasperPrint() {
        return this.drb.getJasperPrint();
    }
}
