/*
 * Maps the shared persistent base of persons and organizations to one "parties" table, where a
 * one-character discriminator column tells the subclasses apart. The entity owns collections of
 * bank accounts, registered identifiers, addresses, phone numbers, roles, attachments and
 * summaries, and most lookups here walk those collections in memory. Relationships are kept in two
 * sets, one where the party is the client and one where it is the supplier, and a live union view
 * joins them for code that does not care about direction. Bank accounts and roles are soft-deleted
 * by a flag, so getters build filtered, unmodifiable copies instead of returning the raw sets.
 * Several methods open their own short-lived Hibernate session for a DAO query and close it in a
 * finally block. A nested static helper caches deployment-wide answers about the default party and
 * the current workstation for the life of the process.
 */
package si.quasara.blagajna.party.data.common;

import java.awt.event.ActionEvent;
import java.lang.reflect.Array;
import java.io.File;
import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Formula;
import org.hibernate.annotations.Index;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Table;
import org.hibernate.proxy.HibernateProxyHelper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.attachment.data.Attachment;
import si.quasara.blagajna.attachment.data.HasAttachments;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.CustomProperty;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitBusinessType;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.party.PartyUtils;
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.data.DebtSummary;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifier;
import si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifierType;
import si.quasara.blagajna.party.data.common.address.ElectronicAddress;
import si.quasara.blagajna.party.data.common.address.ElectronicAddressType;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.blagajna.party.data.common.address.PhoneNumber;
import si.quasara.blagajna.party.data.common.address.PhoneNumberType;
import si.quasara.blagajna.party.data.common.identifier.BankAccount;
import si.quasara.blagajna.party.data.organization.VatLiableType;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.OrganizationUnitGroup;
import si.quasara.blagajna.replication_daemon.ReplicationUtils;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.UserException;
import si.quasara.common.ValidationException;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.data.DateInterval;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.data.SoftDeletableCatalogEntity;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18nName;
import si.quasara.common.util.CycleBreaker;
import si.quasara.common.util.StringUtils;

/**
 Base class of Person and Organization
 */
@Entity
@Table(appliesTo = "parties", indexes = {@Index(name = "parties_code_index", columnNames = {"code"})})
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(
    name            = "discriminator",
    discriminatorType = DiscriminatorType.CHAR,
    columnDefinition  = "varchar(1)"
)
@DiscriminatorValue("X")
public abstract class Party extends SoftDeletableCatalogEntity implements HasAttachments {

    // Filled by the generator named "mggenerator" on save; checkCode passes it to the DAO so the
    // party's own row is left out of the code-taken check, and it is null before the first save.
    @Id @GeneratedValue(generator = "mggenerator")
    private Long id;

    // Held in a TreeSet, so BankAccount's natural ordering decides what counts as a duplicate: an
    // account that compares equal to one already present is not added. removeBankAccount only
    // flags accounts deleted, so they stay here and are hidden by getBankAccounts.
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @JoinColumn(name = "party_id")
    @Cascade(org.hibernate.annotations.CascadeType.SAVE_UPDATE) @Sort(type = SortType.NATURAL)
    private SortedSet<BankAccount> bankAccounts = new TreeSet<BankAccount>();

