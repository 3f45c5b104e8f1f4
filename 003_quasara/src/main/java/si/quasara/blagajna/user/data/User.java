/*
 * Persistent login account that ties a party to its login settings, roles, organization units,
 * discount limits and display preferences. Passwords pass through encrypt before they are stored,
 * and a candidate is checked by hashing it the same way and comparing bytes. Privileges come from
 * the roles that are not deleted. An empty set of organization units means the user sees every
 * unit's data, and the catalog, inventory and visibility checks all build on that rule. Hardcoded
 * users are created on demand without a password, either in a session of their own or, through
 * getMgSystemUser, in the caller's session.
 */
package si.quasara.blagajna.user.data;

import java.io.IOException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinTable;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

import org.hibernate.Session;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.DiscountExceededException;
import si.quasara.blagajna.common.workstation.data.ActionPerformedAfterIssuingDocument;
import si.quasara.blagajna.common.workstation.data.IButtonRemovalAction;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.party.PartyRoleTypeManager;
import si.quasara.blagajna.party.data.common.HardcodedPartyRoleType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartyRole;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.StringUtils;

/**
 * A person who logs in to the program: the USER role of its party, kept with the other roles. The
 * password is kept as its SHA-1 hash; the roles give the privileges. zzString1 holds the time and
 * attendance API key, zzString2 the additional properties as JSON.
 */
@Entity
public class User extends PartyRole implements Comparable<User> {

    /** The system user that automatic actions (payment plug-ins, online orders) run as. */
    public static final String MG_SYSTEM_USERNAME = "mgsystem";

    /** The user that the VAT changers make their changes as. */
    private static final String MG_PROK_USERNAME = "mgprok";

    /**
     * Both hardcoded users have a null button code; getHardcodedUsers hands out this same
     * fixed-size list to every caller.
     */
    private static final List<HardcodedUserOverrides> HARDCODED_USERS = Arrays.asList(
            new HardcodedUserOverrides(MG_SYSTEM_USERNAME, null), new HardcodedUserOverrides(MG_PROK_USERNAME, null));

    @Basic(optional = false)
    private String username;

    /**
     * Holds the 20-byte SHA-1 digest, never the plain text; while it is null no password check can
     * succeed.
     */
    @Basic
    private byte[] password;

    @ManyToOne
    private Party defaultOrganizationUnit;

    /**
     * Only the roles that are not deleted contribute privileges in getPrivileges.
     */
    @ManyToMany
    @JoinTable(name = "user_roles", joinColumns = @JoinColumn(name = "user_id"), inverseJoinColumns = @JoinColumn(name = "role_id"))
    private Set<Role> roles = new HashSet<Role>();

    /**
     * Empty means unrestricted: a user with no units here sees the data of every unit.
     */
    @ManyToMany
    @JoinTable(name = "user_organization_units", joinColumns = @JoinColumn(name = "user_id"), inverseJoinColumns = @JoinColumn(name = "party_id"))
    private Set<Party> organizationUnits = new HashSet<Party>();

    /**
     * The organization units where this user currently holds spare change; acquireSpareChange and
     * returnSpareChange add and remove entries and save immediately.
     */
    @ManyToMany
    @JoinTable(name = "user_spare_change_acquisitions", joinColumns = @JoinColumn(name = "user_id"), inverseJoinColumns = @JoinColumn(name = "party_id"))
    private Set<Party> spareChangeAcquisitionStatuses = new HashSet<Party>();

    /**
     * Starts as an interval with both ends null, and the constructor keeps it when it is given no
     * interval.
     */
    @Embedded
    private DateTimeInterval validityInterval = new DateTimeInterval(null, null);

    @Basic
    private boolean displayInUserLists = true;

    @Basic
    private String buttonCode;

    @Basic
    private boolean isLoginWithIButtonEnabled;

    @Basic
    private boolean loginWithPasswordEnabled = true;

    @Basic
    private boolean quickLoginPasswordRequired;

    @Basic
    private boolean clockInRequiredBeforeSale;

    @Basic
    private boolean handleTillOnWorktimeRegistration;

    @Basic
    private boolean rightHanded = true;

    /**
     * When set, checkDiscount accepts any discount and ignores maxDiscount; hardcoded users are
     * created with it set.
     */
    @Basic
    private boolean unlimitedDiscount;

    @Basic
    private boolean reservable;

