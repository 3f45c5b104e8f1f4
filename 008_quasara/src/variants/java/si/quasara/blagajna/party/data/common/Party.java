/*
 * Persistent base entity for every party, person or organization, stored in one table whose
 * discriminator column tells the subclasses apart. It holds identifiers, contacts, addresses,
 * roles, attachments and custom properties, plus client and supplier relationship sets that a
 * transient union view merges and routes writes into. Roles are soft-deleted by a flag, and most
 * role lookups see only the active ones. Several methods open and close their own short Hibernate
 * sessions for code checks, settings creation, contract and allowance queries. The nested
 * DeploymentHelper singleton caches facts about the installation that several static helpers
 * share.
 */
package si.quasara.blagajna.party.data.common;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Array;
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
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.CustomProperty;
import si.quasara.blagajna.common.data.EntityWithCustomProperties;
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
import si.quasara.blagajna.party.data.common.address.ElectronicAddress;
import si.quasara.blagajna.party.data.common.address.ElectronicAddressType;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.blagajna.party.data.common.address.PhoneNumber;
import si.quasara.blagajna.party.data.common.address.PhoneNumberType;
import si.quasara.blagajna.party.data.common.identifier.BankAccountNumber;
import si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifier;
import si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifierType;
import si.quasara.blagajna.party.data.organization.VatLiableType;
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

// V tej tabeli je možno deklarirati kolone, ki so skupne vsem strankam (tako fizičnim osebam
// kot tudi organizacijam), npr. elektronski naslovi, telefonske številke, glavni naslov ...

@Entity
@Table(appliesTo = "parties", indexes={@Index(name="parties_code_index", columnNames={"code"})})
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "discriminator", discriminatorType = DiscriminatorType.CHAR, columnDefinition = "varchar(1)")
@DiscriminatorValue("X")
public abstract class Party extends SoftDeletableCatalogEntity implements EntityWithCustomProperties, HasAttachments {

    // Assigned by the generator named in the annotation, so it stays null until Hibernate first
    // saves the entity.
    @Id
    @GeneratedValue(generator = "mggenerator")
    private Long id;

