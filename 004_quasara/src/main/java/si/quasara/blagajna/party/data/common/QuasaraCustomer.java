/*
 * Persists one party's customer role for the point-of-sale software: its deployment facts, its
 * owned maintenance contracts and workstations, and read-only values that Hibernate fills from SQL
 * subqueries when the entity loads. Each subquery that needs several columns returns them as one
 * comma-joined string, which getLastQuotation, getLastInvoice and getLastCreditNote split back
 * into the nested summary classes. Most derived getters go through getLastMaintenanceContract,
 * which scans the eagerly loaded contract set on every call. The related-organization getters read
 * the wrapped Party's parent units. getIsBuyingThermalPaper is the only method that opens a
 * database session of its own.
 */
package si.quasara.blagajna.party.data.common;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Formula;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.PartyRoleTypeManager;
import si.quasara.blagajna.party.data.common.address.ElectronicAddress;
import si.quasara.blagajna.party.data.common.address.ElectronicAddressType;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.Version;
import si.quasara.common.data.DateInterval;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.I18n;
import si.quasara.common.i18n.I18nName;
import si.quasara.common.i18n.I18nNamePlural;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

/**
 * Blagajna stranka
 */
@Entity
@I18nNamePlural("Quasara customers")
public class QuasaraCustomer extends PartyRole {

	/**
	 * Shared by every instance through parseDate. SimpleDateFormat keeps mutable parsing state, so
	 * parseDate synchronizes on this object.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Look-back in years for getIsBuyingThermalPaper, passed to DateUtils.addYears as a negative
	 * offset.
	 */
	public static final int THERM_PAPER_BUYING_CHECK_PERIOD = 2;

	/**
	 * Non-optional column. New instances start at WHOLE_YEAR, so a customer built in code never
	 * persists a null here.
	 */
	@Basic(optional = false)
	@Enumerated(EnumType.STRING)
	@I18nName("Operating period")
	private OperatingPeriod operatingPeriod = OperatingPeriod.WHOLE_YEAR;

	/**
	 * Like the other EnumType.STRING fields, this stores the constant's name, so renaming an enum
	 * constant would leave existing rows that no longer map to a value.
	 */
	@Enumerated(EnumType.STRING)
	@I18nName("Program in use")
	private ProgramInUse programInUse;

	@Enumerated(EnumType.STRING)
	@I18nName("Previous software")
	private ProgramInUse  previousSoftware;

	@Enumerated(EnumType.STRING)
	@I18nName("Branch")
	private Branch branch;

	@Temporal(TemporalType.DATE)
	@I18nName("Installation date")
	private Date installationDate;

	@Temporal(TemporalType.DATE)
	@I18nName("End of use")
	private Date endOfUse;

	@Temporal(TemporalType.DATE)
	@I18nName("Initiator to")
	private Date initiatorTo;

	@Temporal(TemporalType.DATE)
	@I18nName("Manager report from")
	private Date managerReportEnabledFrom;

	@Temporal(TemporalType.DATE)
	@I18nName("Manager report to")
	private Date managerReportEnabledTo;

	@ManyToOne
	private User initiator;

	@Basic
	@I18nName("Is ownership")
	private boolean isOwnership;

	@Basic
	@I18nName("Workstations")
	private int numberOfWorkstations;

	@Basic
	@I18nName("Offices")
	private int numberOfOffices;

	@Basic
	@I18nName("Servers")
	private int numberOfServers;

	@Basic
	@I18nName("Ordermans")
	private int numberOfOrdermans;

	@Basic
	@I18nName("AndroidPos")
	private int numberOfAndroidPos;

	@Basic
	@I18nName("SimPos")
	private int numberOfSimPos;

	@Basic
	@I18nName("Connector units")
	private int numberOfConnectorUnits;

	@Basic
	@I18nName("Specialities")
	private int numberOfSpecialities;

	@Basic
	@I18nName("Rooms")
	private int numberOfRooms;

	@Basic
	@I18nName("Number of licences alter timestamp")
	private Date numberOfLicencesAlterTimestamp;

	@Basic
	@I18nName("Description")
	private String description;
	
	@Basic
	@I18nName("Can upgrade to 3.0")
	private boolean canUpgradeTo30;
	
	@Basic
	@I18nName("Has Moneta")
	private boolean hasMoneta = false;

	@Basic
	@I18nName("Is fiscal version enabled")
	private boolean isFiscalVersionEnabled;

	/**
	 * Owned collection. CascadeType.ALL together with DELETE_ORPHAN means that saving the customer
	 * saves its contracts, and removing a contract from this set deletes its row. The non-null
	 * join column ties each contract row to exactly one customer. Eager loading is what lets the
	 * contract getters below iterate without a session.
	 */
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	@BatchSize(size = 1000)
	@JoinColumn(name = "quasara_customer_id", nullable = false)
	@Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
	@I18nName("Maintenance contracts")
	private Set<MaintenanceContract> maintenanceContracts = new HashSet<MaintenanceContract>();

