/*
 * Builds the parameter map and data sources that fill the InternalAct Jasper report for the
 * configured business premises. The workstation list is loaded once in the constructor and shared
 * by two rewindable data sources. One lists workstation types and prefixes; the other lists sample
 * invoice numbers per prefix. getParameters loads and localizes the two compiled subreports,
 * checks that the default party has a main address with a post, then fills localized text blocks
 * with the party's name, address, post and VAT digits. Mobile and fixed premises get different
 * parameter sets, and the main data source yields a single empty record.
 */
package si.quasara.fiscalisation.slo.internalact;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.common.UserException;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.StringUtils;
import si.quasara.fiscalisation.slo.GeographicAddressWrapper;
import si.quasara.fiscalisation.slo.RealEstateIdentifier;

public class InternalActJasperReport extends AbstractReportData {

    /**
     * Read by both inner data sources; each keeps its own iterator over this list, so the two
     * subreports can walk it independently.
     */
    private final List<Workstation> workstations;
    private final InternalActHelper helper = new InternalActHelper();
    private OrganizationUnitSettings unitSettings = OrganizationUnitSettings.getInstance();
    private Date validFromDate;

    public InternalActJasperReport(Date validFromDate) {
        super("/si/quasara/blagajna/sale/report/InternalAct.jasper");
        this.validFromDate = validFromDate;
        // Loaded once here, so workstations added after construction are not listed by any data
        // source this instance creates.
        workstations = helper.getWorkstations(); //Fetch all workstations here!
    }

    @Override
    public Map<String, Object> getParameters() {

        Map<String,Object> parameters = new HashMap<String,Object>();

        try {
            // Both subreports are compiled resources loaded from the classpath; a load failure is
            // rethrown unchecked and no parameters are returned.
            JasperReport workstationsSubReport = (JasperReport) JRLoader.loadObject(
                    getClass().getResource("/si/quasara/blagajna/sale/report/InternalActWorkstationsSubReport.jasper"));
            I18n.i18n(workstationsSubReport);
            parameters.put("workstationsSubReport", workstationsSubReport);

            JasperReport numberingsSubReport = (JasperReport) JRLoader.loadObject(
                    getClass().getResource("/si/quasara/blagajna/sale/report/InternalActNumberingsSubReport.jasper"));
            I18n.i18n(numberingsSubReport);
            parameters.put("numberingsSubReport", numberingsSubReport);
        } catch (JRException e) {
            throw new RuntimeException(e);
        }

        Party defaultParty = Party.defaultParty();
        GeographicAddress address = defaultParty.getGeographicAddress(GeographicAddressType.MAIN);

        // Both the header and section one dereference address.getPost(), so a missing main address
        // or post aborts with a user-facing error before any text parameter is built.
        if (address == null || address.getPost() == null) {
            throw new UserException(I18n.i18n("InternalAct.PostValidation", "Na privzeti stranki vnesite celoten naslov. Manjka po\ufffdta in po\ufffdtna \ufffdtevilka."));
        }

        // Placeholders {0} to {3} take the default party's name, address line, full post and the
        // result of StringUtils.extractDigits on its VAT number; section one reuses the same four
        // values.
        parameters.put("header", I18n.i18n("InternalAct.Header", "V skladu s \ufffdestim odstavkom 5. \ufffdlena Zakona o dav\ufffdnem potrjevanju ra\ufffdunov - ZDavPR (Uradni list RS, \ufffdt. 57/15) odgovorna oseba dru\ufffdbe {0}, {1}, {2}, dav\ufffdna \ufffdtevilka {3}, sprejema",
                new Object[] {defaultParty.getName(), address.getAddressLine(), address.getPost().getFullPost(), StringUtils.extractDigits(defaultParty.getVatNumber())}));
        parameters.put("title", I18n.i18n("InternalAct.Title", "INTERNI AKT"));
        parameters.put("summary", I18n.i18n("InternalAct.Summary", "o popisu poslovnih prostorov, dodelitvi oznak poslovnim prostorom in pravilih za dodeljevanje zaporednih \ufffdtevilk ra\ufffdunov."));
        parameters.put("section1", I18n.i18n("InternalAct.Section1", "S tem internim aktom se ureja popis poslovnih prostorov in dodelitev oznak poslovnim prostorom ter predpisujejo pravila za dodeljevanje zaporednih \ufffdtevilk ra\ufffdunov v dru\ufffdbi {0}, {1}, {2}, dav\ufffdna \ufffdtevilka {3}.",
                new Object[] {defaultParty.getName(), address.getAddressLine(), address.getPost().getFullPost(), StringUtils.extractDigits(defaultParty.getVatNumber())}));
        
        // The report reads this flag to choose which premises block to print; only the matching
        // parameters below are set, and the others stay absent from the map.
        parameters.put("isMobileUnit", unitSettings.isMobileType());
        parameters.put("section2", I18n.i18n("InternalAct.Section2", "Popis poslovnih prostorov z dodeljenimi oznakami, pripadajo\ufffdimi naslovi in identifikacijskimi oznakami iz registra nepremi\ufffdnin:"));
        parameters.put("businessPremisesId", unitSettings.getFiscalizationBusinessUnitCode());

        if (unitSettings.isMobileType()) {
            parameters.put("mobileUnitType", unitSettings.getFiscalizationBusinessUnitType());
        }
        else {
            // The configured real estate identifier string is split by RealEstateIdentifier into
            // cadastral municipality, building and building section numbers, each passed as its
            // own parameter.
            RealEstateIdentifier identifier = new RealEstateIdentifier(
                    unitSettings.getFiscalizationRealEstateIdentifier());
            parameters.put("cadastralMunicipalityNumber", identifier.getCadastralNumber());
            parameters.put("buildingNumber", identifier.getBuildingNumber());
            parameters.put("buildingSectionNumber", identifier.getBuildingSectionNumber());

            GeographicAddressWrapper fiscalizationBusinessUnitAddress = new GeographicAddressWrapper(
                    unitSettings.getFiscalizationBusinessUnitAddress());
            parameters.put("businessPremisesAddress", fiscalizationBusinessUnitAddress.getFullAddress());
        }

        parameters.put("section3", I18n.i18n("InternalAct.Section3", "Oznake elektronskih naprav, s katerimi se v poslovnem prostoru, dolo\ufffdenem v to\ufffdki 2 izdajajo ra\ufffduni:"));

        // A new data source on every call, so each fill starts iterating at the first workstation.
        parameters.put("workstationsDataSource", new WorkstationsDataSource());
        
        parameters.put("section4", I18n.i18n("InternalAct.Section4", "Zaporedne \ufffdtevilke ra\ufffdunov si vsako koledarsko leto, od 1. januarja do 31. decembra, sledijo v neprekinjenem zaporedju, od zaporedne \ufffdtevilke 1 do \ufffdn\ufffd. Zaporedje \ufffdtevilk ra\ufffdunov je razvidno iz tabele:"));
        parameters.put("numberingsDataSource", new NumberingsDataSource());
        
        // validFromDate is formatted as a zero-padded short date and substituted for {0}.
        parameters.put("section5", I18n.i18n("InternalAct.Section5", "Ta akt za\ufffdne veljati {0}.", new Object[] {I18n.i18n(validFromDate, DateFormatKey.SHORT_DATE_ZEROPAD)}));

        return parameters;

    }

