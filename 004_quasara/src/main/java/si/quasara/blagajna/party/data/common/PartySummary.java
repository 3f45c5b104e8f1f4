/*
 * Stores a party together with a copy of its name, address fields, VAT number, VAT liability and
 * comment. The create overloads all chain into one that fills missing values from the party. It
 * then asks PartySummaryDAO for an existing summary with the same values and reuses it, storing a
 * new one only when none is found. The lookup uses the party's session while that session is open,
 * and otherwise a short-lived session that it closes itself. The other methods format the snapshot
 * as text, compare two summaries field by field, reload a summary without an open session, and
 * read discount and payer data through the party.
 */
package si.quasara.blagajna.party.data.common;

import javax.persistence.Basic;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.dao.PartySummaryDAO;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressFields;
import si.quasara.common.data.NamedEntity;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.Localized;
import si.quasara.common.util.StringUtils;

@Entity
public class PartySummary extends NamedEntity implements Localized {

	@Id
	@GeneratedValue(generator = "mggenerator")
	private Long id;

	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	private Party party;

	/**
	 * Embedded, so the address is held as column values in this entity's own row rather than as a
	 * link to a GeographicAddress.
	 */
	@Embedded
	private GeographicAddressFields geographicAddress;

	@Basic
	private String vatNumber;

	@Basic
	private Boolean vatLiable;

	@Basic
	private String comment;

	/**
	 * This constructor gives an empty address object, while the private one keeps whatever address
	 * it receives, null included.
	 */
	protected PartySummary() {
		geographicAddress = new GeographicAddressFields();
	}

	private PartySummary(Party party, GeographicAddressFields address, String name, String vatNumber, Boolean vatLiable, String comment) {
		super(name, false);
		this.party = party;
		this.geographicAddress = address;
		this.vatNumber = vatNumber;
		this.vatLiable = vatLiable;
		this.comment = comment;
	}

	@NotNull
	public Party getParty() {
		return party;
	}

	public GeographicAddressFields getGeographicAddress() {
		return geographicAddress;
	}

	public void setGeographicAddress(GeographicAddressFields geographicAddress) {
		this.geographicAddress = geographicAddress;
	}

	public String getVatNumber() {
		return vatNumber;
	}

	public void setVatNumber(String vatNumber) {
		this.vatNumber = vatNumber;
	}

	public Boolean isVatLiable() {
		return vatLiable;
	}