	/**
	 * Mapped the same way as maintenanceContracts. Removing a workstation from the set deletes it,
	 * and the version and operating-system getters iterate this set directly.
	 */
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	@BatchSize(size = 1000)
	@JoinColumn(name = "quasara_customer_id", nullable = false)
	@Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
	@I18nName("Customer workstations")
	private Set<CustomerWorkstation> customerWorkstations = new HashSet<CustomerWorkstation>();

	@Enumerated(EnumType.STRING)
	@I18nName("Customer owner")
	private CustomerOwner customerOwner;

	@Enumerated(EnumType.STRING)
	@I18nName("Serviced by")
	private CustomerOwner servicedBy;

	@Enumerated(EnumType.STRING)
	@I18nName("PSQL version")
	private PostgresqlVersion postgresqlVersion;

	@Basic
	@I18nName("Additional description 1")
	private String additionalDescription1;

	@Basic
	@I18nName("Additional description 2")
	private String additionalDescription2;

	@ManyToOne
	private User debtCollector;

	/**
	 * Read-only value computed on load as "id,number,timestamp,paid,gross" for the newest
	 * non-cancelled quotation of this party. A quotation qualifies when an order line's product
	 * name or the quotation description matches one of the keyword patterns. The bare party_id
	 * refers to this role's own column. COALESCE makes the paid part 0 when there are no payments,
	 * which keeps five fields for getLastQuotation. LIMIT 1 leaves a single row even when several
	 * order lines match.
	 */
	@Formula("(SELECT q.id||','||q.number||','||q.document_timestamp||','||" +
			"(SELECT COALESCE(SUM(pay.money_paid_in_order_currency_amount), 0) " +
			"FROM payments pay WHERE pay.order_id = o.id)" +
			"||','||q.gross_total_amount " +
			"FROM quotations q " +
			"JOIN orders o ON o.id = q.order_id " +
			"LEFT JOIN order_lines ol ON (ol.order_id = q.order_id AND " +
			"(lower(ol.product_name) LIKE '%vzdr%' OR lower(ol.product_name) " +
			"LIKE '%najem%' OR lower(ol.product_name) LIKE '%najam%' OR lower(ol.product_name) " +
			"LIKE '%odr%')) " +
			"WHERE (o.delivery_receiver_party_id = party_id OR o.purchaser_party_id = party_id) AND " +
			"o.discriminator='S' AND q.cancelled = 'FALSE' " +
			"AND (ol.id IS NOT NULL OR lower(q.description) " +
			"LIKE '%vzdr%' OR lower(q.description) " +
			"LIKE '%najem%' OR lower(q.description) LIKE '%najam%' OR lower(q.description) " +
			"LIKE '%odr%') " +
			"ORDER BY q.document_timestamp DESC, q.id DESC " +
			"LIMIT 1)")
	private String lastQuotationString;

	@Formula("(SELECT i.id||','||i.number||','||o_i.status||','||o_i.comment " +
			"FROM invoices i " +
			"JOIN orders o_i ON o_i.id = i.order_id " +
			"LEFT JOIN order_lines ol_i ON (ol_i.order_id= i.order_id AND " +
			"(lower(ol_i.product_name) LIKE '%vzdr%' OR " +
			"lower(ol_i.product_name) LIKE '%najem%' OR lower(ol_i.product_name) LIKE '%najam%' OR " +
			"lower(ol_i.product_name) LIKE '%odr%'))" +
			"WHERE (o_i.delivery_receiver_party_id = party_id OR o_i.purchaser_party_id = party_id) AND " +
			"o_i.discriminator='S' AND i.cancelled = 'FALSE' AND (lower(o_i.comment) " +
			"LIKE lower('%vzdr%') OR " +
			"lower(o_i.comment) LIKE lower('%najem%') OR lower(o_i.comment) LIKE lower('%provizij%')) " +
			"AND (lower(o_i.comment) NOT LIKE lower('%vikend%') AND " +
			"lower(o_i.comment) NOT LIKE lower('%kratkotrajni%')) " +
			"ORDER BY i.document_timestamp DESC, i.id DESC LIMIT 1)")
	private String lastInvoiceString;

