/*
 * Builds the data for a Jasper report that lists the current organization unit's active
 * workstations and their invoice numbering. The constructor loads the workstations that are not
 * deleted or disabled, sorts them once and rejects any that has no type. getParameters then fills
 * the header texts, the premises details and two subreports, whose data sources both walk that
 * same shared list. The main report gets a single-row data source, so all of its content comes
 * from parameters and subreports. getParameters needs a default party with a main address that has
 * a post, or it throws a UserException.
 */
package si.quasara.fiscalisation.slo.internalact;

import java.util.ArrayList;
import java.util.Collections;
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

import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.StringUtils;
import si.quasara.fiscalisation.slo.GeographicAddressWrapper;
import si.quasara.fiscalisation.slo.RealEstateIdentifier;

public class InternalActJasperReport extends AbstractReportData {

	/**
	 * Filled once in the constructor and read by both inner data sources, whose iterators walk it
	 * directly, so it must not change after construction.
	 */
	private final List<Workstation> workstations = new ArrayList<>();
	private OrganizationUnitSettings unitSettings;
	private Date validFromDate;

	public InternalActJasperReport(Date validFromDate) {
		super("/si/quasara/blagajna/sale/report/InternalAct.jasper");
		this.validFromDate = validFromDate;
		unitSettings = OrganizationUnitSettings.getInstance();

		// The session serves only this lookup and is closed in finally even when findAll throws.
		Session session = HibernateUtils.createSession();
		try {
			for (Workstation workstation : WorkstationDAO.getInstance(session).findAll(Party.currentOrganizationUnit())) {
				if (!workstation.isDeleted() && !workstation.isDisabled()) {
					workstations.add(workstation);
				}
			}
		} finally {
			session.close();
		}

		// Uses Workstation's natural ordering, which fixes the row order and the order numbers in
		// the workstations subreport.
		Collections.sort(workstations);
		// Checked up front so that a missing type fails before printing, rather than as a null
		// dereference in WorkstationsDataSource.getFieldValue.
		validateWorkstations();
	}

	private void validateWorkstations() {
		for (Workstation workstation : workstations) {
			if (workstation.getWorkstationType() == null) {
				throw new UserException("Blagajni oz. pisarni " + workstation.getCode() + " morate dolo\u010diti tip.");
			}
		}
	}

	@Override
	public Map<String, Object> getParameters() {
		Map<String, Object> parameters = new HashMap<>();
		try {
			// Each subreport is loaded from the classpath on every call and localized before it is
			// passed to the main report as a parameter; a JRException is rethrown unchecked.
			JasperReport workstationsSubReport = (JasperReport) JRLoader
					.loadObject(getClass().getResourceAsStream("/si/quasara/blagajna/sale/report/InternalActWorkstationsSubReport.jasper"));
			I18n.i18n(workstationsSubReport);
			parameters.put("workstationsSubReport", workstationsSubReport);

			JasperReport numberingsSubReport = (JasperReport) JRLoader
					.loadObject(getClass().getResourceAsStream("/si/quasara/blagajna/sale/report/InternalActNumberingsSubReport.jasper"));
			I18n.i18n(numberingsSubReport);
			parameters.put("numberingsSubReport", numberingsSubReport);
		} catch (JRException e) {
			throw new RuntimeException(e);
		}

		Party defaultParty = Party.defaultParty();
		GeographicAddress address = defaultParty.getGeographicAddress(GeographicAddressType.MAIN);
		// Both header and section1 read the post, so an incomplete address is rejected here rather
		// than failing further down.
		if (address == null || address.getPost() == null) {
			throw new UserException(I18n.i18n("InternalAct.PostValidation", "Na privzeti stranki vnesite celoten naslov. Manjka po\u0161ta in po\u0161tna \u0161tevilka."));
		}

		// Placeholders 0 to 3 take the party name, the address line, the full post and only the
		// digits of the VAT number; section1 reuses the same four values.
		parameters.put("header", I18n.i18n("InternalAct.Header", "V skladu s \u0161estim odstavkom 5. \u010dlena Zakona o dav\u010dnem potrjevanju ra\u010dunov - ZDavPR (Uradni list RS, \u0161t. 57/15) odgovorna oseba dru\u017ebe {0}, {1}, {2}, dav\u010dna \u0161tevilka {3}, sprejema",
				defaultParty.getName(), address.getAddressLine(), address.getPost().getFullPost(), StringUtils.extractDigits(defaultParty.getVatNumber())));
		
		parameters.put("title", I18n.i18n("InternalAct.Title", "INTERNI AKT"));
		parameters.put("summary", I18n.i18n("InternalAct.Summary", "o popisu poslovnih prostorov, dodelitvi oznak poslovnim prostorom in pravilih za dodeljevanje zaporednih \u0161tevilk ra\u010dunov."));

		parameters.put("section1", I18n.i18n("InternalAct.Section1", "S tem internim aktom se ureja popis poslovnih prostorov in dodelitev oznak poslovnim prostorom ter predpisujejo pravila za dodeljevanje zaporednih \u0161tevilk ra\u010dunov v dru\u017ebi {0}, {1}, {2}, dav\u010dna \u0161tevilka {3}.",
				defaultParty.getName(), address.getAddressLine(), address.getPost().getFullPost(), StringUtils.extractDigits(defaultParty.getVatNumber())));

		parameters.put("isMobileUnit", unitSettings.isMobileType());
		parameters.put("section2", I18n.i18n("InternalAct.Section2", "Popis poslovnih prostorov z dodeljenimi oznakami, pripadajo\u010dimi naslovi in identifikacijskimi oznakami iz registra nepremi\u010dnin:"));
		parameters.put("businessPremisesId", unitSettings.getFiscalizationBusinessUnitCode());
		// A mobile unit reports only its unit type; a fixed unit instead reports the real estate
		// identifier split into its parts, plus the premises address.
		if (unitSettings.isMobileType()) {
			parameters.put("mobileUnitType", unitSettings.getFiscalizationBusinessUnitType());
		} else {
			RealEstateIdentifier identifier = new RealEstateIdentifier(unitSettings.getFiscalizationRealEstateIdentifier());
			parameters.put("cadastralMunicipalityNumber", identifier.getCadastralNumber());
			parameters.put("buildingNumber", identifier.getBuildingNumber());
			parameters.put("buildingSectionNumber", identifier.getBuildingSectionNumber());
			GeographicAddressWrapper fiscalizationBusinessUnitAddress = new GeographicAddressWrapper(unitSettings.getFiscalizationBusinessUnitAddress());
			parameters.put("businessPremisesAddress", fiscalizationBusinessUnitAddress.getFullAddress());
		}
		
		parameters.put("section3", I18n.i18n("InternalAct.Section3", "Oznake elektronskih naprav, s katerimi se v poslovnem prostoru, dolo\u010denem v to\u010dki 2 izdajajo ra\u010duni:"));
		// Each call creates new data source instances; they share the workstation list, but each
		// keeps its own iterator.
		parameters.put("workstationsDataSource", new WorkstationsDataSource());

		parameters.put("section4", I18n.i18n("InternalAct.Section4", "Zaporedne \u0161tevilke ra\u010dunov si vsako koledarsko leto, od 1. januarja do 31. decembra, sledijo v neprekinjenem zaporedju, od zaporedne \u0161tevilke 1 do \u201en\u201c. Zaporedje \u0161tevilk ra\u010dunov je razvidno iz tabele:"));
		parameters.put("numberingsDataSource", new NumberingsDataSource());

		// validFromDate is formatted as a zero-padded short date and placed into the closing
		// section.
		parameters.put("section5", I18n.i18n("InternalAct.Section5", "Ta akt za\u010dne veljati {0}.", I18n.i18n(validFromDate, DateFormatKey.SHORT_DATE_ZEROPAD)));

		return parameters;
	}