    /**
     * The embedded percentage is stored in the max_discount_percentage column; checkDiscount
     * treats a null value as a limit of zero.
     */
    @Embedded
    @AttributeOverrides(@AttributeOverride(name = "percentage", column = @Column(name = "max_discount_percentage")))
    private Discount maxDiscount;

    @Basic
    private Locale locale;

    @Embedded
    private Employment employment;

    @Basic
    private Integer documentDisplayTimeMinutes;

    @Enumerated(EnumType.STRING)
    private ActionPerformedAfterIssuingDocument actionPerformedAfterIssuingDocument;

    @Enumerated(EnumType.STRING)
    private IButtonRemovalAction iButtonRemovalUserAction;

    @Enumerated(EnumType.STRING)
    private TypeOfUser typeOfUser = TypeOfUser.STANDARD;

    @Basic
    private boolean showWorkPresence;

    @Basic
    private boolean showMyAndAllProcessedOrderInSales;

    @Basic
    private Integer orderLinesAlteringTimeoutMinutes;

    /**
     * Defaults to 0, so a new user sees no document archive until a positive number of days is
     * set.
     */
    @Basic
    private int documentArchiveVisibilityDays;

    @Basic
    private Integer dmWaiterIndex;

    /** Kept, so that all the program's changes go to one file's properties and none overwrites another's. */
    private transient InternalUserProperties internalProperties;


    /**
     * No-argument constructor for loading; it sets none of the login fields, so the password stays
     * null.
     */
    public User() {
    }

    /**
     * A null validity interval keeps the unlimited one.
     */
    public User(String username, String password, boolean displayInUserLists, DateTimeInterval validityInterval, Party party) {
        // Registers this role as the USER party role type of the given party.
        super(PartyRoleTypeManager.getPartyRoleType(HardcodedPartyRoleType.HardcodedPartyRoleTypeType.USER), party);
        this.username = username;
        // Goes through setPassword so that only the hash is kept; a null password leaves the user
        // without one.
        setPassword(password);
        this.displayInUserLists = displayInUserLists;
        if (validityInterval != null) {
            this.validityInterval = validityInterval;
        }
    }

    /** The logged-in user, or the NullUser while nobody is logged in. */
    public static User currentUser() {
        // Reads the logged-in user from the program-wide Globals; the NullUser fallback means
        // callers never receive null.
        User user = Globals.getInstance().xxx_getUser();
        return user != null ? user : NullUser.getInstance();
    }