	/**
	 * Same columns and rules as lastInvoiceString, for the newest maintenance credit note.
	 */
	@Formula("(SELECT i.id||','||i.number||','||o_i.status||','||o_i.comment " +
			"FROM invoices i " +
			"JOIN orders o_i ON o_i.id = i.order_id " +
			"WHERE (o_i.delivery_receiver_party_id = party_id OR o_i.purchaser_party_id = party_id) AND " +
			"o_i.discriminator='S' AND i.cancelled = 'FALSE' AND i.is_credit_note AND (lower(o_i.comment) " +
			"LIKE lower('%vzdr%') OR " +
			"lower(o_i.comment) LIKE lower('%najem%') OR lower(o_i.comment) LIKE lower('%provizij%')) " +
			"ORDER BY i.document_timestamp DESC, i.id DESC LIMIT 1)")
	private String lastCreditNoteString;

	/**
	 * Timestamp of the newest payment on any order whose purchaser or delivery receiver summary
	 * resolves, through party_summaries and parties, to a party role whose id equals this entity's
	 * id. A null value means there are no such payments, and getDaysFromLastPayment then returns
	 * 0.
	 */
	@Formula("(SELECT pay.timestamp " +
			"FROM payments pay " +
			"JOIN orders o ON o.id = pay.order_id " +
			"LEFT JOIN party_summaries ps ON (ps.id = o.delivery_receiver_id OR " +
			"ps.id = o.purchaser_id) " +
			"LEFT JOIN parties p ON p.id = ps.party_id " +
			"LEFT JOIN party_roles pr ON pr.party_id = p.id " +
			"WHERE pr.id = id " +
			"ORDER BY pay.timestamp DESC " +
			"LIMIT 1)")
	private Date lastPaymentDate;

	/**
	 * Applies the same joins and ordering as lastPaymentDate, so it gives the amount of that same
	 * newest payment. getLastPaymentAmount wraps it in Money.
	 */
	@Formula("(SELECT pay.money_received_or_paid_amount " +
			"FROM payments pay " +
			"JOIN orders o ON o.id = pay.order_id " +
			"LEFT JOIN party_summaries ps ON (ps.id = o.delivery_receiver_id OR ps.id = o.purchaser_id) " +
			"LEFT JOIN parties p ON p.id = ps.party_id " +
			"LEFT JOIN party_roles pr ON pr.party_id = p.id " +
			"WHERE pr.id = id " +
			"ORDER BY pay.timestamp DESC " +
			"LIMIT 1)")
	private BigDecimal moneyReceivedOrPaidAmount;

	/**
	 * Picks the contract with the latest to_date, with ties going to the highest id.
	 * getLastMaintenanceContract instead ranks contracts by the from date of their validity
	 * interval.
	 */
	@Formula("(SELECT mc.id FROM maintenance_contracts mc" +
			" WHERE mc.quasara_customer_id = id ORDER BY mc.to_date DESC, mc.id DESC LIMIT 1)")
	private Long lastContractId;

	/**
	 * Filled from the certificate store for display; not persisted.
	 */
	private transient Date fursCertificateValidTo;

	/**
	 * Kept only in memory, like fursCertificateValidTo: JPA does not persist a Java transient
	 * field, so the value is lost on reload.
	 */
	private transient Date lastReportedCertificateDate;

	/**
	 * No-argument constructor used by JPA to instantiate the entity when it loads rows.
	 */
	public QuasaraCustomer() {
	}

	/**
	 * Binds the given party under the role type obtained from the PartyRoleTypeManager singleton.
	 */
	public QuasaraCustomer(Party party) {
		super(PartyRoleTypeManager.getInstance().getQuasaraStrankaPartyRoleType(), party);
	}

	public OperatingPeriod getOperatingPeriod() {
		return operatingPeriod;
	}

	public void setOperatingPeriod(OperatingPeriod operatingPeriod) {
		this.operatingPeriod = operatingPeriod;
	}

	public ProgramInUse getProgramInUse() {
		return programInUse;
	}

	public void setProgramInUse(ProgramInUse programInUse) {
		this.programInUse = programInUse;
	}

	public ProgramInUse getPreviousSoftware() {
		return previousSoftware;
	}

	public void setPreviousSoftware(ProgramInUse previousSoftware) {
		this.previousSoftware = previousSoftware;
	}

	public Branch getBranch() {
		return branch;
	}

	public void setBranch(Branch branch) {
		this.branch = branch;
	}

	public Date getInstallationDate() {
		return installationDate;
	}

	public void setInstallationDate(Date installationDate) {
		this.installationDate = installationDate;
	}

	public boolean isOwnership() {
		return isOwnership;
	}

	public void setOwnership(boolean ownership) {
		isOwnership = ownership;
	}

	public int getNumberOfWorkstations() {
		return numberOfWorkstations;
	}

	public void setNumberOfWorkstations(int numberOfWorkstations) {
		this.numberOfWorkstations = numberOfWorkstations;
	}

	public int getNumberOfOffices() {
		return numberOfOffices;
	}