	// A single empty row, so the main report is rendered exactly once.
	@Override
	public JRDataSource getDataSource() {
		// A one-element array serves as a mutable flag the anonymous class can capture; the first
		// next() returns true and every later call returns false, with no way to rewind.
		final boolean[] nextCalled = { false };
		return new JRDataSource() {
			@Override
			public boolean next() throws JRException {
				if (nextCalled[0]) {
					return false;
				} else {
					nextCalled[0] = true;
					return true;
				}
			}
			@Override
			public Object getFieldValue(JRField jrField) throws JRException {
				// The main report reads no fields, so every field yields null.
				return null;
			}
		};
	}

	/**
	 * Supplies the workstations subreport with one row per workstation in list order, and
	 * orderNumber counts from 1.
	 */
	class WorkstationsDataSource implements JRRewindableDataSource {
		private Iterator<Workstation> iterator;
		private int counter = 0;
		private Workstation workstation;

		public WorkstationsDataSource() {
			this.iterator = workstations.iterator();
		}

		@Override
		public boolean next() throws JRException {
			if (!iterator.hasNext()) return false;
			workstation = iterator.next();
			// The counter goes up after each advance, so the first row gets 1, the second 2, and
			// so on.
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
			} else {
				// Only type, id and orderNumber are mapped; any other field name the subreport
				// asks for stops the fill.
				throw new RuntimeException("Should not happen");
			}
		}

		@Override
		public void moveFirst() throws JRException {
			// Rewinding resets both the iterator and the counter, so a refilled subreport numbers
			// from 1 again.
			iterator = workstations.iterator();
			counter = 0;
		}
	}

	/**
	 * Supplies the numberings subreport with one row per workstation, each giving sample invoice
	 * numbers built from the business unit code, the workstation prefix and a sequence value.
	 */
	class NumberingsDataSource implements JRRewindableDataSource {
		private Iterator<Workstation> iterator;
		private Workstation workstation;

		public NumberingsDataSource() {
			this.iterator = workstations.iterator();
		}

		@Override
		public boolean next() throws JRException {
			if (!iterator.hasNext()) return false;
			workstation = iterator.next();
			return true;
		}

		@Override
		public Object getFieldValue(JRField jrField) throws JRException {
			// Recomputed on every field request, though it is the same for all five fields of a
			// row.
			String workstationsPrefix = String.valueOf(workstation.getNumberPrefix());
			if ("id".equals(jrField.getName())) {
				return workstationsPrefix;
			} else if ("firstNumber".equals(jrField.getName())) {
				return generateNumber(workstationsPrefix, "1");
			} else if ("secondNumber".equals(jrField.getName())) {
				return generateNumber(workstationsPrefix, "2");
			} else if ("thirdNumber".equals(jrField.getName())) {
				return generateNumber(workstationsPrefix, "3");
			} else if ("nNumber".equals(jrField.getName())) {
				return generateNumber(workstationsPrefix, "n");
			} else {
				throw new RuntimeException("Should not happen");
			}
		}

		@NotNull
		private String generateNumber(String workstationsPrefix, String number) {
			// For example, unit code PP1 and prefix 2 give PP1-2-1, PP1-2-2, PP1-2-3 and PP1-2-n.
			return unitSettings.getFiscalizationBusinessUnitCode() + "-" + workstationsPrefix + "-" + number;
		}

		@Override
		public void moveFirst() throws JRException {
			// Only the iterator needs resetting, because this source keeps no counter.
			iterator = workstations.iterator();
		}
	}
}