    @Override
    public JRDataSource getDataSource() {
		// a single empty record, so the report is printed once
		final boolean[] nextCalled = new boolean[] { false };
        // Every field read returns null, and next answers true exactly once. The flag is never
        // reset, so a second pass over this same instance yields no records.
        return new JRDataSource() {

			@Override
            public boolean next() throws JRException {
				if (nextCalled[0]) {
					return false;
				}
				nextCalled[0] = true;
				return true;
            }

			@Override
            public Object getFieldValue(JRField jrField) throws JRException {
				return null;
			}
		};
    }


    
    /**
     * Supplies one row per workstation: its localized type, its number prefix as a string and a
     * running order number. counter rises in next, so the first row reports 1 and the second 2.
     * moveFirst restarts the iterator and sets counter back to 0, so a rewound pass numbers from 1
     * again. Asking for any field other than type, id or orderNumber throws.
     */
    class WorkstationsDataSource implements JRRewindableDataSource {
    	private Iterator<Workstation> iterator;
    	private int counter = 0;
    	private Workstation workstation;
    	
        public WorkstationsDataSource() {
            iterator = workstations.iterator();
        }

        @Override
        public boolean next() throws JRException {
            if (!iterator.hasNext()) return false;
            workstation = iterator.next();
            counter++;
            return true;
        }

        @Override
        public Object getFieldValue(JRField jrField) throws JRException {
        	if ("type".equals(jrField.getName())) {
                return workstation.getWorkstationType().toLocalizedString();
            } else if ("id".equals(jrField.getName())) {
                return String.valueOf(workstation.getNumberPrefix());
            } else if ("orderNumber".equals(jrField.getName())) {
                return counter;
            }
            throw new RuntimeException("Should not happen");
        }

        @Override
        public void moveFirst() throws JRException {
            iterator = workstations.iterator();
            counter = 0;
        }
    }
    
    /**
     * Supplies one row per workstation: its number prefix as id, and sample invoice numbers built
     * by helper.generateNumber from that prefix with the sequence values "1", "2", "3" and "n".
     * Unknown field names throw; moveFirst only restarts the iterator because no counter is kept.
     */
    class NumberingsDataSource implements JRRewindableDataSource {
    	private Iterator<Workstation> iterator;
    	private Workstation workstation;
    	
        public NumberingsDataSource() {
            iterator = workstations.iterator();
        }

        @Override
        public boolean next() throws JRException {
            if (!iterator.hasNext()) return false;
            workstation = iterator.next();
            return true;
        }

        @Override
        public Object getFieldValue(JRField jrField) throws JRException {
       		// Computed before the field name is checked, so every field read touches the current
       		// workstation.
       		String workstationsPrefix = String.valueOf(workstation.getNumberPrefix());

       		if ("id".equals(jrField.getName())) {
                return workstationsPrefix;
            } else if ("firstNumber".equals(jrField.getName())) {
                return helper.generateNumber(workstationsPrefix, "1");
            } else if ("secondNumber".equals(jrField.getName())) {
                return helper.generateNumber(workstationsPrefix, "2");
            } else if ("thirdNumber".equals(jrField.getName())) {
                return helper.generateNumber(workstationsPrefix, "3");
            } else if ("nNumber".equals(jrField.getName())) {
                return helper.generateNumber(workstationsPrefix, "n");
            }
            throw new RuntimeException("Should not happen");
        }

        @Override
        public void moveFirst() throws JRException {
            iterator = workstations.iterator();
        }
    }
}