	public void setNumberOfOffices(int numberOfOffices) {
		this.numberOfOffices = numberOfOffices;
	}

	public int getNumberOfServers() {
		return numberOfServers;
	}

	public void setNumberOfServers(int numberOfServers) {
		this.numberOfServers = numberOfServers;
	}

	public int getNumberOfOrdermans() {
		return numberOfOrdermans;
	}

	public void setNumberOfOrdermans(int numberOfOrdermans) {
		this.numberOfOrdermans = numberOfOrdermans;
	}

	public int getNumberOfAndroidPos() {
		return numberOfAndroidPos;
	}

	public void setNumberOfAndroidPos(int numberOfAndroidPos) {
		this.numberOfAndroidPos = numberOfAndroidPos;
	}

	public int getNumberOfSimPos() {
		return numberOfSimPos;
	}

	public void setNumberOfSimPos(int numberOfSimPos) {
		this.numberOfSimPos = numberOfSimPos;
	}

	public int getNumberOfConnectorUnits() {
		return numberOfConnectorUnits;
	}

	public void setNumberOfConnectorUnits(int numberOfConnectorUnits) {
		this.numberOfConnectorUnits = numberOfConnectorUnits;
	}

	public int getNumberOfSpecialities() {
		return numberOfSpecialities;
	}

	public void setNumberOfSpecialities(int numberOfSpecialities) {
		this.numberOfSpecialities = numberOfSpecialities;
	}

	public int getNumberOfRooms() {
		return numberOfRooms;
	}

	public void setNumberOfRooms(int numberOfRooms) {
		this.numberOfRooms = numberOfRooms;
	}

	public void setNumberOfLicencesAlterTimestamp(Date numberOfLicencesAlterTimestamp) {
		this.numberOfLicencesAlterTimestamp = numberOfLicencesAlterTimestamp;
	}

	public boolean isHasMoneta() {
		return hasMoneta;
	}
	
	public void setHasMoneta(boolean hasMoneta) {
		this.hasMoneta = hasMoneta;
	}
	
	public Date getNumberOfLicencesAlterTimestamp() {
		return numberOfLicencesAlterTimestamp;
	}

	public Set<MaintenanceContract> getMaintenanceContracts() {
		return maintenanceContracts;
	}

	/**
	 * True when one of the maintenance contracts is valid today.
	 */
	public boolean getHasValidContract() {
		// Checks every contract rather than only the latest one. This differs from
		// isValidContract, which asks only getLastMaintenanceContract. Contracts without a
		// validity interval are skipped.
		Date today = DateUtils.today();
		for (MaintenanceContract contract : maintenanceContracts) {
			if (contract.getValidityDateInterval() != null && contract.getValidityDateInterval().contains(today)) {
				return true;
			}
		}
		return false;
	}