	public void setVatLiable(Boolean vatLiable) {
		this.vatLiable = vatLiable;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	@Override
	public String toString() {
		return super.toString()
				+ " party=\"" + getParty() + "\""
				+ " address=\"" + getGeographicAddress() + "\""
				+ (vatNumber == null ? "" : " vatNumber=\"" + vatNumber + "\"")
				+ (vatLiable == null ? "" : " vatLiable=\"" + vatLiable + "\"")
				+ (comment == null ? "" : " comment=\"" + comment + "\"");
	}

	public String getFormattedName() {
		// Newlines become spaces, so "North\nShop" gives "North Shop"; a null name stays null.
		return getName() == null ? null : getName().replaceAll("\n", " ");
	}

	public String toLocalizedString() {
		GeographicAddressFields address = getGeographicAddress();
		return getName() + (address == null ? "" : ", " + address.getFullAddress());
	}

	/**
	 * Passes every field of the given summary to the full create, so the result is a stored
	 * summary with matching fields, possibly the same row.
	 */
	public static PartySummary create(PartySummary partySummary) {
		return create(partySummary.getParty(), partySummary.getGeographicAddress(), partySummary.getName(), partySummary.getVatNumber(), partySummary.isVatLiable(), partySummary.getComment());
	}

	/**
	 * Uses the party's default address fields, or a null address when the party has none.
	 */
	public static PartySummary create(Party party) {
		GeographicAddress address = party.getDefaultAddress();
		return create(party, address == null ? null : address.getFields());
	}

	public static PartySummary create(Party party, GeographicAddressFields address) {
		return create(party, address, null);
	}

	/**
	 * Here VAT liability is read from the party straight away, while the four-argument form passes
	 * null and lets the full create fill it in; both end with the party's value.
	 */
	public static PartySummary create(Party party, GeographicAddressFields address, String name) {
		return create(party, address, name, party.getVatNumber(), party.isVatLiable());
	}

	public static PartySummary create(Party party, GeographicAddressFields address, String name, String vatNumber) {
		return create(party, address, name, vatNumber, null);
	}

	public static PartySummary create(Party party, GeographicAddressFields address, String name, String vatNumber, Boolean vatLiable) {
		return create(party, address, name, vatNumber, vatLiable, null);
	}

	/**
	 * Null for name, VAT number or VAT liability means "use the party's value". Address and
	 * comment stay null when passed as null.
	 */
	public static PartySummary create(Party party, GeographicAddressFields address, String name, String vatNumber, Boolean vatLiable, String comment) {
		if (party == null) {
			throw new NullPointerException("party should not be null!");
		}
		if (name == null) {
			name = party.getName();
		}
		if (vatNumber == null) {
			vatNumber = party.getVatNumber();
		}
		if (vatLiable == null) {
			vatLiable = party.isVatLiable();
		}
		// Reuse the party's own session while it is still open
		if (party.getSession() != null && party.getSession().isOpen()) {
			return create(party, address, name, vatNumber, vatLiable, comment, party.getSession());
		}

		// Otherwise a session is opened only for this lookup and closed in finally, even when the
		// lookup or the creation throws.
		Session session = HibernateUtils.createSession();
		try {
			return create(party, address, name, vatNumber, vatLiable, comment, session);
		}
		finally {
			session.close();
		}
	}

	private static PartySummary create(Party party, GeographicAddressFields address, String name, String vatNumber, Boolean vatLiable, String comment, Session session) {
		// Example: two calls with the same party, address, name, VAT data and comment return one
		// stored summary instead of two rows, as far as the DAO's find matches them; a differing
		// value leads to a new row.
		PartySummary partySummary = PartySummaryDAO.getInstance(session).find(party, address, name, vatNumber, vatLiable, comment);
		// createNewPartySummary stores the new summary in its own session and transaction,
		// separate from the lookup session.
		return partySummary == null ? createNewPartySummary(party, address, name, vatNumber, vatLiable, comment) : partySummary;
	}

	/**
	 * A summary without an open session is read again in a short-lived session, together with its
	 * party and the party's phone numbers, so that these can be read after the session is closed.
	 */
	public static PartySummary checkSession(PartySummary partySummary) {
		// A summary already attached to an open session is returned unchanged, without reloading.
		if (partySummary.getSession() != null && partySummary.getSession().isOpen()) {
			return partySummary;
		}
		Session session = HibernateUtils.createSession();
		try {
			PartySummary loadedPartySummary = HibernateUtils.loadInSession(session, partySummary);
			// The return value is discarded; only the loading done by this call is needed.
			loadedPartySummary.getParty().getPhoneNumbersString();
			return loadedPartySummary;
		}
		finally {
			session.close();
		}
	}

	/**
	 * Both arguments must be non-null unless they are the same reference. The party is compared
	 * with equals and the address with isEqualAs; the other fields use equals, where null matches
	 * only null.
	 */
	public static boolean areEqual(PartySummary partySummary1, PartySummary partySummary2) {
		if (partySummary1 == partySummary2) {
			return true;
		}

		if (partySummary1.getParty() != null ? !partySummary1.getParty().equals(partySummary2.party) : partySummary2.party != null) {
			return false;
		}
		if (partySummary1.getGeographicAddress() != null ? !partySummary1.getGeographicAddress().isEqualAs(partySummary2.geographicAddress) : partySummary2.geographicAddress != null) {
			return false;
		}
		if (partySummary1.getName() != null ? !partySummary1.getName().equals(partySummary2.getName()) : partySummary2.getName() != null) {
			return false;
		}
		if (partySummary1.getVatNumber() != null ? !partySummary1.getVatNumber().equals(partySummary2.vatNumber) : partySummary2.vatNumber != null) {
			return false;
		}
		if (partySummary1.isVatLiable() != null ? !partySummary1.isVatLiable().equals(partySummary2.vatLiable) : partySummary2.vatLiable != null) {
			return false;
		}
		return partySummary1.getComment() != null ? partySummary1.getComment().equals(partySummary2.comment) : partySummary2.comment == null;
	}

	/**
	 * The new row is committed in a separate session before returning, so it does not depend on
	 * any session the caller holds.
	 */
	private static PartySummary createNewPartySummary(Party party, GeographicAddressFields address, String name, String vatNumber, Boolean vatLiable, String comment) {
		PartySummary partySummary = new PartySummary(party, address, name, vatNumber, vatLiable, comment);

		Session session = HibernateUtils.createSession();
		try {
			Transaction tx = session.beginTransaction();
			session.save(partySummary);
			tx.commit();
		}
		finally {
			session.close();
		}
		return partySummary;
	}

	/**
	 * Gives the name, then a line break and getFullAddress(false, true); with a null address only
	 * the name remains.
	 */
	public String toMultiLineString() {
		StringBuilder sbuf = new StringBuilder();

		sbuf.append(getName());
		if (getGeographicAddress() != null) {
			sbuf.append("\n");
			sbuf.append(getGeographicAddress().getFullAddress(false, true));
		}

		return sbuf.toString();
	}

	/**
	 * A party without a customer has no discount, and getDiscount returns Discount.NO_DISCOUNT in
	 * that case.
	 */
	public boolean hasDiscount() {
		Customer customer = getParty().getCustomer();
		return customer != null && customer.hasDiscount();
	}

	public Discount getDiscount() {
		return getParty().getCustomer() == null ? Discount.NO_DISCOUNT : getParty().getCustomer().getDiscount();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * Same text as toLocalizedString, with line breaks converted to spaces.
	 */
	public String getNameAndAddressInSingleLine() {
		String nameAndAddress = getName() + (getGeographicAddress() == null ? "" : ", " + getGeographicAddress().getFullAddress());
		return StringUtils.convertNewLinesToSpaces(nameAndAddress);
	}

	/**
	 * When the organization-unit setting for payer relationships is on and the party has a payer,
	 * this returns a summary of the payer, found or created by create. Otherwise it returns this
	 * summary itself.
	 */
	public PartySummary getPurchaser() {
		return OrganizationUnitSettings.getInstance().isUsePayerPartyRelationship()
				&& getParty().getPayer() != null ? create(getParty().getPayer()) : this;
	}
}