    public boolean isNull() {
        return false;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPublicName() {
        // Falls back to the username when the role has no party, so messages and sorting always
        // have a name to use.
        return getParty() == null ? getUsername() : getParty().getName();
    }

    // password /////////////////////////////////////////////
    public static byte[] encrypt(String password) {
        try {
            // The UTF-8 bytes are hashed, so the digest does not depend on the platform charset. A
            // null password fails at getBytes, which is why callers check for null first.
            return MessageDigest.getInstance("SHA-1").digest(password.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this branch is not expected to run; the
            // checked exception is wrapped as unchecked.
            throw new RuntimeException(e);
        }
    }

    public void setPassword(String password) {
        this.password = password == null ? null : encrypt(password);
    }

    public boolean isPasswordValid(String password) {
        // Null input is rejected before hashing, because encrypt cannot take null.
        return password != null && isPasswordSHAValid(encrypt(password));
    }

    public boolean isPasswordSHAValid(byte[] passwordSHA) {
        // Arrays.equals compares the contents byte by byte, and with no stored password every
        // candidate fails.
        return this.password != null && Arrays.equals(this.password, passwordSHA);
    }

    public String getHexPassword() {
        if (password == null)
            return null;
        // Each byte becomes two lowercase hex digits, so a 20-byte digest gives 40 characters; for
        // example 10 becomes 0a and -1 becomes ff.
        StringBuilder sb = new StringBuilder();
        for (byte b : password)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    // hardcoded users //////////////////////////////////////
    public static List<HardcodedUserOverrides> getHardcodedUsers() {
        return HARDCODED_USERS;
    }

    public static boolean isHardcoded(String username) {
        for (HardcodedUserOverrides hardcodedUser : HARDCODED_USERS) {
            // Names compare without regard to case, so MGSYSTEM counts as hardcoded too; a null
            // username matches none of them.
            if (hardcodedUser.getUsername().equalsIgnoreCase(username))
                return true;
        }
        return false;
    }

    public boolean isHardcoded() {
        return isHardcoded(getUsername());
    }

    /**
     * The program knows no first-level support, secretary or block-dialog remover among its users,
     * so these checks grant nothing.
     */
    public boolean isHardcodedFirstLevel() {
        return false;
    }

    public boolean isTajnicaQuasara() {
        return false;
    }

    public boolean isQuasaraBlockDialogRemoverEmployee() {
        return false;
    }

    /**
     * No user is set up to receive tips.
     */
    public boolean mayReceiveTip() {
        return false;
    }

    /**
     * Hardcoded users have no password that this program knows, so none of them logs in here.
     */
    public static boolean isAuthenticHardcodedUser(String username, String password) {
        return false;
    }

    public static void ensureHardcodedUserCreated(final String username) {
        // Names that are not hardcoded return at once, without opening a session.
        if (!isHardcoded(username))
            return;
        // A session and transaction of its own mean the user is committed apart from any work the
        // caller has open; the finally block closes the session even when the lookup or the save
        // throws.
        Session session = HibernateUtils.createSession("hardcodedUser");
        try {
            session.beginTransaction();
            getOrCreateHardcodedUser(session, username);
            session.getTransaction().commit();
        } finally {
            session.close();
        }
    }

    public static User getMgSystemUser(Session session) {
        // Unlike ensureHardcodedUserCreated, this runs in the caller's session and leaves the
        // commit to the caller.
        return getOrCreateHardcodedUser(session, MG_SYSTEM_USERNAME);
    }

    private static User getOrCreateHardcodedUser(Session session, String username) {
        // Looking the user up first means repeated calls reuse one stored user instead of creating
        // duplicates.
        User user = UserDAO.getInstance(session).findByUsername(username);
        if (user == null) {
            // Created without a password, hidden from user lists, with the default party and an
            // unlimited validity interval; with no password, isPasswordValid always fails for this
            // user.
            user = new User(username, null, false, null, Party.defaultParty());
            user.setUnlimitedDiscount(true);
            user.save(session);
        }
        return user;
    }

    // party ////////////////////////////////////////////////
    public Party getDefaultOrganizationUnit() {
        return defaultOrganizationUnit;
    }

    public void setDefaultOrganizationUnit(Party defaultOrganizationUnit) {
        this.defaultOrganizationUnit = defaultOrganizationUnit;
    }

    // roles and privileges /////////////////////////////////
    public Set<Role> getRoles() {
        return getManyToManyBiDirAwareSet(roles, "roles", "users");
    }

    public Set<Privilege> getPrivileges() {
        // A new set is built on every call, so changing it does not change the roles. Privileges
        // from deleted roles are left out, and a privilege held through two roles appears once.
        Set<Privilege> privileges = new HashSet<Privilege>();
        for (Role role : roles) {
            if (!role.isDeleted())
                privileges.addAll(role.getPrivileges());
        }
        return privileges;
    }

    public boolean hasPrivilege(Privilege privilege) {
        // widgets without a privilege (MgComboBox, MgButton, MgToggleButton) ask with null
        return privilege == null || privilege.isHeldBy(this);
    }

    public boolean canWorkWithVipServicePoints() {
        // Wraps hasPrivilege for the VIP service point privilege.
        return hasPrivilege(Privilege.WORK_WITH_VIP_SERVICE_POINTS);
    }

    // organization units ///////////////////////////////////
    /** The units whose data this user sees: all of them for a user without units of their own. */
    public Set<Party> getOrganizationUnits() {
        // For an unrestricted user this returns the default party's full list of units instead of
        // the empty field, so callers get the units that are actually visible.
        return canViewDataFromAllOrganizationUnits() ? Party.defaultParty().getOrganizationUnits() : organizationUnits;
    }

    /**
     * Units of allUnits that are not selected are removed; units outside allUnits stay.
     */
    public void updateOrganizationUnits(List<Party> selected, List<Party> allUnits) {
        // Removing all of allUnits before adding the selection keeps units outside allUnits; for
        // example {A, X} with allUnits [A, B] and selected [B] becomes {X, B}. An empty selection
        // can leave the set empty, and then the user becomes unrestricted.
        organizationUnits.removeAll(allUnits);
        organizationUnits.addAll(selected);
    }

    /** A user without organization units sees the data of all of them. */
    public boolean canViewDataFromAllOrganizationUnits() {
        return organizationUnits.isEmpty();
    }

    public boolean canViewDataFrom(Party organizationUnit) {
        return canViewDataFromAllOrganizationUnits() || organizationUnits.contains(organizationUnit);
    }

    /** Data that belongs to no organization unit is seen by everyone. */
    public boolean canViewDataFromAny(Collection<Party> units) {
        // An empty units collection means the data belongs to no unit; otherwise one shared unit
        // is enough, so a catalog of units {A, B} is visible to a user who holds only B.
        if (canViewDataFromAllOrganizationUnits() || units.isEmpty())
            return true;
        for (Party unit : units) {
            if (organizationUnits.contains(unit))
                return true;
        }
        return false;
    }

    public boolean hasMoreThanOneOrganizationUnit() {
        // An unrestricted user counts as having more than one unit even if only one exists.
        return canViewDataFromAllOrganizationUnits() || organizationUnits.size() > 1;
    }

    /** The catalogs of the organization units this user sees, read in this user's session. */
    public List<Catalog> getCatalogs() {
        List<Catalog> catalogs = new ArrayList<Catalog>();
        // Every catalog is loaded and filtered in memory through canViewDataFromAny, deleted ones
        // included; getNotDeletedCatalogs removes those.
        for (Catalog catalog : (List<Catalog>) getSession().createQuery("FROM Catalog c").list()) {
            if (canViewDataFromAny(catalog.getOrganizationUnits()))
                catalogs.add(catalog);
        }
        return catalogs;
    }

    public List<Catalog> getNotDeletedCatalogs() {
        List<Catalog> catalogs = new ArrayList<Catalog>();
        for (Catalog catalog : getCatalogs()) {
            if (!catalog.isDeleted())
                catalogs.add(catalog);
        }
        return catalogs;
    }

    public boolean canSeeMoreThanOneCatalog() {
        // Counts only the visible catalogs that are not deleted.
        return getNotDeletedCatalogs().size() > 1;
    }

    /** The inventories of the organization units this user sees, read in this user's session. */
    public List<Inventory> getInventories() {
        List<Inventory> inventories = new ArrayList<Inventory>();
        // Each inventory has a single unit, so it is filtered with canViewDataFrom, unlike
        // catalogs, which may have several.
        for (Inventory inventory : (List<Inventory>) getSession().createQuery("FROM Inventory i").list()) {
            if (canViewDataFrom(inventory.getOrganizationUnit()))
                inventories.add(inventory);
        }
        return inventories;
    }

    // spare change /////////////////////////////////////////
    public Set<Party> getSpareChangeAcquisitionStatuses() {
        return spareChangeAcquisitionStatuses;
    }

    public boolean hasAcquiredSpareChange(Party organizationUnit) {
        return spareChangeAcquisitionStatuses.contains(organizationUnit);
    }

    public void acquireSpareChange(Session session, Party organizationUnit) {
        // Adding a unit that is already held leaves the set unchanged, but the user is saved in
        // the given session either way.
        spareChangeAcquisitionStatuses.add(organizationUnit);
        save(session);
    }

    public void returnSpareChange(Session session, Party organizationUnit) {
        // Removing a unit that is not held changes nothing, but the save still runs.
        spareChangeAcquisitionStatuses.remove(organizationUnit);
        save(session);
    }

    // discount /////////////////////////////////////////////
    public Discount getMaxDiscount() {
        return maxDiscount;
    }

    public void setMaxDiscount(Discount maxDiscount) {
        this.maxDiscount = maxDiscount;
    }

    public boolean isUnlimitedDiscount() {
        return unlimitedDiscount;
    }

    public void setUnlimitedDiscount(boolean unlimitedDiscount) {
        this.unlimitedDiscount = unlimitedDiscount;
    }

    /**
     * A user without unlimited discount may give no more than the max discount; none set means
     * no discount.
     */
    public void checkDiscount(Discount discount) {
        // Skips the check for an unlimited user or when there is no discount to check.
        if (unlimitedDiscount || discount == null)
            return;
        // A user with no max discount set is limited to zero, so any positive discount fails. With
        // a max of 10, a discount of 15 throws and 10 passes, because only a value strictly above
        // the max is rejected.
        BigDecimal max = maxDiscount == null ? BigDecimal.ZERO : maxDiscount.getPercentage();
        if (discount.getPercentage().compareTo(max) > 0) {
            // The message names the user by public name and shows the limit in plain notation,
            // without an exponent.
            throw new DiscountExceededException(I18n.i18n("User.MaxDiscountExceededException",
                    "Maximum discount for user {0} is {1}%", getPublicName(), max.toPlainString()));
        }
    }

    /**
     * The line's discount after the order discount must be within the product's limit and, when
     * checkMaxUserDiscount is set, within this user's.
     */
    public void checkIfCanGiveDiscount(OrderLine orderLine, Discount orderLineDiscount, Discount orderDiscount,
                                       boolean checkMaxUserDiscount) {
        if (checkMaxUserDiscount) {
            // Delegates to the order line and passes this user, so the line can apply the user's
            // limit together with its own.
            orderLine.checkOrderLineDiscount(this, orderLineDiscount, orderDiscount);
        } else {
            // Only the combined line and order discount is checked against the line, without the
            // user's limit.
            orderLine.checkDiscount(Discount.calculateTotalDiscount(orderLineDiscount, orderDiscount));
        }
    }

    public void checkIfCanGiveDiscount(List<OrderLine> orderLines, Discount orderDiscount, boolean checkMaxUserDiscount) {
        for (OrderLine orderLine : orderLines) {
            // Each line is checked with its own discount; if one check throws, the lines after it
            // are not checked.
            checkIfCanGiveDiscount(orderLine, orderLine.getDiscount(), orderDiscount, checkMaxUserDiscount);
        }
    }

    public void checkIfCanGiveDiscount(List<OrderLine> orderLines, Discount orderDiscount) {
        // By default the user's own limit is checked as well.
        checkIfCanGiveDiscount(orderLines, orderDiscount, true);
    }

    // validity /////////////////////////////////////////////
    public DateTimeInterval getValidityInterval() {
        return validityInterval;
    }

    public void setValidityInterval(DateTimeInterval validityInterval) {
        this.validityInterval = validityInterval;
    }

    // login ////////////////////////////////////////////////
    public boolean isDisplayInUserLists() {
        return displayInUserLists;
    }

    public void setDisplayInUserLists(boolean displayInUserLists) {
        this.displayInUserLists = displayInUserLists;
    }

    public String getButtonCode() {
        return buttonCode;
    }

    public void setButtonCode(String buttonCode) {
        this.buttonCode = buttonCode;
    }

    public boolean isLoginWithIButtonEnabled() {
        return isLoginWithIButtonEnabled;
    }

    public void setLoginWithIButtonEnabled(boolean loginWithIButtonEnabled) {
        this.isLoginWithIButtonEnabled = loginWithIButtonEnabled;
    }

    public boolean isLoginWithPasswordEnabled() {
        return loginWithPasswordEnabled;
    }

    public void setLoginWithPasswordEnabled(boolean loginWithPasswordEnabled) {
        this.loginWithPasswordEnabled = loginWithPasswordEnabled;
    }

    public boolean isQuickLoginPasswordRequired() {
        return quickLoginPasswordRequired;
    }

    public void setQuickLoginPasswordRequired(boolean quickLoginPasswordRequired) {
        this.quickLoginPasswordRequired = quickLoginPasswordRequired;
    }

    public IButtonRemovalAction getIButtonRemovalUserAction() {
        return iButtonRemovalUserAction;
    }

    public void setIButtonRemovalUserAction(IButtonRemovalAction iButtonRemovalUserAction) {
        this.iButtonRemovalUserAction = iButtonRemovalUserAction;
    }

    // work time ////////////////////////////////////////////
    public boolean isClockInRequiredBeforeSale() {
        return clockInRequiredBeforeSale;
    }

    public void setClockInRequiredBeforeSale(boolean clockInRequiredBeforeSale) {
        this.clockInRequiredBeforeSale = clockInRequiredBeforeSale;
    }

    public boolean isHandleTillOnWorktimeRegistration() {
        return handleTillOnWorktimeRegistration;
    }

    public void setHandleTillOnWorktimeRegistration(boolean handleTillOnWorktimeRegistration) {
        this.handleTillOnWorktimeRegistration = handleTillOnWorktimeRegistration;
    }

    public Employment getEmployment() {
        return employment;
    }

    public void setEmployment(Employment employment) {
        this.employment = employment;
    }

    /**
     * The daily working time obligation in minutes, as the work log reports and checks count it.
     */
    public int getWorkingTimeObligation() {
        // Converts hours to minutes: an 8-hour obligation gives 480, and no employment gives 0.
        return employment == null ? 0 : employment.getWorkingHoursObligation() * 60;
    }

    public boolean isIrregularWorkingTime() {
        // True when there is no employment or when the obligation is zero hours.
        return getWorkingTimeObligation() == 0;
    }

    public boolean isShowWorkPresence() {
        return showWorkPresence;
    }

    public void setShowWorkPresence(boolean showWorkPresence) {
        this.showWorkPresence = showWorkPresence;
    }

    public void setTimeAndAttendanceResourceApiKey(String apiKey) {
        // The key is stored in the generic zzString1 column of the role.
        this.zzString1 = apiKey;
    }

    // display //////////////////////////////////////////////
    /** A user who chose no locale works in the organization unit's. */
    public Locale getLocale() {
        return locale != null ? locale : OrganizationUnitSettings.getInstance().getLocale();
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public boolean isRightHanded() {
        return rightHanded;
    }

    public void setRightHanded(boolean rightHanded) {
        this.rightHanded = rightHanded;
    }

    public Integer getDocumentDisplayTimeMinutes() {
        return documentDisplayTimeMinutes;
    }

    public void setDocumentDisplayTimeMinutes(Integer documentDisplayTimeMinutes) {
        this.documentDisplayTimeMinutes = documentDisplayTimeMinutes;
    }

    public ActionPerformedAfterIssuingDocument getActionPerformedAfterIssuingDocument() {
        return actionPerformedAfterIssuingDocument;
    }

    public void setActionPerformedAfterIssuingDocument(ActionPerformedAfterIssuingDocument action) {
        this.actionPerformedAfterIssuingDocument = action;
    }

    public boolean isShowMyAndAllProcessedOrderInSales() {
        return showMyAndAllProcessedOrderInSales;
    }

    /** How many days back the document archive reaches; 0 hides the archive. */
    public int getDocumentArchiveVisibilityDays() {
        return documentArchiveVisibilityDays;
    }

    public void setDocumentArchiveVisibilityDays(int documentArchiveVisibilityDays) {
        this.documentArchiveVisibilityDays = documentArchiveVisibilityDays;
    }

    public boolean canSeeDocumentArchiveInPOS() {
        // Only a positive number of days shows the archive; zero or a negative value hides it.
        return documentArchiveVisibilityDays > 0;
    }

    /** Minutes after which this user may no longer change an order line; null means no limit. */
    public Integer getOrderLinesAlteringTimeoutMinutes() {
        return orderLinesAlteringTimeoutMinutes;
    }

    public void setOrderLinesAlteringTimeoutMinutes(Integer orderLinesAlteringTimeoutMinutes) {
        this.orderLinesAlteringTimeoutMinutes = orderLinesAlteringTimeoutMinutes;
    }

    /** This user's waiter number on the drink dispenser. */
    public Integer getDmWaiterIndex() {
        return dmWaiterIndex;
    }

    public void setDmWaiterIndex(Integer dmWaiterIndex) {
        this.dmWaiterIndex = dmWaiterIndex;
    }

    /** Users stored without a type, such as imported ones, are standard users. */
    public TypeOfUser getTypeOfUser() {
        // The field defaults to STANDARD, but a row stored with a null value loads as null, so the
        // null is checked here as well.
        return typeOfUser != null ? typeOfUser : TypeOfUser.STANDARD;
    }

    /**
     * Users sort by their public name.
     */
    @Override
    public int compareTo(User o) {
        // Compares the names people see rather than the usernames, so the order follows party
        // names where there are parties.
        return StringUtils.compare(getPublicName(), o.getPublicName());
    }

    // properties ///////////////////////////////////////////
    public InternalUserProperties getInternalProperties() {
        // Created on first use and reused for the life of this object; because the field is
        // transient, it is not stored with the user.
        if (internalProperties == null)
            internalProperties = new InternalUserProperties(this);
        return internalProperties;
    }

    public UserAdditionalProperties getAdditionalProperties() {
        // A missing or empty JSON string gives default properties instead of a parse error.
        if (StringUtils.isEmptyOrNull(zzString2))
            return new UserAdditionalProperties();
        try {
            // A new object is parsed on every call, so changing the returned object does not
            // change zzString2.
            return new JsonSerDeserializer<UserAdditionalProperties>().fromJson(zzString2, UserAdditionalProperties.class);
        } catch (IOException e) {
            // A read failure is rethrown as an unchecked exception.
            throw new RuntimeException(e);
        }
    }


    /**
     * A user that the program itself knows by name; its button code logs it in.
     */
    public static class HardcodedUserOverrides {

        private final String username;
        private final String buttonCode;

        /**
         * Both values are fixed once constructed; the list of hardcoded users passes null button
         * codes.
         */
        public HardcodedUserOverrides(String username, String buttonCode) {
            this.username = username;
            this.buttonCode = buttonCode;
        }

        public String getUsername() {
            return username;
        }

        public String getButtonCode() {
            return buttonCode;
        }
    }
}