    // Kept in natural order, so getRegisteredIdentifier returns the first match in that order, and
    // getRegisteredIdentifiers(types) keeps that order in its LinkedHashSet result.
    @OneToMany(cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
    @JoinColumn(name = "party_id")
    @Cascade(org.hibernate.annotations.CascadeType.SAVE_UPDATE)
    @Sort(type = SortType.NATURAL)
    private SortedSet<RegisteredIdentifier> registeredIdentifiers = new TreeSet<RegisteredIdentifier>();

    // Relationships in which this party is the client; mappedBy makes
    // PartyRelationship.clientParty the owning side of the link. Every read in this class goes
    // through getClientRelationships, never this field directly.
    @OneToMany(mappedBy = "clientParty",
        cascade = { CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH })
    @Cascade(org.hibernate.annotations.CascadeType.SAVE_UPDATE)
    private Set<PartyRelationship> clientRelationships = new HashSet<PartyRelationship>();

    // Mirror of clientRelationships for relationships in which this party is the supplier; owned
    // by PartyRelationship.supplierParty and read only through getSupplierRelationships.
    @OneToMany(mappedBy = "supplierParty",
        cascade = { CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH })
    @Cascade(org.hibernate.annotations.CascadeType.SAVE_UPDATE)
    private Set<PartyRelationship> supplierRelationships = new HashSet<PartyRelationship>();

    // Raw role set, including roles soft-deleted by removeRole; getRoles filters them out, while
    // getUserEvenIfDeleted and the role-creating getters use this field directly.
    @OneToMany(mappedBy = "party", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @Cascade(org.hibernate.annotations.CascadeType.SAVE_UPDATE)
    private Set<PartyRole> roles = new HashSet<PartyRole>();

    // With Hibernate's DELETE_ORPHAN cascade, taking an address out of this set deletes its row at
    // flush, so removal from the set is a hard delete.
    @OneToMany(cascade = CascadeType.ALL)
    @JoinColumn(name = "party_id")
    @Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
    private Set<ElectronicAddress> electronicAddresses    = new HashSet<ElectronicAddress>();

    // BatchSize 20 lets Hibernate initialize the phone sets of up to 20 loaded parties in one
    // query. Orphan delete applies here too, so removing a number from the set removes its row.
    @OneToMany(cascade = CascadeType.ALL)
    @JoinColumn(name = "party_id")
    @Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
    @BatchSize(size = 20)
    private Set<PhoneNumber> phoneNumbers    = new HashSet<PhoneNumber>();

    // Same orphan-delete and batch-loading rules as phone numbers; removeExistingAddresses deletes
    // rows by removing entries through the set's iterator.
    @OneToMany(cascade = CascadeType.ALL)
    @JoinColumn(name = "party_id")
    @Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
    @BatchSize(size = 20)
    private Set<GeographicAddress> geographicAddresses = new HashSet<GeographicAddress>();

    // Inverse side of PartySummary.party; getAllPartySummaryIds queries the ids in the database
    // instead of loading this set.
    @OneToMany(mappedBy = "party", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    private Set<PartySummary> summaries = new HashSet<PartySummary>();

    // Inverse side of OrganizationUnitSettings.organizationUnit; getOrganizationUnitSettings
    // creates a row when this set is empty and always returns its first element.
    @OneToMany(mappedBy = "organizationUnit", fetch = FetchType.LAZY)
    private Set<OrganizationUnitSettings> organizationUnitSettingsSet = new HashSet<OrganizationUnitSettings>();

    // Has no initializer, so it stays null until Hibernate fills it; getInventories(boolean)
    // copies it into a list.
    @OneToMany(mappedBy = "organizationUnit")
    private Set<Inventory> inventories;

    // Photo handling finds its entry here by the fixed name "PHOTO.png"; the other attachments
    // pass through getAttachments untouched.
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @JoinColumn(name = "party_id")
    private Set<Attachment> attachments = new HashSet<Attachment>();

    // Written through setVatNumber, which strips a person's number to digits and upper-cases any
    // other party's number, so the fixed-number checks below depend on that stored form.
    @Basic @I18nName("Vat number")
    private String vatNumber;
    // Computed by the database on load from vat_number by removing every non-digit character (the
    // 'g' flag replaces all matches), for example "SI 12-34" gives "1234"; it is read-only and
    // getTaxNumber does not use it.
    @Formula("regexp_replace(vat_number, '[^[:digit:]]', '', 'g')")
    private String taxNumber;

    /** whether is currently operating */
    @Basic
    private boolean isOperating = true;

    /** when started operating */
    @Temporal(TemporalType.DATE) @I18nName("Operating from")
    private Date operatingFrom;

    /** when stopped operating */
    @Temporal(TemporalType.DATE) @I18nName("Operating to")
    private Date operatingTo;

    @Basic
    private String labelOnReceipt;

    @Basic
    private boolean foreignOperator;

    @Basic
    private boolean useFullNameAtRegisterUpdates;

    @Basic
    private String phoneNumbersSearchValue;

    @Basic
    private String registrationNumber;

    // Live view over the client and supplier sets, not a copy: reads and writes go straight to
    // them. The Java transient modifier keeps it out of persistence and serialization.
    private transient Set<PartyRelationship> relationships = new RelationshipsUnion();

    // Cached result of the DAO query made by getContractValidityDateInterval(); kept per instance,
    // and it can legitimately be null.
    private transient DateInterval cachedContractValidityDateInterval;
    // Separate flag so a null interval is cached too; without it every call with a null result
    // would open a new session and query again.
    private transient boolean cachedContractValidityDateIntervalInitialized;

    //----------------------------------------------------------------------------------------------------------------
    // constructors

    protected Party() {
        super();
    }

    public Party(String code, String name, String description) {
        super(code, name, description);
    }

    //----------------------------------------------------------------------------------------------------------------
    // getters for fields

    public Set<ElectronicAddress> getElectronicAddresses() {
        // Returns the live mapped set, so adding or removing here changes what is persisted, and
        // orphan delete removes rows for dropped entries.
        return electronicAddresses;
    }

    public Set<PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    // Returns the first match in HashSet iteration order, so with several numbers of one type
    // which one comes back is not fixed; null when none match. type must not be null because
    // equals is called on it.
    public PhoneNumber getPhoneNumber(PhoneNumberType type) {
        for (PhoneNumber phoneNumber : phoneNumbers) {
            if (type.equals(phoneNumber.getType())) {
                return phoneNumber;
            }
        }
        return null;
    }

    // Builds a new set on each call, so changing the result does not touch the party's numbers;
    // empty when none match.
    public Set<PhoneNumber> getPhoneNumbers(PhoneNumberType type) {
        Set<PhoneNumber> phoneNumbersSet = new HashSet<PhoneNumber>();
        for (PhoneNumber phoneNumber : phoneNumbers) {
            if (type.equals(phoneNumber.getType())) {
                phoneNumbersSet.add(phoneNumber);
            }
        }
        return phoneNumbersSet;
    }

    // First match in hash order, or null; getMainGeographicAddress and getDefaultAddress both rely
    // on this lookup.
    public GeographicAddress getGeographicAddress(GeographicAddressType type) {
        for (GeographicAddress address: geographicAddresses) {
            if (type.equals(address.getType())) {
                return address;
            }
        }
        return null;
    }

    public Set<GeographicAddress> getGeographicAddresses() {
        return geographicAddresses;
    }

    //----------------------------------------------------------------------------------------------------------------
    // getters for one-to-many associations

    public Set<PartyRelationship> getClientRelationships() {
        // Passes the field and both property names to the superclass helper; the union view,
        // getRelationships(direction) and findRelatedParties reach the client set only through
        // this getter.
        return getOneToManyBiDirAwareSet(clientRelationships, "clientRelationships", "clientParty");
    }

    public Set<PartyRelationship> getSupplierRelationships() {
        // Supplier-side counterpart of getClientRelationships, passing the field and the
        // "supplierParty" property name to the same helper.
        return getOneToManyBiDirAwareSet(supplierRelationships, "supplierRelationships", "supplierParty");
    }

    //----------------------------------------------------------------------------------------------------------------

    public void addBankAccount(BankAccount bankAccount) {
        // Plain TreeSet add, so an account comparing equal to an existing one is silently ignored,
        // including one that is already flagged deleted.
        bankAccounts.add(bankAccount);
    }

    public void addBankAccounts(List<BankAccount> bankAccounts) {
        for (BankAccount bankAccount : bankAccounts) {
            addBankAccount(bankAccount);
        }
    }

    // Soft delete: every element equal to the argument is flagged deleted and stays in the set, so
    // the flag is persisted and getBankAccounts hides it. A null argument returns silently even
    // though the parameter is marked @NotNull.
    public void removeBankAccount(@NotNull BankAccount bankAccount) {
        if (bankAccount == null) {
            return;
        }
        Iterator<BankAccount> bankAccountIterator = bankAccounts.iterator();
        while (bankAccountIterator.hasNext()) {
            BankAccount bankAccountCheck = bankAccountIterator.next();
            if (bankAccountCheck.equals(bankAccount)) {
                bankAccountCheck.setDeleted(true);
            }
        }
    }

    public void removeBankAccounts(List<BankAccount> bankAccounts) {
        for (BankAccount bankAccount : bankAccounts) {
            removeBankAccount(bankAccount);
        }
    }

    // Only takes the account out of the in-memory set; hardDeleteBankAccount adds the delete call
    // on the given session.
    public void hardRemoveBankAccount(BankAccount bankAccount) {
        bankAccounts.remove(bankAccount);
    }

    // Removes from the set first, then deletes the account through the given session, so both the
    // collection and the entity are dealt with in one call.
    public void hardDeleteBankAccount(Session session, BankAccount bankAccount) {
        hardRemoveBankAccount(bankAccount);
        bankAccount.delete(session);
    }

    // Non-deleted accounts of this party only, without the parent unit's accounts.
    public Set<BankAccount> getBankAccounts() {
        return getBankAccounts(false, false);
    }

    // The schema dropped the parties' custom properties (UpgradeTo4_0), so a party has none.
    public Set<CustomProperty> getCustomProperties() {
        return new HashSet<CustomProperty>();
    }

    // Never includes soft-deleted accounts; the flag only decides whether the parent unit's
    // accounts are added.
    public Set<BankAccount> getBankAccounts(boolean includeBankAccountsFromParentUnit) {
        return getBankAccounts(false, includeBankAccountsFromParentUnit);
    }

    /**
     @return bank accounts of this party, optionally together with those of the parent organization unit */
    private Set<BankAccount> getBankAccounts(boolean includeDeleted, boolean includeBankAccountsFromParentUnit) {
        // Copies the non-deleted accounts (all of them when includeDeleted is true), then adds the
        // parent unit's non-deleted accounts. Example: own {A, B deleted}, parent {C}; with the
        // parent flag the result is {A, C}. The result is unmodifiable, so callers must change
        // accounts through the add and remove methods.
        Set<BankAccount> set = new HashSet<BankAccount>();
        for (BankAccount bankAccount : bankAccounts) {
            if (!includeDeleted && bankAccount.isDeleted()) {
                continue;
            }
            set.add(bankAccount);
        }
        if (includeBankAccountsFromParentUnit) {
            Party parentOrgUnit = PartyUtils.findParentUnit(this);
            // Skips the merge when there is no parent or the parent is this party itself, so a
            // self-parent never feeds back its own accounts.
            if (parentOrgUnit != null && !parentOrgUnit.equals(this)) {
                for (BankAccount bankAccount : parentOrgUnit.getBankAccounts()) {
                    if (!set.contains(bankAccount)) {
                        set.add(bankAccount);
                    }
                }
            }
        }
        return Collections.unmodifiableSet(set);
    }

    // clear() also drops soft-deleted accounts, so afterwards the set holds only the given list.
    public void setBankAccounts(List<BankAccount> bankAccounts) {
        this.bankAccounts.clear();
        addBankAccounts(bankAccounts);
    }

    //----------------------------------------------------------------------------------------------------------------

    public Set<PartyRelationship> getRelationships() {
        // Returns the live union view: client relationships first, then supplier relationships.
        return relationships;
    }

    // SUPPLIER_TO_CLIENT walks relationships where this party is the supplier, so the related
    // party is the client; CLIENT_TO_SUPPLIER is the reverse, and EITHER walks both through the
    // union view.
    private Set<PartyRelationship> getRelationships(RelationshipDirection direction) {
        switch (direction) {
            case SUPPLIER_TO_CLIENT:
                return getSupplierRelationships();
            case CLIENT_TO_SUPPLIER:
                return getClientRelationships();
            case EITHER:
                return getRelationships();
            default:
                throw new IllegalArgumentException("Unknown RelationshipDirection " + direction);
        }
    }

    // Null or empty codes are not checked. Otherwise the check runs in its own session, excludes
    // this party's id, and throws a BusinessException tied to the "code" field; the finally block
    // closes the session even when the exception is thrown.
    protected void checkCode(String code) {
        if (code != null && code.length() > 0) {
            Session session = HibernateUtils.createSession();
            try {
                if (PartyDAO.getInstance(session).isCodeTaken(code, getId())) {
                    throw new BusinessException(I18n.i18n("Party.OrganizationBasics.CodeIsUsed",
                            "The entered code {0} is already assigned to some other organization/person!", code),
                            getClass(), "code");
                }
            } finally {
                session.close();
            }
        }
    }

    // Only non-deleted roles are checked, matched by the role type's id.
    public boolean hasRole(long partyRoleTypeId) {
        for (PartyRole partyRole : getRoles()) {
            if (partyRole.getType().getId() == partyRoleTypeId) {
                return true;
            }
        }
        return false;
    }

    public boolean hasRole(PartyRoleType partyRoleType) {
        return getRole(partyRoleType) != null;
    }

    // First non-deleted role whose type equals the argument, in hash order, or null.
    public PartyRole getRole(PartyRoleType partyRoleType) {
        for (PartyRole partyRole : getRoles()) {
            if (partyRole.getType().equals(partyRoleType)) {
                return partyRole;
            }
        }
        return null;
    }

    // Matches on the hardcoded kind of the role type, which the consignee and consigner checks
    // below use.
    public boolean hasRole(HardcodedPartyRoleType.HardcodedPartyRoleTypeType type) {
        for (PartyRole partyRole : getRoles()) {
            if (partyRole.getType().isHardcodedType(type)) {
                return true;
            }
        }
        return false;
    }

    public <ROLE extends PartyRole> ROLE getRole(Class<ROLE> roleClass) {
        return getRole(roleClass, false);
    }

    // isAssignableFrom also accepts subclasses of roleClass, so asking for a supertype returns
    // whichever matching role comes first in hash order; that check is also what makes the cast
    // hold.
    public <ROLE extends PartyRole> ROLE getRole(Class<ROLE> roleClass, boolean includeDeleted) {
        for (PartyRole partyRole : getRoles(includeDeleted)) {
            if (roleClass.isAssignableFrom(partyRole.getClass())) {
                return (ROLE)partyRole;
            }
        }
        return null;
    }

    // roleTypeName must not be null because equals is called on it; the comparison is
    // case-sensitive and exact.
    public boolean hasRole(String roleTypeName) {
        for (PartyRole partyRole : getRoles()) {
            if (roleTypeName.equals(partyRole.getType().getName())) {
                return true;
            }
        }
        return false;
    }

    public boolean isConsignee() {
        return hasRole(HardcodedPartyRoleType.HardcodedPartyRoleTypeType.CONSIGNEE);
    }

    public boolean isConsigner() {
        return hasRole(HardcodedPartyRoleType.HardcodedPartyRoleTypeType.CONSIGNER);
    }

    public Consignee getConsigneeRole() {
        return getRole(Consignee.class);
    }

    public ReverseRecipient getReverseRecipientRole() {
        return getReverseRecipientRole(false);
    }

    // Creates the role only when no non-deleted one exists, so a soft-deleted ReverseRecipient is
    // not revived and a new one is created instead. It is saved in the party's session before
    // being added to the raw roles set.
    public ReverseRecipient getReverseRecipientRole(boolean createRoleIfNecessary) {
        ReverseRecipient role = getRole(ReverseRecipient.class);
        if (role == null && createRoleIfNecessary) {
            role = new ReverseRecipient(this);
            role.save(getSession());
            roles.add(role);
        }
        return role;
    }

    public Lessee getLesseeRole() {
        return getLesseeRole(false);
    }

    // Same lazy creation as getReverseRecipientRole: a soft-deleted Lessee is not reused, and the
    // new role is saved in the party's session and then added to roles.
    public Lessee getLesseeRole(boolean createRoleIfNecessary) {
        Lessee role = getRole(Lessee.class);
        if (role == null && createRoleIfNecessary) {
            role = new Lessee(this);
            role.save(getSession());
            roles.add(role);
        }
        return role;
    }

    /** returns main email address for this party */
    public ElectronicAddress getMainEmail() {
        return findFirst(ElectronicAddressType.EMAIL);
    }

    // Matches on the address type's main type, so any type whose getMainType returns the requested
    // value counts; getElectronicAddress, by contrast, needs the exact type.
    private ElectronicAddress findFirst(ElectronicAddressType addressMainType) {
        for (ElectronicAddress electronicAddress : getElectronicAddresses()) {
            if (electronicAddress.getType().getMainType() == addressMainType) {
                return electronicAddress;
            }
        }
        return null;
    }

    /** returns main URL address for this party */
    public ElectronicAddress getMainURL() {
        return findFirst(ElectronicAddressType.URL);
    }

    // getDisplayName calls the name getters only when isPerson is true, so a person subclass must
    // override them, while an organization throws if they are called.
    public String getNickName() {
        throw new UnsupportedOperationException("getNickName() can only be called on Persons");
    }

    public String getFirstName() {
        throw new UnsupportedOperationException("getFirstName() can only be called on Persons");
    }

    public String getDisplayName() {
        // For a person this joins first and last name with a space (a null part prints as "null");
        // otherwise it uses the entity name.
        return isPerson() ? getFirstName() + " " + getLastName() : getName();
    }

    public boolean isOperating() {
        return isOperating;
    }

    public void setOperating(boolean operating) {
        isOperating = operating;
    }

    public Date getOperatingFrom() {
        return operatingFrom;
    }

    public void setOperatingFrom(Date operatingFrom) {
        this.operatingFrom = operatingFrom;
    }

    public Date getOperatingTo() {
        return operatingTo;
    }

    public void setOperatingTo(Date operatingTo) {
        this.operatingTo = operatingTo;
    }

    public String getLastName() {
        throw new UnsupportedOperationException("getLastName() can only be called on Persons");
    }

    // Delegates to PartyUtils; the meaning of the two flags lives there.
    public boolean hasMultipleOrganizationUnits() {
        return PartyUtils.hasMoreThanOneSubUnit(this, true, false);
    }

    public Set<Party> getOrganizationUnits() {
        return PartyUtils.findSubUnits(this, true, true);
    }

    public OrganizationUnitGroup getOrganizationUnitGroup() {
        // Goes through getOrganizationUnitSettings, so even this read can insert a settings row
        // when none exists yet.
        return getOrganizationUnitSettings().getOrganizationUnitGroup();
    }

    public boolean isDemoFiscalisationParty() {
        // Lists the number both with and without the two-letter prefix because setVatNumber keeps
        // the prefix for organizations but strips a person's number to digits.
        return "10090282".equals(getVatNumber()) || "SI10090282".equals(getVatNumber());
    }

    // Static and exact: it takes the number as an argument and matches only this single prefixed,
    // upper-case form.
    public static boolean isBizBoxDemoVatNumber(String vatNumber) {
        return "SI10630000".equals(vatNumber);
    }

    // This check and those that follow compare the stored VAT number exactly against fixed values;
    // where only the prefixed form is listed, a number stored as digits only (as for persons) does
    // not match.
    public boolean isBiljardnicaDirekt() {
        return "SI56063440".equals(getVatNumber());
    }

    public boolean isDoro() {
        return "SI18145183".equals(getVatNumber());
    }

    public boolean isKomunika() {
        return "SI51311879".equals(getVatNumber());
    }

    public boolean isKlub300() {
        return "SI81236697".equals(getVatNumber());
    }

    public boolean isRestreto() {
        return "SI85536725".equals(getVatNumber());
    }

    public boolean isGDA() {
        return "SI90957270".equals(getVatNumber());
    }

    public boolean isCasinoLarix() {
        return "SI86943855".equals(getVatNumber());
    }

    public boolean isCibo() {
        return "SI33082669".equals(getVatNumber());
    }

    public boolean isRudraSimha() {
        return "SI63951746".equals(getVatNumber());
    }

    public boolean isFerlinc() {
        // True when the stored VAT number equals any of the listed values; only one entry appears
        // without the prefix.
        return "SI58980415".equals(getVatNumber()) ||
               "SI34918345".equals(getVatNumber()) ||
               "SI66257581".equals(getVatNumber()) ||
               "SI26848376".equals(getVatNumber()) ||
               "SI88477002".equals(getVatNumber()) ||
               "SI86843125".equals(getVatNumber()) ||
               "SI61684589".equals(getVatNumber()) ||
               "SI94111154".equals(getVatNumber()) ||
               "SI77934776".equals(getVatNumber()) ||
               "SI15262022".equals(getVatNumber()) ||
               "SI34576410".equals(getVatNumber()) ||
               "SI14425840".equals(getVatNumber()) ||
               "SI96103558".equals(getVatNumber()) ||
               "SI51740745".equals(getVatNumber()) ||
               "SI96609150".equals(getVatNumber()) ||
               "40909727".equals(getVatNumber()) ||
               "SI80200672".equals(getVatNumber()) ||
               "SI28938496".equals(getVatNumber()) ||
               "SI28016904".equals(getVatNumber());
    }

    public boolean isDrKonekt() {
        return "SI95338489".equals(getVatNumber());
    }

    public boolean isRaspopovic() {
        return "SI14301326".equals(getVatNumber()) ||
               "SI82636257".equals(getVatNumber()) ||
               "SI68548427".equals(getVatNumber());
    }

    public boolean isReflex() {
        return "SI11915005".equals(getVatNumber()) ||
               "SI94458251".equals(getVatNumber());
    }

    public boolean isMNZ() {
        // Name-based checks like this one use an exact, case-sensitive comparison of the stored
        // name.
        return "Sample Ministry".equals(getName());
    }

    public boolean isDZ() {
        return "Sample Assembly Office".equals(getName());
    }

    public boolean isTiskarnaDZ() {
        // Collapses runs of spaces before an ignore-case comparison, so extra spaces or a
        // different letter case in the stored name still match.
        return "Sample Assembly, Print Shop".equalsIgnoreCase(StringUtils.removeMultispaces(getName()));
    }

    public boolean isRednaDejavnostDZ() {
        return "SAMPLE ASSEMBLY Regular Activity".equalsIgnoreCase(StringUtils.removeMultispaces(getName()));
    }

    public boolean isNjamko() {
        return "55806341".equals(getVatNumber()) ||
               "SI55806341".equals(getVatNumber()) ||
               "SI11915005".equals(getVatNumber());
    }

    public boolean isQuasara() {
        return "Vendor Company Ltd.".equals(getName()) ||
               "Vendor Short Ltd.".equals(getName());
    }

    public boolean isDetajlInCelota() {
        return "Sample Client Ltd.".equals(getName());
    }

    public boolean isLinSi() {
        return "68671083".equals(getVatNumber()) ||
               "SI68671083".equals(getVatNumber());
    }

    public boolean isImperio() {
        return "13002716".equals(getVatNumber()) ||
               "SI13002716".equals(getVatNumber());
    }

    public boolean isHilbi() {
        return "88986055".equals(getVatNumber()) ||
               "SI88986055".equals(getVatNumber());
    }

    public boolean isKamensek() {
        return "43804829".equals(getVatNumber()) ||
               "SI43804829".equals(getVatNumber());
    }

    public boolean isVivo() {
        return "56110910".equals(getVatNumber()) ||
               "SI56110910".equals(getVatNumber());
    }

    public boolean isManik() {
        return "80327907".equals(getVatNumber()) ||
               "SI80327907".equals(getVatNumber());
    }

    public boolean isDomelIgorMarin() {
        return "94550808".equals(getVatNumber()) ||
               "SI94550808".equals(getVatNumber());
    }

    public boolean isPinki() {
        return "83128590".equals(getVatNumber()) ||
               "SI83128590".equals(getVatNumber());
    }

    public boolean isPops() {
        return "68548427".equals(getVatNumber()) ||
               "SI68548427".equals(getVatNumber());
    }

    public boolean isPriBrvi() {
        return "14301326".equals(getVatNumber()) ||
               "SI14301326".equals(getVatNumber());
    }

    public boolean isTrcek() {
        return "83389199".equals(getVatNumber()) ||
               "SI83389199".equals(getVatNumber());
    }

    public boolean isReservoirDogs() {
        return "21561826".equals(getVatNumber()) ||
               "SI21561826".equals(getVatNumber());
    }

    public boolean isDulcis() {
        return "89892933".equals(getVatNumber()) ||
               "SI89892933".equals(getVatNumber());
    }

    public boolean isJurman() {
        return "53164628".equals(getVatNumber()) ||
               "SI53164628".equals(getVatNumber());
    }

    public boolean isPolycom() {
        return "90076362".equals(getVatNumber()) ||
               "SI90076362".equals(getVatNumber());
    }

    public boolean isBigas() {
        return "64997812".equals(getVatNumber()) ||
               "SI64997812".equals(getVatNumber());
    }

    public boolean isEtnoRestavracija() {
        return "74254600".equals(getVatNumber()) ||
               "SI74254600".equals(getVatNumber());
    }

    public boolean isMenzaADK() {
        return Mediator.getInstance().isMenzaADK();
    }

    // True when any one of three independent sources says so: the deployment flag from Mediator,
    // the vendor-name check, or the NonFiscalParties list.
    public boolean isNonFiscalParty() {
        return Mediator.getInstance().isMicropos() || isQuasara() || NonFiscalParties.isNonFiscal(this);
    }

    public boolean isCanChangeInvoiceWithRevision() {
        return isQuasara() || CanChangeInvoiceParties.isCanChangeInvoiceWithRevision(this);
    }

    public boolean isCanSeeAllProductTypes() {
        // Mixes fixed VAT numbers with the name-based, GDA and demo checks; any single match is
        // enough.
        return "42545897".equals(getVatNumber()) ||
               "SI42545897".equals(getVatNumber()) ||
               "SI94193622".equals(getVatNumber()) ||
               isMNZ() ||
               isGDA() ||
               "SI80156738".equals(getVatNumber()) ||
               "SI69057036".equals(getVatNumber()) ||
               isDemoFiscalisationParty();
    }

    public boolean isCanSetPurchasingPackagingName() {
        // Narrows isCanSeeAllProductTypes by excluding the GDA and demo parties.
        return isCanSeeAllProductTypes() && !isGDA() && !isDemoFiscalisationParty();
    }

    //noinspection NullableProblems
    @Nullable
    public Catalog getCatalog() {
        // Returns null when the settings have no organization unit group, which is why the method
        // is marked @Nullable.
        OrganizationUnitGroup orgUnitGroup = getOrganizationUnitGroup();
        return orgUnitGroup == null ? null : orgUnitGroup.getCatalog();
    }

    @NotNull
    public Catalog getCatalogOrThrowException() {
        // Throws a ValidationException naming this party when no catalog can be reached.
        Catalog catalog = getCatalog();
        if (catalog == null) {
            throw new ValidationException("Organizacijska enota " + getName() + " nima določene prodajne ponudbe!");
        }
        return catalog;
    }

    // Duplicate check is an exact string comparison, so formatting differences such as spaces
    // count as different numbers. number must not be null, and the new entry goes into the live
    // set so the cascade persists it.
    public void addPhoneNumberWhenNotYetAdded(String number) {
        for (PhoneNumber phoneNumber : getPhoneNumbers()) {
            if (number.equals(phoneNumber.getNumber())) {
                return;
            }
        }
        getPhoneNumbers().add(new PhoneNumber(number));
    }

    public ElectronicAddress getDefaultEmail() {
        // Prefers the exact WORK_EMAIL type and falls back to the exact EMAIL type; null when
        // neither exists.
        ElectronicAddress email = getElectronicAddress(ElectronicAddressType.WORK_EMAIL);
        if (email == null) {
            email = getElectronicAddress(ElectronicAddressType.EMAIL);
        }
        return email;
    }

    public ElectronicAddress getResponsiblePersonsEmailAddress() {
        // Null when no responsible-person relationship is found; otherwise that party's default
        // email, which can itself be null.
        Party responsiblePerson = getResponsiblePerson();
        return responsiblePerson != null ? responsiblePerson.getDefaultEmail() : null;
    }

    public String getResponsiblePersonsPhoneNumber() {
        Party responsiblePerson = getResponsiblePerson();
        return responsiblePerson != null ? responsiblePerson.getPhoneNumbersString() : null;
    }

    public Party getResponsiblePerson() {
        // Walks the union view, client side first, and returns the client party of the first
        // RESPONSIBLE_PERSON relationship whichever side this party is on. Unlike
        // findRelatedParties it does not look at active or deleted flags.
        for (PartyRelationship relationship : relationships) {
            if (relationship != null && relationship.getType() != null && relationship.getType().getType() == PartyRelationshipTypeType.RESPONSIBLE_PERSON)
                return relationship.getClientParty();
        }
        return null;
    }

    public List<ElectronicAddress> getParentsNewsListEmails() {
        // Declared final so the anonymous Runnable can capture it. getNewsListEmailAddress calls
        // back into this method, so a walk up the parent chain passes through
        // CycleBreaker.performWhenNoCycle at each level.
        final List<ElectronicAddress> mails = new ArrayList<ElectronicAddress>();
        CycleBreaker.performWhenNoCycle(this, new Runnable() {
            @Override
            public void run() {
                for (Party organization : getParentUnits()) {
                    ElectronicAddress email = organization.getNewsListEmailAddress();
                    if (email != null) {
                        mails.add(email);
                    }
                }
            }
        });
        return mails;
    }

    public ElectronicAddress getNewsListEmailAddress() {
        // Tries sources in a fixed order: mailing-list address, default email, responsible
        // person's email, then the first parent's address. Example: with no mailing-list or
        // default email but a responsible person who has a WORK_EMAIL, that address is returned
        // and the parents are never visited.
        ElectronicAddress email;
        email = getElectronicAddress(ElectronicAddressType.MAILING_LIST_EMAIL);
        if (email != null) {
            return email;
        }
        email = getDefaultEmail();
        if (email != null) {
            return email;
        }
        email = getResponsiblePersonsEmailAddress();
        if (email != null) {
            return email;
        }
        List<ElectronicAddress> parentsMails = getParentsNewsListEmails();
        if (!parentsMails.isEmpty()) {
            return parentsMails.get(0);
        }
        return null;
    }

    // Exact type match by identity, first in hash order; null when none matches.
    public ElectronicAddress getElectronicAddress(ElectronicAddressType type) {
        for (ElectronicAddress electronicAddress : getElectronicAddresses()) {
            if (electronicAddress.getType() == type) {
                return electronicAddress;
            }
        }
        return null;
    }

    public Set<RegisteredIdentifier> getRegisteredIdentifiers() {
        return registeredIdentifiers;
    }

    public Set<? extends RegisteredIdentifier> getRegisteredIdentifiers(RegisteredIdentifierType... types) {
        // Passing no types gives an empty result. The LinkedHashSet keeps the sorted order of
        // registeredIdentifiers, and the result is unmodifiable.
        Set<RegisteredIdentifierType> typesSet = new HashSet<RegisteredIdentifierType>(Arrays.asList(types));
        Set<RegisteredIdentifier> set = new LinkedHashSet<RegisteredIdentifier>();
        for (RegisteredIdentifier identifier : registeredIdentifiers) {
            if (typesSet.contains(identifier.getType()))
                set.add(identifier);
        }
        return Collections.unmodifiableSet(set);
    }

    // Unchecked cast to the caller's T, so a caller asking for the wrong subclass gets a
    // ClassCastException at the call site, not here; null when no identifier has the type.
    public <T extends RegisteredIdentifier> T getRegisteredIdentifier(RegisteredIdentifierType type) {
        for (RegisteredIdentifier registeredIdentifier : registeredIdentifiers) {
            if (registeredIdentifier.getType() == type)
                return (T) registeredIdentifier;
        }
        return null;
    }

    public boolean isAccounting() {
        // True for either vendor check or when the AccountingParties list includes this party.
        return isQuasara() || isQuasaraHrvatska() || AccountingParties.isAccounting(this);
    }

    public boolean isQuasaraHrvatska() {
        return Mediator.getInstance().isMicrogramHrvatska();
    }

    public boolean isInCroatia() {
        // Needs a main address whose country is Croatia; a missing address or country gives false.
        GeographicAddress address = getMainGeographicAddress();
        return address != null && address.getCountry() != null && address.getCountry() == Country.CROATIA;
    }

    public boolean isInSlovenia() {
        // Through checkCountry, a missing main address or missing country counts as a match.
        // Example: a party with no main address gives isInSlovenia true, isInAustria true and
        // isInCroatia false.
        return checkCountry(getMainGeographicAddress(), Country.SLOVENIA);
    }

    public boolean isInAustria() {
        return checkCountry(getMainGeographicAddress(), Country.AUSTRIA);
    }

    private boolean checkCountry(GeographicAddress address, Country country) {
        return address == null || address.getCountry() == null || address.getCountry() == country;
    }

    // Runs an HQL query for ids only, so the summaries collection is not initialized, and copies
    // the result into a new set.
    public Set<Long> getAllPartySummaryIds(Session session) {
        //noinspection unchecked
        return new HashSet<Long>(session.createQuery("SELECT id FROM PartySummary WHERE party=:party")
                                        .setParameter("party", this)
                                        .list());
    }

    public String getPhoneNumbersString() {
        return StringUtils.build(phoneNumbers, ", ", ",", "number");
    }

    /** touches the main address so the addresses get loaded */
    public void loadGeographicAddresses() {
        isInSlovenia();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTaxNumber() {
        // Parses the digits of the VAT number in Java. Example: "SI 12-34" gives 1234; null or
        // digit-free input gives null, and more than 19 digits would overflow Long and throw
        // NumberFormatException.
        if (vatNumber != null && !StringUtils.extractDigits(vatNumber).isEmpty()) {
            return Long.parseLong(StringUtils.extractDigits(vatNumber));
        }
        return null;
    }

    /** touches every organization unit so it gets loaded */
    public void loadOrgUnits() {
        // Reading each name forces every organization unit returned by PartyUtils to load.
        for (Party orgUnit : getOrganizationUnits()) {
            orgUnit.getName();
        }
    }

    //----------------------------------------------------------------------------------------------------------------

    private class RelationshipsUnion implements Set<PartyRelationship> {

        public int size() {
            // Sums the two underlying sets; each call re-reads them through the getters, so the
            // view always reflects their current contents.
            return getClientRelationships().size() + getSupplierRelationships().size();
        }

        public boolean isEmpty() {
            return size() == 0;
        }

        /**
         * Checks only the set for the side on which this party appears, client first; a
         * relationship naming neither side returns false.
         */
        public boolean contains(Object o) {
            if (o instanceof PartyRelationship) {
                PartyRelationship relationship = (PartyRelationship)o;
                if (isClient(relationship)) {
                    return getClientRelationships().contains(relationship);
                }
                if (isSupplier(relationship)) {
                    return getSupplierRelationships().contains(relationship);
                }
            }
            return false;
        }

        public Iterator<PartyRelationship> iterator() {
            return new RelationshipIterator();
        }

        public Object[] toArray() {
            // Copies client relationships first, then supplier relationships, matching the
            // iterator's order.
            Object[] array = new Object[size()];
            fillArray(array);
            return array;
        }

        /**
         * The target must hold at least both sizes together; the supplier entries start right
         * after the last client entry.
         */
        private void fillArray(Object[] array) {
            Object[] clientRelationships   = getClientRelationships().toArray();
            Object[] supplierRelationships = getSupplierRelationships().toArray();
            System.arraycopy(clientRelationships,   0, array,                         0, clientRelationships.length);
            System.arraycopy(supplierRelationships, 0, array, clientRelationships.length, supplierRelationships.length);
        }

        /**
         * Follows the Collection.toArray contract: a too-small array is replaced by a new one of
         * the same component type, and a larger one gets null after the last element. Example: an
         * array of length 5 with 3 relationships gets slots 0 to 2 filled and slot 3 set to null.
         */
        public <T> T[] toArray(T[] array) {
            if (array.length < size()) {
                //noinspection unchecked
                array = (T[])Array.newInstance(array.getClass().getComponentType(), size());
            }
            fillArray(array);
            if (array.length > size()) {
                array[size()] = null;
            }
            return array;
        }

        /**
         * Routes by which side points at this party; a relationship not yet linked on the client
         * side goes to the client set, then one unlinked on the supplier side goes to the supplier
         * set. Example: client X and supplier Y, both other parties, is rejected with
         * IllegalArgumentException.
         */
        public boolean add(PartyRelationship relationship) {
            if (isClient(relationship)) {
                return getClientRelationships().add(relationship);
            }
            if (isSupplier(relationship)) {
                return getSupplierRelationships().add(relationship);
            }
            if (relationship.getClientParty() == null) {
                return getClientRelationships().add(relationship);
            }
            if (relationship.getSupplierParty() == null) {
                return getSupplierRelationships().add(relationship);
            }
            throw new IllegalArgumentException("PartyRelationship shoul be connected to party. party=" + Party.this + " relationship=" + relationship);
        }

        private boolean isClient(PartyRelationship relationship) {
            return Party.this.equals(relationship.getClientParty());
        }

        private boolean isSupplier(PartyRelationship relationship) {
            return Party.this.equals(relationship.getSupplierParty());
        }

        /**
         * Mirrors contains: only the set for this party's side is touched, and anything else
         * returns false.
         */
        public boolean remove(Object o) {
            if (o instanceof PartyRelationship) {
                PartyRelationship relationship = (PartyRelationship)o;
                if (isClient(relationship)) {
                    return getClientRelationships().remove(relationship);
                }
                if (isSupplier(relationship)) {
                    return getSupplierRelationships().remove(relationship);
                }
            }
            return false;
        }

        public boolean containsAll(Collection<?> c) {
            for (Object o : c) {
                if (!contains(o)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Returns true when at least one element was added, as add is applied to each element in
         * turn.
         */
        public boolean addAll(Collection<? extends PartyRelationship> c) {
            boolean b = false;
            for (PartyRelationship partyRelationship : c) {
                if (add(partyRelationship)) {
                    b = true;
                }
            }
            return b;
        }

        /**
         * Applied to both sets independently; true when either set changed.
         */
        public boolean retainAll(Collection<?> c) {
            boolean b = false;
            if (getClientRelationships().retainAll(c)) {
                b = true;
            }
            if (getSupplierRelationships().retainAll(c)) {
                b = true;
            }
            return b;
        }

        /**
         * Applied to both sets independently; true when either set changed.
         */
        public boolean removeAll(Collection<?> c) {
            boolean b = false;
            if (getClientRelationships().removeAll(c)) {
                b = true;
            }
            if (getSupplierRelationships().removeAll(c)) {
                b = true;
            }
            return b;
        }

        public void clear() {
            // Clears both underlying sets, which removes every relationship of this party from
            // both sides.
            getClientRelationships().clear();
            getSupplierRelationships().clear();
        }

        //------------------------------------------------------------------------------------------------------------

        private class RelationshipIterator implements Iterator<PartyRelationship> {

            /**
             * Both iterators are created up front by the constructor, one per underlying set.
             */
            private Iterator<PartyRelationship> clientIterator;
            private Iterator<PartyRelationship> supplierIterator;
            /**
             * Records which underlying iterator produced the last element, so remove() is sent to
             * that iterator.
             */
            private boolean iteratingClient = true;

            public RelationshipIterator() {
                clientIterator   = getClientRelationships().iterator();
                supplierIterator = getSupplierRelationships().iterator();
            }

            public boolean hasNext() {
                // True while either underlying iterator still has elements.
                return clientIterator.hasNext() || supplierIterator.hasNext();
            }

            public PartyRelationship next() {
                // Drains the client iterator first; once it is exhausted the flag flips and the
                // supplier iterator is used, and at the end its next() throws
                // NoSuchElementException.
                if (clientIterator.hasNext()) {
                    return clientIterator.next();
                }
                iteratingClient = false;
                return supplierIterator.next();
            }

            /**
             * Delegates to whichever underlying iterator produced the last element, so that
             * iterator's remove rules apply.
             */
            public void remove() {
                if (iteratingClient) {
                    clientIterator.remove();
                } else {
                    supplierIterator.remove();
                }
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------------------
    // other methods

    public boolean isVatLiable() {
        // Returns false here; this is the default for any subclass that does not override it.
        return false;
    }

    public GeographicAddress getDefaultAddress() {
        // Prefers the MAIN address; otherwise an arbitrary first address in hash order, or null
        // when there are none.
        GeographicAddress mainAddress = getGeographicAddress(GeographicAddressType.MAIN);
        if (mainAddress == null) {
            return geographicAddresses.isEmpty() ? null : geographicAddresses.iterator().next();
        }
        return mainAddress;
    }

    public Set<PartySummary> getSummaries() {
        return summaries;
    }

    //--------------------------------------------------------------------------------

    public abstract VatLiableType getVatLiableType();

    @Override
    public void delete(Session session) {
        // Refuses to delete the party that GlobalSettings holds as default; every other party goes
        // to the superclass delete.
        if (equals(defaultParty())) {
            throw new BusinessException(I18n.i18n("Party.TryingToDeleteDefaultPartyException", "This is the default party. It cannot be deleted."));
        }
        super.delete(session);
    }

    /** compares classes without initializing Hibernate proxies */
    protected boolean classEquals(Object o) {
        // Unwraps Hibernate proxies to their entity class without loading them, then matches when
        // either class is assignable from the other, so a subclass instance also matches its
        // superclass.
        Class thisClass  = HibernateProxyHelper.getClassWithoutInitializingProxy(this);
        Class otherClass = HibernateProxyHelper.getClassWithoutInitializingProxy(o);
        return thisClass.isAssignableFrom(otherClass) ||
               otherClass.isAssignableFrom(thisClass);
    }

    public synchronized OrganizationUnitSettings getOrganizationUnitSettings() {
        // Synchronized per instance so two threads cannot both create settings. The new settings
        // row, with currency EUR, is committed in its own session before being loaded into the
        // party's session, so the loaded copy finds a committed row.
        if (organizationUnitSettingsSet.isEmpty()) {
            final Session session = HibernateUtils.createSession();
            OrganizationUnitSettings settings;
            try {
                settings = new OrganizationUnitSettings(this, Currency.EUR);
                Transaction tx = session.beginTransaction();
                session.saveOrUpdate(settings);
                tx.commit();
            } finally {
                session.close();
            }
            organizationUnitSettingsSet.add(HibernateUtils.loadInSession(getSession(), settings));
        }
        // Returns the first element; when the set already holds settings no session is opened at
        // all.
        return organizationUnitSettingsSet.isEmpty() ? null : organizationUnitSettingsSet.iterator().next();
    }

    public Set<Inventory> getInventories() {
        return inventories;
    }

    public Collection<Inventory> getInventories(boolean includeInventoriesFromParentUnit) {
        // Copies own inventories, appends parent inventories not already present (List.contains
        // uses equals), then sorts by Inventory's natural order and returns an unmodifiable list.
        List<Inventory> allInventories = new ArrayList<Inventory>(inventories);
        if (includeInventoriesFromParentUnit) {
            Party parentOrgUnit = PartyUtils.findParentUnit(this);
            if (parentOrgUnit != null && !parentOrgUnit.equals(this)) {
                for (Inventory inventory : parentOrgUnit.getInventories()) {
                    if (!allInventories.contains(inventory)) {
                        allInventories.add(inventory);
                    }
                }
            }
        }
        Collections.sort(allInventories);
        return Collections.unmodifiableList(allInventories);
    }

    public Party getPayer() {
        // Returns the supplier party of the first PAYER relationship in union-view order,
        // whichever side this party is on; it calls getType() on each relationship without a null
        // check.
        for (PartyRelationship partyRelationship : getRelationships()) {
            if (partyRelationship.getType().getType().equals(PartyRelationshipTypeType.PAYER)) {
                return partyRelationship.getSupplierParty();
            }
        }
        return null;
    }

    public Attachment getPhotoAttachment() {
        // The photo is found by its fixed name only, first match in the attachments' iteration
        // order.
        for(Attachment attachment : getAttachments()) {
            if (isPhotoAttachment(attachment))
                return attachment;
        }
        return null;
    }

    public void setPhotoAttachment(File photoFile) {
        // Removing before adding means repeated calls leave one photo attachment rather than
        // piling them up.
        removeOldPhotoAttachment();
        addPhotoAttachment(photoFile);
    }

    private boolean isPhotoAttachment(Attachment attachment) {
        return "PHOTO.png".equals(attachment.getName());
    }

    private void removeOldPhotoAttachment() {
        // Removes through the iterator, which avoids ConcurrentModificationException, and removes
        // every attachment with the photo name.
        for (Iterator<Attachment> iterator=getAttachments().iterator(); iterator.hasNext(); ) {
            Attachment attachment = iterator.next();
            if (isPhotoAttachment(attachment))
                iterator.remove();
        }
    }

    private void addPhotoAttachment(File photoFile) {
        // The attachment is added only after loadFromDisk succeeds; a missing file is rethrown
        // unchecked and leaves the party with no photo, since the old one was already removed.
        try {
            Attachment attachment = new Attachment();
            attachment.setName("PHOTO.png");
            attachment.loadFromDisk(photoFile);
            getAttachments().add(attachment);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Set<Attachment> getAttachments() {
        return attachments;
    }

    public abstract boolean isPerson();

    public abstract boolean isOrganization();

    //----------------------------------------------------------------------------------------------------------------
    // roles

    public void addRole(PartyRole role) {
        // Adds to the raw set without checking duplicates of the same role type or the role's
        // party.
        roles.add(role);
    }

    public void removeRole(PartyRole role) {
        // Soft delete: the role stays in the set with its flag set, and getRoles hides it; null is
        // ignored.
        if (role == null) {
            return;
        }
        role.setDeleted(true);
    }

    public void hardRemoveRole(PartyRole role) {
        // Removes only from the in-memory raw set.
        roles.remove(role);
    }

    public Set<PartyRole> getRoles() {
        return getRoles(false);
    }

    private Set<PartyRole> getRoles(boolean includeDeleted) {
        // Builds a filtered, unmodifiable copy, so adding through getRoles() throws
        // UnsupportedOperationException; use addRole.
        Set<PartyRole> set = new HashSet<PartyRole>();
        for (PartyRole role : roles) {
            if (!includeDeleted && role.isDeleted()) {
                continue;
            }
            set.add(role);
        }
        return Collections.unmodifiableSet(set);
    }

    /** @return User or null */
    public User getUser() {
        return CollectionUtils.findElement(getRoles(), User.class);
    }

    /** @return User or null */
    public User getUserEvenIfDeleted() {
        User user = getUser();
        if (user != null) {
            return user;
        }
        // Falls back to the raw role set, which still holds soft-deleted roles.
        return CollectionUtils.findElement(roles, User.class);
    }

    /** @return Customer or null */
    public Customer getCustomer() {
        return CollectionUtils.findElement(getRoles(), Customer.class);
    }

    /** @return Supplier or null */
    public Supplier getSupplier() {
        return CollectionUtils.findElement(getRoles(), Supplier.class);
    }

    /** @return QuasaraCustomer or null */
    public QuasaraCustomer getQuasaraCustomer() {
        return CollectionUtils.findElement(getRoles(), QuasaraCustomer.class);
    }

    //----------------------------------------------------------------------------------------------------------------
    // field getters and setters

    public String getVatNumber() {
        return vatNumber;
    }

    public void setVatNumber(String vatNumber) {
        // A person's number is reduced to digits, e.g. "si 12" gives "12"; any other party's is
        // upper-cased, e.g. "si12" gives "SI12"; null stays null.
        this.vatNumber = vatNumber == null ? null :
            this instanceof Person ? StringUtils.extractDigits(vatNumber) : vatNumber.toUpperCase();
    }

    public GeographicAddress getMainGeographicAddress() {
        return getGeographicAddress(GeographicAddressType.MAIN);
    }

    public void setMainGeographicAddress(GeographicAddress geographicAddress) {
        // An explicit throw, so the AssertionError fires even with assertions disabled. Every
        // existing MAIN address is removed (and orphan-deleted) first; passing null just clears
        // them.
        if (geographicAddress != null && geographicAddress.getType() != GeographicAddressType.MAIN) {
            throw new AssertionError();
        }
        removeExistingMainGeographicAdresses();
        if (geographicAddress != null) {
            getGeographicAddresses().add(geographicAddress);
        }
    }

    public void setOldGeographicAddress(GeographicAddress geographicAddress) {
        // Same pattern for the OLD type: all OLD addresses are removed, then the given one is
        // added directly to the field.
        if (geographicAddress != null && geographicAddress.getType() != GeographicAddressType.OLD) {
            throw new AssertionError();
        }
        removeExistingAddresses(GeographicAddressType.OLD);
        if (geographicAddress != null) {
            geographicAddress.setType(GeographicAddressType.OLD);
            geographicAddresses.add(geographicAddress);
        }
    }

    private void removeExistingAddresses(GeographicAddressType type) {
        // The local variable hides the field, but the getter returns the same live set, so
        // iterator removal affects the mapped collection.
        Set<GeographicAddress> geographicAddresses = getGeographicAddresses();
        Iterator<GeographicAddress> iter = geographicAddresses.iterator();
        while (iter.hasNext()) {
            GeographicAddress address = iter.next();
            if (address.getType() == type) {
                iter.remove();
            }
        }
    }

    private void removeExistingMainGeographicAdresses() {
        removeExistingAddresses(GeographicAddressType.MAIN);
    }

    public List<Party> getSubUnits() {
        // Sub units are the clients of active, non-deleted SUB_UNIT relationships in which this
        // party is the supplier.
        return findRelatedParties(PartyRelationshipTypeType.SUB_UNIT, RelationshipDirection.SUPPLIER_TO_CLIENT);
    }

    public List<Party> getParentUnits() {
        // Parent units are the suppliers of active, non-deleted SUB_UNIT relationships in which
        // this party is the client.
        return findRelatedParties(PartyRelationshipTypeType.SUB_UNIT, RelationshipDirection.CLIENT_TO_SUPPLIER);
    }

    public List<Party> findRelatedParties(PartyRelationshipTypeType relationshipType, RelationshipDirection direction) {
        // Keeps only active, non-deleted relationships; a null relationshipType accepts every
        // type. Several relationships to the same party add it several times, since the result is
        // a list.
        List<Party> list = new ArrayList<Party>();
        for (PartyRelationship relationship : getRelationships(direction)) {
            if (relationship.isActive() && ! relationship.isDeleted()) {
                PartyRelationshipType type = relationship.getType();
                if (relationshipType != null && !type.getType().equals(relationshipType)) {
                    continue;
                }
                switch (direction) {
                    case SUPPLIER_TO_CLIENT:
                        list.add(relationship.getClientParty());
                        break;
                    case CLIENT_TO_SUPPLIER:
                        list.add(relationship.getSupplierParty());
                        break;
                    case EITHER:
                        // With EITHER this party can be on either side, so the opposite side is
                        // picked by comparing the client with this party.
                        list.add(relationship.getClientParty().equals(this) ? relationship.getSupplierParty() : relationship.getClientParty());
                        break;
                }
            }
        }
        return list;
    }

    public Set<Party> getRelatedOrganizations() {
        // Collects related organizations; for a person it also adds the organizations related to
        // those organizations. Example: person P in company C, which is linked to holding H, gives
        // {C, H}.
        Set<Party> set = new HashSet<Party>();
        for (Party relatedParty : findRelatedParties(null, RelationshipDirection.EITHER)) {
            if (relatedParty.isOrganization()) {
                set.add(relatedParty);
                if (isPerson()) {
                    for (Party relatedParty2 : relatedParty.findRelatedParties(null, RelationshipDirection.EITHER)) {
                        if (relatedParty2.isOrganization()) {
                            set.add(relatedParty2);
                        }
                    }
                }
            }
        }
        return set;
    }

    public Set<Party> getRelatedPersons() {
        return getRelatedPersons(false);
    }

    public Set<Party> getRelatedPersons(boolean includeOnlyActiveRelationships) {
        return getRelatedPersons(true, includeOnlyActiveRelationships);
    }

    private Set<Party> getRelatedPersons(boolean includePersonsFromDirectlyRelatedParties, boolean includeOnlyActiveRelationships) {
        // For each relationship, takes the party on the other side; persons are added directly,
        // and for an organization its own related persons are added with the first flag false, so
        // the walk stops after one extra level. Deleted relationships are not skipped.
        Set<Party> set = new HashSet<Party>();
        for (PartyRelationship relationship : getRelationships()) {
            if (includeOnlyActiveRelationships && !relationship.isActive()) {
                continue;
            }
            Party relatedParty = relationship.getClientParty().equals(this) ? relationship.getSupplierParty() : relationship.getClientParty();
            if (relatedParty.isPerson()) {
                set.add(relatedParty);
            } else if (includePersonsFromDirectlyRelatedParties) {
                set.addAll(relatedParty.getRelatedPersons(false, includeOnlyActiveRelationships));
            }
        }
        return set;
    }

    public void checkIfPartyCanBeIssuedDispatchDocument() {
        // Throws when the party has no customer role or the customer's dispatch-document flag is
        // off.
        if (getCustomer() == null || !getCustomer().isCanBeIssuedDispatchDocument()) {
            throw new ValidationException(I18n.i18n("TouchScreenSalesOrderForm.InvalidCustomerForDispatchDocumentException",
                    "You can not dispatch document for the selected customer!\n" +
                    "This setting can be changed in Manager menu / List Of Values"));
        }
    }

    public DateInterval getContractValidityDateInterval() {
        // Computed once per instance in a throwaway session; a null result is cached too because
        // of the separate initialized flag.
        if (!cachedContractValidityDateIntervalInitialized) {
            Session session = HibernateUtils.createSession();
            try {
                cachedContractValidityDateInterval = getContractValidityDateInterval(session);
                cachedContractValidityDateIntervalInitialized = true;
            } finally {
                session.close();
            }
        }
        return cachedContractValidityDateInterval;
    }

    // False when the party has no QuasaraCustomer role.
    public boolean hasValidContract() {
        QuasaraCustomer quasaraCustomer = getQuasaraCustomer();
        if (quasaraCustomer == null) {
            return false;
        }
        return quasaraCustomer.getHasValidContract();
    }

    public DateInterval getContractValidityDateInterval(Session session) {
        // Uses the caller's session, unlike the no-argument overload which opens its own.
        return PartyDAO.getInstance(session).getContractValidityDateInterval(this);
    }

    public static Party defaultParty() {
        // Reads the default party from the GlobalSettings singleton on each call.
        return GlobalSettings.getInstance().getDefaultParty();
    }

    public boolean isDefaultParty() {
        return isDefaultParty(this);
    }

    public static boolean isDefaultParty(Party party) {
        // defaultParty() must not be null because equals is called on it; a null argument gives
        // false.
        return defaultParty().equals(party);
    }

    public static String getDefaultPartyVatNumberThroughSql(Session session) {
        return PartyDAO.getInstance(session).getDefaultPartyVatNumberThruSql();
    }

    public static String getDefaultPartyCountryThroughSql() {
        // Opens and closes its own session for this single query.
        Session session = HibernateUtils.createSession();
        try {
            return PartyDAO.getInstance(session).getDefaultPartyCountryThroughSql();
        } finally {
            session.close();
        }
    }

    public void assertPartyHasEnoughDispatchAllowance(BigDecimal requestedAmount) {
        // Only enforced when the party has a customer role with a maximum allowance; a missing
        // validity falls back to a new DateTimeInterval, and today must fall inside it. Example:
        // max 100, used 70, requested 40 gives 110, which exceeds 100 and throws with 30
        // remaining; requesting 30 gives exactly 100 and passes.
        if (getCustomer() != null && getCustomer().getMaxDispatchAllowance() != null) {
            DateTimeInterval allowanceValidity = getCustomer().getDispatchAllowanceValidity();
            if (allowanceValidity == null) {
                allowanceValidity = new DateTimeInterval();
            }
            Date now = new Date();
            if (!allowanceValidity.contains(now)) {
                throw new UserException(I18n.i18n("IssueDispatchDocumentProcess.DispatchAllowanceOutOfValidityException",
                        "Current date is out of dispatch allowance date interval!"));
            }
            BigDecimal usedAmount = getUsedUpAllowanceAmount(allowanceValidity);
            Money maxAllowance = getCustomer().getMaxDispatchAllowance();
            BigDecimal amount = usedAmount.add(requestedAmount);
            if (maxAllowance.getAmount().compareTo(amount) < 0) {
                Money remainingAllowance = maxAllowance.subtract(new Money(usedAmount, maxAllowance.getCurrency()));
                throw new UserException(I18n.i18n("IssueDispatchDocumentProcess.NoDispatchAllowanceException",
                        "Not enough remaining allowance ({0}) for issuing dispatch document!",
                        I18n.i18n(remainingAllowance)));
            }
        }
    }

    public @NotNull BigDecimal getUsedUpAllowanceAmount(DateTimeInterval allowanceValidity) {
        // Opens its own session for the query and closes it in finally.
        Session session = HibernateUtils.createSession();
        try {
            return PartyDAO.getInstance(session).getUsedUpAllowanceAmount(this, allowanceValidity);
        } finally {
            session.close();
        }
    }

    public @NotNull DebtSummary getDebtSummary(Session session) {
        // Uses the caller's session.
        return PartyDAO.getInstance(session).getDebtSummary(this);
    }

    public static Party currentOrganizationUnit() {
        // Null when no current workstation is set.
        Workstation workstation = Workstation.currentWorkstation();
        return workstation == null ? null : workstation.getOrganizationUnit();
    }

    public static boolean isCurrentOrganizationUnitInCroatia() {
        // This and the following static flags delegate to DeploymentHelper, which caches each
        // answer.
        return DeploymentHelper.INSTANCE.isCurrentOrganizationUnitInCroatia();
    }

    public static boolean isDefaultPartyInCroatia() {
        return DeploymentHelper.INSTANCE.isDefaultPartyInCroatia();
    }

    public static boolean isDefaultPartyNonFIscal() {
        return DeploymentHelper.INSTANCE.isNonFiscalParty();
    }

    public static boolean isDefaultPartyInSlovenia() {
        return DeploymentHelper.INSTANCE.isDefaultPartyInSlovenia();
    }

    public static boolean isReplication() {
        return DeploymentHelper.INSTANCE.isReplication();
    }

    private static class DeploymentHelper {

        /**
         * Created eagerly when Party is initialized; its cached flags live for the whole process.
         */
        public static final DeploymentHelper INSTANCE = new DeploymentHelper();

        private Long currentWorkstationId;
        private Boolean currentOrganizationUnitInCroatia;
        private Boolean defaultPartyInCroatia;

        private Boolean defaultPartyInSlovenia;
        private Boolean nonFiscalParty;
        private Boolean isReplication;

        /**
         * Synchronized. The value is recomputed only when the current workstation's id differs
         * from the one cached; the workstation is loaded into a fresh session so its organization
         * unit and address can be read before the session closes. No workstation gives false
         * without caching.
         */
        public synchronized boolean isCurrentOrganizationUnitInCroatia() {
            Workstation workstation = Workstation.currentWorkstation();
            if (workstation == null)
                return false;
            if (currentWorkstationId == null || !currentWorkstationId.equals(workstation.getId())) {
                Session session = HibernateUtils.createSession();
                try {
                    workstation = HibernateUtils.loadInSession(session, workstation);
                    currentWorkstationId = workstation.getId();
                    currentOrganizationUnitInCroatia = workstation.getOrganizationUnit().isInCroatia();
                } finally {
                    session.close();
                }
            }
            return currentOrganizationUnitInCroatia;
        }

        public boolean isDefaultPartyInCroatia() {
            if(defaultPartyInCroatia == null) {
                // The anonymous subclass does its work in the constructor, so creating it runs
                // onPartyLoaded at once. The result is computed on the first call and never
                // refreshed.
                new LoadDefaultPartyInOwnSessionIfNeccessary() {
                    @Override
                    void onPartyLoaded(Party defaultParty) {
                        defaultPartyInCroatia = defaultParty.isInCroatia();
                    }
                };
            }
            return defaultPartyInCroatia;
        }

        public boolean isDefaultPartyInSlovenia() {
            // Same once-only pattern, taken from the default party's isInSlovenia.
            if (defaultPartyInSlovenia == null) {
                new LoadDefaultPartyInOwnSessionIfNeccessary() {
                    void onPartyLoaded(Party defaultParty) {
                        defaultPartyInSlovenia = defaultParty.isInSlovenia();
                    }
                };
            }
            return defaultPartyInSlovenia;
        }

        public boolean isNonFiscalParty() {
            // Same once-only pattern, taken from the default party's isNonFiscalParty.
            if (nonFiscalParty == null) {
                new LoadDefaultPartyInOwnSessionIfNeccessary() {
                    void onPartyLoaded(Party defaultParty) {
                        nonFiscalParty = defaultParty.isNonFiscalParty();
                    }
                };
            }
            return nonFiscalParty;
        }

        public boolean isReplication() {
            // Checks through the session's JDBC connection whether the database is a replication
            // master or slave, once per process; an SQLException is rethrown unchecked and leaves
            // the value uncached.
            if (isReplication == null) {
                Session session = HibernateUtils.createSession();
                try {
                    isReplication = ReplicationUtils.isReplicationMaster(session.connection()) ||
                                         ReplicationUtils.isReplicationSlave(session.connection());
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                } finally {
                    session.close();
                }
            }
            return isReplication;
        }
    }

    public boolean isOrganizationUnitStore() {
        // Reads the static OrganizationUnitSettings.getInstance(), not this party's own settings.
        OrganizationUnitBusinessType organizationUnitBusinessType = OrganizationUnitSettings.getInstance().getOrganizationUnitBusinessType();
        return organizationUnitBusinessType.equals(OrganizationUnitBusinessType.STORE);
    }

    public boolean isForeignOperator() {
        return foreignOperator;
    }

    public boolean isUseFullNameAtRegisterUpdates() {
        return useFullNameAtRegisterUpdates;
    }

    public void setForeignOperator(Boolean foreign) {
        // The Boolean is unboxed, so passing null throws NullPointerException.
        foreignOperator = foreign;
    }

    public void setUseFullNameAtRegisterUpdates(Boolean useFullName) {
        // The Boolean is unboxed, so passing null throws NullPointerException.
        useFullNameAtRegisterUpdates = useFullName;
    }

    public void setLabelOnReceipt(String value) {
        labelOnReceipt = value;
    }

    public String getLabelOnReceipt() {
        return labelOnReceipt;
    }

    public String getRegistrationNumber() {
        return registrationNumber;
    }

    public void setRegistrationNumber(String registrationNumber) {
        this.registrationNumber = registrationNumber;
    }
    
    public String getEInvoiceOptionText(){
        Customer customer = this.getCustomer();
        // Returns an empty string when there is no customer role or no e-invoice option, and for
        // any option not listed below; the known options map to localized labels.
        if(customer == null || customer.getEInvoiceOption() == null)
            return ""; 
        
       
        switch (customer.getEInvoiceOption()) {
            case E_INVOICE_VIA_BANK:
                return I18n.i18n("OrganizationsForm.eInvoiceOptionColumn.SpletnaPot", "internet provider");
            case E_INVOICE_VIA_MAIL:
                return I18n.i18n("OrganizationsForm.eInvoiceOptionColumn.Email", "email");
            case E_INVOICE_VIA_BIZBOX:
                return I18n.i18n("OrganizationsForm.eInvoiceOptionColumn.BizBox", "bizBox");
            case E_INVOICE_VIA_BIZBOX_WITH_ATTACHMENTS:
                return I18n.i18n("OrganizationsForm.eInvoiceOptionColumn.BizBoxWitAttachments", "bizBox with attachments");
            default:
                return "";
        }
    }

    //------------------------------------------------------------------------------------------------------------

    private enum RelationshipDirection {
        /**
         * Chooses which side of a relationship findRelatedParties and getRelationships(direction)
         * look at.
         */
        SUPPLIER_TO_CLIENT, CLIENT_TO_SUPPLIER, EITHER
    }

    public interface addEventCreator {
        void addActionListener(ActionEvent e);
    }
    private static abstract class LoadDefaultPartyInOwnSessionIfNeccessary {
        public LoadDefaultPartyInOwnSessionIfNeccessary() {
            // Runs in the constructor: when the GlobalSettings session is open the default party
            // is read through it; otherwise a temporary session loads GlobalSettings and is closed
            // afterwards. onPartyLoaded must therefore read everything it needs before returning,
            // because lazy data is no longer reachable once that session closes.
            Session session = GlobalSettings.getInstance().getSession();
            if (session != null && session.isOpen()) {
                onPartyLoaded(Party.defaultParty());
            } else {
                session = HibernateUtils.createSession();
                try {
                    onPartyLoaded(GlobalSettings.getInstance(session).getDefaultParty());
                } finally {
                    session.close();
                }
            }
        }
        /**
         * Called exactly once from the constructor with the loaded default party; subclasses store
         * their cached flag here.
         */
        abstract void onPartyLoaded(Party defaultParty);
    }
}