    // Backed by a TreeSet, so iteration follows the identifiers' natural order; the type filters
    // below return matches in that order, and getRegisteredIdentifier returns the first one.
    // Unlike the contact collections, no orphan deletion is declared here.
    @OneToMany(cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
    @JoinColumn(name = "party_id")
    @Cascade(org.hibernate.annotations.CascadeType.SAVE_UPDATE)
    @Sort(type = SortType.NATURAL)
    private SortedSet<RegisteredIdentifier> registeredIdentifiers = new TreeSet<RegisteredIdentifier>();

    // Inverse side of the relationship's clientParty property: the relationship's own clientParty
    // reference is what gets persisted, so adding to this set alone does not store the link. The
    // field is read only through getClientRelationships.
    @OneToMany(mappedBy = "clientParty", cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
    @Cascade(org.hibernate.annotations.CascadeType.SAVE_UPDATE)
    private Set<PartyRelationship> clientRelationships = new HashSet<PartyRelationship>();

    // Inverse side of supplierParty; same rules as clientRelationships, read only through
    // getSupplierRelationships.
    @OneToMany(mappedBy = "supplierParty", cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
    @Cascade(org.hibernate.annotations.CascadeType.SAVE_UPDATE)
    private Set<PartyRelationship> supplierRelationships = new HashSet<PartyRelationship>();

    // Inverse side of PartyRole.party. Soft-deleted roles stay in this set with their deleted flag
    // set; getRoles(boolean) decides whether callers see them.
    @OneToMany(mappedBy = "party", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @Cascade(org.hibernate.annotations.CascadeType.SAVE_UPDATE)
    private Set<PartyRole> roles = new HashSet<PartyRole>();

    // Cascade ALL with orphan deletion: an address removed from this set is deleted from the
    // database at the next flush, which is what removeExistingAddresses relies on.
    @OneToMany(cascade = CascadeType.ALL)
    @JoinColumn(name = "party_id")
    @Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
    private Set<ElectronicAddress> electronicAddresses = new HashSet<ElectronicAddress>();

    // Batch size 20 lets Hibernate initialize the lazy phone collections of up to 20 parties in
    // one query when several parties are touched in turn.
    @OneToMany(cascade = CascadeType.ALL)
    @JoinColumn(name = "party_id")
    @Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
    @BatchSize(size = 20)
    private Set<PhoneNumber> phoneNumbers = new HashSet<PhoneNumber>();

    @OneToMany(cascade = CascadeType.ALL)
    @JoinColumn(name = "party_id")
    @Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
    @BatchSize(size = 20)
    private Set<GeographicAddress> geographicAddresses = new HashSet<GeographicAddress>();

    // Returned as-is by getCustomProperties; removing an entry deletes its row because orphan
    // deletion is declared.
    @OneToMany(cascade = CascadeType.ALL)
    @JoinColumn(name = "party_id")
    @Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
    private Set<CustomProperty> customProperties = new HashSet<CustomProperty>();

    @OneToMany(mappedBy = "party", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    private Set<PartySummary> summaries = new HashSet<PartySummary>();

    // Read by getOrganizationUnitSettings, which treats the set as holding at most one entry and
    // creates that entry when it is empty.
    @OneToMany(mappedBy = "organizationUnit", fetch = FetchType.LAZY)
    private Set<OrganizationUnitSettings> organizationUnitSettingsSet  = new HashSet<OrganizationUnitSettings>();

    // Has no initializer, so on a party built with the public constructor it is null until
    // Hibernate fills it.
    @OneToMany(mappedBy = "organizationUnit")
    private Set<Inventory> inventories;

    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @JoinColumn(name = "party_id")
    private Set<Attachment> attachments = new HashSet<Attachment>();

    // Stored upper-cased by setVatNumber; the customer checks further down compare against this
    // value.
    @Basic
    @I18nName("Vat number")
    private String vatNumber;

    // Read-only value computed in SQL: regexp_replace with the 'g' flag removes every non-digit
    // from vat_number, so "SI12345678" becomes "12345678". getTaxNumber does not read this field;
    // it repeats the stripping in Java.
    @Formula("regexp_replace(vat_number, '[^[:digit:]]', '', 'g')")
    private String taxNumber;

    // New parties start as operating; Hibernate overwrites the value for loaded rows.
    @Basic
    private boolean isOperating = true;

    @Temporal(TemporalType.DATE)
    @I18nName("Operating from")
    private Date operatingFrom;

    @Temporal(TemporalType.DATE)
    @I18nName("Operating to")
    private Date operatingTo;

    // Not persisted. Field initializers also run in the no-argument constructor Hibernate uses, so
    // every loaded instance gets its own live view over the two relationship sets.
    private transient Set<PartyRelationship> relationships = new RelationshipsUnion();
    // Cache filled by getContractValidityDateInterval(); the flag on the next line is needed
    // because a null interval is a valid cached answer.
    private transient DateInterval cachedContractValidityDateInterval;
    private transient boolean cachedContractValidityDateIntervalInitialized;

    // Used by Hibernate when it builds instances from rows; the entity fields keep their
    // initializer values until it populates them.
    protected Party() {
        // needed for Hibernate
    }

    public Party(String code, String name, String description) {
        super(code, name, description);
    }

    public Set<ElectronicAddress> getElectronicAddresses() {
        return electronicAddresses;
    }

    public Set<PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    // Returns the first match in HashSet iteration order, so with several numbers of one type the
    // pick is arbitrary; null when none match. The type must not be null because equals is called
    // on it.
    public PhoneNumber getPhoneNumber(PhoneNumberType type) {
        for (PhoneNumber phoneNumber : phoneNumbers) {
            if (type.equals(phoneNumber.getType()))
                return phoneNumber;
        }
        return null;
    }

    // Returns a new set, so adding to or removing from the result does not change the party's
    // numbers.
    public Set<PhoneNumber> getPhoneNumbers(PhoneNumberType type) {
        Set<PhoneNumber> phoneNumbersSet = new HashSet<PhoneNumber>();
        for (PhoneNumber phoneNumber : phoneNumbers) {
            if (type.equals(phoneNumber.getType()))
                phoneNumbersSet.add(phoneNumber);
        }
        return phoneNumbersSet;
    }

    // Same rule as getPhoneNumber: first match in hash order, null when none, and the type must
    // not be null.
    public GeographicAddress getGeographicAddress(GeographicAddressType type) {
        for (GeographicAddress address : geographicAddresses) {
            if (type.equals(address.getType()))
                return address;
        }
        return null;
    }

    public Set<GeographicAddress> getGeographicAddresses() {
        return geographicAddresses;
    }

    public Set<PartyRelationship> getClientRelationships() {
        // Passes the raw set, its field name and the mapped-by property name to the inherited
        // getOneToManyBiDirAwareSet and returns what it builds. Every read of the client set in
        // this class, including the union view, goes through this getter.
        return getOneToManyBiDirAwareSet(clientRelationships, "clientRelationships", "clientParty");
    }

    public Set<PartyRelationship> getSupplierRelationships() {
        // Supplier-side counterpart of getClientRelationships, built the same way from
        // supplierRelationships and its supplierParty property.
        return getOneToManyBiDirAwareSet(supplierRelationships, "supplierRelationships", "supplierParty");
    }

    public Set<RegisteredIdentifier> getRegisteredIdentifiers() {
        return registeredIdentifiers;
    }

    // Keeps identifiers whose type is any of the given types, in the TreeSet's sorted order thanks
    // to the LinkedHashSet. The result is unmodifiable, and calling with no types yields an empty
    // set.
    public Set<? extends RegisteredIdentifier> getRegisteredIdentifiers(RegisteredIdentifierType... types) {
        Set<RegisteredIdentifierType> typesSet = new HashSet<RegisteredIdentifierType>(Arrays.asList(types));
        Set<RegisteredIdentifier> set = new LinkedHashSet<RegisteredIdentifier>();
        for (RegisteredIdentifier identifier : registeredIdentifiers) {
            if (typesSet.contains(identifier.getType()))
                set.add(identifier);
        }
        return Collections.unmodifiableSet(set);
    }

    // Types are compared with ==, and the cast to T is unchecked, so a caller asking for the wrong
    // subtype gets a ClassCastException at its own assignment. Returns null when no identifier has
    // the type.
    public <T extends RegisteredIdentifier> T getRegisteredIdentifier(RegisteredIdentifierType type) {
        for (RegisteredIdentifier registeredIdentifier : registeredIdentifiers) {
            if (registeredIdentifier.getType() == type)
                return (T) registeredIdentifier;
        }
        return null;
    }

    // Returns the live union view itself; add, remove and clear on it change the underlying client
    // or supplier sets.
    public Set<PartyRelationship> getRelationships() {
        return relationships;
    }

    // Chooses the set that findRelatedParties walks: supplier relationships when following links
    // down to clients, client relationships when following links up to suppliers, and the union
    // for EITHER.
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

    // The whole check is skipped when the current workstation's organization unit is in Croatia,
    // and also for a null or empty code. Otherwise it opens its own session, asks the DAO whether
    // another party already holds the code, and throws a BusinessException bound to the "code"
    // field. The finally block closes the session even when the exception is thrown.
    protected void checkCode(String code) {
        if (isCurrentOrganizationUnitInCroatia())
            return;
        if (code != null && code.length() > 0) {
            Session session = HibernateUtils.createSession();
            try {
                if (PartyDAO.getInstance(session).isCodeTaken(code, getId()))
                    throw new BusinessException(
                            I18n.i18n("Party.OrganizationBasics.CodeIsUsed", "The entered code {0} is already assigned to some other organization/person!", code),
                            getClass(), "code");
            } finally {
                session.close();
            }
        }
    }

    // Walks only active roles, because getRoles() drops the soft-deleted ones.
    public boolean hasRole(long partyRoleTypeId) {
        for (PartyRole partyRole : getRoles()) {
            if (partyRole.getType().getId() == partyRoleTypeId)
                return true;
        }
        return false;
    }

    public boolean hasRole(PartyRoleType partyRoleType) {
        return getRole(partyRoleType) != null;
    }

    // Matches role types with equals and returns the first active match in hash order, or null.
    public PartyRole getRole(PartyRoleType partyRoleType) {
        for (PartyRole partyRole : getRoles()) {
            if (partyRole.getType().equals(partyRoleType))
                return partyRole;
        }
        return null;
    }

    // Asks each active role's type whether it is the given hard-coded kind; false when no role
    // qualifies.
    public boolean hasRole(HardcodedPartyRoleType.HardcodedPartyRoleTypeType type) {
        for (PartyRole partyRole : getRoles()) {
            if (partyRole.getType().isHardcodedType(type))
                return true;
        }
        return false;
    }

    public <ROLE extends PartyRole> ROLE getRole(Class<ROLE> roleClass) {
        return getRole(roleClass, false);
    }

    // Matches the given class or any subclass of it. With several matching roles the one returned
    // depends on hash order; includeDeleted also searches soft-deleted roles.
    public <ROLE extends PartyRole> ROLE getRole(Class<ROLE> roleClass, boolean includeDeleted) {
        for (PartyRole partyRole : getRoles(includeDeleted)) {
            if (roleClass.isAssignableFrom(partyRole.getClass()))
                return (ROLE) partyRole;
        }
        return null;
    }

    // Compares type names exactly; roleTypeName must not be null because equals is called on it.
    public boolean hasRole(String roleTypeName) {
        for (PartyRole partyRole : getRoles()) {
            if (roleTypeName.equals(partyRole.getType().getName()))
                return true;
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
    
    // getRole(Class) skips soft-deleted roles, so with the create flag set a party whose only
    // ReverseRecipient is deleted gets a new one. The role is saved through the inherited
    // getSession() before it is added to the set.
    public ReverseRecipient getReverseRecipientRole(boolean createRoleIfNecessary) {
        ReverseRecipient role = getRole(ReverseRecipient.class);
        if(role == null && createRoleIfNecessary) {
            role = new ReverseRecipient(this);
            role.save(getSession());
            roles.add(role);
        }
        return role;
    }
    
    public Lessee getLesseeRole() {
        return getLesseeRole(false);
    }
    
    // Same create-on-demand flow as getReverseRecipientRole, for the Lessee role.
    public Lessee getLesseeRole(boolean createRoleIfNecessary) {
        Lessee role = getRole(Lessee.class);
        if(role == null && createRoleIfNecessary) {
            role = new Lessee(this);
            role.save(getSession());
            roles.add(role);
        }
        return role;
    }

    public ElectronicAddress getMainEmail() {
        return findFirst(ElectronicAddressType.EMAIL);
    }

    // Matches on the address type's main type, so an address of a more specific type whose main
    // type is the one asked for also qualifies; getElectronicAddress compares the exact type.
    // First match in hash order, else null.
    private ElectronicAddress findFirst(ElectronicAddressType addressMainType) {
        for (ElectronicAddress electronicAddress : getElectronicAddresses()) {
            if (electronicAddress.getType().getMainType() == addressMainType)
                return electronicAddress;
        }
        return null;
    }

    public ElectronicAddress getMainURL() {
        return findFirst(ElectronicAddressType.URL);
    }

    // Unchecked cast: it assumes every BANK_ACCOUNT identifier is a BankAccountNumber, and nothing
    // checks the elements until a caller uses them. The set returned is unmodifiable.
    public Set<BankAccountNumber> getBankAccounts() {
        return (Set<BankAccountNumber>) getRegisteredIdentifiers(RegisteredIdentifierType.BANK_ACCOUNT);
    }

    public String getNickName() {
        // Throws in the base class; the exception text states only persons provide the value.
        throw new UnsupportedOperationException("getNickName() can only be called on Persons");
    }

    public String getFirstName() {
        throw new UnsupportedOperationException("getFirstName() can only be called on Persons");
    }

    // For persons it joins first and last name with one space, so a missing first name shows as
    // "null" through string concatenation. Organizations show getName().
    public String getDisplayName() {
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

    // Throws in the base class, like getFirstName.
    public String getLastName() {
        throw new UnsupportedOperationException("getLastName() can only be called on Persons");
    }

    public boolean hasMultipleOrganizationUnits() {
        // Delegates to PartyUtils with fixed flags; the answer depends on the relationship data
        // that helper reads.
        return PartyUtils.hasMoreThanOneSubUnit(this, true, false);
    }

    public Set<Party> getOrganizationUnits() {
        // Delegates to PartyUtils.findSubUnits with fixed flags; loadOrgUnits walks this result.
        return PartyUtils.findSubUnits(this, true, true);
    }

    public OrganizationUnitGroup getOrganizationUnitGroup() {
        // Goes through getOrganizationUnitSettings, which writes new settings to the database when
        // the party has none, so even this read can cause an insert.
        return getOrganizationUnitSettings().getOrganizationUnitGroup();
    }

    // This and the checks that follow compare getVatNumber() or getName() with fixed literals
    // using case-sensitive equals. Because setVatNumber upper-cases stored values, a VAT number
    // entered with a lower-case prefix still matches. Where two forms are listed, both the
    // prefixed and the bare digits are accepted.
    public boolean isDemoFiscalisationParty() {
        return "10090282".equals(getVatNumber()) || "SI10090282".equals(getVatNumber());
    }

    public boolean isVogel() {
        return "SI20429967".equals(getVatNumber());
    }

    public boolean isKomunika() {
        return "SI51311879".equals(getVatNumber());
    }

    public boolean isKlub300() {
        return "SI81236697".equals(getVatNumber());
    }

    public boolean isGDA() {
        return "SI90957270".equals(getVatNumber());
    }

    public boolean isEurotas() {
        return "SI71828486".equals(getVatNumber());
    }

    public boolean isHotelEvropa() {
        return "SI87263092".equals(getVatNumber());
    }

    public boolean isCasinoLarix() {
        return "SI86943855".equals(getVatNumber());
    }

    public boolean isCibo() {
        return "SI33082669".equals(getVatNumber());
    }

    public boolean isSavadom() {
        return "SI43293930".equals(getVatNumber());
    }

    public boolean isHotelCeleia() {
        return "SI17733332".equals(getVatNumber());
    }

    public boolean isVAmbienti() {
        return "SI88082318".equals(getVatNumber());
    }

    public boolean isBiljardnicaDirekt() {
        return "SI56063440".equals(getVatNumber());
    }

    public boolean isRudraSimha() {
        return "SI63951746".equals(getVatNumber());
    }

    public boolean isFerlinc() {
        return "SI58980415".equals(getVatNumber()) || "SI34918345".equals(getVatNumber()) || "SI66257581".equals(getVatNumber()) || "SI26848376".equals(getVatNumber()) || "SI88477002".equals(getVatNumber()) || "SI86843125".equals(getVatNumber()) || "SI61684589".equals(getVatNumber()) || "SI94111154".equals(getVatNumber()) || "SI77934776".equals(getVatNumber()) || "40909727".equals(getVatNumber());
    }

    public boolean isDrKonekt() {
        return "SI95338489".equals(getVatNumber());
    }

    public boolean isAsOrPopsBurger() {
        return "SI14301326".equals(getVatNumber()) || "SI82636257".equals(getVatNumber());
    }
    
    public boolean isMNZ() {
        return "Sample Ministry Office".equals(getName());
    }
    
    public boolean isDZ() {
        return "Sample Assembly Office".equals(getName());
    }

    public boolean isNjamko() {
        return "55806341".equals(getVatNumber()) || "SI55806341".equals(getVatNumber());
    }

    public boolean isQuasara() {
        return "Example Software Ltd".equals(getName());
    }

    public boolean isDetajlInCelota() {
        return "Sample Retail Ltd".equals(getName());
    }
    
    public boolean isLinSi() {
        return "68671083".equals(getVatNumber()) || "SI68671083".equals(getVatNumber());
    }
    
    public boolean isImperio() {
        return "13002716".equals(getVatNumber()) || "SI13002716".equals(getVatNumber());
    }

    public boolean isHilbi() {
        return "88986055".equals(getVatNumber()) || "SI88986055".equals(getVatNumber());
    }
    
    public boolean isKamensek() {
        return "43804829".equals(getVatNumber()) || "SI43804829".equals(getVatNumber());
    }
    
    public boolean isVivo() {
        return "56110910".equals(getVatNumber()) || "SI56110910".equals(getVatNumber());
    }
    
    public boolean isArgentino() {
        return "50378635".equals(getVatNumber()) || "SI50378635".equals(getVatNumber());
    }
    
    public boolean isDomelIgorMarin() {
        return "94550808".equals(getVatNumber()) || "SI94550808".equals(getVatNumber());
    }
    
    public boolean isPinki() {
        return "83128590".equals(getVatNumber()) || "SI83128590".equals(getVatNumber());
    }
    
    
    public boolean isTrcek() {
        return "83389199".equals(getVatNumber()) || "SI83389199".equals(getVatNumber());
    }

    // The second check reads a global Mediator flag rather than anything on this party, so in such
    // an installation every party counts as accounting.
    public boolean isAccounting() {
        return isQuasara() || isQuasaraHrvatska() || AccountingParties.isAccounting(this);
    }

    public boolean isNonFiscalParty() {
        // In the Mediator mode checked first, every party is non-fiscal; otherwise the answer
        // comes from this party's own checks and the AccountingParties and NonFiscalParties lists.
        return Mediator.getInstance().isMicropos() || isQuasara() || AccountingParties.isAccounting(this) || NonFiscalParties.isNonFiscal(this);
    }

    public boolean isQuasaraHrvatska() {
        // Depends only on the running installation and not on this party.
        return Mediator.getInstance().isMicrogramHrvatska();
    }

    @Nullable
    public Catalog getCatalog() {
        OrganizationUnitGroup orgUnitGroup = getOrganizationUnitGroup();
        return orgUnitGroup == null ? null : orgUnitGroup.getCatalog();
    }

    @NotNull
    public Catalog getCatalogOrThrowException() {
        Catalog catalog = getCatalog();
        if (catalog == null)
            throw new ValidationException("Organizacijska enota " + getName() + " nima določene prodajne ponudbe!");
        return catalog;
    }

    // Skips the number when an existing entry matches it by exact string; "041 123" and "041123"
    // therefore both get stored. The number must not be null.
    public void addPhoneNumberWhenNotYetAdded(String number) {
        for (PhoneNumber phoneNumber : getPhoneNumbers()) {
            if (number.equals(phoneNumber.getNumber()))
                return;
        }
        getPhoneNumbers().add(new PhoneNumber(number));
    }

    // Tries the exact WORK_EMAIL type first, then the exact EMAIL type; null when neither exists.
    public ElectronicAddress getDefaultEmail() {
        ElectronicAddress email = getElectronicAddress(ElectronicAddressType.WORK_EMAIL);
        if (email == null)
            email = getElectronicAddress(ElectronicAddressType.EMAIL);
        return email;
    }

    public ElectronicAddress getResponsiblePersonsEmailAddress() {
        Party responsiblePerson = getResponsiblePerson();
        return responsiblePerson != null ? responsiblePerson.getDefaultEmail() : null;
    }

    public String getResponsiblePersonsPhoneNumber() {
        Party responsiblePerson = getResponsiblePerson();
        return responsiblePerson != null ? responsiblePerson.getPhoneNumbersString() : null;
    }

    // Scans the union view, client relationships first, and returns the client of the first
    // RESPONSIBLE_PERSON relationship. That may be this party itself when it is the client side.
    // Unlike findRelatedParties, it does not skip inactive or deleted relationships.
    public Party getResponsiblePerson() {
        for (PartyRelationship relationship : relationships) {
            if (relationship.getType().getType() == PartyRelationshipTypeType.RESPONSIBLE_PERSON)
                return relationship.getClientParty();
        }
        return null;
    }

    // Walks the active parent units and collects each parent's own news-list address. Each parent
    // resolves its address with the full fallback chain of getNewsListEmailAddress, which can
    // reach that parent's parents in turn.
    public List<ElectronicAddress> getParentsNewsListEmails() {
        final List<ElectronicAddress> mails = new ArrayList<ElectronicAddress>();
        CycleBreaker.performWhenNoCycle(this, new Runnable() {
            @Override
            public void run() {
                // run in cycle breaker so we will not go through parents which contain this party
                // cycle is theoretically possible (though unlikely) in data base!
                for (Party organization : getParentUnits()) {
                    ElectronicAddress email = organization.getNewsListEmailAddress();
                    if (email != null)
                        mails.add(email);
                }
            }
        });
        return mails;
    }

    // Fallback order: an explicit mailing-list address, then the default email, then the
    // responsible person's email, then the first address found among the parent units. For
    // example, a sub-unit with no emails and no responsible person inherits its parent's
    // mailing-list address.
    public ElectronicAddress getNewsListEmailAddress() {
        ElectronicAddress email = getElectronicAddress(ElectronicAddressType.MAILING_LIST_EMAIL);
        if (email != null)
            return email;
        email = getDefaultEmail();
        if (email != null)
            return email;
        email = getResponsiblePersonsEmailAddress();
        if (email != null)
            return email;
        List<ElectronicAddress> parentsMails = getParentsNewsListEmails();
        if (!parentsMails.isEmpty()) {
            return parentsMails.get(0);
        }
        return null;
    }

    // Exact type comparison with ==, first match in hash order, else null.
    public ElectronicAddress getElectronicAddress(ElectronicAddressType type) {
        for(ElectronicAddress electronicAddress : getElectronicAddresses()) {
            if (electronicAddress.getType() == type)
                return electronicAddress;
        }
        return null;
    }

    // Missing data counts as Slovenia: no main address, or a main address without a country, gives
    // true. isInCroatia needs an explicit CROATIA, so both can be false but never both true.
    public boolean isInSlovenia() {
        GeographicAddress address = getMainGeographicAddress();
        return address == null || address.getCountry() == null || address.getCountry()== Country.SLOVENIA;
    }

    public boolean isInCroatia() {
        GeographicAddress address = getMainGeographicAddress();
        return address != null && address.getCountry() != null && address.getCountry() == Country.CROATIA;
    }

    // A photo is recognized only by the fixed attachment name "PHOTO.png"; the first such
    // attachment in hash order is returned.
    public Attachment getPhotoAttachment() {
        for(Attachment attachment : getAttachments()) {
            if (isPhotoAttachment(attachment))
                return attachment;
        }
        return null;
    }

    private boolean isPhotoAttachment(Attachment attachment) {
        return "PHOTO.png".equals(attachment.getName());
    }

    // The old photo is removed before the new one is added, so that getPhotoAttachment, which
    // takes the first match, never sees two candidates.
    public void setPhotoAttachment(File photoFile) {
        removeOldPhotoAttachment();
        addPhotoAttachment(photoFile);
    }

    // Every photo gets the same fixed name whatever the file's real format. A
    // FileNotFoundException from loading is rethrown unchecked, and then nothing is added to the
    // attachments.
    private void addPhotoAttachment(File photoFile) {
        try {
            Attachment attachment = new Attachment();
            attachment.setName("PHOTO.png");
            attachment.loadFromDisk(photoFile);
            getAttachments().add(attachment);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    // Removal goes through the iterator so that the set is not modified while the for loop is
    // still walking it.
    private void removeOldPhotoAttachment() {
        for (Iterator<Attachment> iterator=getAttachments().iterator(); iterator.hasNext(); ) {
            Attachment attachment = iterator.next();
            if (isPhotoAttachment(attachment))
                iterator.remove();
        }
    }

    // Runs an HQL query in the caller's session and copies the returned ids into a new set.
    public Set<Long> getAllPartySummaryIds(Session session) {
        return new HashSet<Long>(session.createQuery("SELECT id FROM PartySummary WHERE party=:party").
                setParameter("party", this).list());
    }

    public String getPhoneNumbersString() {
        // Built by StringUtils.build from the "number" property of each phone number, using the
        // separator arguments given here.
        return StringUtils.build(phoneNumbers, ", ", ",", "number");
    }

    /**
     * Fetch all geographic addresses in Party so they will be loaded if lazy loading is used.
     */
    public void loadGeographicAddresses() {
        // Only the side effect matters: walking the address set while looking up the main address
        // initializes the lazy collection. The boolean result is discarded.
        isInSlovenia();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    // Recomputes the digits in Java instead of using the formula field. For example, "SI12345678"
    // gives 12345678L. A null or empty VAT number, or one with no digits at all, gives null, and
    // more digits than a long can hold make Long.valueOf throw NumberFormatException.
    public Long getTaxNumber() {
        if (vatNumber != null && !vatNumber.isEmpty()) {
            String digits = StringUtils.extractDigits(vatNumber);
            return digits.isEmpty() ? null : Long.valueOf(digits);
        }
        return null;
    }

    // Calling getName on each unit only forces its data to load while a session is available; the
    // names are discarded.
    public void loadOrgUnits() {
        for (Party orgUnit : getOrganizationUnits())
            orgUnit.getName();
    }

    // Set view over the client and supplier sets. Every method reads them through their getters on
    // each call, so the view never holds stale copies, and the size counts assume no relationship
    // sits in both sets.
    private class RelationshipsUnion implements Set<PartyRelationship> {

        public int size() {
            return getClientRelationships().size() + getSupplierRelationships().size();
        }

        public boolean isEmpty() {
            return size() == 0;
        }

        /**
         * Which set is searched depends on the side this party occupies in the relationship; a
         * relationship naming this party on neither side is never contained.
         */
        public boolean contains(Object o) {
            if (o instanceof  PartyRelationship) {
                PartyRelationship relationship = (PartyRelationship) o;
                if (isClient(relationship))
                    return getClientRelationships().contains(relationship);
                else if (isSupplier(relationship))
                    return getSupplierRelationships().contains(relationship);
            }
            return false;
        }

        public Iterator<PartyRelationship> iterator() {
            return new RelationshipIterator();
        }

        /**
         * Client relationships come first in the array, followed by supplier relationships,
         * matching the order the iterator uses.
         */
        public Object[] toArray() {
            Object[] array = new Object[size()];
            fillArray(array);
            return array;
        }

        private void fillArray(Object[] array) {
            Object[] clientRelationships = getClientRelationships().toArray();
            Object[] supplierRelationships = getSupplierRelationships().toArray();
            System.arraycopy(clientRelationships, 0, array, 0, clientRelationships.length);
            System.arraycopy(supplierRelationships, 0, array, clientRelationships.length, supplierRelationships.length);
        }

        /**
         * Follows the Collection contract: a too-short array is replaced by a new one of the same
         * component type. A longer array gets null right after the last element, so with 3
         * relationships and length 5, index 3 is set to null.
         */
        public <T> T[] toArray(T[] array) {
            if (array.length < size())
                // Make a new array of the given array's runtime type, but with this set's contents:
                array = (T[]) Array.newInstance(array.getClass().getComponentType(), size());
            fillArray(array);
            if (array.length > size())
                array[size()] = null;
            return array;
        }

        /**
         * Routing rule: if this party is already the client or the supplier, that set is used. If
         * it is neither, a relationship with no client goes to the client set and one with no
         * supplier goes to the supplier set. A relationship whose two sides both name other
         * parties is rejected with IllegalArgumentException.
         */
        public boolean add(PartyRelationship relationship) {
            if (isClient(relationship)) {
                return getClientRelationships().add(relationship);
            } else if (isSupplier(relationship)) {
                return getSupplierRelationships().add(relationship);
            } else {
                if (relationship.getClientParty() == null) {
                    return getClientRelationships().add(relationship);
                } else if (relationship.getSupplierParty() == null) {
                    return getSupplierRelationships().add(relationship);
                } else {
                    throw new IllegalArgumentException("PartyRelationship shoul be connected to party. party=" + Party.this + " relationship=" + relationship);
                }
            }
        }

        private boolean isClient(PartyRelationship relationship) {
            return Party.this.equals(relationship.getClientParty());
        }

        private boolean isSupplier(PartyRelationship relationship) {
            return Party.this.equals(relationship.getSupplierParty());
        }

        /**
         * Removes only relationships where this party is the client or the supplier; anything else
         * returns false.
         */
        public boolean remove(Object o) {
            if (o instanceof PartyRelationship) {
                PartyRelationship relationship = (PartyRelationship) o;
                if (isClient(relationship)) {
                    return getClientRelationships().remove(relationship);
                } else if (isSupplier(relationship)) {
                    return getSupplierRelationships().remove(relationship);
                }
            }
            return false;
        }

        public boolean containsAll(Collection<?> c) {
            for (Object o : c) {
                if (!contains(o))
                    return false;
            }
            return true;
        }

        /**
         * Returns true when at least one add changed a set; a failing add throws part-way, leaving
         * the earlier adds in place.
         */
        public boolean addAll(Collection<? extends PartyRelationship> c) {
            boolean b = false;
            for (PartyRelationship partyRelationship : c) {
               if (add(partyRelationship))
                   b = true;
            }
            return b;
        }

        /**
         * Applied to both sets independently; the result is true if either set changed.
         */
        public boolean retainAll(Collection<?> c) {
            boolean b = false;
            if (getClientRelationships().retainAll(c))
                b = true;
            if (getSupplierRelationships().retainAll(c))
                b = true;
            return b;
        }

        public boolean removeAll(Collection<?> c) {
            boolean b = false;
            if (getClientRelationships().removeAll(c))
                b = true;
            if (getSupplierRelationships().removeAll(c))
                b = true;
            return b;
        }

        /**
         * Empties both underlying sets, just like calling clear on each directly.
         */
        public void clear() {
            getClientRelationships().clear();
            getSupplierRelationships().clear();
        }

        /**
         * Walks the client set to the end and then the supplier set; remove() goes to whichever of
         * the two iterators produced the last element.
         */
        private class RelationshipIterator implements Iterator<PartyRelationship> {

            private Iterator<PartyRelationship> clientIterator;
            private Iterator<PartyRelationship> supplierIterator;
            private boolean iteratingClient = true;

            public RelationshipIterator() {
                clientIterator = getClientRelationships().iterator();
                supplierIterator = getSupplierRelationships().iterator();
            }

            public boolean hasNext() {
                return clientIterator.hasNext() || supplierIterator.hasNext();
            }

            public PartyRelationship next() {
                if (clientIterator.hasNext())
                    return clientIterator.next();
                // The flag flips once the client iterator is exhausted. If the supplier iterator
                // is empty as well, its next() throws NoSuchElementException, as the Iterator
                // contract requires.
                iteratingClient = false;
                return supplierIterator.next();
            }

            public void remove() {
                if (iteratingClient) {
                    clientIterator.remove();
                } else {
                    supplierIterator.remove();
                }
            }
        }
    }

    public abstract VatLiableType getVatLiableType();

    // The base answer is false.
    public boolean isVatLiable() {
        return false;
    }

    // Prefers the MAIN address; otherwise an arbitrary first address in hash order; null when the
    // party has no addresses.
    public GeographicAddress getDefaultAddress() {
        GeographicAddress mainAddress = getGeographicAddress(GeographicAddressType.MAIN);
        if (mainAddress == null)
            return geographicAddresses.isEmpty() ? null : geographicAddresses.iterator().next();
        return mainAddress;
    }

    @Override
    public Set<CustomProperty> getCustomProperties() {
        return customProperties;
    }

    public Set<PartySummary> getSummaries() {
        return summaries;
    }

    // Refuses to delete the party that GlobalSettings names as the default, comparing with equals;
    // any other party goes on to the inherited delete.
    @Override
    public void delete(Session session) {
        if (equals(defaultParty())) {
            throw new BusinessException(I18n.i18n("Party.TryingToDeleteDefaultPartyException", "This is the default party. It cannot be deleted."));
        }
        super.delete(session);
    }

    // Compares the real entity classes without initializing Hibernate proxies. Either class may be
    // a subclass of the other, so a proxy typed as the base class still matches a loaded subclass
    // instance.
    protected boolean classEquals(Object o) {
        Class thisClass = HibernateProxyHelper.getClassWithoutInitializingProxy(this);
        Class otherClass = HibernateProxyHelper.getClassWithoutInitializingProxy(o);
        return thisClass.isAssignableFrom(otherClass) || otherClass.isAssignableFrom(thisClass);
    }

    // Synchronized so that two threads on one instance do not both create settings. With the set
    // empty, it saves new EUR settings in a separate session and transaction committed on the
    // spot, independent of any caller transaction, then adds the copy loaded into this entity's
    // session. If the commit throws, the session is still closed and nothing is added.
    public synchronized OrganizationUnitSettings getOrganizationUnitSettings() {
        if (organizationUnitSettingsSet.isEmpty()) {
            Session session = HibernateUtils.createSession();
            OrganizationUnitSettings settings;
            try {
                settings = new OrganizationUnitSettings(this, Currency.EUR);
                Transaction tx = session.beginTransaction();
                session.saveOrUpdate(settings);
                tx.commit();
            } finally {
                session.close();
            }
            // load in current session so it will be quickly available
            organizationUnitSettingsSet.add(HibernateUtils.loadInSession(getSession(), settings));
        }
        return organizationUnitSettingsSet.isEmpty() ? null : organizationUnitSettingsSet.iterator().next();
    }

    public Set<Inventory> getInventories() {
        return inventories;
    }

    // Works on a copy of this party's inventories. It can add the parent unit's inventories,
    // skipping ones already present by equals and skipping the parent when it is this party. The
    // result is sorted by Inventory's natural order and returned unmodifiable.
    public Collection<Inventory> getInventories(boolean includeInventoriesFromParentUnit) {
        List<Inventory> allInventories = new ArrayList<Inventory>(inventories);
        if (includeInventoriesFromParentUnit) {
            Party parentOrgUnit = PartyUtils.findParentUnit(this);
            if (parentOrgUnit != null && !parentOrgUnit.equals(this)) {
                for (Inventory inventory : parentOrgUnit.getInventories()) {
                    if (!allInventories.contains(inventory))
                        allInventories.add(inventory);
                }
            }
        }
        Collections.sort(allInventories);
        return Collections.unmodifiableList(allInventories);
    }

    // Returns the supplier side of the first PAYER relationship in union order, which is this
    // party itself when it is the supplier there. Inactive or deleted relationships are not
    // skipped.
    public Party getPayer() {
        for (PartyRelationship partyRelationship : getRelationships()) {
            if (partyRelationship.getType().getType().equals(PartyRelationshipTypeType.PAYER))
                return partyRelationship.getSupplierParty();
        }
        return null;
    }

    @Override
    public Set<Attachment> getAttachments() {
        return attachments;
    }

    public abstract boolean isPerson();
    public abstract boolean isOrganization();

    // Only adds to the set; the role's own party reference is what the inverse mapping persists,
    // so it must already point at this party.
    public void addRole(PartyRole role) {
        roles.add(role);
    }

    // Soft delete: the role stays in the set with its deleted flag set, so getRoles() hides it
    // while getRole(cls, true) and getUserEvenIfDeleted still find it. A null role is ignored.
    public void removeRole(PartyRole role) {
        if(role == null)
            return;
        role.setDeleted(true);
    }
    
    // Takes the role out of the in-memory set, unlike removeRole, which only sets the flag.
    public void hardRemoveRole(PartyRole role){
        roles.remove(role);
    }

    public Set<PartyRole> getRoles() {
        return getRoles(false);
    }

    // Returns an unmodifiable snapshot, so changes must go through addRole, removeRole or
    // hardRemoveRole to reach the backing set.
    private Set<PartyRole> getRoles(boolean includeDeleted) {
        Set<PartyRole> set = new HashSet<PartyRole>();
        for (PartyRole role : roles){
            if(!includeDeleted && role.isDeleted())
                continue;
            set.add(role);
        }
        return Collections.unmodifiableSet(set);
    }

    public User getUser() {
        return CollectionUtils.findElement(getRoles(), User.class);
    }

    public User getUserEvenIfDeleted() {
        // Prefers an active User role and falls back to the raw set, which also holds soft-deleted
        // roles.
        User user = getUser();
        if (user != null)
            return user;
        return CollectionUtils.findElement(roles, User.class);
    }

    public Customer getCustomer() {
        return CollectionUtils.findElement(getRoles(), Customer.class);
    }

    public Supplier getSupplier() {
        return CollectionUtils.findElement(getRoles(), Supplier.class);
    }

    public QuasaraCustomer getQuasaraCustomer() {
        return CollectionUtils.findElement(getRoles(), QuasaraCustomer.class);
    }

    public String getVatNumber() {
        return vatNumber;
    }

    public void setVatNumber(String vatNumber) {
        // Upper-cases the value before storing it, so "si123" is saved as "SI123"; null stays
        // null.
        this.vatNumber = vatNumber == null ? null : vatNumber.toUpperCase();
    }

    public GeographicAddress getMainGeographicAddress() {
        return getGeographicAddress(GeographicAddressType.MAIN);
    }

    public void setMainGeographicAddress(GeographicAddress geographicAddress) {
        // Only MAIN-typed addresses are accepted; any other type raises an AssertionError before
        // anything changes. Passing null just removes the current main addresses.
        if (geographicAddress != null && geographicAddress.getType() != GeographicAddressType.MAIN) {
            throw new AssertionError();
        }

        // Every existing MAIN address is removed first, so at most one remains; orphan deletion
        // removes the old rows at flush.
        removeExistingMainGeographicAdresses();

        if (geographicAddress != null)
            getGeographicAddresses().add(geographicAddress);
    }

    public void setOldGeographicAddress(GeographicAddress geographicAddress) {
        // Accepts only OLD-typed addresses and replaces any existing OLD ones, following the same
        // pattern as setMainGeographicAddress.
        if (geographicAddress != null && geographicAddress.getType() != GeographicAddressType.OLD) {
            throw new AssertionError();
        }
        if (geographicAddress != null)
            geographicAddress.setType(GeographicAddressType.OLD);
        removeExistingAddresses(GeographicAddressType.OLD);
        if (geographicAddress != null)
            geographicAddresses.add(geographicAddress);
    }

    private void removeExistingAddresses(GeographicAddressType type) {
        Set<GeographicAddress> geographicAddresses = getGeographicAddresses();
        for (Iterator<GeographicAddress> iter = geographicAddresses.iterator(); iter.hasNext(); ) {
            GeographicAddress address = iter.next();
            if (address.getType() == type) {
                // Removing through the iterator avoids a ConcurrentModificationException while
                // looping over the set.
                iter.remove(); // hibernate will then delete this from database
            }
        }
    }

    private void removeExistingMainGeographicAdresses() {
        removeExistingAddresses(GeographicAddressType.MAIN);
    }

    public List<Party> getSubUnits() {
        // Sub-units are the clients of active SUB_UNIT relationships in which this party is the
        // supplier.
        return findRelatedParties(PartyRelationshipTypeType.SUB_UNIT, RelationshipDirection.SUPPLIER_TO_CLIENT);
    }

    public List<Party> getParentUnits() {
        // Parent units are the suppliers of active SUB_UNIT relationships in which this party is
        // the client.
        return findRelatedParties(PartyRelationshipTypeType.SUB_UNIT, RelationshipDirection.CLIENT_TO_SUPPLIER);
    }

    // Skips relationships that are inactive or deleted, and a null relationshipType accepts every
    // type. With EITHER, the side that is not this party is returned. Results may hold duplicates
    // because a list is used.
    public List<Party> findRelatedParties(PartyRelationshipTypeType relationshipType, RelationshipDirection direction) {
        List<Party> list = new ArrayList<Party>();
        for (PartyRelationship relationship : getRelationships(direction)) {
            if (relationship.isActive() && !relationship.isDeleted()) {
                PartyRelationshipType type = relationship.getType();
                if (relationshipType != null && !type.getType().equals(relationshipType))
                    continue;
                switch (direction) {
                    case SUPPLIER_TO_CLIENT:
                        list.add(relationship.getClientParty());
                        break;
                    case CLIENT_TO_SUPPLIER:
                        list.add(relationship.getSupplierParty());
                        break;
                    case EITHER:
                        list.add(relationship.getClientParty().equals(this) ? relationship.getSupplierParty() : relationship.getClientParty());
                        break;
                }
            }
        }
        return list;
    }

    // An organization collects the organizations it is directly related to. A person also collects
    // the organizations related to each of those, so a person linked to company B, which is linked
    // to company A, gets both B and A.
    public Set<Party> getRelatedOrganizations() {
        Set<Party> set = new HashSet<Party>();
        for (Party relatedParty : findRelatedParties(null, RelationshipDirection.EITHER)) {
            if (relatedParty.isOrganization()) {
                set.add(relatedParty);
                if (isPerson()) {
                    // person can have organization C related to company B which is related to company A
                    for (Party relatedParty2 : relatedParty.findRelatedParties(null, RelationshipDirection.EITHER)) {
                        if (relatedParty2.isOrganization())
                            set.add(relatedParty2);
                    }
                }
            }
        }
        return set;
    }

    public Set<Party> getRelatedPersons() {
        return getRelatedPersons(true);
    }

    // The false flag on the recursive call limits the walk to one extra hop: the persons directly
    // related to this party, plus those of each related organization. Unlike findRelatedParties,
    // inactive and deleted relationships are included.
    private Set<Party> getRelatedPersons(boolean includePersonsFromDirectlyRelatedParties) {
        Set<Party> set = new HashSet<Party>();
        for (PartyRelationship relationship : getRelationships()) {
            Party relatedParty = relationship.getClientParty().equals(this) ? relationship.getSupplierParty() : relationship.getClientParty();
            if (relatedParty.isPerson()) {
                set.add(relatedParty);
            } else if (includePersonsFromDirectlyRelatedParties) {
                set.addAll(relatedParty.getRelatedPersons(false));
            }
        }
        return set;
    }

    public void checkIfPartyCanBeIssuedDispatchDocument() {
        // Passes only when an active Customer role exists and allows dispatch documents; otherwise
        // it throws a ValidationException.
        if ((getCustomer() == null || !getCustomer().isCanBeIssuedDispatchDocument()))
            throw new ValidationException(I18n.i18n("TouchScreenSalesOrderForm.InvalidCustomerForDispatchDocumentException", "You can not dispatch document for the selected customer!\n" +
                    "This setting can be changed in Manager menu / List Of Values"));
    }

    // Computed once per instance in its own session. If the DAO throws, the flag stays false and
    // the next call tries again; the transient cache starts empty on every reload.
    public DateInterval getContractValidityDateInterval() {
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
        if (quasaraCustomer == null)
            return false;
        return quasaraCustomer.getHasValidContract();
    }

    // Uses the caller's session and bypasses the per-instance cache.
    public DateInterval getContractValidityDateInterval(Session session) {
        return PartyDAO.getInstance(session).getContractValidityDateInterval(this);
    }

    public static Party defaultParty() {
        // Every static default-party helper in this class goes through this lookup.
        return GlobalSettings.getInstance().getDefaultParty();
    }

    public boolean isDefaultParty() {
        return isDefaultParty(this);
    }

    public static boolean isDefaultParty(Party party) {
        return defaultParty().equals(party);
    }

    public static String getDefaultPartyVatNumberThroughSql(Session session) {
        return PartyDAO.getInstance(session).getDefaultPartyVatNumberThruSql();
    }

    public static String getDefaultPartyCountryThroughSql() {
        // Opens a short session of its own and closes it in finally, unlike the VAT-number
        // variant, which uses the caller's session.
        Session session = HibernateUtils.createSession();
        try {
            return PartyDAO.getInstance(session).getDefaultPartyCountryThroughSql();
        } finally {
            session.close();
        }
    }

    // Returns silently when there is no Customer role or no maximum is set; a null validity is
    // replaced by a new DateTimeInterval before the date check.
    public void assertPartyHasEnoughDispatchAllowance(BigDecimal requestedAmount) {
        if (getCustomer() == null || getCustomer().getMaxDispatchAllowance() == null)
            return;
        DateTimeInterval allowanceValidity = getCustomer().getDispatchAllowanceValidity();
        allowanceValidity = allowanceValidity == null ? new DateTimeInterval() : allowanceValidity;
        Date now = new Date();
        if (!allowanceValidity.contains(now))
            throw new UserException(I18n.i18n("IssueDispatchDocumentProcess.DispatchAllowanceOutOfValidityException","Current date is out of dispatch allowance date interval!"));
        BigDecimal usedAmount = getUsedUpAllowanceAmount(allowanceValidity);
        Money maxAllowance = getCustomer().getMaxDispatchAllowance();
        // The limit is inclusive: with a maximum of 100 and 70 already used, a request of 30
        // passes, while 31 throws and reports 30 as remaining. The used amount is valued in the
        // maximum's currency for the message.
        BigDecimal amount = usedAmount.add(requestedAmount);
        if (maxAllowance.getAmount().compareTo(amount) < 0) {
            Money remainingAllowance = maxAllowance.subtract(new Money(usedAmount, maxAllowance.getCurrency()));
            throw new UserException(I18n.i18n("IssueDispatchDocumentProcess.NoDispatchAllowanceException", "Not enough remaining allowance ({0}) for issuing dispatch document!", I18n.i18n(remainingAllowance)));
        }
    }

    @NotNull
    public BigDecimal getUsedUpAllowanceAmount(DateTimeInterval allowanceValidity) {
        Session session = HibernateUtils.createSession();
        try {
            return PartyDAO.getInstance(session).getUsedUpAllowanceAmount(this, allowanceValidity);
        } finally {
            session.close();
        }
    }

    @NotNull
    public DebtSummary getDebtSummary(Session session) {
        return PartyDAO.getInstance(session).getDebtSummary(this);
    }

    public static Party currentOrganizationUnit() {
        // Null when no workstation is active; otherwise the workstation's organization unit.
        Workstation workstation = Workstation.currentWorkstation();
        return workstation == null ? null : workstation.getOrganizationUnit();
    }

    // Per-JVM cache shared by the static helpers below; a null Boolean means the value has not
    // been computed yet. Only the Croatia check for the current unit is refreshed, when the
    // workstation changes; the other values are computed once and kept for the life of the JVM.
    private static class DeploymentHelper {

        public static final DeploymentHelper INSTANCE = new DeploymentHelper();

        private Long currentWorkstationId;
        private Boolean currentOrganizationUnitInCroatia;
        private Boolean defaultPartyInCroatia;
        private Boolean defaultPartyInSlovenia;
        private Boolean nonFiscalParty;
        private Boolean isReplication;

        /**
         * Synchronized and keyed by workstation id, so switching workstations recomputes the
         * value. The workstation is reloaded in a fresh session so that its organization unit's
         * addresses can load lazily before the session closes. Without a workstation it returns
         * false and caches nothing.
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
                // The anonymous subclass does all its work in its constructor, which calls
                // onPartyLoaded while the session is still open; creating it is enough to set the
                // field.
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
            if(defaultPartyInSlovenia == null) {
                new LoadDefaultPartyInOwnSessionIfNeccessary() {
                    @Override
                    void onPartyLoaded(Party defaultParty) {
                        defaultPartyInSlovenia = defaultParty.isInSlovenia();
                    }
                };
            }
            return defaultPartyInSlovenia;
        }

        // Evaluated on the default party, not on the current workstation.
        public boolean isNonFiscalParty() {
            // Uses the same construct-to-load pattern as the Croatia and Slovenia checks.
            if(nonFiscalParty == null) {
                new LoadDefaultPartyInOwnSessionIfNeccessary() {
                    @Override
                    void onPartyLoaded(Party defaultParty) {
                        nonFiscalParty = defaultParty.isNonFiscalParty();
                    }
                };
            }
            return nonFiscalParty;
        }

        public boolean isReplication() {
            if (isReplication == null) {
                Session session = HibernateUtils.createSession();
                try {
                    // Asks the JDBC connection of a fresh session whether this database is a
                    // replication master or a slave; an SQLException is rethrown unchecked, and
                    // the session is closed either way.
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

    public static boolean isCurrentOrganizationUnitInCroatia() {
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

    public boolean isOrganizationUnitStore() {
        // Reads the global OrganizationUnitSettings instance rather than this party's own
        // settings, so the answer is the same for every party.
        OrganizationUnitBusinessType organizationUnitBusinessType = OrganizationUnitSettings.getInstance().getOrganizationUnitBusinessType();
        return organizationUnitBusinessType.equals(OrganizationUnitBusinessType.STORE);
    }

    // Base for the lazy default-party checks. When the GlobalSettings session is missing or
    // closed, it loads the default party in a temporary session and closes it after the callback;
    // otherwise it uses defaultParty() directly. Callbacks must finish any lazy loading before
    // they return.
    private abstract static class LoadDefaultPartyInOwnSessionIfNeccessary {
        public LoadDefaultPartyInOwnSessionIfNeccessary() {
            Session session = GlobalSettings.getInstance().getSession();
            if(session == null || !session.isOpen()) {
                session = HibernateUtils.createSession();
                try {
                    onPartyLoaded(GlobalSettings.getInstance(session).getDefaultParty());
                } finally {
                    session.close();
                }
            } else {
                onPartyLoaded(defaultParty());
            }
        }

        abstract void onPartyLoaded(Party defaultParty);
    }

    private enum RelationshipDirection {
        SUPPLIER_TO_CLIENT,
        CLIENT_TO_SUPPLIER,
        EITHER
    }
    
    public boolean isForeignOperator(){
        // A null flag counts as false; the setters below accept null.
        return zzBool1 != null && zzBool1;
    }
    
    public boolean useFullNameAtRegisterUpdates(){
        return zzBool2 != null && zzBool2;
    }
    
    public void setForeignOperator(Boolean foreign){
        zzBool1 = foreign;
    }
    
    public void setUseFullNameAtRegisterUpdates(Boolean useFullName){
        zzBool2 = useFullName;
    }
    
    public void setLabelOnReceipt(String value){
        zzString1 = value;
    }
    
    public String getLabelOnReceipt(){
        return zzString1;
    }
    
    public String getEInvoiceOptionText(){
        // Returns an empty string when the party has no Customer role or when the option is
        // neither of the two handled cases.
        Customer customer = getCustomer();
        if (customer == null)
            return "";
        switch(customer.getEInvoiceOption()) {
            case E_INVOICE_VIA_BANK:
                return I18n.i18n("OrganizationsForm.eInvoiceOptionColumn.SpletnaPot", "internet provider");
            case E_INVOICE_VIA_MAIL:
                return I18n.i18n("OrganizationsForm.eInvoiceOptionColumn.Email", "email");
            default:
                return "";
        }
    }

    public interface addEventCreator {
        void addActionListener(ActionEvent e);
    }
}