	public Set<CustomerWorkstation> getCustomerWorkstations() {
		return customerWorkstations;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isCanUpgradeTo30() {
		return canUpgradeTo30;
	}

	public void setCanUpgradeTo30(boolean canUpgradeTo20) {
		this.canUpgradeTo30 = canUpgradeTo20;
	}

	public CustomerOwner getCustomerOwner() {
		return customerOwner;
	}

	public void setCustomerOwner(CustomerOwner customerOwner) {
		this.customerOwner = customerOwner;
	}

	public CustomerOwner getServicedBy() {
		return servicedBy;
	}

	public void setServicedBy(CustomerOwner servicedBy) {
		this.servicedBy = servicedBy;
	}

	public boolean getIsFiscalVersionEnabled() {
		return isFiscalVersionEnabled;
	}

	public void setIsFiscalVersionEnabled(boolean isFiscalVersionEnabled) {
		this.isFiscalVersionEnabled = isFiscalVersionEnabled;
	}

	public String getAdditionalDescription1() {
		return additionalDescription1;
	}

	public void setAdditionalDescription1(String additionalDescription1) {
		this.additionalDescription1 = additionalDescription1;
	}

	public String getAdditionalDescription2() {
		return additionalDescription2;
	}

	public void setAdditionalDescription2(String additionalDescription2) {
		this.additionalDescription2 = additionalDescription2;
	}

	public PostgresqlVersion getPostgresqlVersion() {
		return postgresqlVersion;
	}

	public void setPostgresqlVersion(PostgresqlVersion postgresqlVersion) {
		this.postgresqlVersion = postgresqlVersion;
	}

	public User getDebtCollector() {
		return debtCollector;
	}

	public void setDebtCollector(User debtCollector) {
		this.debtCollector = debtCollector;
	}

	/**
	 * @return Gets last maintenance contract type.
	 */
	public String getLastContractType() {
		// Returns null both when there is no contract and when the contract has no type. Otherwise
		// it returns the type's localized text.
		if (getLastMaintenanceContract() == null)
			return null;
		return getLastMaintenanceContract().getType() == null ? null : getLastMaintenanceContract().getType().toLocalizedString();
	}

	/**
	 * @return Gets last maintenance contract description.
	 */
	public String getLastContractDescription() {
		if (getLastMaintenanceContract() == null)
			return null;
		return getLastMaintenanceContract().getDescription() == null ? null : getLastMaintenanceContract().getDescription();
	}

	/**
	 * @return Gets last maintenance contract validity date interval.
	 */
	public DateInterval getContractValidity() {
		if (getLastMaintenanceContract() != null && getLastMaintenanceContract().getValidityDateInterval() != null)
			return getLastMaintenanceContract().getValidityDateInterval();
		return null;
	}

	/**
	 * @return Invoice date of the last maintenance contract.
	 */
	public Date getInvoiceDate() {
		// The invoice date is returned only when the last contract also has a validity interval. A
		// contract without an interval yields null even if it carries an invoice date.
		if (getLastMaintenanceContract() != null && getLastMaintenanceContract().getValidityDateInterval() != null)
			return getLastMaintenanceContract().getInvoiceDate();
		return null;
	}

	/**
	 * @return Number of days from last payment.
	 */
	public long getDaysFromLastPayment() {
		// A customer with no recorded payment reports 0 days, the same as one paid today.
		// Otherwise the count comes from DateUtils.getDaysDiff between the payment timestamp and
		// the current time.
		if (lastPaymentDate == null) {
			return 0;
		} else {
			return DateUtils.getDaysDiff(lastPaymentDate, new Date());
		}
	}

	/**
	 * @return Last payment amount.
	 */
	public Money getLastPaymentAmount() {
		// Null is passed through as null instead of being wrapped as a Money amount.
		if (moneyReceivedOrPaidAmount == null) {
			return null;
		}
		return new Money(moneyReceivedOrPaidAmount);
	}

	/**
	 * @return Gets last maintenance contract charging date interval.
	 */
	public DateInterval getChargingDateInterval() {
		if (getLastMaintenanceContract() != null && getLastMaintenanceContract().getChargingDateInterval() != null)
			return getLastMaintenanceContract().getChargingDateInterval();
		return null;
	}

	/**
	 * @return Gets last maintenance contract MaintenanceContractFrequency
	 */
	public MaintenanceContractFrequency getMaintenancePaymentFrequency() {
		if (getLastMaintenanceContract() == null)
			return null;
		else
			return getLastMaintenanceContract().getPaymentFrequency();
	}

	/**
	 * @return Returns last maintenance contract
	 */
	/**
	 * True when the last maintenance contract is paid once a year.
	 */
	public boolean isYearlyMaintenancePaymentFrequency() {
		// Three frequency constants count as yearly. Any other frequency, or no last contract,
		// gives false.
		MaintenanceContract contract = getLastMaintenanceContract();
		return contract != null && (contract.getPaymentFrequency() == MaintenanceContractFrequency.YEARLY
				|| contract.getPaymentFrequency() == MaintenanceContractFrequency.YEARLY_OTHER_COMPANY
				|| contract.getPaymentFrequency() == MaintenanceContractFrequency.YEARLY_COMPANY_WITH_MANY_ORG_UNITS);
	}

	/**
	 * The invoice comment for the maintenance of the given period.
	 */
	public String getMaintenancePaymentComment(DateTimeInterval interval) {
		// The interval must be non-null, because both of its dates are formatted in short-date
		// style and substituted into {0} and {1} of the localized template.
		return I18n.i18n("QuasaraCustomer.MaintenancePaymentComment", "Maintenance for the period {0} - {1}",
				I18n.i18n(interval.getFromDate(), DateFormatKey.SHORT_DATE), I18n.i18n(interval.getToDate(), DateFormatKey.SHORT_DATE));
	}

	public Date getFursCertificateValidTo() {
		return fursCertificateValidTo;
	}

	public void setFursCertificateValidTo(Date fursCertificateValidTo) {
		this.fursCertificateValidTo = fursCertificateValidTo;
	}

	public Date getLastReportedCertificateDate() {
		return lastReportedCertificateDate;
	}

	public void setLastReportedCertificateDate(Date lastReportedCertificateDate) {
		this.lastReportedCertificateDate = lastReportedCertificateDate;
	}

	/**
	 * Linear scan that keeps the contract with the greatest validity-interval from date. Contracts
	 * that lack an interval or a from date are ignored, and an empty or fully ignored set yields
	 * null. The first eligible contract seeds the maximum, so it always passes the comparison
	 * below.
	 */
	public MaintenanceContract getLastMaintenanceContract() {
		Date maxContractFromDate = null;
		MaintenanceContract lastMaintenanceContract = null;
		for (MaintenanceContract maintenanceContract : maintenanceContracts) {
			if (maintenanceContract.getValidityDateInterval() != null && maintenanceContract.getValidityDateInterval().getFromDate() != null) {
				if (maxContractFromDate == null) {
					maxContractFromDate = maintenanceContract.getValidityDateInterval().getFromDate();
				}
				// Only a strictly earlier from date is skipped, so on equal from dates the
				// contract met later in the set's iteration order wins. A HashSet does not define
				// that order.
				if (maintenanceContract.getValidityDateInterval().getFromDate() != null
						&& maintenanceContract.getValidityDateInterval().getFromDate().compareTo(maxContractFromDate) < 0)
					continue;
				maxContractFromDate = maintenanceContract.getValidityDateInterval().getFromDate();
				lastMaintenanceContract = maintenanceContract;
			}
		}
		return lastMaintenanceContract;
	}

	/**
	 * @return Gets last maintenance contract description.
	 */
	public String getMaintenanceContractDescription() {
		if (getLastMaintenanceContract() == null)
			return null;
		return getLastMaintenanceContract().getDescription();
	}

	/**
	 * @return Gets all program versions from workstations.
	 */
	public String getProgramVersionNumbers() {
		// Builds a comma-and-space separated list of the distinct version strings found on the
		// workstations. Because they come from a HashSet, their order is not fixed.
		Set<CustomerWorkstation> customerWorkstations = getCustomerWorkstations();
		Set<String> programVersions = addProgramVersions(customerWorkstations);
		return StringUtils.build(programVersions, ", ");
	}

	/**
	 * Builds program version numbers Set.
	 * @param customerWorkstations Set of customer workstations.
	 * @return Program version numbers Set.
	 */
	private Set<String> addProgramVersions(Set<CustomerWorkstation> customerWorkstations) {
		// The set drops duplicates, so ten workstations on the same version contribute that
		// version once.
		Set<String> programVersions = new HashSet<String>();
		for (CustomerWorkstation customerWorkstation : customerWorkstations) {
			programVersions.add(customerWorkstation.getProgramVersion());
		}
		return programVersions;
	}

	/**
	 * @return the highest program version from all the workstations.
	 */
	public Version getHighestProgramVersionNumber() {
		Set<CustomerWorkstation> customerWorkstations = getCustomerWorkstations();
		Version highestVersion = null;

		// Workstations with a null or empty version are skipped. If none remain, the method
		// returns null.
		for (CustomerWorkstation customerWorkstation : customerWorkstations) {
			String customerProgramVersion = customerWorkstation.getProgramVersion();
			if (customerProgramVersion == null || customerProgramVersion.isEmpty()) {
				continue;
			}

			// A single trailing dot is removed before parsing, so "3.1." is compared as "3.1".
			if (customerProgramVersion.endsWith(".")) {
				customerProgramVersion = customerProgramVersion.substring(0, customerProgramVersion.length() - 1);
			}

			// Each candidate is compared with isLessThan, and only a strictly higher version
			// replaces the current maximum.
			Version programVersion = new Version(customerProgramVersion, true);
			if (highestVersion == null || highestVersion.isLessThan(programVersion)) {
				highestVersion = programVersion;
			}
		}

		return highestVersion == null ? null : highestVersion;
	}

	public boolean getIsBuyingThermalPaper() {

		// The customer's own party is added to its related organizations, so purchases made
		// directly by this customer also count.
		Set<Party> relatedOrganizations = getParty().getRelatedOrganizations();
		relatedOrganizations.add(this.getParty());

		// Opens a new session just for this check and closes it in finally. This means the method
		// works on a detached entity but costs a query on every call.
		Session session = HibernateUtils.createSession();
		try {
			// Matches order lines whose product type or catalogue product id is in the same fixed
			// id list, that were created after the cutoff, and whose order was purchased by one of
			// the parties.
			Query query = session.createQuery("SELECT 1 "
				+ "FROM OrderLine ol "
				+ "JOIN ol.order o "
				+ "WHERE (ol.productType.id IN (920000, 9090000, 417000, 9900000, 7760000) OR ol.catalogProduct.id IN (920000, 9090000, 417000, 9900000, 7760000)) "
				+ "AND ol.createdTimestamp > :timePeriod "
				+ "AND o.purchaserParty IN (:parties) ");

			// The collection is bound as an IN list, so it must not be empty. Adding the own party
			// above guarantees at least one element.
			query.setParameterList("parties", relatedOrganizations);
			Date timePeriod = new Date();
			// The cutoff is now minus THERM_PAPER_BUYING_CHECK_PERIOD years, so with the value 2
			// the check covers lines created in the last two years.
			timePeriod = DateUtils.addYears(timePeriod, -THERM_PAPER_BUYING_CHECK_PERIOD);
			query.setTimestamp("timePeriod", timePeriod);

			// setMaxResults(1) keeps uniqueResult from throwing when several lines match. Any
			// returned row means true.
			return query.setMaxResults(1).uniqueResult() != null ? true : false;
		} finally { session.close(); }
	}

	public QuotationSummary getLastQuotation() {
		// The tokens are read in the formula's column order: id, document number, timestamp, paid
		// sum and gross total. The two amounts are built through Money's string constructor.
		if (lastQuotationString == null)
			return null;
		StringTokenizer tokenizer = new StringTokenizer(lastQuotationString, ",");
		try {
			return new QuotationSummary(Long.parseLong(tokenizer.nextToken()), DocumentNumber.parse(tokenizer.nextToken()),
					parseDate(tokenizer.nextToken()), new Money(tokenizer.nextToken()), new Money(tokenizer.nextToken()));
		} catch (ParseException e) {
			// A timestamp that cannot be parsed is rethrown unchecked, so callers of the getter do
			// not have to handle ParseException.
			throw new RuntimeException(e);
		}
	}

	private static Date parseDate(String text) throws ParseException {
		// DateFormat.parse reads only the leading yyyy-MM-dd part of the token, so a time of day
		// that follows it is ignored.
		synchronized (DATE_FORMAT) {
			return DATE_FORMAT.parse(text);
		}
	}

	public DocumentSummary getLastInvoice() {
		return toDocumentSummary(lastInvoiceString);
	}

	private static DocumentSummary toDocumentSummary(String documentString) {
		if (documentString == null)
			return null;
		// After the first three comma-split tokens, nextToken("") switches to an empty delimiter
		// set and returns the whole remainder, which still starts with the separating comma.
		// substring(1) then drops that comma. For example, "7,N,S,a, b" gives 7, N and S, and then
		// "a, b".
		StringTokenizer tokenizer = new StringTokenizer(documentString, ",");
		// the comment is the rest of the string, so it may contain commas itself
		return new DocumentSummary(Long.parseLong(tokenizer.nextToken()), DocumentNumber.parse(tokenizer.nextToken()),
				OrderStatus.valueOf(tokenizer.nextToken()), tokenizer.nextToken("").substring(1));
	}

	public DocumentSummary getLastCreditNote() {
		return toDocumentSummary(lastCreditNoteString);
	}

	/**
	 * Joins the names of the party's parent units with ", ". With no parent units the result is an
	 * empty string.
	 */
	public String getRelatedOrganizationsNames() {
		return buildRelatedPartiesString(getParty().getParentUnits());
	}

	/**
	 * Uses the same joining as getRelatedOrganizationsNames, but applied to the party's sub-units.
	 */
	public String getOrganizationUnits() {
		return buildRelatedPartiesString(getParty().getSubUnits());
	}

	/**
	 * A separator is added only once something has been appended, so there is never a leading ",
	 * ".
	 */
	private String buildRelatedPartiesString(List<Party> organizations) {
		StringBuilder sb = new StringBuilder();
		for (Party organization : organizations) {
			sb.append(sb.length() != 0 ? ", " : "").append(organization.getName());
		}
		return sb.toString();
	}

	/**
	 * Joins the addresses returned by the party's getParentsNewsListEmails with ", ", or returns
	 * an empty string when there are none.
	 */
	public String getRelatedOrganizationsEmails() {
		StringBuilder sb = new StringBuilder();
		for (ElectronicAddress mail : getParty().getParentsNewsListEmails()) {
			sb.append(sb.length() != 0 ? ", " : "").append(mail.getAddress());
		}
		return sb.toString();
	}

	public String getRelatedOrganizationAddressLine() {
		// Uses the first parent unit that has a main geographic address. Returns an empty string
		// when no parent unit has one. The zip-code and city getters below follow the same search.
		List<Party> organizations = getParty().getParentUnits();
		for (Party organization : organizations) {
			GeographicAddress mainGeographicAddress = organization.getMainGeographicAddress();
			if (mainGeographicAddress != null) {
				return mainGeographicAddress.getAddressLine();
			}
		}
		return "";
	}

	public String getRelatedOrganizationZipCode() {
		List<Party> organizations = getParty().getParentUnits();
		for (Party organization : organizations) {
			GeographicAddress mainGeographicAddress = organization.getMainGeographicAddress();
			if (mainGeographicAddress != null) {
				return mainGeographicAddress.getPost().getZipCode();
			}
		}
		return "";
	}

	public String getRelatedOrganizationCity() {
		List<Party> organizations = getParty().getParentUnits();
		for (Party organization : organizations) {
			GeographicAddress mainGeographicAddress = organization.getMainGeographicAddress();
			if (mainGeographicAddress != null) {
				return mainGeographicAddress.getPost().getCity();
			}
		}
		return "";
	}

	public String getRelatedOrganizationVatNumber() {
		// Only the first parent unit is consulted, and its VAT number is returned as is, even if
		// it is null. Without parent units the result is an empty string.
		List<Party> organizations = getParty().getParentUnits();
		for (Party organization : organizations) {
			return organization.getVatNumber();
		}
		return "";
	}

	public Date getEndOfUse() {
		return endOfUse;
	}

	public void setEndOfUse(Date endOfUse) {
		this.endOfUse = endOfUse;
	}

	public Date getInitiatorTo() {
		return initiatorTo;
	}

	public void setInitiatorTo(Date initiatorTo) {
		this.initiatorTo = initiatorTo;
	}

	public Date getManagerReportEnabledFrom() {
		return managerReportEnabledFrom;
	}

	public void setManagerReportEnabledFrom(Date managerReportEnabledFrom) {
		this.managerReportEnabledFrom = managerReportEnabledFrom;
	}

	public Date getManagerReportEnabledTo() {
		return managerReportEnabledTo;
	}

	/**
	 * Returns true if the customer has a valid maintenance contract.
	 * @return true or false
	 */
	public boolean isValidContract() {
		// Delegates to the newest contract by from date, so an older contract that is still valid
		// does not count here.
		MaintenanceContract lastMaintenanceContract = getLastMaintenanceContract();
		return lastMaintenanceContract != null ? lastMaintenanceContract.isValid() : false;
	}

	public String getOperatingSystems() {
		// Distinct operating systems joined with a bare comma, unlike the ", " used for program
		// versions.
		Set<String> systems = new HashSet<String>();
		for (CustomerWorkstation workstation : customerWorkstations) {
			systems.add(workstation.getOperatingSystem());
		}
		return StringUtils.build(systems, ",");
	}

	public void setManagerReportEnabledTo(Date managerReportEnabledTo) {
		this.managerReportEnabledTo = managerReportEnabledTo;
	}

	public String getEInvoiceMailRecipients() {
		List<Party> parentUnits = getParty().getParentUnits();
		// Invoice mail goes to the first parent unit when one exists and otherwise to the
		// customer's own party. Only one of them is ever used.
		Party relevantParty = parentUnits.isEmpty() ? getParty() : parentUnits.get(0);

		List<String> emailAddresses = new ArrayList<String>();
		Set<ElectronicAddress> electronicAddresses = relevantParty.getElectronicAddresses();
		// Keeps only the external and internal invoice e-mail types and skips every other kind of
		// address.
		for (ElectronicAddress electronicAddress : electronicAddresses) {
			if (electronicAddress.getType() != ElectronicAddressType.INVOICE_EMAIL_EXTERNAL &&
					electronicAddress.getType() != ElectronicAddressType.INVOICE_EMAIL_INTERNAL) {
				continue;
			}
			emailAddresses.add(electronicAddress.getAddress());
		}

		// With no matching address the result is an empty string instead of whatever
		// StringUtils.build would produce for an empty list.
		return emailAddresses.isEmpty() ? "" : StringUtils.build(emailAddresses, ", ");
	}

	public User getInitiator() {
		return initiator;
	}

	public void setInitiator(User initiator) {
		this.initiator = initiator;
	}

	/**
	 * Immutable value holding one document row decoded from a formula string.
	 */
	public static class DocumentSummary {
		private long id;
		private DocumentNumber number;
		private OrderStatus status;
		private String comment;

		public DocumentSummary(long id, DocumentNumber number, OrderStatus status, String comment) {
			this.id = id;
			this.number = number;
			this.status = status;
			this.comment = comment;
		}

		public long getId() {
			return id;
		}

		public DocumentNumber getNumber() {
			return number;
		}

		public OrderStatus getStatus() {
			return status;
		}

		public String getComment() {
			return comment;
		}
	}

	/**
	 * Reuses the id and number of DocumentSummary and adds the quotation's date, total paid and
	 * gross total.
	 */
	public static class QuotationSummary extends DocumentSummary {

		private Date date;
		private Money totalPaid;
		private Money grossTotal;

		public QuotationSummary(long id, DocumentNumber number, Date date, Money totalPaid, Money grossTotal) {
			// Quotations have no order status or comment in their formula string, so these fields
			// are fixed to null and an empty string.
			super(id, number, null, "");
			this.date = date;
			this.totalPaid = totalPaid;
			this.grossTotal = grossTotal;
		}

		public Date getDate() {
			return date;
		}

		public Money getTotalPaid() {
			return totalPaid;
		}

		public Money getGrossTotal() {
			return grossTotal;
		}
	}

}
